/*
 * Describes one country with its id, display name, flag and servers.
 */
package com.rallezo.app.data.model

data class CountryUi(
    val id: Int,
    val name: String,
    val flag: String,
    val servers: List<ServerUi>,
)
