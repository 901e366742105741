package com.rallezo.app.ui

private data class WireGuardClientKeys(
    val privateKey: String,
    val publicKey: String,
)
