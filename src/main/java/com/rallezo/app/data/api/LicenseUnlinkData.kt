package com.rallezo.app.data.api

/** Result of unlinking a license key from a device. */
data class LicenseUnlinkData(
    val license_key: String = "",
    val device_uid: String = "",
    val sessions_ended: Int = 0,
    val device_links_removed: Int = 0,
    val leases_removed: Int = 0,
    val peers_revoked: Int = 0,
)
