package com.rallezo.app.vpn

import java.util.Locale

/** Reads a heartbeat payload for the backend's word that the session has ended. */
object BackendDisconnectDetector {
    private val FORCE_FLAGS = listOf("force_disconnect", "disconnect_required", "session_kill")
    private val ENDED_SESSION_STATES = setOf("stopped", "closed", "killed", "terminated", "expired", "not_found", "inactive", "revoked")
    private val INFO_KEYS = FORCE_FLAGS + listOf("disconnect_reason", "session_status", "session_active", "__envelope_status", "__envelope_message")

    /** The terminal disconnect reason the payload carries, or null while the session stands. */
    fun reason(payload: Map<String, Any?>): String? {
        // Force flags win: with any set, a non-empty disconnect_reason is returned, else the
        // flag's own name.
        val flag = FORCE_FLAGS.firstOrNull { isTrue(payload[it]) }
        if (flag != null) {
            return payload["disconnect_reason"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: flag
        }
        val sessionStatus = payload["session_status"]?.toString()?.trim()?.lowercase(Locale.US).orEmpty()
        // The status is trimmed and lowercased first, so " Expired " yields "session_expired".
        if (sessionStatus in ENDED_SESSION_STATES) return "session_$sessionStatus"
        // An absent key ends nothing; a present session_active that is false, 0 or null ends the
        // session.
        if (payload.containsKey("session_active") && !isTrue(payload["session_active"])) return "session_inactive"
        return null
    }

    /** A one-line summary of the payload's disconnect keys, for the log. */
    fun compactPayloadInfo(payload: Map<String, Any?>): String =
        INFO_KEYS.filter { payload.containsKey(it) }
            .joinToString(" ") { "$it=${payload[it].toString().take(120)}" }
            .ifBlank { "keys=${payload.keys.joinToString(",")}" }

    /**
     * Numbers go through toInt, so 0.5 reads as false; strings count only "true", "1" or "yes".
     */
    private fun isTrue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase(Locale.US) in setOf("true", "1", "yes")
        else -> false
    }
}
