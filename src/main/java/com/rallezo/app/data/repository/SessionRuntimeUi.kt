/*
 * Groups a session's token, id, server id and start time.
 */
package com.rallezo.app.data.repository

data class SessionRuntimeUi(
    val sessionToken: String,
    val sessionId: Int,
    val serverId: Int,
    val startedAt: String,
)
