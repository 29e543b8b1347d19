/*
 * An IOException signalling failed subtitle authorization, with the underlying IOException kept as
 * its cause.
 */
package com.evnomex.client.core.player.native_

import java.io.IOException

class SubtitleTicketException(cause: IOException) :
    IOException("Subtitle authorization failed", cause)
