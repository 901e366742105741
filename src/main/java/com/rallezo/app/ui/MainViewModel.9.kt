package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.data.repository.WireGuardProfileUi
import com.rallezo.app.logging.LogRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    private lateinit var storage: AppStorage
    private lateinit var _uiState: MutableStateFlow<MainUiState>
    
    private var activeSession: SessionRuntimeUi? = null
    private var heartbeatJob: Job? = null
    private suspend fun handleExternalLocalDisconnected(reason: String) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        activeSession = null

        storage.clearConnectedState()

        val languageCode = _uiState.value.languageCode
        val texts = uiText(languageCode)
        val disconnectMessage = when {
            reason.startsWith("backend_force_disconnect") ->
                if (languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером"
            else -> texts.sessionStopped
        }

        LogRepository.log("UI received external local disconnect: reason=$reason")

        _uiState.update { state ->
            state.copy(
                isConnecting = false,
                isConnected = false,
                connectedSinceMillis = 0L,
                errorMessage = null,
                systemMessage = disconnectMessage,
                logs = LogRepository.readLogs()
            )
        }
    }

    private fun handleBackendTemporarilyUnavailable(message: String) {
        val currentState = _uiState.value
        if (!currentState.isConnected) {
            return
        }

        val notice = if (currentState.languageCode == "en") {
            "Backend is temporarily unavailable. VPN tunnel is kept active."
        } else {
            "Backend временно недоступен. VPN-туннель оставлен активным."
        }

        LogRepository.log("UI backend unavailable notice: $message")

        _uiState.update { state ->
            state.copy(
                errorMessage = null,
                systemMessage = notice,
                logs = LogRepository.readLogs()
            )
        }
    }

    private fun handleBackendReachable() {
        val currentState = _uiState.value
        if (!currentState.isConnected) {
            return
        }

        LogRepository.log("UI backend reachable again")

        _uiState.update { state ->
            val texts = uiText(state.languageCode)
            state.copy(
                errorMessage = null,
                systemMessage = texts.vpnConnected,
                logs = LogRepository.readLogs()
            )
        }
    }

    private fun handleLicenseStatusUpdated(license: LicenseStatusUi) {
        val blocked = isLicenseTerminalOrLocallyExpired(license)

        LogRepository.log(
            "UI license status updated from service heartbeat: status=${license.statusCode} expires_at=${license.expiresAt} days=${license.daysLeftText} terminal=$blocked"
        )

        scheduleLocalLicenseExpiry(license)

        _uiState.update { state ->
            val licenseMessage = when {
                blocked -> license.statusText.ifBlank {
                    if (state.languageCode == "en") "License is not active" else "Ключ не активен"
                }
                state.isConnected -> uiText(state.languageCode).vpnConnected
                else -> license.statusText.ifBlank { state.systemMessage }
            }

            state.copy(
                errorMessage = null,
                license = license,
                licenseBlocked = blocked,
                systemMessage = licenseMessage,
                logs = LogRepository.readLogs()
            )
        }
    }

    private fun wireGuardEndpoint(configText: String): String {
        return configText
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("Endpoint", ignoreCase = true) }
            ?.substringAfter("=")
            ?.trim()
            ?: "-"
    }

    private fun redactKey(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        return if (value.length <= 12) {
            "***"
        } else {
            value.take(6) + "..." + value.takeLast(4)
        }
    }

    private fun markConnected(profile: WireGuardProfileUi, session: SessionRuntimeUi) {
        val current = System.currentTimeMillis()
        val texts = uiText(_uiState.value.languageCode)
        val connectedState = _uiState.value.copy(
            isConnecting = false,
            isConnected = true,
            connectedSinceMillis = current,
            errorMessage = null,
            selectedServerId = profile.serverId,
            systemMessage = texts.vpnConnected,
            logs = LogRepository.readLogs()
        ).syncSelectedServer()

        _uiState.value = connectedState
        updateVpnNotification(connectedState)

        viewModelScope.launch {
            storage.saveConnectedState(true, current)
            storage.saveActiveSession(session.sessionToken, session.sessionId, profile.serverId, session.startedAt)
            storage.saveSelectedServerId(profile.serverId)
        }

        LogRepository.log(
            "WireGuard connected: session_id=${session.sessionId} server_id=${profile.serverId}"
        )
    }

    private suspend fun readCurrentSavedConnection(
        source: String,
        expectedDeviceUid: String? = null
    ): SavedConnectionSnapshot? {
        val connected = runCatching { storage.readConnected() }.getOrDefault(false)
        val connectedSince = runCatching { storage.readConnectedSinceMillis() }.getOrDefault(0L)
        val activeSession = runCatching { storage.readActiveSession() }.getOrNull()

        LogRepository.log(
            "Saved connection snapshot [$source]: connected=$connected token_present=${!activeSession?.sessionToken.isNullOrBlank()} session_id=${activeSession?.sessionId ?: 0} server_id=${activeSession?.serverId ?: 0}"
        )

        if (!connected || activeSession == null || activeSession.sessionToken.isNullOrBlank()) {
            return null
        }

        val deviceUid = expectedDeviceUid ?: storage.getOrCreateDeviceUid()

        return SavedConnectionSnapshot(
            sessionToken = activeSession.sessionToken,
            sessionId = activeSession.sessionId,
            serverId = activeSession.serverId,
            startedAt = activeSession.startedAt,
            connectedSinceMillis = connectedSince.takeIf { it > 0L } ?: System.currentTimeMillis(),
            deviceUid = deviceUid
        )
    }

}

private data class SavedConnectionSnapshot(
    val sessionToken: String,
    val sessionId: Int,
    val serverId: Int,
    val startedAt: String,
    val connectedSinceMillis: Long,
    val deviceUid: String
)
