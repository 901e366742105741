package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.data.repository.LicenseRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.AmigoWireGuardManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = AppStorage(application)
    private val repository = AmigoRepository(application, storage)
    private val wireGuardManager = AmigoWireGuardManager(application, storage)

    internal val _uiState = MutableStateFlow(
        MainUiState(
            savedLicenseKey = storage.getLicenseKey().orEmpty(),
            selectedServerId = storage.getSelectedServerId(),
            rememberLastServerEnabled = storage.isRememberLastServerEnabled(),
            reconnectOnTaskRemovedEnabled = storage.isReconnectOnTaskRemovedEnabled(),
            autoConnectOnLaunchEnabled = storage.isAutoConnectOnLaunchEnabled(),
            licensedCountryCatalog = storage.getLicensedCountryCatalog(),
            countries = storage.getLicensedCountryCatalog(),
            logs = LogRepository.readLogs()
        )
    )

    internal val connectionOperationActive = AtomicBoolean(false)

    private var heartbeatJob: Job? = null
    private var licenseExpiryJob: Job? = null
    private var updatePromptDismissedThisSession = false

    fun selectServer(serverId: Int) {
        val current = _uiState.value
        if (current.savedLicenseKey.isBlank()) return
        if (current.isBusy || connectionOperationActive.get()) {
            LogRepository.log("Server select ignored: operation busy target_server_id=$serverId")
            _uiState.update { it.copy(logs = LogRepository.readLogs()) }
            return
        }
        val server = _uiState.value.displayServer(serverId)
        _uiState.value = _uiState.value.copy(
            selectedServerId = serverId,
            currentIp = server?.publicIp?.ifBlank { _uiState.value.currentIp } ?: _uiState.value.currentIp
        )
        if (_uiState.value.rememberLastServerEnabled) {
            viewModelScope.launch {
                storage.saveSelectedServerId(serverId)
            }
        }
    }

    fun unlinkKey() {
        viewModelScope.launch {
            if (_uiState.value.isConnected) {
                disconnectTunnelDownThenBackendStop(
                    "unlink_key",
                    true,
                    uiText(_uiState.value.languageCode).sessionStopped
                )
            } else {
                heartbeatJob?.cancel()
                heartbeatJob = null
                licenseExpiryJob?.cancel()
                licenseExpiryJob = null
                runCatching {
                    wireGuardManager.disconnectHard("unlink_key_cleanup", 3)
                }.onFailure { error ->
                    LogRepository.log(
                        "Unlink key local WireGuard cleanup failed: ${error.javaClass.simpleName}: ${error.message}"
                    )
                }
            }

            val key = _uiState.value.savedLicenseKey
            val deviceUid = storage.getOrCreateDeviceUid()
            if (key.isNotBlank()) repository.unlinkLicense(key, deviceUid)

            stopVpnNotification()
            storage.clearLicenseKey()
            storage.clearLicensedCountryCatalog()
            storage.clearLicenseStatus()
            storage.clearConnectedState()
            val bootstrap = repository.bootstrap()
            _uiState.value = applyUpdatePolicy(
                syncSelectedServer(
                    _uiState.value.copy(
                        isConnected = false,
                        savedLicenseKey = "",
                        maskedKey = "",
                        config = bootstrap.config,
                        licenseStatus = LicenseStatusUi(),
                        countries = bootstrap.publicCountries,
                        currentScreen = AppScreen.Home,
                        connectedServerId = null,
                        sessionSeconds = 0,
                        isRestartAttention = false,
                        statusMessage = uiText(_uiState.value.languageCode).sessionStopped,
                        logs = LogRepository.readLogs()
                    )
                )
            )
        }
    }

    fun dismissUpdatePrompt() {
        updatePromptDismissedThisSession = true
        _uiState.value = _uiState.value.copy(showUpdateDialog = false)
    }

    fun openScreen(screen: AppScreen) {
        _uiState.value = _uiState.value.copy(currentScreen = screen)
    }

    fun refreshLogs() {
        _uiState.value = _uiState.value.copy(logs = LogRepository.readLogs())
    }

    fun clearLogs() {
        LogRepository.clearLogs()
        _uiState.value = _uiState.value.copy(logs = emptyList())
    }

    private fun isLicenseRuntimeUsable(runtime: LicenseRuntimeUi): Boolean {
        return runtime.licenseStatus.statusCode.equals("active", ignoreCase = true)
            && !isLicenseTerminalOrLocallyExpired(runtime.licenseStatus)
            && runtime.countries.isNotEmpty()
    }

    private fun isLicenseTerminalOrLocallyExpired(status: LicenseStatusUi?): Boolean {
        if (status == null) return false
        val normalizedCode = status.statusCode.trim().lowercase()
        if (normalizedCode in setOf(
                "expired",
                "expired_local",
                "blocked",
                "revoked",
                "inactive",
                "disabled",
                "deleted",
                "not_found",
                "invalid"
            )
        ) {
            return true
        }
        status.remainingSeconds?.let { return it <= 0L }
        return storage.isCatalogExpiredLocally(status.expiresAt)
    }

    private fun expiredLikeStatus(status: LicenseStatusUi, languageCode: String): LicenseStatusUi {
        val expiredText = if (languageCode == "en") "License expired" else "Ключ истек"
        return status.copy(
            statusCode = "expired",
            statusText = status.statusText.takeIf { it.isNotBlank() && !it.equals("active", ignoreCase = true) }
                ?: expiredText
        )
    }

    private fun scheduleLocalLicenseExpiry(status: LicenseStatusUi?) {
        licenseExpiryJob?.cancel()
        licenseExpiryJob = null

        status ?: return
        if (!status.statusCode.equals("active", ignoreCase = true)) return

        val delayMs = status.remainingSeconds?.times(1000L) ?: storage.millisUntilExpiry(status.expiresAt) ?: return
        if (delayMs <= 0L) {
            LogRepository.log("Local license expiry watchdog: already expired, applying terminal state")
            applyLocalLicenseExpiry("watchdog_immediate")
            return
        }

        licenseExpiryJob = viewModelScope.launch(block = MainViewModelScheduleLocalLicenseExpiryClosure(delayMs, this))
        LogRepository.log("Local license expiry watchdog scheduled in ${delayMs}ms")
    }

}
