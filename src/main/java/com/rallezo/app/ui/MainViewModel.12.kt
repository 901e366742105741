package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.AmigoWireGuardManager
import com.rallezo.app.vpn.BackendDisconnectDetector
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _uiState: MutableStateFlow<MainUiState>
    private lateinit var storage: AppStorage
    private lateinit var repository: AmigoRepository
    private lateinit var wireGuardManager: AmigoWireGuardManager
    private var activeSession: SessionRuntimeUi? = null
    private var heartbeatJob: Job? = null

    private suspend fun stopBackendSessionBeforeTunnelDown(reason: String): Boolean {
        heartbeatJob?.cancel()
        heartbeatJob = null

        val deviceUid = storage.getOrCreateDeviceUid()
        val stored = storage.readActiveSession()
        val session = activeSession
        val token = session?.sessionToken ?: stored.sessionToken
        val sessionId = session?.sessionId ?: stored.sessionId
        val serverId = session?.serverId ?: stored.serverId
        val stats = wireGuardManager.trafficStats()

        LogRepository.log(
            "Backend session stop before tunnel down: reason=$reason session_id=$sessionId server_id=$serverId token_present=${token.isNotBlank()} rx=${stats.rxBytes} tx=${stats.txBytes}"
        )

        if (token.isBlank()) {
            LogRepository.log("Backend session stop skipped: no local session token")
            return true
        }

        if ((stats.rxBytes > 0L || stats.txBytes > 0L) && serverId > 0) {
            repository.reportTraffic(
                token = token,
                deviceUid = deviceUid,
                serverId = serverId,
                rxBytes = stats.rxBytes,
                txBytes = stats.txBytes,
            ).onSuccess {
                LogRepository.log("Final traffic report completed before stop: rx=${stats.rxBytes} tx=${stats.txBytes}")
            }.onFailure { error ->
                LogRepository.log("Final traffic report failed before stop: ${error::class.java.simpleName}: ${error.message}")
            }
        }

        val stopResult = stopSessionWithRetry(
            token = token,
            deviceUid = deviceUid,
            reason = reason,
            rxBytes = stats.rxBytes,
            txBytes = stats.txBytes,
        )

        return stopResult.fold(
            onSuccess = {
                LogRepository.log("Backend session stop completed before tunnel down: reason=$reason session_id=$sessionId")
                true
            },
            onFailure = { error ->
                LogRepository.log("Backend session stop failed after retry: reason=$reason ${error::class.java.simpleName}: ${error.message}")
                false
            },
        )
    }

    private suspend fun stopSessionWithRetry(
        token: String,
        deviceUid: String,
        reason: String,
        rxBytes: Long,
        txBytes: Long,
    ): Result<Unit> {
        var lastError: Throwable? = null
        for (attempt in 1..2) {
            val result = repository.stopSession(
                token = token,
                deviceUid = deviceUid,
                reason = reason,
                rxBytes = rxBytes,
                txBytes = txBytes,
            )
            if (result.isSuccess) {
                if (attempt > 1) LogRepository.log("Session stop retry succeeded: attempt=$attempt reason=$reason")
                return result
            }
            lastError = result.exceptionOrNull()
            LogRepository.log("Session stop attempt failed: attempt=$attempt reason=$reason ${lastError?.javaClass?.simpleName}: ${lastError?.message}")
            if (attempt == 1) delay(1200L)
        }
        return Result.failure(lastError ?: IllegalStateException("Session stop failed"))
    }

    private fun startHeartbeat(
        token: String,
        deviceUid: String,
        serverId: Int,
    ) {
        // RalleZoService owns the single active VPN monitor; the UI only cancels any leftover heartbeat job.
        heartbeatJob?.cancel()
        heartbeatJob = null
        LogRepository.log(
            "UI heartbeat monitor disabled: RalleZoService owns the single active VPN monitor " +
                "(60s). server_id=$serverId token_present=${token.isNotBlank()} " +
                "device_uid_present=${deviceUid.isNotBlank()}"
        )
    }

    private fun backendDisconnectReason(data: Map<String, Any?>): String? {
        val reason = BackendDisconnectDetector.reason(data)
        if (reason != null) {
            LogRepository.log("Backend force-disconnect marker detected by UI: ${BackendDisconnectDetector.compactPayloadInfo(data)}")
        }
        return reason
    }

    private suspend fun handleBackendForcedDisconnect(
        token: String,
        deviceUid: String,
        serverId: Int,
        reason: String,
    ) {
        LogRepository.log("Backend forced disconnect begin: server_id=$serverId reason=$reason token_present=${token.isNotBlank()} device_uid_present=${deviceUid.isNotBlank()}")
        val finalStatus = if (_uiState.value.languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером"
        val stopped = disconnectTunnelDownThenBackendStop(
            reason = "backend_force_disconnect:$reason",
            cancelHeartbeat = false,
            terminalLocalFirst = true,
            finalSystemMessage = finalStatus,
        )
        heartbeatJob = null
        LogRepository.log("Backend forced disconnect completed: backend_stop_ok=$stopped")
    }

    // Only the WireGuard transport is supported; any other resolved choice fails with a localized message.
    private fun resolveTransportForWireGuard(
        selectedCode: String,
        serverDefaultCode: String,
        availableTransportCodes: List<String>,
        languageCode: String,
    ): String {
        val available = availableTransportCodes.map { it.lowercase() }.filter { it.isNotBlank() }
        val backendOnlyWireGuard = available.isEmpty() || available.contains("wireguard")

        val requested = when (selectedCode.lowercase()) {
            "wireguard" -> "wireguard"
            "", "auto" -> if (backendOnlyWireGuard) "wireguard" else serverDefaultCode.ifBlank { "wireguard" }.lowercase()
            else -> selectedCode.lowercase()
        }

        if (!backendOnlyWireGuard || requested != "wireguard") {
            val message = if (languageCode == "en") {
                "WireGuard is not ready for this server in Android."
            } else {
                "Профиль WireGuard для этого сервера не готов."
            }
            throw IllegalStateException(message)
        }

        return "wireguard"
    }

}
