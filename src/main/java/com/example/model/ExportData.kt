/*
 * Serializable export bundle: a list of password entries plus export metadata.
 */
package com.example.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExportData(
    val passwords: List<PasswordEntry>,
    val exportDate: String,
    val version: String = "1.0"
)
