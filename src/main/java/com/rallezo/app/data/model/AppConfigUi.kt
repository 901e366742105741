/*
 * Holds app configuration: API and site base URLs, support contact, client version thresholds, and
 * flags for updates, debug logging and the logs button.
 */
package com.rallezo.app.data.model

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class AppConfigUi(
    val apiBaseUrl: String = "https://api.vpnservice.example/",
    val siteUrl: String = "https://vpnservice.example/",
    val message: String = "",
    val supportEmail: String = "support@vpnservice.example",
    val clientMinVersion: String = "1.0.0",
    val clientRecommendedVersion: String = "1.0.0",
    val forceUpdate: Boolean = false,
    val updateCheckEnabled: Boolean = true,
    val debugLoggingDefault: Boolean = true,
    val debugLoggingForce: Boolean = false,
    val openLogsButtonEnabled: Boolean = true,
)
