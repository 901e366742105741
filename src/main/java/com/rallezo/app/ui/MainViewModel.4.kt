package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = AppStorage(application)
    private val repository = AmigoRepository()
    private val _uiState = MutableStateFlow(MainUiState())

    private var pendingConnectAction: PendingConnectAction? = null

    fun activateKey() {
        val key = _uiState.value.licenseInput.trim()
        if (key.isBlank()) {
            pushError(uiText(_uiState.value.languageCode).enterKey)
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorText = null)
            val deviceUid = storage.getOrCreateDeviceUid()
            repository.activateLicense(key = key, deviceUid = deviceUid, deviceName = defaultDeviceName())
                .onSuccess { runtime ->
                    storage.saveLicenseKey(key)
                    storage.saveLicenseStatus(key, runtime.licenseStatus)
                    scheduleLocalLicenseExpiry(runtime.licenseStatus)
                    if (isLicenseRuntimeUsable(runtime)) {
                        storage.saveLicensedCountryCatalog(key, runtime.licenseStatus.expiresAt, runtime.countries)
                    } else {
                        storage.clearLicensedCountryCatalog()
                    }
                    LogRepository.log("Key activated successfully")
                    _uiState.value = applyRuntime(_uiState.value.copy(
                        savedLicenseKey = key,
                        licenseInput = key,
                        isLoading = false,
                        isLicenseBlocked = !isLicenseRuntimeUsable(runtime),
                        notice = uiText(_uiState.value.languageCode).licenseActivated
                    ), runtime)
                }
                .onFailure { error ->
                    LogRepository.log("Activate failed: ${error.message}")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorText = error.message ?: "Ошибка активации",
                        exportedLogs = LogRepository.readLogs()
                    )
                }
        }
    }

    fun toggleMainConnection() {
        val state = _uiState.value
        if (state.savedLicenseKey.isBlank()) {
            pushError(uiText(state.languageCode).enterKey)
            return
        }
        val id = state.selectedServerId.takeIf { it != 0 } ?: defaultServerId(state.countries)
        if (id == 0) {
            pushError(uiText(state.languageCode).chooseServer)
            return
        }
        applyConnectionToggle(id)
    }

    fun toggleServer(serverId: Int) {
        val state = _uiState.value
        if (state.savedLicenseKey.isBlank()) {
            pushError(uiText(state.languageCode).enterKey)
            return
        }
        applyConnectionToggle(serverId)
    }

    fun deferMainConnectionAction() {
        pendingConnectAction = PendingConnectAction.Main
    }

    fun deferServerConnectionAction(serverId: Int) {
        pendingConnectAction = PendingConnectAction.Server(serverId)
    }

    fun clearPendingConnectionAction() {
        pendingConnectAction = null
    }

    fun runPendingConnectionAction() {
        if (VpnDisconnectCoordinator.shouldBlockNewConnection()) {
            LogRepository.log("Pending connection action cleared: terminal disconnect is active reason=${VpnDisconnectCoordinator.blockReason()}")
            pendingConnectAction = null
            _uiState.update { it.copy(exportedLogs = LogRepository.readLogs()) }
            return
        }
        when (val action = pendingConnectAction) {
            PendingConnectAction.Main -> toggleMainConnection()
            is PendingConnectAction.Server -> toggleServer(action.id)
            null -> Unit
        }
        pendingConnectAction = null
    }
}
