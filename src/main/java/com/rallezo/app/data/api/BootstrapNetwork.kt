/*
 * Holds an active API base URL, a fallback URL list (empty by default), a generation number and a
 * message.
 */
package com.rallezo.app.data.api

data class BootstrapNetwork(
    val domain_generation: Int = 1,
    val active_api_base_url: String = "https://api.service.example",
    val fallback_api_base_urls: List<String> = emptyList(),
    val message: String = "",
)
