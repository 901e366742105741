/*
 * One selectable transport; its enabled and default flags are integers defaulting to zero.
 */
package com.rallezo.app.data.api

data class TransportCatalogItem(
    val transport_code: String = "",
    val transport_label: String = "",
    val is_enabled: Int = 0,
    val is_default: Int = 0
)
