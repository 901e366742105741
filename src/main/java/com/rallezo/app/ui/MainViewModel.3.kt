package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.logging.LogRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part 3 of 13 of MainViewModel. This part holds the setters that update the UI state
// and persist the matching preference, and the checks that guard transport and obfuscation changes.
// Used here, declared in other parts:
//   fun pushError(text: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage: AppStorage
    private val _uiState: MutableStateFlow<MainUiState>

    fun updateLicenseInput(value: String) {
        _uiState.value = _uiState.value.copy(licenseInput = value)
    }

    fun updateSearchQuery(value: String) {
        _uiState.value = _uiState.value.copy(serverSearchQuery = value)
    }

    fun setLanguage(code: String) {
        _uiState.value = _uiState.value.copy(languageCode = code)
        viewModelScope.launch {
            storage.saveLanguageCode(code)
        }
    }

    fun setDarkTheme(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(darkThemeEnabled = enabled)
        viewModelScope.launch {
            storage.saveDarkThemeEnabled(enabled)
        }
    }

    fun setAutoReconnect(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(autoReconnectEnabled = enabled)
        viewModelScope.launch {
            storage.saveAutoReconnectEnabled(enabled)
        }
    }

    fun setDebugLog(enabled: Boolean) {
        // The server can force debug logging on; the user's choice is then neither applied nor saved.
        if (_uiState.value.config.debugLoggingForce) {
            _uiState.value = _uiState.value.copy(debugLogEnabled = true)
            return
        }
        _uiState.value = _uiState.value.copy(debugLogEnabled = enabled)
        viewModelScope.launch {
            storage.saveDebugLogEnabled(enabled)
        }
    }

    fun setRememberLastServer(enabled: Boolean) {
        // Turning the option off also forgets the current selection.
        val newSelected = if (enabled) _uiState.value.selectedServerId else 0
        _uiState.value = _uiState.value.copy(
            selectedServerId = newSelected,
            rememberLastServerEnabled = enabled
        )
        viewModelScope.launch {
            storage.saveRememberLastServerEnabled(enabled)
            if (enabled) {
                if (newSelected != 0) {
                    storage.saveSelectedServerId(newSelected)
                }
            } else {
                storage.saveSelectedServerId(0)
            }
        }
    }

    fun setTransport(code: String) {
        val state = _uiState.value
        if (state.isConnected || state.isBusy) {
            pushError(
                if (state.languageCode == "en") "Disconnect VPN before changing connection type."
                else "Сначала отключите VPN, потом меняйте тип подключения."
            )
            return
        }
        if (code !in setOf("auto", "wireguard")) {
            pushError(
                if (state.languageCode == "en") "Android client currently supports WireGuard only."
                else "Android-клиент сейчас поддерживает только WireGuard."
            )
            return
        }
        _uiState.value = _uiState.value.copy(
            selectedTransportCode = code,
            logs = LogRepository.readLogs()
        )
        viewModelScope.launch {
            storage.saveSelectedTransportCode(code)
        }
    }

    fun setObfuscation(code: String) {
        val state = _uiState.value
        if (state.isConnected || state.isBusy) {
            pushError(
                if (state.languageCode == "en") "Disconnect VPN before changing obfuscation."
                else "Сначала отключите VPN, потом меняйте обфускацию."
            )
            return
        }
        if (code !in setOf("auto", "none")) {
            pushError(
                if (state.languageCode == "en") "WireGuard obfuscation is not available in Android yet."
                else "Обфускация для WireGuard в Android пока недоступна."
            )
            return
        }
        _uiState.value = _uiState.value.copy(
            selectedObfuscationCode = code,
            logs = LogRepository.readLogs()
        )
        viewModelScope.launch {
            storage.saveSelectedObfuscationCode(code)
        }
    }
}
