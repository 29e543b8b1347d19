/*
 * Concrete appearance a theme is drawn in, after any automatic choice.
 */
package com.evnomex.client.core.design

enum class ThemeMode { BLACK, WHITE }
