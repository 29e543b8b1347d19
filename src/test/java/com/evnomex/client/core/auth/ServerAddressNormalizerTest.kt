/*
 * Checks how a typed server address becomes the ordered list of URLs to try, with https always
 * first and an http fallback offered only for private hosts.
 */
package com.evnomex.client.core.auth

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerAddressNormalizerTest {
    @Test
    fun candidatesPreferHttpsAndOfferCleartextOnlyOnPrivateHosts() {
        // Surrounding spaces and a trailing slash are dropped, and a private IPv4 host gets both
        // schemes.
        assertEquals(listOf("https://192.168.0.5:8096", "http://192.168.0.5:8096"), ServerAddressNormalizer.candidates(" 192.168.0.5:8096/ "))
        assertEquals(listOf("https://media.example.com"), ServerAddressNormalizer.candidates("media.example.com"))
        // An explicit http on a public host becomes https with no fallback, and the path is kept.
        assertEquals(listOf("https://media.example.com/maru"), ServerAddressNormalizer.candidates("http://media.example.com/maru"))
        assertEquals(listOf("http://nas.local:8096"), ServerAddressNormalizer.candidates("http://nas.local:8096"))
        assertEquals(listOf("https://10.0.0.7"), ServerAddressNormalizer.candidates("https://10.0.0.7"))
        // A bracketed fd00 IPv6 host counts as private and gets the fallback too.
        assertEquals(listOf("https://[fd00::2]", "http://[fd00::2]"), ServerAddressNormalizer.candidates("[fd00::2]"))
        // Other schemes and addresses with user info yield no candidates.
        assertEquals(emptyList<String>(), ServerAddressNormalizer.candidates("ftp://10.0.0.1"))
        assertEquals(emptyList<String>(), ServerAddressNormalizer.candidates("https://user@10.0.0.1"))
        assertEquals("", ServerAddressNormalizer.normalize("   "))
    }
}
