/*
 * Caches a profile as a JSON string with the license, device, server, chain and client values it
 * belongs to, plus its lease expiry and creation time in milliseconds.
 */
package com.rallezo.app.data.local

data class StoredVpnProfileCache(
    val licenseKey: String = "",
    val deviceUid: String = "",
    val serverId: Int = 0,
    val transportCode: String = "",
    val chainId: Int = 0,
    val ingressNodeId: Int = 0,
    val egressTransportId: Int = 0,
    val clientUuid: String = "",
    val clientEmail: String = "",
    val endpointHost: String = "",
    val leaseExpiresAt: String = "",
    val profileCreatedAtMillis: Long = 0L,
    val profileJson: String = "",
)
