/*
 * Carries the text and error flag for a single toast event.
 */
package com.example.viewmodel

data class ToastMessage(val message: String, val isError: Boolean = false)
