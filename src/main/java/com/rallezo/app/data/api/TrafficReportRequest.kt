/*
 * Reports a session's running byte totals; server id is optional and transport defaults to
 * wireguard.
 */
package com.rallezo.app.data.api

data class TrafficReportRequest(
    val session_token: String,
    val device_uid: String,
    val server_id: Int? = null,
    val transport_code: String = "wireguard",
    val rx_total_bytes: Long = 0,
    val tx_total_bytes: Long = 0,
    val source_kind: String = "android_client"
)
