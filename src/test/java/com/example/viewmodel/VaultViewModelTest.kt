/*
 * Checks VaultViewModel against Robolectric's application: entries submitted through the form come
 * back in a new instance, and imported JSON without a color gets a default.
 */
package com.example.viewmodel

import com.example.util.CryptoJS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedEntriesAreLoadedAfterRestart() {
        VaultViewModel(app).apply {
            toggleFormVisibility()
            title.value = "Bank"
            toggleUsernameEnabled(true)
            username.value = "alice"
            password.value = "s3cret"
            notes.value = "pin 1234"
            selectedColor.value = "red"
            submitForm()
        }
        // A second instance reads the stored list, as after a restart.
        val saved = VaultViewModel(app).passwords.value.single()
        assertEquals(
            listOf("Bank", "alice", "s3cret", "pin 1234", "red"),
            listOf(saved.title, saved.username, saved.password, saved.notes, saved.color)
        )
        // A new entry starts with equal creation and update times.
        assertEquals(saved.createdAt, saved.updatedAt)
    }

    @Test
    fun importFillsDefaultsForAbsentVersionAndColor() {
        // The JSON has no version field, and its entry has no color.
        val json = """{"passwords":[{"id":"1","title":"Mail","username":"","password":"p",
            "notes":"","createdAt":"a","updatedAt":"b"}],"exportDate":"now"}"""
        val viewModel = VaultViewModel(app)
        // The payload is encrypted with the same passphrase the import uses, and the call must
        // report success.
        assertEquals(true, viewModel.importEncryptedPayload(CryptoJS.encrypt(json, "EXPORT_PASSPHRASE_PLACEHOLDER")))
        assertEquals("default", viewModel.passwords.value.single().color)
    }
}
