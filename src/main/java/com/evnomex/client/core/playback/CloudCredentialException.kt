/*
 * Declares an IOException subtype that carries only a message string.
 */
package com.evnomex.client.core.playback

import java.io.IOException

class CloudCredentialException(message: String) : IOException(message)
