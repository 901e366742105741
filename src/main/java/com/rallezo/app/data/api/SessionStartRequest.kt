/*
 * Asks to start a session. Every field is required, pairing a license key and device with a
 * server_id and a transport_code.
 */
package com.rallezo.app.data.api

data class SessionStartRequest(
    val license_key: String,
    val device_uid: String,
    val device_name: String,
    val platform: String,
    val app_version: String,
    val server_id: Int,
    val transport_code: String
)
