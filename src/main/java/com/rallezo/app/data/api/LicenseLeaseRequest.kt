/*
 * Bundles a license key with device and app identifiers; all five fields are required and
 * non-null.
 */
package com.rallezo.app.data.api

data class LicenseLeaseRequest(
    val license_key: String,
    val device_uid: String,
    val device_name: String,
    val platform: String,
    val app_version: String
)
