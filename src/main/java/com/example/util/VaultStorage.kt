/*
 * Each save replaces the whole entry list under one key, and each load decodes it again through a
 * Moshi list adapter.
 */
package com.example.util

import android.content.Context
import com.example.model.PasswordEntry
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** Keeps the vault's entries as JSON in the app's private SharedPreferences. */
class VaultStorage(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
    private val adapter: JsonAdapter<List<PasswordEntry>> = Moshi.Builder().build()
        .adapter(Types.newParameterizedType(List::class.java, PasswordEntry::class.java))

    fun loadPasswords(): List<PasswordEntry> =
        prefs.getString(KEY_PASSWORDS, null)?.let { adapter.fromJson(it) } ?: emptyList()

    fun savePasswords(list: List<PasswordEntry>) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_PASSWORDS, adapter.toJson(list)).apply()
    }

    private companion object {
        const val KEY_PASSWORDS = "passwords"
    }
}
