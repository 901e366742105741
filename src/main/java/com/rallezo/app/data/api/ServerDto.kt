/*
 * Describes one server entry. Every field defaults to null, and identity appears twice: as
 * server_id or id, and as server_name or name.
 */
package com.rallezo.app.data.api

data class ServerDto(
    val server_id: Int? = null,
    val id: Int? = null,
    val country_id: Int? = null,
    val country_code: String? = null,
    val country_name: String? = null,
    val city: String? = null,
    val server_name: String? = null,
    val name: String? = null,
    val hostname: String? = null,
    val public_ip: String? = null
)
