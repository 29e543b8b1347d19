package com.evnomex.client.core.auth

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerAddressNormalizerTest {
    @Test
    fun candidatesPreferHttpsAndOfferHttpOnlyForLocalHosts() {
        assertEquals(listOf("https://192.168.0.5:8080", "http://192.168.0.5:8080"), ServerAddressNormalizer.candidates(" 192.168.0.5:8080/ "))
        assertEquals(listOf("https://media.example/api"), ServerAddressNormalizer.candidates("media.example/api"))
        assertEquals(listOf("https://media.example"), ServerAddressNormalizer.candidates("http://media.example"))
        assertEquals(listOf("http://nas.local"), ServerAddressNormalizer.candidates("http://nas.local"))
        assertEquals(emptyList<String>(), ServerAddressNormalizer.candidates("ftp://nas.local"))
        assertEquals(emptyList<String>(), ServerAddressNormalizer.candidates("https://user@media.example"))
    }
}
