/*
 * Reports one session heartbeat. Traffic counters default to zero and connected defaults to true
 * unless the caller sets them.
 */
package com.rallezo.app.data.api

data class SessionHeartbeatRequest(
    val session_token: String,
    val device_uid: String,
    val rx_bytes: Long = 0,
    val tx_bytes: Long = 0,
    val connected: Boolean = true,
    val client_ip: String? = null,
    val ping_ms: Int? = null,
    val app_version: String
)
