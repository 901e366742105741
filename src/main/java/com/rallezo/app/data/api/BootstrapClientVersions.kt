/*
 * Holds the Android version policy; each field defaults to null when the JSON leaves it out.
 */
package com.rallezo.app.data.api

/** Client version policy per platform. */
data class BootstrapClientVersions(
    val android: BootstrapPlatformVersions? = null,
)

data class BootstrapPlatformVersions(
    val min_version: String? = null,
    val recommended_version: String? = null,
    val force_update: Boolean? = null,
)
