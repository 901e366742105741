/*
 * Holds a lease token with its expiry and hour counts, plus a license and server and country
 * lists; every field defaults to null.
 */
package com.rallezo.app.data.api

data class LicenseLeaseData(
    val lease_token: String? = null,
    val lease_expires_at: String? = null,
    val lease_hours: Int? = null,
    val offline_grace_hours: Int? = null,
    val license: LicenseDto? = null,
    val servers: List<ServerDto>? = null,
    val countries: List<CountryDto>? = null
)
