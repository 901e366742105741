/*
 * Keeps two pieces of state under one lock. One is the reason of the disconnect now running, which
 * makes tryBeginDisconnect refuse others. The other is a deadline until which new connections are
 * refused after a backend kill.
 */
package com.rallezo.app.vpn

import com.rallezo.app.logging.LogRepository

/**
 * Lets one disconnect sequence run at a time, and after the backend has ended a session
 * refuses new connections for a few seconds; the block lifts by itself.
 */
object VpnDisconnectCoordinator {
    private const val BACKEND_KILL_BLOCK_MS = 5_000L
    private val lock = Any()
    /**
     * Null while idle; only finishDisconnect with the same reason frees it, so a finish for
     * another reason leaves the slot held.
     */
    private var activeReason: String? = null
    private var blockedReason: String = ""
    private var blockedUntilMillis = 0L

    fun tryBeginDisconnect(reason: String, origin: String): Boolean = synchronized(lock) {
        val running = activeReason
        if (running != null) {
            LogRepository.log("Disconnect coordinator: busy with reason=$running, refused reason=$reason origin=$origin")
            return false
        }
        activeReason = reason
        LogRepository.log("Disconnect coordinator: begin reason=$reason origin=$origin")
        true
    }

    fun finishDisconnect(reason: String, origin: String) = synchronized(lock) {
        if (activeReason == reason) activeReason = null
        LogRepository.log("Disconnect coordinator: finish reason=$reason origin=$origin")
    }

    fun markBackendKill(reason: String) = synchronized(lock) {
        blockedReason = reason
        // Example: marked at t = 1 000 ms, new connections are blocked until t = 6 000 ms; a later
        // mark restarts the window.
        blockedUntilMillis = System.currentTimeMillis() + BACKEND_KILL_BLOCK_MS
        LogRepository.log("Disconnect coordinator: new connections blocked for ${BACKEND_KILL_BLOCK_MS}ms reason=$reason")
    }

    fun shouldBlockNewConnection(): Boolean = synchronized(lock) { System.currentTimeMillis() < blockedUntilMillis }

    fun blockReason(): String = if (shouldBlockNewConnection()) blockedReason else ""
}
