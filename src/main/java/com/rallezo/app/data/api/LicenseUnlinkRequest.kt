package com.rallezo.app.data.api

/** Request body for unlinking a license key from a device. */
data class LicenseUnlinkRequest(
    val license_key: String,
    val device_uid: String,
)
