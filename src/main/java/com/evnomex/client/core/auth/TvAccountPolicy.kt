/*
 * Limits saved TV accounts to eight and sizes the grid: one column per account up to four (one
 * when none), compact tiles from five.
 */
package com.evnomex.client.core.auth

const val TV_MAX_SAVED_ACCOUNTS = 8

fun canAddTvAccount(savedAccountCount: Int): Boolean =
  savedAccountCount.coerceAtLeast(0) < TV_MAX_SAVED_ACCOUNTS

fun tvAccountGridColumns(savedAccountCount: Int): Int =
  when {
    savedAccountCount <= 0 -> 1
    savedAccountCount <= 4 -> savedAccountCount
    else -> 4
  }

fun usesCompactTvAccountTiles(savedAccountCount: Int): Boolean = savedAccountCount >= 5
