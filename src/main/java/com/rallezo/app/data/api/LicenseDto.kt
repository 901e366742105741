/*
 * License plan, status, expiry and server time (each time in two string forms) with remaining
 * seconds and days, all nullable and defaulting to null.
 */
package com.rallezo.app.data.api

data class LicenseDto(
    val license_key: String? = null,
    val plan_type: String? = null,
    val status: String? = null,
    val expires_at: String? = null,
    val expires_at_utc: String? = null,
    val server_time: String? = null,
    val server_time_utc: String? = null,
    val remaining_seconds: Long? = null,
    val remaining_days: Int? = null,
)
