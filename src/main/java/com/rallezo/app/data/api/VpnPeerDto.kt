/*
 * Holds one peer's key, address, DNS, MTU, keepalive and issue status, with every field nullable
 * and null by default.
 */
package com.rallezo.app.data.api

data class VpnPeerDto(
    val peer_name: String? = null,
    val client_public_key: String? = null,
    val client_ipv4: String? = null,
    val dns_servers: String? = null,
    val mtu: Int? = null,
    val persistent_keepalive: Int? = null,
    val status: String? = null,
    val last_issued_at: String? = null,
)
