/*
 * Encrypts and decrypts text in a salted, passphrase-based AES format. encrypt draws a fresh
 * 8-byte salt, lets cipher derive the key and IV from passphrase and salt, and Base64-encodes
 * header, salt and ciphertext together; decrypt splits that same layout and runs the same
 * derivation.
 */
package com.example.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * crypto-js's AES passphrase format: Base64 of "Salted__", 8 salt bytes and the AES-256-CBC
 * ciphertext, with key and IV from OpenSSL's EVP_BytesToKey (MD5, one round).
 */
object CryptoJS {
    private val SALTED = "Salted__".toByteArray(Charsets.US_ASCII)

    fun encrypt(plainText: String, passphrase: String): String {
        val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val cipherText = cipher(Cipher.ENCRYPT_MODE, passphrase, salt)
            .doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(SALTED + salt + cipherText, Base64.NO_WRAP)
    }

    fun decrypt(payload: String, passphrase: String): String {
        val data = Base64.decode(payload, Base64.DEFAULT)
        // Bytes 0-7 must be the header and bytes 8-15 the salt, so at least one ciphertext byte
        // must follow.
        require(data.size > 16 && data.copyOf(8).contentEquals(SALTED)) { "Not a salted payload" }
        val plain = cipher(Cipher.DECRYPT_MODE, passphrase, data.copyOfRange(8, 16))
            .doFinal(data, 16, data.size - 16)
        return String(plain, Charsets.UTF_8)
    }

    private fun cipher(mode: Int, passphrase: String, salt: ByteArray): Cipher {
        val md5 = MessageDigest.getInstance("MD5")
        val passphraseBytes = passphrase.toByteArray(Charsets.UTF_8)
        var block = ByteArray(0)
        var keyAndIv = ByteArray(0)
        // Each MD5 round hashes the previous digest, then the passphrase, then the salt, and
        // appends 16 bytes. Three rounds give 48 bytes: bytes 0-31 become the AES-256 key and
        // bytes 32-47 the IV.
        while (keyAndIv.size < 48) {
            md5.update(block)
            md5.update(passphraseBytes)
            block = md5.digest(salt)
            keyAndIv += block
        }
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keyAndIv, 0, 32, "AES"), IvParameterSpec(keyAndIv, 32, 16))
        }
    }
}
