package com.rallezo.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.preference.PreferenceManager

import com.rallezo.app.data.local.StoredOpenVpnWsRelayState
import com.rallezo.app.logging.LogRepository

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import java.io.StringReader
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Listens to engine state, byte counts and log lines; ensureListeners registers it with VpnStatus.
 * Constructing an instance also starts a service bind.
 */
class AmigoOpenVpnManager(context: Context) : VpnStatus.StateListener, VpnStatus.ByteCountListener, VpnStatus.LogListener {
    /**
     * Holding the application context keeps the bind and the preference writes independent of the
     * caller's lifetime.
     */
    private val appContext = context.applicationContext

    /**
     * Written by updateState on engine callback threads and read by the polling loops on
     * Dispatchers.IO. Volatile makes each write visible across threads, but the three fields are
     * not updated as one unit.
     */
    @Volatile private var lastState: String = ""
    @Volatile private var lastMessage: String = ""
    @Volatile private var lastLevel: ConnectionStatus? = null
    /**
     * Cumulative totals from the last updateByteCount call, clamped to zero or more.
     */
    @Volatile private var rxBytes: Long = 0L
    @Volatile private var txBytes: Long = 0L

    /**
     * A value of 0 means the event never happened; diagnosticSnapshot then reports an age of -1.
     */
    @Volatile private var lastConnectedAtMs: Long = 0L
    @Volatile private var lastStateAtMs: Long = 0L

    /**
     * Most recent raw engine log line and the most recent important one, each cut to 600
     * characters, with their arrival times.
     */
    @Volatile private var lastOpenVpnRawLogLine: String = ""
    @Volatile private var lastOpenVpnRawLogAtMs: Long = 0L
    @Volatile private var lastImportantOpenVpnRawLogLine: String = ""
    @Volatile private var lastImportantOpenVpnRawLogAtMs: Long = 0L
    /**
     * Stops setConnectedVPN from logging the same profile uuid twice in a row.
     */
    @Volatile private var lastLoggedConnectedProfileUuid: String = ""

    // Sequence number for raw OpenVPN lines written to the app log.
    private val openVpnRawLogSequence = AtomicLong(0L)

    /**
     * True only after bindService returned true. onServiceDisconnected resets it, so the next
     * bindServiceSafe call binds again.
     */
    @Volatile private var serviceBound: Boolean = false
    /**
     * Stays null until onServiceConnected runs. connectAndWait polls it, and disconnectAndWait
     * sends no stop command while it is null.
     */
    @Volatile private var openVpnService: IOpenVPNServiceInternal? = null
    /**
     * Makes ensureListeners register this instance at most once.
     */
    @Volatile private var listenersRegistered: Boolean = false

    // HTTPS-WS relay currently used by this manager.
    @Volatile private var activeWsRelay: OpenVpnWsRelay? = null
    /**
     * Spec and local port of the relay in activeWsRelay. A port of 0 means none is recorded, and
     * readers then fall back to the relay's own localPort.
     */
    @Volatile private var activeWsRelaySpec: OpenVpnWsRelaySpec? = null
    @Volatile private var activeWsRelayPort: Int = 0
    /**
     * Last port:host:owner key logged by adoptSharedWsRelayIfAvailable, so the same adoption is
     * not logged again.
     */
    @Volatile private var lastAdoptedRelayLogKey: String = ""

    /**
     * Binding happens asynchronously: the binder arrives later in onServiceConnected.
     * connectAndWait waits for that before it sends startProfile.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Converts the raw binder into the engine's internal service interface, which is used
            // for startProfile and stopVPN.
            openVpnService = IOpenVPNServiceInternal.Stub.asInterface(service)
            LogRepository.log("OpenVPN engine service bound")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            openVpnService = null
            // Clearing the flag lets a later bindServiceSafe call issue a fresh bindService.
            serviceBound = false
            LogRepository.log("OpenVPN engine service disconnected")
        }
    }

    /**
     * Listeners are registered before the bind, so engine state updates are captured from
     * construction on.
     */
    init {
        ensureListeners()
        bindServiceSafe()
    }

    /**
     * Public so callers can re-register. disconnectAndWait calls it too, and it returns at once
     * after the first registration.
     */
    fun ensureListeners() {
        if (listenersRegistered) return
        listenersRegistered = true
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        VpnStatus.addLogListener(this)
        // The log line is throttled by the process-wide single-key throttle, so several instances
        // created within 2 s log it once.
        if (shouldLogGlobal("listeners_registered", 2_000L)) {
            LogRepository.log("OpenVPN engine listeners registered")
        }
    }

    /**
     * Returns at once when already bound. A thrown exception leaves serviceBound false, so a later
     * call retries the bind.
     */
    private fun bindServiceSafe() {
        if (serviceBound) return
        try {
            val intent = Intent(appContext, OpenVPNService::class.java)
            intent.action = OpenVPNService.START_SERVICE
            serviceBound = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            LogRepository.log("OpenVPN engine bind requested bound=$serviceBound")
        } catch (t: Throwable) {
            serviceBound = false
            LogRepository.log("OpenVPN engine bind failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Returns true only when waitForConnected sees LEVEL_CONNECTED within timeoutMs. It returns
     * false when the relay can't be started or adopted, or when waiting fails through timeout,
     * AUTH_FAILED or an early stop; the relay is closed in the last case. A config that can't be
     * parsed closes the relay and rethrows.
     */
    suspend fun connectAndWait(
        configText: String,
        profileName: String,
        relaySpec: OpenVpnWsRelaySpec? = null,
        timeoutMs: Long = 60_000L
    ): Boolean = withContext(Dispatchers.IO) {
        // Fallback used when the binder is missing or startProfile throws. It starts the service
        // with the START_SERVICE action and requests a bind, but it does not start the profile
        // itself.
        fun startOpenVpnServiceDirectly() {
            try {
                val intent = Intent(appContext, OpenVPNService::class.java).apply {
                    action = OpenVPNService.START_SERVICE
                }
                appContext.startService(intent)
                bindServiceSafe()
                LogRepository.log("OpenVPN: direct OpenVPNService start requested action=${OpenVPNService.START_SERVICE}")
            } catch (t: Throwable) {
                LogRepository.log("OpenVPN: direct OpenVPNService start failed: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        // Each run of characters outside letters, digits, '_' and '-' becomes one '-', and the
        // result is cut to 48 characters. For example, "My VPN (EU)" becomes "My-VPN-EU-". An
        // empty name becomes "RalleZo".
        val cleanName = profileName.replace(Regex("[^A-Za-z0-9_-]+"), "-").take(48).ifBlank { "RalleZo" }

        if (relaySpec != null) {
            try {
                // A running relay already in the shared registry is reused. Otherwise this
                // instance's own relay is closed before a new one is started, which frees its
                // registry entry first.
                val startedPort = if (adoptSharedWsRelayIfAvailable()) {
                    activeWsRelayPort.takeIf { it > 0 } ?: activeWsRelay?.localPort ?: 0
                } else {
                    closeActiveWsRelayForRestart()
                    val relay = OpenVpnWsRelay(appContext, relaySpec)
                    val port = relay.start(0)
                    registerActiveWsRelay(relay, relaySpec, port, "connect")
                    port
                }
                // The preference is written on the main dispatcher.
                withContext(Dispatchers.Main) {
                    configureOpenVpnNetworkChangePolicy(false)
                }
                // A blank path is shown as "/ovpn-ws" in this log line only; the spec itself is
                // left unchanged.
                LogRepository.log(
                    "OpenVPN HTTPS-WS relay active: local=127.0.0.1:$startedPort target=wss://${relaySpec.host}:${relaySpec.port}${if (relaySpec.path.isBlank()) "/ovpn-ws" else relaySpec.path}"
                )
            } catch (t: Throwable) {
                // Starting failed, but another instance may have registered a running relay in the
                // meantime. If so, that relay is adopted and the connection goes ahead; otherwise
                // connectAndWait returns false without touching OpenVPN.
                if (adoptSharedWsRelayIfAvailable()) {
                    val adoptedPort = activeWsRelayPort
                    withContext(Dispatchers.Main) {
                        configureOpenVpnNetworkChangePolicy(false)
                    }
                    LogRepository.log(
                        "OpenVPN HTTPS-WS relay already running before bind attempt: local=127.0.0.1:${adoptedPort} target=wss://${relaySpec.host}:${relaySpec.port}${if (relaySpec.path.isBlank()) "/ovpn-ws" else relaySpec.path}"
                    )
                } else {
                    LogRepository.log("OpenVPN HTTPS-WS relay start failed: ${t.javaClass.simpleName}: ${t.message}")
                    return@withContext false
                }
            }
        } else {
            // Without a relay, the engine is allowed to reconnect on its own when the network
            // changes.
            withContext(Dispatchers.Main) {
                configureOpenVpnNetworkChangePolicy(true)
            }
        }

        // The rewrite uses activeWsRelayPort, which registerActiveWsRelay or the adoption step has
        // just set.
        val workingConfig = if (relaySpec != null) {
            rewriteOpenVpnRemote(configText, "127.0.0.1", activeWsRelayPort)
        } else configText
        // Parser exceptions propagate after the relay is closed, so a failed parse leaves no relay
        // running.
        val profile = runCatching { parseProfile(workingConfig, cleanName) }.onFailure { closeActiveWsRelayForRestart() }.getOrThrow()

        LogRepository.log("OpenVPN: profile parsed uuid=${profile.uuidString} name=${profile.name} remotes=${profile.mServerName}:${profile.mServerPort} proto=${profile.mOverrideConnectionProtocol ?: "-"} custom=${profile.mUseCustomConfig}")
        LogRepository.log("OpenVPN: profile summary ${summarizeOvpnConfig(profile.mOverrideConfigFileContents ?: "")}")
        LogRepository.log("OpenVPN: HTTPS-WS relay hot-reconnect policy enabled")
        // The binder is bound asynchronously: wait for it so that the profile itself is started.
        if (openVpnService == null) {
            // Waits up to 10 s, checking every 100 ms. On timeout withTimeoutOrNull returns null
            // and the start attempt below still runs.
            startOpenVpnServiceDirectly()
            withTimeoutOrNull(10_000L) { while (openVpnService == null) delay(100) }
        }
        // A state left from startup or the previous session must not end the wait for this one.
        lastState = ""
        lastMessage = ""
        lastLevel = null
        // Used only for the failure log, to tell a missing start command apart from a missing
        // CONNECTED state.
        var commandSent = false
        try {
            // The profile is registered as the temporary profile again right before startProfile
            // is called with its uuid; parseProfile already did this once.
            ProfileManager.setTemporaryProfile(appContext, profile)
            openVpnService?.let {
                it.startProfile(profile.uuidString)
                commandSent = true
                LogRepository.log("OpenVPN: start command sent via startProfile uuid=${profile.uuidString}")
            } ?: run {
                LogRepository.log("OpenVPN: startProfile requested but service binder is not ready; starting OpenVPNService directly")
                startOpenVpnServiceDirectly()
                commandSent = openVpnService != null
            }
        } catch (e: RemoteException) {
            LogRepository.log("OpenVPN: startProfile RemoteException: ${e.message}; starting OpenVPNService directly")
            startOpenVpnServiceDirectly()
            commandSent = openVpnService != null
        } catch (t: Throwable) {
            LogRepository.log("OpenVPN: startProfile failed: ${t.javaClass.simpleName}: ${t.message}")
            startOpenVpnServiceDirectly()
            commandSent = openVpnService != null
        }

        try {
            // waitForConnected either returns true or throws. The catch turns every failure into
            // false and tears down the relay.
            waitForConnected(timeoutMs)
        } catch (t: Throwable) {
            LogRepository.log("OpenVPN: start command finished OK but connection was not confirmed within ${timeoutMs / 1000}s: ${t.message}; commandSent=$commandSent")
            closeActiveWsRelayForRestart()
            false
        }
    }

    /**
     * The relay is marked as expectedly stopping before OpenVPN is told to stop, but it stays open
     * until the disconnect wait ends, and it is closed whether or not the stop was confirmed.
     * Returns whether a stopped state was seen within timeoutMs.
     */
    suspend fun disconnectAndWait(reason: String, timeoutMs: Long = 15_000L): Boolean = withContext(Dispatchers.IO) {
        ensureListeners()
        bindServiceSafe()

        activeWsRelay?.markExpectedStop(reason)

        // Clears the engine's record of a connected profile before the stop command is sent.
        ProfileManager.setConntectedVpnProfileDisconnected(appContext)

        // Without a bound binder no stop command is sent; the service is then
        // only stopped directly below.
        var stopCommandSent = false

        try {
            val service = openVpnService
            if (service != null) {
                // stopVPN is called with false, and its boolean result is kept only for logging.
                stopCommandSent = service.stopVPN(false)
                LogRepository.log("OpenVPN: stop command sent reason=$reason stopped=$stopCommandSent")
            } else {
                LogRepository.log("OpenVPN: stop requested but service binder is not ready; stopping service directly reason=$reason")
            }
        } catch (e: RemoteException) {
            LogRepository.log("OpenVPN: stop command RemoteException reason=$reason ${e.message}")
        } catch (t: Throwable) {
            LogRepository.log("OpenVPN: stop command failed reason=$reason ${t.javaClass.simpleName}: ${t.message}")
        }

        // Stop the service directly as well, whatever the binder call returned.
        try {
            // Runs even after a successful binder stop, so the service is also stopped when no
            // binder was available.
            appContext.stopService(Intent(appContext, OpenVPNService::class.java))
        } catch (t: Throwable) {
            LogRepository.log("OpenVPN: direct stopService failed: ${t.javaClass.simpleName}: ${t.message}")
        }

        // Returns false on timeout; the relay below is closed in either case.
        val confirmed = waitForDisconnected(timeoutMs)
        closeActiveWsRelayExpected(reason)
        LogRepository.log("OpenVPN: disconnect wait completed reason=$reason command_sent=$stopCommandSent confirmed=$confirmed state=$lastState level=$lastLevel rx=$rxBytes tx=$txBytes")
        confirmed
    }

    /**
     * Builds the state a caller can store and later pass to the restore methods. Returns null when
     * no relay spec is known or no positive local port can be found. Any running shared relay is
     * adopted first.
     */
    fun currentWsRelayState(): StoredOpenVpnWsRelayState? {
        adoptSharedWsRelayIfAvailable()
        val spec = activeWsRelaySpec ?: return null
        val port = activeWsRelayPort.takeIf { it > 0 } ?: activeWsRelay?.localPort ?: 0
        if (port <= 0) return null
        return StoredOpenVpnWsRelayState(
            enabled = true,
            host = spec.host,
            port = spec.port,
            path = spec.path,
            sniHost = spec.sniHost,
            wsHost = spec.wsHost,
            verifyTls = spec.verifyTls,
            localPort = port
        )
    }

    /**
     * Returns "no_active_relay" when this instance neither has nor can adopt a relay.
     */
    fun currentWsRelayHealthSummary(): String {
        adoptSharedWsRelayIfAvailable()
        val relay = activeWsRelay ?: return "no_active_relay"
        return relay.healthSnapshot().summary()
    }

    /**
     * False when there is no relay or its health snapshot is not healthy.
     */
    fun isWsRelayHealthy(): Boolean {
        adoptSharedWsRelayIfAvailable()
        return activeWsRelay?.healthSnapshot()?.healthy == true
    }

    /**
     * Returns true only when a running relay on the stored local port is healthy. A running but
     * unhealthy relay on that port gives false and is not rebuilt. With no running relay on that
     * port, a new one is started from the stored state on the stored port, and a running relay on
     * another port is left as it is.
     */
    fun restoreWsRelayIfNeeded(state: StoredOpenVpnWsRelayState?): Boolean {
        if (state == null) return false
        // Adoption is limited to a shared relay on the stored port. It happens before the state is
        // checked, so an unusable state can still cause an adoption.
        adoptSharedWsRelayIfAvailable(state.localPort)
        if (!state.enabled || state.host.isBlank() || state.localPort <= 0) return false

        val active = activeWsRelay
        val activePort = activeWsRelayPort.takeIf { it > 0 } ?: active?.localPort ?: 0
        if (active?.isRunning == true && activePort == state.localPort) {
            val health = active.healthSnapshot()
            if (health.healthy) return true
            LogRepository.log("OpenVPN HTTPS-WS relay restore check found unhealthy active relay; not reporting OK: ${health.summary()}")
            return false
        }
        return startWsRelayFromStoredState(state, "restore_if_needed")
    }

    /**
     * Like restoreWsRelayIfNeeded, except that a running but unhealthy relay on the stored port is
     * closed and started again, and the OpenVPN session is left alone. trigger only labels the
     * logs and the registry owner.
     */
    fun restoreOrRebuildWsRelayAfterNetworkChange(state: StoredOpenVpnWsRelayState?, trigger: String): Boolean {
        if (state == null) return false
        adoptSharedWsRelayIfAvailable(state.localPort)
        if (!state.enabled || state.host.isBlank() || state.localPort <= 0) return false

        val active = activeWsRelay
        val activePort = activeWsRelayPort.takeIf { it > 0 } ?: active?.localPort ?: 0
        if (active?.isRunning == true && activePort == state.localPort) {
            val health = active.healthSnapshot()
            LogRepository.log("OpenVPN HTTPS-WS relay network watchdog health: trigger=$trigger ${health.summary()} diag=${diagnosticSnapshot()}")
            if (health.healthy) {
                return true
            }

            // Only the local relay socket is rebuilt; OpenVPN itself is not stopped here.
            LogRepository.log("OpenVPN HTTPS-WS relay network watchdog rebuilding unhealthy relay: trigger=$trigger ${health.summary()}")
            closeActiveWsRelayForRestart()
            return startWsRelayFromStoredState(state, "network_watchdog_rebuild_unhealthy:$trigger")
        }

        LogRepository.log("OpenVPN HTTPS-WS relay network watchdog: no active relay object for trigger=$trigger; attempting restore without stopping OpenVPN")
        return startWsRelayFromStoredState(state, "network_watchdog_missing:$trigger")
    }

    /**
     * Skips adoption and health checks. It always closes the current relay and starts a new one
     * from the stored state; an invalid state returns false before anything is closed.
     */
    fun rebuildWsRelayOnly(state: StoredOpenVpnWsRelayState?, reason: String): Boolean {
        if (state == null) return false
        if (!state.enabled || state.host.isBlank() || state.localPort <= 0) return false

        LogRepository.log("OpenVPN HTTPS-WS relay forced rebuild requested: reason=$reason current=${currentWsRelayHealthSummary()}")
        closeActiveWsRelayForRestart()
        return startWsRelayFromStoredState(state, "forced_rebuild:$reason")
    }

    /**
     * Records the relay on this instance first, then in the process-wide registry under its lock,
     * so other instances can adopt it. owner is a label that appears in the adoption logs.
     */
    private fun registerActiveWsRelay(
        relay: OpenVpnWsRelay,
        spec: OpenVpnWsRelaySpec,
        port: Int,
        owner: String
    ) {
        activeWsRelay = relay
        activeWsRelaySpec = spec
        activeWsRelayPort = port
        synchronized(SHARED_WS_RELAY_LOCK) {
            sharedWsRelay = relay
            sharedWsRelaySpec = spec
            sharedWsRelayPort = port
            sharedWsRelayOwner = owner
        }
        LogRepository.log("OpenVPN HTTPS-WS relay registered as shared owner=$owner local_port=$port host=${spec.host}")
    }

    /**
     * Returns true when a running shared relay exists and matches expectedPort, adopting it if
     * this instance holds a different one. Ports are compared only when both are positive: for
     * example, a shared port of 40000 with an expected port of 40001 returns false, while an
     * expected port of 0 accepts any port.
     */
    private fun adoptSharedWsRelayIfAvailable(expectedPort: Int = 0): Boolean {
        synchronized(SHARED_WS_RELAY_LOCK) {
            val shared = sharedWsRelay ?: return false
            val spec = sharedWsRelaySpec ?: return false
            val port = sharedWsRelayPort.takeIf { it > 0 } ?: shared.localPort
            if (expectedPort > 0 && port > 0 && port != expectedPort) return false
            if (!shared.isRunning) return false

            // The comparison is by reference, so an instance that already holds the shared relay
            // keeps its fields and logs nothing.
            if (activeWsRelay !== shared) {
                activeWsRelay = shared
                activeWsRelaySpec = spec
                activeWsRelayPort = port

                // Log the adoption only once per port, host and owner.
                val logKey = "${port}:${spec.host}:${sharedWsRelayOwner}"
                if (lastAdoptedRelayLogKey != logKey) {
                    lastAdoptedRelayLogKey = logKey
                    LogRepository.log("OpenVPN HTTPS-WS relay shared instance adopted: local_port=$port host=${spec.host} owner=$sharedWsRelayOwner")
                }
            }
            return true
        }
    }

    /**
     * A null argument clears the registry unconditionally. Otherwise the registry is cleared only
     * if it still holds that same relay, so closing an older relay never erases a newer one that
     * another instance registered.
     */
    private fun clearSharedWsRelay(relay: OpenVpnWsRelay?) {
        synchronized(SHARED_WS_RELAY_LOCK) {
            if (relay == null || sharedWsRelay === relay) {
                sharedWsRelay = null
                sharedWsRelaySpec = null
                sharedWsRelayPort = 0
                sharedWsRelayOwner = ""
            }
        }
    }


    /**
     * Stores OpenVPN's "netchangereconnect" preference. It is switched off while the
     * HTTPS-WS relay carries the tunnel; an unhealthy relay is then rebuilt on its own.
     */
    private fun configureOpenVpnNetworkChangePolicy(reconnectOnNetworkChange: Boolean) {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
            prefs.edit().putBoolean("netchangereconnect", reconnectOnNetworkChange).apply()
            LogRepository.log("OpenVPN network-change hard reconnect policy set: reconnect_on_network_change=$reconnectOnNetworkChange https_ws_relay=${!reconnectOnNetworkChange}")
        } catch (t: Throwable) {
            LogRepository.log("OpenVPN network-change preference update failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Used after a user-requested disconnect. It differs from closeActiveWsRelayForRestart only in
     * the stop reason passed to the relay; a blank reason becomes "expected_stop".
     */
    private fun closeActiveWsRelayExpected(reason: String) {
        val relay = activeWsRelay
        relay?.markExpectedStop(reason.ifBlank { "expected_stop" })
        relay?.close()
        clearSharedWsRelay(relay)
        activeWsRelay = null
        activeWsRelaySpec = null
        activeWsRelayPort = 0
    }

    /**
     * Used before starting a replacement relay. It marks the stop as "relay_rebuild", closes the
     * relay and clears both this instance's fields and its registry entry.
     */
    private fun closeActiveWsRelayForRestart() {
        val relay = activeWsRelay
        relay?.markExpectedStop("relay_rebuild")
        relay?.close()
        clearSharedWsRelay(relay)
        activeWsRelay = null
        activeWsRelaySpec = null
        activeWsRelayPort = 0
    }

    /**
     * A missing port defaults to 443 and a blank path to "/ovpn-ws". The relay is started on the
     * stored local port, the one currentWsRelayState took from the active relay. Returns false
     * instead of throwing when the start fails.
     */
    private fun startWsRelayFromStoredState(saved: StoredOpenVpnWsRelayState, reason: String): Boolean {
        val spec = OpenVpnWsRelaySpec(
            host = saved.host,
            port = saved.port.takeIf { it > 0 } ?: 443,
            path = saved.path.ifBlank { "/ovpn-ws" },
            sniHost = saved.sniHost,
            wsHost = saved.wsHost,
            verifyTls = saved.verifyTls
        )
        return try {
            val relay = OpenVpnWsRelay(appContext, spec)
            val port = relay.start(saved.localPort)
            registerActiveWsRelay(relay, spec, port, reason)
            LogRepository.log("OpenVPN HTTPS-WS relay restored: reason=$reason local=127.0.0.1:$port target=wss://${spec.host}:${spec.port}${spec.path.ifBlank { "/ovpn-ws" }}")
            true
        } catch (t: Throwable) {
            val message = t.message ?: ""
            // The port-in-use case is recognised only from the exception message text, and it is
            // reported without adopting whatever holds the port.
            if (message.contains("Address already in use", ignoreCase = true) || message.contains("EADDRINUSE", ignoreCase = true)) {
                LogRepository.log("OpenVPN HTTPS-WS relay restore failed: reason=$reason local port ${saved.localPort} is already in use; relay health cannot be verified")
            } else {
                LogRepository.log("OpenVPN HTTPS-WS relay restore failed: reason=$reason ${t.javaClass.simpleName}: ${t.message}")
            }
            false
        }
    }

    /**
     * Reports the cumulative totals from the last byte-count callback, not per-interval deltas.
     */
    fun trafficStats(): WireGuardTrafficStats = WireGuardTrafficStats(rxBytes, txBytes)

    /**
     * Prefers the raw state text. It falls back to the level name, then to "UNKNOWN".
     */
    fun currentStateName(): String = lastState.ifBlank { lastLevel?.name ?: "UNKNOWN" }

    /**
     * Checks only the level; a CONNECTED state text with another level returns false here.
     */
    fun isConnected(): Boolean = lastLevel == ConnectionStatus.LEVEL_CONNECTED

    /**
     * Every call overwrites the stored state, message and level. Only problem states and messages
     * in the list below are logged. For example, state "RECONNECTING" with message "ping-restart"
     * is logged as "RECONNECTING / ping-restart", at most once per 1.5 s while it stays the most
     * recent throttle key.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        val stateText = state.orEmpty()
        val message = logmessage.orEmpty()
        lastState = stateText
        lastMessage = message
        lastLevel = level
        val nowMs = System.currentTimeMillis()
        lastStateAtMs = nowMs
        // Either signal counts, so a CONNECTED text alone still updates lastConnectedAtMs.
        if (level == ConnectionStatus.LEVEL_CONNECTED || stateText.equals("CONNECTED", true)) {
            lastConnectedAtMs = nowMs
        }
        if (level == ConnectionStatus.LEVEL_AUTH_FAILED ||
            stateText.equals("AUTH_FAILED", true) ||
            stateText.equals("RECONNECTING", true) ||
            stateText.equals("EXITING", true) ||
            stateText.equals("NOPROCESS", true) ||
            message.contains("SIGUSR1", true) ||
            message.contains("ping-restart", true) ||
            message.contains("Inactivity", true) ||
            message.contains("Connection reset", true) ||
            message.contains("AUTH_FAILED", true)
        ) {
            val line = listOf(stateText, message).filter { it.isNotBlank() }.joinToString(" / ")
            val key = "state:${level}:${line}"
            if (shouldLogGlobal(key, 1_500L)) {
                LogRepository.log("OpenVPN state: level=$level state=$line")
            }
        }
    }

    override fun setConnectedVPN(uuid: String?) {
        val profileUuid = uuid.orEmpty()
        // The uuid is recorded only when the throttle lets the log through, so a throttled uuid
        // can be logged by a later call.
        if (profileUuid.isNotBlank() && profileUuid != lastLoggedConnectedProfileUuid) {
            if (shouldLogGlobal("connected_profile:$profileUuid", 10_000L)) {
                lastLoggedConnectedProfileUuid = profileUuid
                LogRepository.log("OpenVPN connected profile uuid=$profileUuid")
            }
        }
    }

    /**
     * The engine's running totals are stored; the per-interval differences are ignored.
     */
    override fun updateByteCount(bytesIn: Long, bytesOut: Long, diffIn: Long, diffOut: Long) {
        rxBytes = bytesIn.coerceAtLeast(0L)
        txBytes = bytesOut.coerceAtLeast(0L)
    }

    override fun newLog(logItem: LogItem) {
        // When getString throws, the item's toString is used instead. Newlines are flattened, so
        // one entry stays on one log line.
        val line = try {
            logItem.getString(appContext) ?: ""
        } catch (_: Throwable) {
            logItem.toString()
        }.replace("\n", " ").trim()

        if (line.isBlank()) return
        // StrictMode UntaggedSocketViolation lines are skipped.
        if (line.contains("UntaggedSocketViolation", true)) {
            return
        }

        // Every non-blank line is kept as the last raw line. Only important ones update the
        // important fields, and a smaller subset goes to the app log.
        val nowMs = System.currentTimeMillis()
        lastOpenVpnRawLogLine = line.take(600)
        lastOpenVpnRawLogAtMs = nowMs

        val important = isImportantOpenVpnRawLog(line)
        if (important) {
            lastImportantOpenVpnRawLogLine = line.take(600)
            lastImportantOpenVpnRawLogAtMs = nowMs
            // Three gates apply in turn: the line must be important, it must match the narrower
            // log filter, and it must pass the 1.5 s throttle keyed on its first 220 characters.
            if (shouldLogOpenVpnRawLine(line) && shouldLogGlobal("raw:${line.take(220)}", 1_500L)) {
                // The sequence advances only for lines actually written, so gaps never appear
                // between logged numbers.
                val seq = openVpnRawLogSequence.incrementAndGet()
                LogRepository.log("OpenVPN raw[$seq]: ${line.take(600)}")
            }
        }
    }

    /**
     * Case-insensitive substring checks. Broad words such as "error" and "reconnect" make many
     * lines important.
     */
    private fun isImportantOpenVpnRawLog(line: String): Boolean {
        val lower = line.lowercase(Locale.US)
        return lower.contains("sigusr1") ||
            lower.contains("reconnect") ||
            lower.contains("restarting") ||
            lower.contains("ping-restart") ||
            lower.contains("inactivity") ||
            lower.contains("connection reset") ||
            lower.contains("connection timed out") ||
            lower.contains("broken pipe") ||
            lower.contains("tcp send error") ||
            lower.contains("management: >state:") ||
            lower.contains("auth_failed") ||
            lower.contains("exiting") ||
            lower.contains("error") ||
            lower.contains("network change detected")
    }

    /**
     * Picks which of the important raw OpenVPN lines are also written to the app log.
     */
    private fun shouldLogOpenVpnRawLine(line: String): Boolean {
        val lower = line.lowercase(Locale.US)
        return lower.contains("sigusr1") ||
            lower.contains("ping-restart") ||
            lower.contains("inactivity") ||
            lower.contains("connection reset") ||
            lower.contains("connection timed out") ||
            lower.contains("broken pipe") ||
            lower.contains("tcp send error") ||
            lower.contains("auth_failed") ||
            lower.contains("error") ||
            (lower.contains("management: >state:") && (
                lower.contains("reconnecting") ||
                lower.contains("exiting") ||
                lower.contains("disconnect")
                ))
    }

    /**
     * Builds one log line from the stored fields. Ages are nowMs minus the timestamp, clamped at
     * 0: for example, nowMs 10_000 and an event at 7_500 give 2500. The relay summary may adopt a
     * shared relay as a side effect.
     */
    fun diagnosticSnapshot(nowMs: Long = System.currentTimeMillis()): String {
        // Age in ms, or -1 when the timestamp was never set.
        fun age(atMs: Long): Long = if (atMs > 0L) (nowMs - atMs).coerceAtLeast(0L) else -1L

        val state = lastState.ifBlank { lastLevel?.name ?: "UNKNOWN" }
        val message = lastMessage.replace("\n", " ").take(180)
        val raw = lastOpenVpnRawLogLine.take(220)
        val important = lastImportantOpenVpnRawLogLine.take(220)
        return "state=$state level=${lastLevel ?: "-"} msg=${message.ifBlank { "-" }} state_age_ms=${age(lastStateAtMs)} connected_age_ms=${age(lastConnectedAtMs)} rx=$rxBytes tx=$txBytes relay=${currentWsRelayHealthSummary()} last_raw_age_ms=${age(lastOpenVpnRawLogAtMs)} last_raw=${raw.ifBlank { "-" }} last_important_age_ms=${age(lastImportantOpenVpnRawLogAtMs)} last_important=${important.ifBlank { "-" }}"
    }

    /**
     * Parse errors from ConfigParser propagate to the caller. The profile is marked as a custom
     * config created by this app's package, added to ProfileManager, set as temporary and saved.
     */
    private fun parseProfile(configText: String, name: String): VpnProfile {
        val parser = ConfigParser()
        parser.parseConfig(StringReader(configText))
        val profile = parser.convertProfile()
        profile.mName = name
        profile.mProfileCreator = appContext.packageName
        profile.mUseCustomConfig = true

        ProfileManager.getInstance(appContext).addProfile(profile)
        ProfileManager.setTemporaryProfile(appContext, profile)
        ProfileManager.saveProfile(appContext, profile)
        return profile
    }

    /**
     * Polls every 250 ms. It returns true on LEVEL_CONNECTED and otherwise throws
     * IllegalStateException through error(), so it never returns false. CONNECTED is checked
     * before the failure states, and connectAndWait clears the stored state first, so a stale stop
     * state can't end the wait at once.
     */
    private suspend fun waitForConnected(timeoutMs: Long): Boolean {
        val started = System.currentTimeMillis()
        while (System.currentTimeMillis() - started < timeoutMs) {
            if (lastLevel == ConnectionStatus.LEVEL_CONNECTED) {
                LogRepository.log("OpenVPN: CONNECTED confirmed elapsed_ms=${System.currentTimeMillis() - started} rx=$rxBytes tx=$txBytes")
                return true
            }

            val st = lastState.lowercase(Locale.US)
            val msg = lastMessage.lowercase(Locale.US)
            if (lastLevel == ConnectionStatus.LEVEL_AUTH_FAILED || st.contains("auth_failed") || msg.contains("auth_failed")) {
                error("OpenVPN AUTH_FAILED")
            }

            if (st.contains("noproc") || st.contains("exit") || st.contains("disconnect")) {
                error("OpenVPN stopped before CONNECTED: state=${lastState} message=${lastMessage}")
            }

            delay(250)
        }
        error("OpenVPN did not reach CONNECTED within ${timeoutMs / 1000}s. Last state: $lastState ${lastMessage}".trim())
    }

    /**
     * Returns false on timeout. Stored state is not cleared first, so a state that already reads
     * NOPROCESS, exiting or disconnected ends the wait on the first check.
     */
    private suspend fun waitForDisconnected(timeoutMs: Long): Boolean {
        val started = System.currentTimeMillis()
        while (System.currentTimeMillis() - started < timeoutMs) {
            val st = lastState.lowercase(Locale.US)
            if (lastLevel == ConnectionStatus.LEVEL_NOTCONNECTED || st.contains("noproc") || st.contains("disconnect") || st.contains("exit")) {
                return true
            }
            delay(250)
        }
        return false
    }

    private fun rewriteOpenVpnRemote(configText: String, host: String, port: Int): String {
        var replaced = false
        return configText.lineSequence().joinToString("\n") { line ->
            val trimmed = line.trim()
            if (!replaced && trimmed.startsWith("remote ", ignoreCase = true)) {
                replaced = true
                "remote $host $port"
            } else {
                line
            }
        }
    }

    /**
     * Keeps up to 8 non-comment remote, proto, dev, auth and cipher lines, joined with "; ". It
     * returns "empty-summary" when none are found.
     */
    private fun summarizeOvpnConfig(configText: String): String {
        val interesting = configText.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .filter {
                it.startsWith("remote ", true) ||
                    it.startsWith("proto ", true) ||
                    it.startsWith("dev ", true) ||
                    it.startsWith("auth ", true) ||
                    it.startsWith("cipher ", true)
            }
            .take(8)
            .joinToString("; ")
        return interesting.ifBlank { "empty-summary" }
    }

    companion object {
        // Process-wide log throttle: the same key is logged again only after its minimum interval.
        private val GLOBAL_LOG_LOCK = Any()
        /**
         * Only the single most recent key is remembered, so alternating keys A, B, A are all
         * logged.
         */
        private var lastGlobalLogKey: String = ""
        private var lastGlobalLogAtMs: Long = 0L

        /**
         * Example with an interval of 1500: key "x" at t=0 returns true, "x" at t=1000 returns
         * false, and "x" at t=1600 returns true. A different key returns true at any time and
         * replaces the stored key.
         */
        private fun shouldLogGlobal(key: String, minIntervalMs: Long): Boolean {
            val now = System.currentTimeMillis()
            synchronized(GLOBAL_LOG_LOCK) {
                if (key != lastGlobalLogKey || (now - lastGlobalLogAtMs) >= minIntervalMs) {
                    lastGlobalLogKey = key
                    lastGlobalLogAtMs = now
                    return true
                }
            }
            return false
        }

        // Process-wide registry of the running HTTPS-WS relay, shared between manager instances.
        private val SHARED_WS_RELAY_LOCK = Any()
        /**
         * Written only under SHARED_WS_RELAY_LOCK by registerActiveWsRelay and clearSharedWsRelay,
         * and read under it when another instance adopts the relay.
         */
        @Volatile private var sharedWsRelay: OpenVpnWsRelay? = null
        @Volatile private var sharedWsRelaySpec: OpenVpnWsRelaySpec? = null
        @Volatile private var sharedWsRelayPort: Int = 0
        @Volatile private var sharedWsRelayOwner: String = ""
    }

}
