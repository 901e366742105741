package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.AmigoWireGuardManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = AppStorage(application)
    private val repository = AmigoRepository(application)

    private val wireGuardManager = AmigoWireGuardManager(application, storage)
    private val _uiState = MutableStateFlow(MainUiState())

    private fun loadInitial() {
        viewModelScope.launch {
            LogRepository.log("Initial load started")
            try {
                val licenseKey = storage.readLicenseKey()
                var rememberLast = storage.readRememberLastServerEnabled(true)
                var savedServerId = storage.readSelectedServerId()
                val savedLanguageCode = storage.readLanguageCode()
                val savedDarkTheme = storage.readDarkThemeEnabled()
                val savedConnected = storage.readConnected()
                val connectedSince = storage.readConnectedSinceMillis()
                val session = storage.readActiveSession()
                // An active tunnel's server wins over the remembered selection.
                val initialServerId = when {
                    savedConnected && session.serverId != 0 -> session.serverId
                    rememberLast -> savedServerId
                    else -> 0
                }
                val bootstrap = repository.bootstrap()
                val cachedLicenseStatus = storage.readCachedLicenseStatus(licenseKey)
                val cachedLicenseTerminalOrLocallyExpired = isLicenseTerminalOrLocallyExpired(cachedLicenseStatus)
                val cachedCatalog = if (cachedLicenseTerminalOrLocallyExpired) {
                    null
                } else {
                    storage.readCachedLicensedCountryCatalog(licenseKey)
                }
                if (licenseKey.isNotBlank()) {
                    if (cachedLicenseTerminalOrLocallyExpired) {
                        LogRepository.log("Startup license: local cached status is terminal/expired; showing public trial catalog without status ping")
                        storage.clearLicensedCountryCatalog()
                    } else if (cachedCatalog != null) {
                        LogRepository.log("Startup catalog: using cached licensed catalog countries=${cachedCatalog.size}; license status ping skipped")
                    } else {
                        LogRepository.log("Startup catalog: licensed cache/status missing; public trial catalog is shown until one status check completes")
                    }
                }
                val countries = cachedCatalog ?: bootstrap.publicCountries
                // Drop a stored server that is not part of the catalog being shown.
                val selectedServerId = initialServerId.takeIf { it != 0 && countryCatalogContainsServer(countries, it) } ?: 0
                val licenseStatus = cachedLicenseStatus?.let {
                    if (cachedLicenseTerminalOrLocallyExpired) expiredLikeStatus(it, savedLanguageCode) else it
                } ?: LicenseStatusUi()
                // A stored tunnel is only shown as connected while the cached license is still usable.
                val keepConnected = savedConnected && !cachedLicenseTerminalOrLocallyExpired
                val autoReconnect = storage.readAutoReconnectEnabled(true)

                val debugLoggingDefault = if (bootstrap.config.debugLoggingForce) {
                    true
                } else {
                    storage.readDebugLogEnabled(bootstrap.config.debugLoggingDefault)
                }
                val transportCode = storage.readSelectedTransportCode()
                val obfuscationCode = storage.readSelectedObfuscationCode()
                val logs = LogRepository.readLogs()

                var finalState = syncSelectedServer(_uiState.value.copy(
                    loading = false,
                    initialized = true,
                    connected = keepConnected,
                    connectedSinceMillis = if (keepConnected) connectedSince else 0L,
                    licenseKey = licenseKey,
                    errorMessage = null,
                    appConfig = bootstrap.config,
                    licenseStatus = licenseStatus,
                    licenseInactive = cachedLicenseTerminalOrLocallyExpired,
                    countries = countries,
                    screen = AppScreen.Home,
                    selectedServerId = selectedServerId,
                    languageCode = savedLanguageCode,
                    darkTheme = savedDarkTheme,
                    autoReconnectEnabled = autoReconnect,
                    debugLogging = debugLoggingDefault,
                    rememberLastServerEnabled = rememberLast,
                    transportCode = transportCode,
                    obfuscationCode = obfuscationCode,
                    statusMessage = if (cachedLicenseTerminalOrLocallyExpired) licenseStatus.statusText else "",
                    logs = logs,
                ))
                finalState = applyUpdatePolicy(finalState)
                _uiState.value = finalState
                scheduleLocalLicenseExpiry(licenseStatus)

                if (cachedLicenseTerminalOrLocallyExpired && savedConnected) {
                    LogRepository.log("Startup local license expiry disconnect: cached key is expired, tearing down stored VPN without backend status ping")
                    runCatching { wireGuardManager.disconnectHard("startup_local_license_expired", 4) }
                        .exceptionOrNull()?.let {
                            LogRepository.log("Startup expired license local disconnect failed: ${it.javaClass.simpleName}: ${it.message}")
                        }
                    storage.clearConnectedState()
                    stopVpnNotification()
                    _uiState.value = _uiState.value.copy(
                        connected = false,
                        connectedSinceMillis = 0L,
                        logs = LogRepository.readLogs(),
                    )
                }

                if (licenseKey.isBlank()) {
                    // Without a key there is no status check, so the saved tunnel is restored from local state.
                    if (keepConnected) {
                        val startupCachedSession = readCurrentSavedConnection("startup_local_cache_restore")
                        if (startupCachedSession != null) {
                                restoreSavedConnection(startupCachedSession.sessionToken, startupCachedSession.sessionId, startupCachedSession.serverId, startupCachedSession.startedAt, startupCachedSession.deviceUid)
                                updateVpnNotification(_uiState.value)
                        }
                    }
                } else {
                    val deviceUid = storage.getOrCreateDeviceUid()
                    repository.getLicenseStatus(licenseKey, deviceUid, defaultDeviceName())
                        .onSuccess { runtime ->
                            storage.saveLicenseStatus(licenseKey, runtime.licenseStatus)
                            scheduleLocalLicenseExpiry(runtime.licenseStatus)
                            if (!isLicenseRuntimeUsable(runtime)) {
                                LogRepository.log("Startup license is not active; licensed catalog cache is cleared status=${runtime.licenseStatus.statusCode.ifBlank { runtime.licenseStatus.statusText }}")
                                storage.clearLicensedCountryCatalog()
                                if (savedConnected) {
                                    runCatching { wireGuardManager.disconnectHard("startup_license_not_active", 4) }
                                        .exceptionOrNull()?.let {
                                            LogRepository.log("Startup inactive license local disconnect failed: ${it.javaClass.simpleName}: ${it.message}")
                                        }
                                    storage.clearConnectedState()
                                    stopVpnNotification()
                                }
                                _uiState.value = publicCatalogStateAfterInactiveLicense(
                                    _uiState.value,
                                    bootstrap.publicCountries,
                                    runtime.licenseStatus,
                                    savedLanguageCode,
                                ).copy(licenseInactive = true)
                            } else {
                                storage.saveLicensedCountryCatalog(licenseKey, runtime.licenseStatus.expiresAt, runtime.countries)
                                val runtimeState = applyRuntime(_uiState.value, runtime).copy(licenseInactive = false)
                                val savedConnection = readCurrentSavedConnection("startup_status_success", deviceUid)
                                val restoredState = if (savedConnection != null) {
                                    restoreSavedConnection(savedConnection.sessionToken, savedConnection.sessionId, savedConnection.serverId, savedConnection.startedAt, savedConnection.deviceUid)
                                    val connectedState = syncSelectedServer(runtimeState.copy(
                                        connected = true,
                                        connectedSinceMillis = savedConnection.connectedSinceMillis,
                                        selectedServerId = savedConnection.serverId.takeIf { it != 0 } ?: runtimeState.selectedServerId,
                                        statusMessage = uiText(savedLanguageCode).vpnConnected,
                                    ))
                                    updateVpnNotification(connectedState)
                                    connectedState
                                } else if (savedConnected) {
                                    LogRepository.log("Startup restore skipped: stored connection was cleared while startup request was running")
                                    runtimeState.copy(connected = false, connectedSinceMillis = 0L)
                                } else {
                                    runtimeState
                                }
                                _uiState.value = restoredState
                            }
                        }
                        .onFailure { error ->
                            LogRepository.log("Startup status check failed; VPN/catalog are kept from local cache when possible: ${error.message}")
                            if (!isTerminalLicenseFailure(error)) {
                                _uiState.value = _uiState.value.copy(
                                    errorMessage = null,
                                    statusMessage = if (savedLanguageCode == "en") "Backend is temporarily unavailable. Local license cache is used." else "Backend временно недоступен. Используется локальный кэш лицензии.",
                                    logs = LogRepository.readLogs(),
                                )
                            } else {
                                LogRepository.log("Startup status failure is terminal for license; licensed catalog cache is cleared")
                                storage.clearLicensedCountryCatalog()
                                if (savedConnected) {
                                    runCatching { wireGuardManager.disconnectHard("startup_terminal_license_failure", 4) }
                                        .exceptionOrNull()?.let {
                                            LogRepository.log("Startup terminal license local disconnect failed: ${it.javaClass.simpleName}: ${it.message}")
                                        }
                                    storage.clearConnectedState()
                                    stopVpnNotification()
                                }
                                val inactiveStatus = LicenseStatusUi(
                                    statusCode = "inactive",
                                    statusText = error.message ?: "Ключ недоступен",
                                )
                                storage.saveLicenseStatus(licenseKey, inactiveStatus)
                                _uiState.value = publicCatalogStateAfterInactiveLicense(
                                    _uiState.value,
                                    bootstrap.publicCountries,
                                    inactiveStatus,
                                    savedLanguageCode,
                                    error.message,
                                ).copy(licenseInactive = true)
                            }
                        }
                }
            } catch (error: Throwable) {
                LogRepository.log("Bootstrap failed, VPN state is kept only if current storage still says connected: ${error.message}")
                val language = runCatching { storage.readLanguageCode() }.getOrDefault("ru")
                val currentCacheConnection = readCurrentSavedConnection("startup_bootstrap_failure")
                if (currentCacheConnection != null) {
                        restoreSavedConnection(currentCacheConnection.sessionToken, currentCacheConnection.sessionId, currentCacheConnection.serverId, currentCacheConnection.startedAt, currentCacheConnection.deviceUid)
                        val restoredState = _uiState.value.copy(
                            loading = false,
                            initialized = true,
                            connected = true,
                            connectedSinceMillis = currentCacheConnection.connectedSinceMillis,
                            errorMessage = null,
                            screen = AppScreen.Home,
                            selectedServerId = currentCacheConnection.serverId.takeIf { it != 0 } ?: _uiState.value.selectedServerId,
                            statusMessage = if (language == "en") "Backend is temporarily unavailable. VPN tunnel is kept active." else "Backend временно недоступен. VPN-туннель оставлен активным.",
                            logs = LogRepository.readLogs(),
                        )
                        _uiState.value = restoredState
                        updateVpnNotification(restoredState)
                } else {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        initialized = true,
                        connected = false,
                        connectedSinceMillis = 0L,
                        errorMessage = error.message ?: "Ошибка загрузки конфигурации",
                        screen = AppScreen.Home,
                        logs = LogRepository.readLogs(),
                    )
                }
            }
        }
    }

}
