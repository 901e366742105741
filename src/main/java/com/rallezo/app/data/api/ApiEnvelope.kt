package com.rallezo.app.data.api

/** Every backend answer: status "ok" or "error", a message, and the call's data. */
data class ApiEnvelope<T>(
    val status: String? = null,
    val message: String? = null,
    val data: T? = null,
)
