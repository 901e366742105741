/*
 * Holds the site and API base addresses, each with a fallback default.
 */
package com.rallezo.app.data.api

data class BootstrapLinks(
    val site: String = "https://service.example",
    val api: String = "https://api.service.example",
)
