/*
 * Server entry for display; the transports list defaults to empty while the default transport code
 * is wireguard.
 */
package com.rallezo.app.data.model

data class ServerUi(
    val id: Int,
    val name: String,
    val city: String,
    val publicIp: String = "",
    val defaultTransportCode: String = "wireguard",
    val transports: List<String> = emptyList()
)
