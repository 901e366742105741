package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.AmigoWireGuardManager
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import com.rallezo.app.vpn.WireGuardTrafficStats
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingConnectAction: PendingConnectAction? = null

    private val _uiState = MutableStateFlow(MainUiState())
    private val wireGuardManager: AmigoWireGuardManager
    private var activeSession: SessionRuntimeUi? = null

    private val storage: AppStorage

    private val repository: AmigoRepository

    private var heartbeatJob: Job? = null

    private suspend fun disconnectTunnelDownThenBackendStop(
        reason: String,
        cancelHeartbeat: Boolean,
        finalSystemMessage: String?,
        keepBusy: Boolean,
        terminalLocalFirst: Boolean
    ): Boolean {
        if (cancelHeartbeat) {
            heartbeatJob?.cancel()
            heartbeatJob = null
        }

        if (!VpnDisconnectCoordinator.tryBeginDisconnect(reason = reason, origin = "ui")) {
            LogRepository.log("Disconnect sequence skipped by UI because another disconnect path is already running: reason=$reason")
            return true
        }

        try {
            val deviceUid = storage.getOrCreateDeviceUid()
            val persisted = storage.readActiveSession()
            val currentSession = activeSession
            val stopToken = currentSession?.sessionToken ?: persisted.sessionToken
            val stopSessionId = currentSession?.sessionId ?: persisted.sessionId
            val stopServerId = currentSession?.serverId ?: persisted.serverId

            val trafficStats = runCatching {
                wireGuardManager.trafficStats()
            }.getOrElse { error ->
                LogRepository.log("Disconnect sequence stats read failed: ${error.javaClass.simpleName}: ${error.message}")
                WireGuardTrafficStats(rxBytes = 0L, txBytes = 0L)
            }

            LogRepository.log(
                "Disconnect sequence begin: reason=$reason session_id=$stopSessionId server_id=$stopServerId token_present=${stopToken.isNotBlank()} rx=${trafficStats.rxBytes} tx=${trafficStats.txBytes}"
            )

            runCatching {
                wireGuardManager.disconnectHard(
                    reason = reason,
                    maxAttempts = 4,
                )
            }.onSuccess { downOk ->
                LogRepository.log("Disconnect sequence: WireGuard hard DOWN completed: reason=$reason down_ok=$downOk")
            }.onFailure { error ->
                LogRepository.log("Disconnect sequence: WireGuard hard DOWN failed: ${error.javaClass.simpleName}: ${error.message}")
            }

            // Apply the disconnected local state before the backend is contacted.
            if (terminalLocalFirst) {
                activeSession = null
                pendingConnectAction = null
                storage.clearConnectedState()
                stopVpnNotification()
                _uiState.update {
                    it.copy(
                        isLoading = keepBusy,
                        isConnected = false,
                        connectionTimeMillis = 0L,
                        systemMessage = finalSystemMessage,
                        concurrencyMessage = null,
                        logText = LogRepository.readLogs(),
                    )
                }
                LogRepository.log("Disconnect sequence: terminal local state applied before backend stop: reason=$reason")
            }

            var backendStopOk = false
            if (stopToken.isBlank()) {
                LogRepository.log("Disconnect sequence: backend stop skipped, no local session token")
                backendStopOk = true
            } else {
                val shouldSendFinalStats =
                    !((trafficStats.rxBytes <= 0L && trafficStats.txBytes <= 0L) || stopServerId <= 0)
                if (shouldSendFinalStats) {
                    repository.reportTraffic(
                        sessionToken = stopToken,
                        deviceUid = deviceUid,
                        serverId = stopServerId,
                        rxBytes = trafficStats.rxBytes,
                        txBytes = trafficStats.txBytes,
                    ).onSuccess {
                        LogRepository.log("Disconnect sequence: final traffic report completed after WireGuard DOWN: rx=${trafficStats.rxBytes} tx=${trafficStats.txBytes}")
                    }.onFailure { error ->
                        LogRepository.log("Disconnect sequence: final traffic report failed after WireGuard DOWN: ${error.javaClass.simpleName}: ${error.message}")
                    }
                }

                stopSessionWithRetry(
                    sessionToken = stopToken,
                    deviceUid = deviceUid,
                    reason = reason,
                    rxBytes = trafficStats.rxBytes,
                    txBytes = trafficStats.txBytes,
                ).onSuccess {
                    backendStopOk = true
                    LogRepository.log("Disconnect sequence: backend session stop completed: reason=$reason session_id=$stopSessionId")
                }.onFailure { error ->
                    backendStopOk = false
                    LogRepository.log("Disconnect sequence: backend session stop failed after retry: reason=$reason ${error.javaClass.simpleName}: ${error.message}")
                }
            }

            if (terminalLocalFirst) {
                // Local state was already cleared above; only the log text is refreshed.
                _uiState.update {
                    it.copy(
                        logText = LogRepository.readLogs(),
                    )
                }
            } else {
                activeSession = null
                pendingConnectAction = null
                storage.clearConnectedState()
                stopVpnNotification()
                _uiState.update {
                    it.copy(
                        isLoading = keepBusy,
                        isConnected = false,
                        connectionTimeMillis = 0L,
                        systemMessage = finalSystemMessage,
                        concurrencyMessage = null,
                        logText = LogRepository.readLogs(),
                    )
                }
            }

            LogRepository.log("Disconnect sequence completed: reason=$reason backend_stop_ok=$backendStopOk")
            return backendStopOk
        } finally {
            VpnDisconnectCoordinator.finishDisconnect(reason = reason, origin = "ui")
        }
    }

}
