package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.logging.LogRepository
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: AmigoRepository
    private val storage: AppStorage

    internal val _uiState = MutableStateFlow(MainUiState())
    private val connectionOperationCounter = AtomicInteger(0)
    internal val connectionOperationActive = AtomicBoolean(false)
    internal var connectionOperationJob: Job? = null

    // Rechecks an expired or locally terminal key with the backend once before a connection is allowed.
    private fun refreshSavedLicenseStatusForExpiredKey() {
        val current = _uiState.value
        val key = current.savedLicenseKey.trim()
        if (key.isBlank()) {
            pushError(uiText(current.languageCode).enterKey)
            return
        }
        startConnectionOperation("refresh expired license status") {
            val deviceUid = storage.getOrCreateDeviceUid()
            LogRepository.log("Expired/local-terminal license: checking backend once before allowing connection")
            val result = repository.getLicenseStatus(key, deviceUid, defaultDeviceName())
            val runtimeResult = result.fold(
                onSuccess = { runtime ->
                    storage.saveLicenseStatus(key, runtime.licenseStatus)
                    scheduleLocalLicenseExpiry(runtime.licenseStatus)
                    runtime
                },
                onFailure = { throwable ->
                    if (isTerminalLicenseFailure(throwable)) {
                        val inactive = LicenseStatusUi(
                            statusCode = "inactive",
                            statusText = throwable.message ?: "Ключ недоступен",
                        )
                        storage.saveLicenseStatus(key, inactive)
                        storage.clearLicensedCountryCatalog()
                        _uiState.update { it.copy(
                            errorMessage = null,
                            licenseStatus = inactive,
                            licenseExpiredLocally = true,
                            statusText = inactive.statusText,
                            logs = LogRepository.readLogs(),
                        )}
                        return@startConnectionOperation
                    }
                    val text = if (current.languageCode == "en") {
                        "Backend is temporarily unavailable. Key was not rechecked."
                    } else {
                        "Backend временно недоступен. Ключ не проверен."
                    }
                    LogRepository.log("Expired license status refresh failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
                    _uiState.update { it.copy(errorMessage = null, statusText = text, logs = LogRepository.readLogs()) }
                    return@startConnectionOperation
                },
            )
            val runtime = runtimeResult
            if (!isLicenseRuntimeUsable(runtime)) {
                storage.clearLicensedCountryCatalog()
                val public = runCatching { repository.bootstrap().publicCountries }.getOrDefault(emptyList())
                val publicState = publicCatalogStateAfterInactiveLicense(_uiState.value, public, runtime.licenseStatus, current.languageCode)
                _uiState.value = publicState.copy(licenseExpiredLocally = true, logs = LogRepository.readLogs())
                LogRepository.log("Expired license status refresh success: key is still inactive status=${runtime.licenseStatus.statusCode}")
                return@startConnectionOperation
            }
            storage.saveLicensedCountryCatalog(key, runtime.licenseStatus.expiresAt, runtime.countries)
            val text = if (current.languageCode == "en") "Key is active. Press Connect again." else "Ключ активен. Нажмите подключиться еще раз."
            _uiState.value = applyRuntime(
                _uiState.value.copy(errorMessage = null, licenseExpiredLocally = false, statusText = text),
                runtime,
            ).copy(licenseExpiredLocally = false, statusText = text)
            LogRepository.log("Expired license status refresh success: key is active")
        }
    }

    private fun applyConnectionToggle(serverId: Int) {
        val current = _uiState.value
        if (current.savedLicenseKey.isBlank()) {
            pushError(uiText(current.languageCode).enterKey)
            return
        }
        if (current.displayServer(serverId) == null) {
            pushError(uiText(current.languageCode).chooseServer)
            return
        }
        if (!current.isConnected && (current.licenseExpiredLocally || isLicenseTerminalOrLocallyExpired(current.licenseStatus))) {
            refreshSavedLicenseStatusForExpiredKey()
            return
        }
        startConnectionOperation("toggle server_id=$serverId") {
            val state = _uiState.value
            when {
                state.isConnected && state.selectedServerId == serverId -> {
                    LogRepository.log("Server tapped while connected to the same server: disconnect requested server_id=$serverId")
                    disconnectTunnelInternal("client_disconnect")
                }

                state.isConnected -> {
                    LogRepository.log("Server switch requested: from_server_id=${state.selectedServerId} to_server_id=$serverId")
                    switchTunnelInternal(serverId)
                }

                else -> connectTunnelInternal(serverId)
            }
        }
    }

    private fun startConnectionOperation(label: String, block: suspend () -> Unit) {
        val existingJob = connectionOperationJob
        if (!connectionOperationActive.compareAndSet(false, true)) {
            LogRepository.log("Connection operation ignored: another operation is running (label=$label)")
            _uiState.update { it.copy(logs = LogRepository.readLogs()) }
            return
        }
        if ((existingJob?.isActive == true) || _uiState.value.isBusy) {
            connectionOperationActive.set(false)
            LogRepository.log("Connection operation ignored: job_or_ui_busy (label=$label job_active=${existingJob?.isActive == true} ui_busy=${_uiState.value.isBusy})")
            _uiState.update { it.copy(logs = LogRepository.readLogs()) }
            return
        }
        val operationId = connectionOperationCounter.incrementAndGet()
        connectionOperationJob = viewModelScope.launch(
            block = MainViewModelStartConnectionOperationClosure3(operationId, label, this, block),
        )
    }

}
