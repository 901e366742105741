/*
 * Request body for ending a session, with byte counters defaulting to zero.
 */
package com.rallezo.app.data.api

data class SessionStopRequest(
    val session_token: String,
    val device_uid: String,
    val rx_bytes: Long = 0,
    val tx_bytes: Long = 0,
    val reason: String = "client_disconnect"
)
