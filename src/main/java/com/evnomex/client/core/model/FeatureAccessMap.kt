/*
 * Groups one FeatureAccess each for live, music and video, each defaulting when absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeatureAccessMap(
    val live: FeatureAccess = FeatureAccess(),
    val music: FeatureAccess = FeatureAccess(),
    val video: FeatureAccess = FeatureAccess(),
)
