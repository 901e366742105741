/*
 * Lease token with issue and expiry times kept as nullable, unparsed strings.
 */
package com.rallezo.app.data.api

data class LeaseDto(
    val token: String? = null,
    val expires_at: String? = null,
    val issued_at: String? = null,
)
