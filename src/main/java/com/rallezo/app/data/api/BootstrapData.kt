/*
 * Holds startup configuration with a default for every field, so an instance built without
 * arguments is still usable. The nested links, network and diagnostics blocks default to their own
 * no-argument instances, while client_versions stays null when absent.
 */
package com.rallezo.app.data.api

/**
 * Trial and paid lease lengths are counted in hours (12 and 72 by default), whereas
 * heartbeat_ttl_seconds is in seconds (180, three minutes).
 */
data class BootstrapData(
    val app_name: String = "RalleZo",
    val api_version: String = "0.0.0",
    val support_email: String = "support@service.example",
    val client_platform: String = "android",
    val client_min_version: String = "1.0.0",
    val client_recommended_version: String = "1.0.0",
    val force_update: Boolean = false,
    val client_versions: BootstrapClientVersions? = null,
    val update_check_enabled: Boolean = true,
    val trial_enabled: Boolean = true,
    val lease_hours_trial: Int = 12,
    val lease_hours_paid: Int = 72,
    val heartbeat_ttl_seconds: Int = 180,
    val links: BootstrapLinks = BootstrapLinks(),
    val network: BootstrapNetwork = BootstrapNetwork(),
    val diagnostics: BootstrapDiagnostics = BootstrapDiagnostics(),
    val public_trial_servers: List<ServerCatalogItem> = emptyList(),
    val timezone: String = "Europe/Moscow",
)
