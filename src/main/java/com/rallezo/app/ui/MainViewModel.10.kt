package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var activeSession: SessionRuntimeUi? = null

    private val _uiState = MutableStateFlow(MainUiState())

    private fun restoreSavedConnection(sessionToken: String, sessionId: Int, serverId: Int, startedAt: String, deviceUid: String) {
        activeSession = SessionRuntimeUi(sessionToken, sessionId, serverId, startedAt)
        LogRepository.log("WireGuard connection state restored: session_id=$sessionId server_id=$serverId device_uid_present=${deviceUid.isNotBlank()}")
    }

    private fun switchTunnel(serverId: Int) = startConnectionOperation("switch server_id=$serverId") {
        switchTunnelInternal(serverId)
    }

    private fun disconnectTunnel(reason: String) = startConnectionOperation("disconnect reason=$reason") {
        disconnectTunnelInternal(reason)
    }

    private suspend fun switchTunnelInternal(serverId: Int) {
        val previousServerId = _uiState.value.selectedServerId
        _uiState.update {
            it.copy(
                errorMessage = null,
                selectedServerId = serverId,
                updateMessage = if (it.languageCode == "en") "Switching server…" else "Переключаем сервер…",
                logs = LogRepository.readLogs()
            )
        }

        LogRepository.log("Server switch begin: from_server_id=$previousServerId to_server_id=$serverId")
        val switchDisconnectMessage = if (_uiState.value.languageCode == "en") "Current server disconnected" else "Текущий сервер отключен"
        val stopBackendOk = disconnectTunnelDownThenBackendStop(
            reason = "server_switch",
            stopBackend = true,
            message = switchDisconnectMessage,
            showMessage = true
        )

        if (!stopBackendOk) {
            LogRepository.log("Server switch canceled: backend session stop failed after WireGuard DOWN")
            _uiState.update {
                it.copy(
                    isBusy = false,
                    errorMessage = if (it.languageCode == "en") {
                        "The current tunnel was disconnected, but the backend session stop failed. Server switch canceled."
                    } else {
                        "Текущий туннель отключен, но backend-сессия не остановилась. Переключение отменено."
                    },
                    selectedServerId = previousServerId,
                    updateMessage = if (it.languageCode == "en") "Switch canceled" else "Переключение отменено",
                    logs = LogRepository.readLogs()
                )
            }
            return
        }

        if (VpnDisconnectCoordinator.shouldBlockNewConnection()) {
            LogRepository.log("Server switch aborted: terminal disconnect is active after old tunnel stop target_server_id=$serverId reason=${VpnDisconnectCoordinator.blockReason()}")
            _uiState.update {
                it.copy(
                    isBusy = false,
                    isConnected = false,
                    sessionExpiresAtEpochMs = 0,
                    errorMessage = null,
                    selectedServerId = previousServerId,
                    updateMessage = if (it.languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером",
                    logs = LogRepository.readLogs()
                )
            }
            return
        }

        delay(350)
        LogRepository.log("Server switch continue: connecting to_server_id=$serverId")
        _uiState.update {
            it.copy(
                isBusy = true,
                isConnected = false,
                sessionExpiresAtEpochMs = 0,
                selectedServerId = serverId
            )
        }
        connectTunnelInternal(serverId)
    }

    private suspend fun disconnectTunnelInternal(reason: String) {
        LogRepository.log("Disconnect begin: reason=$reason")
        val message = if (reason.startsWith("backend_force_disconnect")) {
            if (_uiState.value.languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером"
        } else {
            uiText(_uiState.value.languageCode).sessionStopped
        }
        val ok = disconnectTunnelDownThenBackendStop(
            reason = reason,
            stopBackend = true,
            message = message
        )

        if (!ok) {
            _uiState.update {
                it.copy(
                    errorMessage = if (it.languageCode == "en") {
                        "VPN is disconnected, but backend session stop failed."
                    } else {
                        "VPN отключен, но backend-сессия могла остаться активной."
                    },
                    logs = LogRepository.readLogs()
                )
            }
        }

        LogRepository.log("Disconnect completed: reason=$reason backend_stop_ok=$ok")
    }

}
