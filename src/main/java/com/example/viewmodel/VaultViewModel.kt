/*
 * Holds the password vault's state for the UI: the entry list loaded from VaultStorage, a
 * search-filtered copy of it, the add/edit form's fields, a pending delete id and one-shot toast
 * events. Changes to the list made here go through savePasswords, which publishes it, persists it
 * and recomputes the filtered list, so the three stay in step. Filtering scores each entry's
 * title, username and notes with a fuzzy matcher and puts the best matches first. Import and
 * export move the whole list as Moshi JSON of ExportData, run through CryptoJS with one fixed key
 * string.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.ExportData
import com.example.model.PasswordEntry
import com.example.util.CryptoJS
import com.example.util.VaultStorage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VaultViewModel(application: Application) : AndroidViewModel(application) {
    private val vaultStorage = VaultStorage(application)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // Core States
    private val _passwords = MutableStateFlow<List<PasswordEntry>>(emptyList())
    val passwords: StateFlow<List<PasswordEntry>> = _passwords.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Derived from _passwords and _searchQuery by applyFilter, so it must be recomputed after
     * either one changes.
     */
    private val _filteredPasswords = MutableStateFlow<List<PasswordEntry>>(emptyList())
    val filteredPasswords: StateFlow<List<PasswordEntry>> = _filteredPasswords.asStateFlow()

    private val _isFormVisible = MutableStateFlow(false)
    val isFormVisible: StateFlow<Boolean> = _isFormVisible.asStateFlow()

    private val _editingEntry = MutableStateFlow<PasswordEntry?>(null)
    val editingEntry: StateFlow<PasswordEntry?> = _editingEntry.asStateFlow()

    // Form Fields States
    val title = MutableStateFlow("")
    val usernameEnabled = MutableStateFlow(false)
    val username = MutableStateFlow("")
    val password = MutableStateFlow("")
    val notes = MutableStateFlow("")
    val selectedColor = MutableStateFlow("default")

    // Event flows
    private val _toastEvent = MutableSharedFlow<ToastMessage>()
    val toastEvent = _toastEvent.asSharedFlow()

    private val _deleteConfirmationId = MutableStateFlow<String?>(null)
    val deleteConfirmationId = _deleteConfirmationId.asStateFlow()

    /**
     * Loads synchronously during construction, so the lists are filled before any collector
     * subscribes.
     */
    init {
        loadPasswords()
    }

    fun loadPasswords() {
        val loaded = vaultStorage.loadPasswords()
        _passwords.value = loaded
        applyFilter()
    }

    /**
     * Publishing before persisting and refiltering after keeps filteredPasswords in step with the
     * new list under the current query.
     */
    private fun savePasswords(list: List<PasswordEntry>) {
        _passwords.value = list
        vaultStorage.savePasswords(list)
        applyFilter()
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
        applyFilter()
    }

    fun toggleFormVisibility() {
        // Hiding goes through resetForm, so closing the form also drops any entry being edited and
        // clears its fields.
        if (_isFormVisible.value) {
            resetForm()
        } else {
            _isFormVisible.value = true
        }
    }

    /**
     * Draws 12 characters uniformly from the 72-character set using SecureRandom and places the
     * result straight into the form's password field.
     */
    fun generateRandomPassword() {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()"
        val secureRandom = SecureRandom()
        val result = StringBuilder()
        for (i in 0 until 12) {
            result.append(chars[secureRandom.nextInt(chars.length)])
        }
        password.value = result.toString()
    }

    fun toggleUsernameEnabled(enabled: Boolean) {
        usernameEnabled.value = enabled
        // Clearing the text on disable means a hidden username is never kept, matching submitForm,
        // which also ignores it when disabled.
        if (!enabled) {
            username.value = ""
        }
    }

    fun onEditEntry(entry: PasswordEntry) {
        _editingEntry.value = entry
        title.value = entry.title
        // The username toggle is switched on only when the stored username is non-empty.
        usernameEnabled.value = entry.username.isNotEmpty()
        username.value = entry.username
        password.value = entry.password
        notes.value = entry.notes
        selectedColor.value = entry.color
        _isFormVisible.value = true
    }

    /**
     * Saves the form as an edit when _editingEntry is set, otherwise as a new entry, then closes
     * and clears the form; a blank title stops everything with an error toast and keeps the form
     * open.
     */
    fun submitForm() {
        val currentTitle = title.value.trim()
        if (currentTitle.isEmpty()) {
            showToast("Title is required", isError = true)
            return
        }

        val currentUsername = if (usernameEnabled.value) username.value.trim() else ""
        val currentPassword = password.value.trim()
        val currentNotes = notes.value.trim()
        val currentColor = selectedColor.value

        val editing = _editingEntry.value
        val nowIso = Instant.now().toString()
        val updatedList = _passwords.value.toMutableList()

        if (editing != null) {
            val updatedEntry = editing.copy(
                title = currentTitle,
                username = currentUsername,
                password = currentPassword,
                notes = currentNotes,
                color = currentColor,
                updatedAt = nowIso
            )
            // Matches by id rather than by object, since the stored entry may not equal the copy
            // held in _editingEntry; if the id is gone the list is saved unchanged.
            val index = updatedList.indexOfFirst { it.id == editing.id }
            if (index != -1) {
                updatedList[index] = updatedEntry
            }
            savePasswords(updatedList)
            showToast("Password updated successfully", isError = false)
        } else {
            val newEntry = PasswordEntry(
                id = generateId(),
                title = currentTitle,
                username = currentUsername,
                password = currentPassword,
                notes = currentNotes,
                color = currentColor,
                createdAt = nowIso,
                updatedAt = nowIso
            )
            updatedList.add(newEntry)
            savePasswords(updatedList)
            showToast("Password added successfully", isError = false)
        }

        resetForm()
    }

    /**
     * Deleting takes two steps: this only records the id so the UI can ask for confirmation.
     */
    fun requestDeleteEntry(id: String) {
        _deleteConfirmationId.value = id
    }

    fun confirmDeleteEntry() {
        // With no pending id the confirmation does nothing, and no toast is shown.
        val id = _deleteConfirmationId.value ?: return
        val updatedList = _passwords.value.filter { it.id != id }
        savePasswords(updatedList)
        _deleteConfirmationId.value = null
        showToast("Password deleted successfully", isError = false)
    }

    fun cancelDeleteEntry() {
        _deleteConfirmationId.value = null
    }

    fun resetForm() {
        _editingEntry.value = null
        title.value = ""
        usernameEnabled.value = false
        username.value = ""
        password.value = ""
        notes.value = ""
        selectedColor.value = "default"
        _isFormVisible.value = false
    }

    private fun generateId(): String {
        // A UUID string has 32 hex digits once its dashes are removed; only the first 16 are kept.
        return UUID.randomUUID().toString().replace("-", "").take(16)
    }

    private fun showToast(message: String, isError: Boolean = false) {
        viewModelScope.launch {
            _toastEvent.emit(ToastMessage(message, isError))
        }
    }

    // Scores a match of the query against the text: 0.9 for a substring, up to 0.7 for an in-order subsequence
    private fun fuzzySearch(query: String, text: String): Double {
        // Every whitespace run is removed from both strings before comparing, so "g mail" matches
        // "Gmail" as the substring "gmail".
        if (query.isEmpty()) return 1.0
        val cleanQuery = query.lowercase().replace("\\s+".toRegex(), "")
        val cleanText = text.lowercase().replace("\\s+".toRegex(), "")
        if (cleanText.contains(cleanQuery)) return 0.9
        
        var score = 0
        var currIdx = 0
        for (i in cleanText.indices) {
            // Walks the text once, advancing through the query on each matching character, e.g.
            // "gml" in "gmail" matches g, m, then l, giving 3/3 × 0.7 = 0.7.
            if (currIdx < cleanQuery.length && cleanText[i] == cleanQuery[currIdx]) {
                score++
                currIdx++
            }
        }
        // A query not consumed in full scores 0.0, as does any query against an empty field.
        return if (currIdx == cleanQuery.length) {
            (score.toDouble() / cleanQuery.length.toDouble()) * 0.7
        } else {
            0.0
        }
    }

    private fun applyFilter() {
        val query = _searchQuery.value.trim()
        // A blank query shows the full list in stored order, with no scoring.
        if (query.isEmpty()) {
            _filteredPasswords.value = _passwords.value
            return
        }

        val scored = _passwords.value.map { entry ->
            val titleScore = fuzzySearch(query, entry.title)
            val userScore = fuzzySearch(query, entry.username)
            val notesScore = fuzzySearch(query, entry.notes)
            val maxScore = maxOf(titleScore, userScore, notesScore)
            entry to maxScore
        }.filter { it.second >= 0.5 }
            .sortedByDescending { it.second }
            .map { it.first }

        _filteredPasswords.value = scored
    }

    // Import and Export handling
    fun importEncryptedPayload(encryptedData: String): Boolean {
        return try {
            val defaultKey = "EXPORT_PASSPHRASE_PLACEHOLDER"
            val decrypted = CryptoJS.decrypt(encryptedData, defaultKey)
            if (decrypted.isEmpty()) return false

            // Moshi's Kotlin reflection adapter builds ExportData, so a JSON lacking required
            // non-null fields throws into the catch.
            val adapter = moshi.adapter(ExportData::class.java)
            val importedData = adapter.fromJson(decrypted)
            if (importedData != null && importedData.passwords != null) {
                savePasswords(importedData.passwords)
                showToast("Data imported successfully", isError = false)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Failed to import data. Invalid file.", isError = true)
            false
        }
    }

    /**
     * Serializes the current list with the export time and a format version, then encrypts it with
     * the same key string the import uses; any failure yields an empty string.
     */
    fun getExportEncryptedPayload(): String {
        return try {
            val exportData = ExportData(
                passwords = _passwords.value,
                exportDate = Instant.now().toString(),
                version = "1.0"
            )
            val adapter = moshi.adapter(ExportData::class.java)
            val json = adapter.toJson(exportData)
            val defaultKey = "EXPORT_PASSPHRASE_PLACEHOLDER"
            CryptoJS.encrypt(json, defaultKey)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
