package com.rallezo.app.data.api

/** Obfuscation option: either a full endpoint_url or its host/path/port parts. */
data class ObfuscationDto(
    val code: String? = null,
    val label: String? = null,
    val endpoint_url: String? = null,
    val host: String? = null,
    val path: String? = null,
    val port: Int? = null,
)
