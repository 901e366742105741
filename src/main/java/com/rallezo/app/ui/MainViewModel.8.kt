package com.rallezo.app.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.repository.LicenseRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import com.wireguard.crypto.KeyPair
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var updatePromptDismissedThisSession = false
    private var updatePromptShownThisSession = false

    private val storage = AppStorage(application)
    private val connectionOperationActive = AtomicBoolean(false)

    private val _uiState = MutableStateFlow(MainUiState())

    private fun applyLocalLicenseExpiry(source: String) {
        viewModelScope.launch {
            val state = _uiState.value
            val key = state.savedLicenseKey
            if (key.isBlank()) return@launch

            val status = expiredLikeStatus(state.licenseStatus, state.languageCode)
            storage.saveLicenseStatus(key, status)
            storage.clearLicensedCountryCatalog()

            val message = status.statusText.ifBlank {
                if (state.languageCode == "en") "License expired" else "Ключ истек"
            }
            // Falls back to the stored connection flag when the UI state is not connected.
            val shouldDisconnect = state.isConnected || runCatching { storage.readConnected() }.getOrDefault(false)

            if (shouldDisconnect) {
                LogRepository.log("Local license expiry disconnect requested: source=$source")
                disconnectTunnelDownThenBackendStop(
                    reason = "local_license_expired:$source",
                    cancelHeartbeat = true,
                    finalSystemMessage = message,
                    keepBusy = false,
                    terminalLocalFirst = true,
                )
            }

            _uiState.update {
                it.copy(
                    isConnected = false,
                    connectedSinceMillis = 0L,
                    supportMessage = null,
                    licenseStatus = status,
                    isVerifyingLicense = true,
                    systemMessage = message,
                    logs = LogRepository.readLogs(),
                )
            }
        }
    }

    private fun countryCatalogContainsServer(countries: List<CountryUi>, serverId: Int): Boolean {
        return countries.any { country -> country.servers.any { server -> server.id == serverId } }
    }

    private fun publicCatalogStateAfterInactiveLicense(
        base: MainUiState,
        publicCountries: List<CountryUi>,
        licenseStatus: LicenseStatusUi,
        languageCode: String,
        errorMessage: String? = null,
    ): MainUiState {
        val selectedSafeServerId =
            if (base.selectedServerId != 0 && countryCatalogContainsServer(publicCountries, base.selectedServerId)) {
                base.selectedServerId
            } else {
                0
            }

        return applyUpdatePolicy(
            syncSelectedServer(
                base.copy(
                    isConnected = false,
                    connectedSinceMillis = 0L,
                    isInitialized = true,
                    countries = publicCountries,
                    licenseStatus = licenseStatus,
                    isVerifyingLicense = true,
                    currentScreen = AppScreen.Home,
                    selectedServerId = selectedSafeServerId,
                    systemMessage = licenseStatus.statusText.ifBlank {
                        if (languageCode == "en") "License is not active" else "Ключ не активен"
                    },
                    supportMessage = errorMessage,
                    logs = LogRepository.readLogs(),
                )
            )
        )
    }

    private fun isTerminalLicenseFailure(throwable: Throwable): Boolean {
        val message = throwable.message.orEmpty().lowercase()
        if (message.isBlank()) return false

        return message.contains("expired") ||
            message.contains("ист") ||
            message.contains("blocked") ||
            message.contains("заблок") ||
            message.contains("revoked") ||
            message.contains("отозв") ||
            message.contains("not found") ||
            message.contains("not_found") ||
            message.contains("не найден") ||
            message.contains("не существует") ||
            message.contains("invalid license") ||
            message.contains("invalid key") ||
            message.contains("license invalid") ||
            message.contains("key invalid") ||
            message.contains("unlinked") ||
            message.contains("detached") ||
            message.contains("отвязан") ||
            message.contains("http 401") ||
            message.contains("http 403") ||
            message.contains("http 404")
    }

    private fun applyRuntime(base: MainUiState, runtime: LicenseRuntimeUi): MainUiState {
        val rememberedSelectedServerId = if (base.rememberLastServerEnabled) {
            base.selectedServerId
        } else {
            0
        }

        val selectedServerStillExists = countryCatalogContainsServer(runtime.countries, rememberedSelectedServerId)

        val effectiveSelectedServerId = if (selectedServerStillExists) {
            rememberedSelectedServerId
        } else {
            0
        }

        val nextState = base.copy(
            isInitialized = true,
            isConnected = base.isConnected,
            connectedSinceMillis = if (base.isConnected) base.connectedSinceMillis else 0L,
            supportMessage = null,
            countries = runtime.countries,
            licenseStatus = runtime.licenseStatus,
            isVerifyingLicense = !isLicenseRuntimeUsable(runtime),
            currentScreen = AppScreen.Home,
            selectedServerId = effectiveSelectedServerId,
            systemMessage = base.systemMessage.ifBlank { runtime.licenseStatus.statusText },
            logs = LogRepository.readLogs(),
        )

        return applyUpdatePolicy(syncSelectedServer(nextState))
    }

    private fun syncSelectedServer(state: MainUiState): MainUiState {
        val preview = state.previewServer()
        val resolvedIp = preview?.publicIp?.ifBlank { state.currentIp } ?: state.currentIp
        return state.copy(currentIp = resolvedIp)
    }

    private fun defaultServerId(countries: List<CountryUi>): Int {
        return countries.firstOrNull()?.servers?.firstOrNull()?.id ?: 0
    }

    private fun pushError(text: String) {
        _uiState.value = _uiState.value.copy(supportMessage = text)
    }

    private fun generateWireGuardClientKeys(): WireGuardClientKeys {
        val keyPair = KeyPair()
        return WireGuardClientKeys(
            keyPair.privateKey.toBase64(),
            keyPair.publicKey.toBase64(),
        )
    }

    private fun defaultDeviceName(): String {
        val model = Build.MANUFACTURER + " " + Build.MODEL
        return model.trim()
    }

    private fun applyUpdatePolicy(state: MainUiState): MainUiState {
        val config = state.config
        if (!config.updateCheckEnabled) {
            return state.copy(showUpdatePrompt = false)
        }

        val currentVersion = normalizeVersionString("1.0.0") ?: "0.1.0"
        val minimumVersion = normalizeVersionString(config.clientMinVersion).orEmpty()
        val recommendedVersion = normalizeVersionString(config.clientRecommendedVersion).orEmpty()

        val updateAvailable = recommendedVersion.isNotBlank() && compareVersions(currentVersion, recommendedVersion) < 0
        var updateRequired = minimumVersion.isNotBlank() && compareVersions(currentVersion, minimumVersion) < 0
        if (config.forceUpdate && updateAvailable) {
            updateRequired = true
        }

        val hasAnyUpdate = updateAvailable || updateRequired
        val shouldShowPrompt = when {
            !hasAnyUpdate -> false
            state.showUpdatePrompt -> true
            updateRequired -> true
            updatePromptDismissedThisSession -> false
            updatePromptShownThisSession -> false
            else -> true
        }

        if (shouldShowPrompt && !state.showUpdatePrompt) {
            updatePromptShownThisSession = true
        }

        return state.copy(
            isUpdateAvailable = hasAnyUpdate,
            isUpdateRequired = updateRequired,
            requiredClientVersion = if (recommendedVersion.isNotBlank()) recommendedVersion else minimumVersion,
            showUpdatePrompt = shouldShowPrompt,
        )
    }

    private fun handleNotificationDisconnect() {
        if (!_uiState.value.isConnected) return
        disconnectTunnel("notification_disconnect")
    }

    private fun handleBackendForceDisconnectRequest(reason: String) {
        val safeReason = "backend_force_disconnect:$reason"
        VpnDisconnectCoordinator.markBackendKill(safeReason)

        if (!_uiState.value.isConnected) {
            LogRepository.log("UI backend force disconnect request ignored: already disconnected reason=$safeReason")
            return
        }

        if (connectionOperationActive.get() || _uiState.value.isBusy) {
            LogRepository.log("UI backend force disconnect request queued as terminal state while another operation is active: reason=$safeReason")
            return
        }

        LogRepository.log("UI backend force disconnect request accepted: using manual disconnect path reason=$safeReason")
        disconnectTunnel(safeReason)
    }

}
