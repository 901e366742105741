/*
 * Carries one relay failure report, timestamped at construction by default.
 */
package com.rallezo.app.vpn

data class OpenVpnWsRelayFailureEvent(
    val reason: String,
    val detail: String,
    val localPort: Int,
    val host: String,
    val timestampMs: Long = System.currentTimeMillis(),
)
