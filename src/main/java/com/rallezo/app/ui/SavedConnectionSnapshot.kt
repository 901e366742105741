/*
 * Immutable record of a saved session's token, ids, start time and device uid.
 */
package com.rallezo.app.ui

internal data class SavedConnectionSnapshot(
    val sessionToken: String,
    val sessionId: Int,
    val serverId: Int,
    val startedAt: String,
    val connectedSinceMillis: Long,
    val deviceUid: String,
)
