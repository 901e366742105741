/*
 * Holds the reply to a session start, with every field nullable. Transport stays a raw Gson
 * JsonElement, so its shape is left unparsed here.
 */
package com.rallezo.app.data.api

import com.google.gson.JsonElement

data class SessionStartData(
    val session_token: String? = null,
    val session_id: Int? = null,
    val server_id: Int? = null,
    val transport: JsonElement? = null,
    val started_at: String? = null,
    val reused: Boolean? = null
)
