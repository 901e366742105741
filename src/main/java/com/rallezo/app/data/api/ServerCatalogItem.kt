package com.rallezo.app.data.api

/** Server catalog item. */
data class ServerCatalogItem(
    val id: Int = 0,
    val country_id: Int? = null,
    val country_code: String? = null,
    val country_name: String? = null,
    val city: String? = null,
    val title: String? = null,
    val name: String? = null,
    val hostname: String? = null,
    val public_ip: String? = null,
    val wg_endpoint: String? = null,
    val default_transport_code: String? = null,
    val available_transports: List<TransportCatalogItem> = emptyList(),
    val status: String? = null,
    val is_enabled: Int? = null,
    val is_trial_enabled: Int? = null,
    val country_is_enabled: Int? = null,
    val country_is_trial_enabled: Int? = null,
)
