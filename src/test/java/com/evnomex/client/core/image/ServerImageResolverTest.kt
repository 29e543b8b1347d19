/*
 * Checks how image paths from the server are turned into full URLs against a base that ends in a
 * slash.
 */
package com.evnomex.client.core.image

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerImageResolverTest {
    @Test
    fun relativePathsJoinWithOneSlashAbsoluteOnesPassThrough() {
        val resolver = ServerImageResolver("https://media.example/api/")
        assertEquals("https://media.example/api/img/1.jpg", resolver.resolve("/img/1.jpg"))
        // With or without a leading slash, the path joins the base with a single slash.
        assertEquals("https://media.example/api/img/1.jpg", resolver.resolve("img/1.jpg"))
        assertEquals("http://cdn.example/x.jpg", resolver.resolve("http://cdn.example/x.jpg"))
        // A blank path resolves to null.
        assertNull(resolver.resolve(" "))
    }
}
