/*
 * Serializable password record; every field is a required string except color, which defaults to
 * "default".
 */
package com.example.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PasswordEntry(
    val id: String,
    val title: String,
    val username: String,
    val password: String,
    val notes: String,
    val color: String = "default",
    val createdAt: String,
    val updatedAt: String
)
