/*
 * Request fields for a VPN profile; only the two client key fields are optional, defaulting to
 * null.
 */
package com.rallezo.app.data.api

data class VpnProfileRequest(
    val license_key: String,
    val device_uid: String,
    val device_name: String,
    val platform: String,
    val app_version: String,
    val server_id: Int,
    val transport_code: String,
    val obfuscation_code: String,
    val client_private_key: String? = null,
    val client_public_key: String? = null,
)
