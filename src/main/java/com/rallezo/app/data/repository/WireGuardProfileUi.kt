package com.rallezo.app.data.repository

data class WireGuardProfileUi(
    val configText: String,
    val profileId: Int,
    val serverId: Int,
    val serverName: String,
    val countryName: String,
    val resolvedTransportCode: String,
    val resolvedObfuscationCode: String,
)
