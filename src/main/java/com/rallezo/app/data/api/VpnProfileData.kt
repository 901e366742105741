package com.rallezo.app.data.api

/**
 * Each section defaults to null, so check each one before use.
 */
data class VpnProfileData(
    val profile: VpnProfileDto? = null,
    val server: ServerDto? = null,
    val country: CountryDto? = null,
    val transport: TransportDto? = null,
    val obfuscation: ObfuscationDto? = null
)
