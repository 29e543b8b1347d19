/*
 * Holds a label and an integer first index, with data-class value equality.
 */
package com.evnomex.client.feature.tv

data class TvInitialBucket(val label: String, val firstIndex: Int)
