/*
 * Plain live channel record; number, group and logo may be null.
 */
package com.evnomex.client.core.model

data class LiveChannel(val id: Long, val name: String, val number: Int?, val groupName: String?, val logoUrl: String?)
