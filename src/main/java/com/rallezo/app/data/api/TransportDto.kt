/*
 * Describes a transport's code, protocol and port; every field may be null.
 */
package com.rallezo.app.data.api

data class TransportDto(
    val code: String? = null,
    val label: String? = null,
    val protocol: String? = null,
    val client_profile: String? = null,
    val port: Int? = null
)
