/*
 * Holds a license's plan, status, activation, expiry, server-time and remaining-time values, its
 * session limit and count, a server list, a lease and a device.
 */
package com.rallezo.app.data.api

/**
 * Key, plan, status, session counts and servers default to empty or zero, while timestamps,
 * remaining time, lease and device default to null.
 */
data class LicenseRuntimeData(
    val license_key: String = "",
    val email: String? = null,
    val plan_type: String = "",
    val status: String = "",
    val first_activated_at: String? = null,
    val expires_at: String? = null,
    val expires_at_utc: String? = null,
    val server_time: String? = null,
    val server_time_utc: String? = null,
    val remaining_seconds: Long? = null,
    val remaining_days: Int? = null,

    val max_concurrent_sessions: Int = 0,
    val active_sessions: Int = 0,

    val servers: List<ServerCatalogItem> = emptyList(),
    val lease: LeaseDto? = null,
    val device: DeviceDto? = null
)
