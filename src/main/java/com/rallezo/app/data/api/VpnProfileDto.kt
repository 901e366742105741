/*
 * Carries a VPN profile record; every field is nullable and defaults to null, so absent values
 * build as null instead of failing.
 */
package com.rallezo.app.data.api

data class VpnProfileDto(
    val profile_id: Int? = null,
    val profile_uid: String? = null,
    val format: String? = null,
    val content: String? = null,
    val filename: String? = null,
    val endpoint: String? = null,
    val assigned_ip: String? = null,
    val peer_public_key: String? = null,
    val lease_token: String? = null,
    val lease_expires_at: String? = null,
    val generated_at: String? = null,
)
