/*
 * Pairs a WireGuard client's private and public key strings in one value; internal keeps the type
 * visible only within its module.
 */
package com.rallezo.app.ui

internal data class WireGuardClientKeys(
    val privateKey: String,
    val publicKey: String,
)
