/*
 * Drives one WireGuard tunnel through GoBackend: it parses a text profile, brings the tunnel up or
 * down, and reads its traffic counters. Every instance shares one lazily created backend and one
 * tunnel object, both held in the companion, so all managers act on and report the same tunnel.
 * The suspending calls run on Dispatchers.IO and log their timings or failures through
 * LogRepository. summarizeConfig builds a log line from the profile and shortens the peer key with
 * redactKey, while trafficStats finds counter methods by reflection.
 */
package com.rallezo.app.vpn

import android.content.Context
import com.rallezo.app.logging.LogRepository
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AmigoWireGuardManager(context: Context) {
    companion object {
        @Volatile
        private var backendInstance: GoBackend? = null
        private val backendLock = Any()
        private val sharedTunnel = AmigoTunnel("rallezo-tunnel")

        /**
         * The first null check skips the lock once the backend exists. The second check, inside
         * the lock, stops two threads that both saw null from creating two backends.
         */
        private fun sharedBackend(context: Context): GoBackend {
            return backendInstance ?: synchronized(backendLock) {
                backendInstance ?: GoBackend(context.applicationContext).also { backendInstance = it }
            }
        }
    }

    private val appContext = context.applicationContext

    /**
     * A getter runs on each access, but after the first call it returns the same cached backend.
     */
    private val backend: GoBackend
        get() = sharedBackend(appContext)
    private val tunnel: AmigoTunnel
        get() = sharedTunnel
    /**
     * Once any statistics message is logged, later trafficStats calls stay silent, so only the
     * first outcome reaches the log.
     */
    @Volatile
    private var statsReflectionLogged = false

    /**
     * A blank profile throws IllegalArgumentException, and a malformed one throws from
     * Config.parse. In both cases the call fails before setState runs. The result is whatever
     * state setState returns.
     */
    suspend fun connect(configText: String): Tunnel.State = withContext(Dispatchers.IO) {
        require(configText.isNotBlank()) { "WireGuard profile is empty" }
        // The summary is logged before parsing, so a profile that fails to parse still leaves its
        // summary in the log.
        LogRepository.log("WireGuard: profile summary: ${summarizeConfig(configText)}")
        val parsed = BufferedReader(StringReader(configText)).use { Config.parse(it) }
        LogRepository.log("WireGuard: bringing tunnel UP name=rallezo-tunnel current=${tunnel.currentState}")
        val startedAt = System.currentTimeMillis()
        val state = backend.setState(tunnel, Tunnel.State.UP, parsed)
        val elapsed = System.currentTimeMillis() - startedAt
        LogRepository.log("WireGuard: tunnel state = $state elapsed_ms=$elapsed")
        state
    }

    suspend fun disconnect(): Tunnel.State = withContext(Dispatchers.IO) {
        LogRepository.log("WireGuard: bringing tunnel DOWN name=rallezo-tunnel current=${tunnel.currentState}")
        val startedAt = System.currentTimeMillis()
        val state = backend.setState(tunnel, Tunnel.State.DOWN, null)
        val elapsed = System.currentTimeMillis() - startedAt
        LogRepository.log("WireGuard: tunnel state = $state elapsed_ms=$elapsed")
        state
    }

    /**
     * Each attempt's exception is logged and swallowed, so one failure does not end the loop. If
     * attempts is zero or negative, no attempt runs and only the final state check decides the
     * result.
     */
    suspend fun disconnectHard(reason: String, attempts: Int = 3): Boolean = withContext(Dispatchers.IO) {
        // Retries bringing the tunnel down until the backend reports DOWN.
        repeat(attempts) { index ->
            try {
                LogRepository.log("WireGuard: hard disconnect attempt=${index + 1}/$attempts reason=$reason")
                if (backend.setState(tunnel, Tunnel.State.DOWN, null) == Tunnel.State.DOWN) {
                    return@withContext true
                }
            } catch (t: Throwable) {
                LogRepository.log("WireGuard: hard disconnect failed: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        // After every attempt has failed or thrown, the tunnel's own state decides the result.
        // That state may be DOWN even though no setState call returned DOWN.
        tunnel.currentState == Tunnel.State.DOWN
    }

    // Statistics are read reflectively since the backend API differs between library versions.
    suspend fun trafficStats(): WireGuardTrafficStats = withContext(Dispatchers.IO) {
        try {
            // This takes the first public method named getStatistics that has one parameter,
            // without checking the parameter's type, and the tunnel is passed to it.
            val getStatistics = backend.javaClass.methods.firstOrNull {
                it.name == "getStatistics" && it.parameterTypes.size == 1
            }
            if (getStatistics == null) {
                if (!statsReflectionLogged) {
                    statsReflectionLogged = true
                    LogRepository.log("WireGuard traffic stats unavailable: GoBackend.getStatistics(Tunnel) method not found")
                }
                return@withContext WireGuardTrafficStats()
            }
            val statistics = getStatistics.invoke(backend, tunnel)
                ?: run {
                    if (!statsReflectionLogged) {
                        statsReflectionLogged = true
                        LogRepository.log("WireGuard traffic stats unavailable: backend returned null statistics")
                    }
                    return@withContext WireGuardTrafficStats()
                }
            // The names are tried in order, and the first one that exists and returns a Number
            // wins. For an object that only has getRxBytes, the first three lookups return null
            // and the fourth value is used. With no match, the count is 0.
            val rx = invokeLongNoArg(statistics, "totalRx")
                ?: invokeLongNoArg(statistics, "getTotalRx")
                ?: invokeLongNoArg(statistics, "rxBytes")
                ?: invokeLongNoArg(statistics, "getRxBytes")
                ?: 0L
            val tx = invokeLongNoArg(statistics, "totalTx")
                ?: invokeLongNoArg(statistics, "getTotalTx")
                ?: invokeLongNoArg(statistics, "txBytes")
                ?: invokeLongNoArg(statistics, "getTxBytes")
                ?: 0L
            if (!statsReflectionLogged) {
                statsReflectionLogged = true
                LogRepository.log("WireGuard traffic stats source=${statistics.javaClass.name} rx=$rx tx=$tx")
            }
            WireGuardTrafficStats(rx, tx)
        } catch (t: Throwable) {
            if (!statsReflectionLogged) {
                statsReflectionLogged = true
                LogRepository.log("WireGuard traffic stats read failed: ${t::class.java.simpleName}: ${t.message}")
            }
            WireGuardTrafficStats()
        }
    }

    /**
     * Returns null when no public zero-argument method has this name or when its result is not a
     * Number. Exceptions from invoke propagate to the catch in trafficStats.
     */
    private fun invokeLongNoArg(target: Any, methodName: String): Long? {
        val method = target.javaClass.methods.firstOrNull {
            it.name == methodName && it.parameterTypes.isEmpty()
        } ?: return null
        val value = method.invoke(target)
        return (value as? Number)?.toLong()
    }

    /**
     * Section headers set the current section, and headers and keys match case-insensitively. Only
     * the listed keys are kept. Lines before any header have an empty section and never match.
     */
    fun summarizeConfig(configText: String): String {
        val out = mutableListOf<String>()
        var section = ""
        configText.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { line ->
                when {
                    line.equals("[Interface]", ignoreCase = true) -> section = "interface"
                    line.equals("[Peer]", ignoreCase = true) -> section = "peer"
                    // The line is split at the first '=', so the trailing '=' padding of a base64
                    // key stays in the value.
                    line.contains("=") -> {
                        val key = line.substringBefore("=").trim().lowercase()
                        val value = line.substringAfter("=").trim()
                        when (section to key) {
                            "interface" to "address" -> out += "address=$value"
                            "interface" to "dns" -> out += "dns=$value"
                            "interface" to "mtu" -> out += "mtu=$value"
                            "peer" to "endpoint" -> out += "endpoint=$value"
                            "peer" to "allowedips" -> out += "allowed_ips=$value"
                            "peer" to "persistentkeepalive" -> out += "keepalive=$value"
                            "peer" to "publickey" -> out += "server_public_key=${redactKey(value)}"
                        }
                    }
                }
            }
        // A profile with no matched keys, for example one that holds only comments, gives
        // "empty-summary".
        return if (out.isEmpty()) "empty-summary" else out.joinToString(" ")
    }

    private fun redactKey(value: String): String {
        // Keys of 12 characters or fewer are fully masked. A longer key keeps its first 6 and last
        // 4 characters, so a 44-character key becomes 13 characters.
        if (value.length <= 12) return "***"
        return value.take(6) + "..." + value.takeLast(4)
    }

    /**
     * Reads the shared tunnel's state directly, without calling the backend.
     */
    fun currentStateName(): String = tunnel.currentState.name

    fun isUp(): Boolean = tunnel.currentState == Tunnel.State.UP
}
