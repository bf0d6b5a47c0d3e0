/*
 * Checks that CryptoJS decrypts a fixed payload, fails on a wrong passphrase and round-trips
 * non-ASCII text.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoJSTest {
    @Test
    fun readsCryptoJsPayloadsAndRoundTripsWithFreshSalt() {
        val key = "EXPORT_PASSPHRASE_PLACEHOLDER"
        val text = "pässwörd export 123"
        val fromCryptoJs = "U2FsdGVkX1/p9xXTcYmasZNmIlgd/FmkkQbuFZXgUWMADc9iSq73pvlCWZi/YXAr"
        assertEquals(text, CryptoJS.decrypt(fromCryptoJs, key))
        assertThrows(Exception::class.java) { CryptoJS.decrypt(fromCryptoJs, "wrong passphrase") }

        val encrypted = CryptoJS.encrypt(text, key)
        assertEquals(text, CryptoJS.decrypt(encrypted, key))
        // A fresh random salt makes two encryptions of the same text differ.
        assertNotEquals(encrypted, CryptoJS.encrypt(text, key))
    }
}
