/*
 * Immutable display record for one selected server; every field has a default, so
 * SelectedServerUi() alone builds an empty instance whose transport code is "wireguard".
 */
package com.rallezo.app.ui

data class SelectedServerUi(
    val id: Int = 0,
    val countryName: String = "",
    val flag: String = "",
    val name: String = "",
    val city: String = "",
    val publicIp: String = "",
    val defaultTransportCode: String = "wireguard",
    val transportCodes: List<String> = emptyList(),
)
