/*
 * Holds an optional status and message pair, both defaulting to null.
 */
package com.rallezo.app.data.repository

internal data class ApiErrorEnvelope(
    val status: String? = null,
    val message: String? = null
)
