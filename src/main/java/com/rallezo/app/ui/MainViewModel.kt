package com.rallezo.app.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.data.repository.LicenseRuntimeUi
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.data.repository.WireGuardProfileUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.AmigoWireGuardManager
import com.rallezo.app.vpn.BackendDisconnectDetector
import com.rallezo.app.vpn.RalleZoService
import com.rallezo.app.vpn.VpnDisconnectBus
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import com.rallezo.app.vpn.WireGuardTrafficStats
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Session bookkeeping lives in plain mutable fields next to the StateFlow. It is read and written
 * from viewModelScope coroutines and from the public entry points the screen calls. Callers are
 * expected to build this view model through the nested Factory so that it gets the Application it
 * needs.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AmigoRepository(application)
    private val storage = AppStorage(application)
    
    /**
     * Every tunnel step in this class goes through this manager: connect, isUp, trafficStats and
     * disconnectHard with a reason label and an attempt count.
     */
    private val wireGuardManager = AmigoWireGuardManager(application)

    /**
     * In-memory copy of the running backend session. It is set after startSession succeeds or by
     * restoreSavedConnection, and it is cleared on a failed connect, on external disconnects and
     * inside the disconnect sequence. When picking the session to stop, the disconnect code
     * prefers these fields over the persisted session, and updateVpnNotification adds them to the
     * service intent only while the field is non-null.
     */
    private var activeSession: SessionRuntimeUi? = null
    /**
     * A connect request the screen postpones through the defer methods. runPendingConnectionAction
     * replays it once, and both branches of the disconnect sequence drop it so that a stale
     * request cannot reconnect after a teardown.
     */
    private var pendingConnectAction: PendingConnectAction? = null
    internal var connectionOperationJob: Job? = null
    /**
     * Gate for startConnectionOperation, taken with compareAndSet. selectServer and
     * handleBackendForceDisconnectRequest read it to refuse work while an operation holds it. In
     * the code shown here it is set back to false only when startConnectionOperation declines to
     * launch after taking it.
     */
    internal val connectionOperationActive = AtomicBoolean(false)
    /**
     * Incremented once per launched operation, so the first operation gets id 1. The id is handed
     * to ConnectionOperation together with the label.
     */
    private val connectionOperationCounter = AtomicInteger(0)
    /**
     * The code here only cancels and clears this job. startHeartbeat leaves it null instead of
     * starting a monitor.
     */
    private var heartbeatJob: Job? = null
    /**
     * The pending local license expiry timer. scheduleLocalLicenseExpiry cancels it before
     * deciding anything, so at most one timer is pending from that method.
     */
    private var licenseExpiryJob: Job? = null
    /**
     * Per-instance flags read by applyUpdatePolicy. The shown flag is set the first time an
     * optional prompt is chosen, and the dismissed flag is set by dismissUpdatePrompt. Either flag
     * stops an optional prompt from coming back while this view model lives, but a required update
     * ignores both.
     */
    private var updatePromptShownThisSession: Boolean = false
    private var updatePromptDismissedThisSession: Boolean = false

    /**
     * The single source of screen state. Writers either assign a copy built from the current value
     * or use update; readers outside get the read-only uiState view below.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * loadInitial starts first but runs in its own coroutine, so the two collectors below are
     * started without waiting for the startup load to finish. All three coroutines end when
     * viewModelScope is cancelled.
     */
    init {
        loadInitial()
        viewModelScope.launch {
            // For as long as viewModelScope is active, every value emitted by observeLicenseKey is
            // passed to MainViewModelClosure1x1, which is built with this view model.
            storage.observeLicenseKey().collect(MainViewModelClosure1x1(this@MainViewModel))
        }

        // Listen for VPN disconnect events.
        viewModelScope.launch {
            // Each event published on VpnDisconnectBus.events goes to VpnDisconnectEventCollector,
            // which is built with this view model.
            VpnDisconnectBus.events.collect(VpnDisconnectEventCollector(this@MainViewModel))
        }
    }

    /**
     * Builds the first screen state in stages. It reads the stored settings and session, calls
     * bootstrap, chooses a catalog from the cache, publishes the state, and only then contacts the
     * backend once for the license status when a key is saved. A Throwable from any step inside
     * the try lands in the catch below, which trusts only what storage says about the connection
     * at that moment.
     */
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
                    // Worked cases: with a stored connection on server 7, the result is 7 even
                    // when rememberLast is false. When nothing is connected but rememberLast is on
                    // and 12 was saved, the result is 12. In every other case it is 0, which means
                    // no selection.
                    savedConnected && session.serverId != 0 -> session.serverId
                    rememberLast -> savedServerId
                    else -> 0
                }
                // bootstrap runs before the first state is published. If it throws, none of the
                // values read above reach the UI, and the catch block builds the state instead.
                val bootstrap = repository.bootstrap()
                val cachedLicenseStatus = storage.readCachedLicenseStatus(licenseKey)
                // A missing cached status counts as not terminal. On a first run with a key, the
                // cached catalog lookup therefore decides between the licensed catalog and the
                // public one.
                val cachedLicenseTerminalOrLocallyExpired = isLicenseTerminalOrLocallyExpired(cachedLicenseStatus)
                val cachedCatalog = if (cachedLicenseTerminalOrLocallyExpired) {
                    null
                } else {
                    storage.readCachedLicensedCountryCatalog(licenseKey)
                }
                if (licenseKey.isNotBlank()) {
                    if (cachedLicenseTerminalOrLocallyExpired) {
                        LogRepository.log("Startup license: local cached status is terminal/expired; showing public trial catalog without status ping")
                        // The stored licensed catalog is also wiped, so later starts fall back to
                        // the public catalog until a status check succeeds again.
                        storage.clearLicensedCountryCatalog()
                    } else if (cachedCatalog != null) {
                        LogRepository.log("Startup catalog: using cached licensed catalog countries=${cachedCatalog.size}; license status ping skipped")
                    } else {
                        LogRepository.log("Startup catalog: licensed cache/status missing; public trial catalog is shown until one status check completes")
                    }
                }
                // A cached licensed catalog, when there is one, is shown in place of the public
                // catalog delivered by bootstrap.
                val countries = cachedCatalog ?: bootstrap.publicCountries
                // Drop a stored server that is not part of the catalog being shown.
                val selectedServerId = initialServerId.takeIf { it != 0 && countryCatalogContainsServer(countries, it) } ?: 0
                // A terminal cached status is rewritten by expiredLikeStatus so that the UI shows
                // code "expired". With no cached status at all, a default LicenseStatusUi is
                // shown.
                val licenseStatus = cachedLicenseStatus?.let {
                    if (cachedLicenseTerminalOrLocallyExpired) expiredLikeStatus(it, savedLanguageCode) else it
                } ?: LicenseStatusUi()
                // A stored tunnel is only shown as connected while the cached license is still usable.
                val keepConnected = savedConnected && !cachedLicenseTerminalOrLocallyExpired
                val autoReconnect = storage.readAutoReconnectEnabled(true)

                // When the server config forces debug logging it is on regardless of storage.
                // Otherwise the stored choice is used, with the config's default as the fallback
                // when nothing is stored.
                val debugLogEnabled = if (bootstrap.config.debugLoggingForce) {
                    true
                } else {
                    storage.readDebugLogEnabled(bootstrap.config.debugLoggingDefault)
                }
                val transportCode = storage.readSelectedTransportCode()
                val obfuscationCode = storage.readSelectedObfuscationCode()
                val logs = LogRepository.readLogs()

                // isAuthorized is set true whether or not a key exists. syncSelectedServer then
                // fills currentIp from the server previewServer returns for this state. The system
                // message carries the status text only when the cached license is expired.
                var finalState = syncSelectedServer(_uiState.value.copy(
                    isLoading = false,
                    isAuthorized = true,
                    isConnected = keepConnected,
                    connectedSinceMillis = if (keepConnected) connectedSince else 0L,
                    savedLicenseKey = licenseKey,
                    errorText = null,
                    config = bootstrap.config,
                    licenseStatus = licenseStatus,
                    licenseExpiredLocally = cachedLicenseTerminalOrLocallyExpired,
                    countries = countries,
                    currentScreen = AppScreen.Home,
                    selectedServerId = selectedServerId,
                    languageCode = savedLanguageCode,
                    isDarkTheme = savedDarkTheme,
                    autoReconnectEnabled = autoReconnect,
                    debugLogEnabled = debugLogEnabled,
                    rememberLastServerEnabled = rememberLast,
                    selectedTransportCode = transportCode,
                    selectedObfuscationCode = obfuscationCode,
                    systemMessage = if (cachedLicenseTerminalOrLocallyExpired) licenseStatus.statusText else "",
                    logs = logs,
                ))
                // The update policy is applied last so that it works from the config just taken
                // from bootstrap.
                finalState = applyUpdatePolicy(finalState)
                _uiState.value = finalState
                // Only an "active" status arms the watchdog. For any other status the call just
                // cancels an earlier timer.
                scheduleLocalLicenseExpiry(licenseStatus)

                // Here keepConnected was already false, so the UI already shows disconnected. This
                // block also takes down the tunnel left from the previous run, clears the stored
                // connection and stops the service, all without a backend call.
                if (cachedLicenseTerminalOrLocallyExpired && savedConnected) {
                    LogRepository.log("Startup local license expiry disconnect: cached key is expired, tearing down stored VPN without backend status ping")
                    // A failure of disconnectHard is only logged, so the storage and notification
                    // cleanup still runs.
                    runCatching { wireGuardManager.disconnectHard("startup_local_license_expired", 4) }
                        .exceptionOrNull()?.let {
                            LogRepository.log("Startup expired license local disconnect failed: ${it.javaClass.simpleName}: ${it.message}")
                        }
                    storage.clearConnectedState()
                    stopVpnNotification()
                    _uiState.value = _uiState.value.copy(
                        isConnected = false,
                        connectedSinceMillis = 0L,
                        logs = LogRepository.readLogs(),
                    )
                }

                if (licenseKey.isBlank()) {
                    // Without a key there is no status check, so the saved tunnel is restored from local state.
                    if (keepConnected) {
                        // readCurrentSavedConnection returns null unless storage still says
                        // connected and holds a non-blank session token. In that case only the
                        // in-memory session and the foreground service are restored.
                        val startupCachedSession = readCurrentSavedConnection("startup_local_cache_restore")
                        if (startupCachedSession != null) {
                                restoreSavedConnection(startupCachedSession.sessionToken, startupCachedSession.sessionId, startupCachedSession.serverId, startupCachedSession.startedAt, startupCachedSession.deviceUid)
                                updateVpnNotification(_uiState.value)
                        }
                    }
                } else {
                    val deviceUid = storage.getOrCreateDeviceUid()
                    // onSuccess and onFailure are inline functions from the Kotlin standard
                    // library, so the suspend storage calls inside their lambdas run in this
                    // coroutine.
                    repository.getLicenseStatus(licenseKey, deviceUid, defaultDeviceName())
                        .onSuccess { runtime ->
                            storage.saveLicenseStatus(licenseKey, runtime.licenseStatus)
                            scheduleLocalLicenseExpiry(runtime.licenseStatus)
                            // Usable means status code "active", not expired locally and a
                            // non-empty country list. For example, an active status with zero
                            // countries takes this branch and ends on the public catalog.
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
                                ).copy(licenseExpiredLocally = true)
                            } else {
                                // The licensed catalog is stored together with expiresAt, so a
                                // later start can show it without contacting the backend.
                                storage.saveLicensedCountryCatalog(licenseKey, runtime.licenseStatus.expiresAt, runtime.countries)
                                val runtimeState = applyRuntime(_uiState.value, runtime).copy(licenseExpiredLocally = false)
                                // Storage is read again after the network call, because the stored
                                // connection may have been cleared while the status request was
                                // running. Only a snapshot that is still present restores the
                                // session.
                                val savedConnection = readCurrentSavedConnection("startup_status_success", deviceUid)
                                val restoredState = if (savedConnection != null) {
                                    restoreSavedConnection(savedConnection.sessionToken, savedConnection.sessionId, savedConnection.serverId, savedConnection.startedAt, savedConnection.deviceUid)
                                    // A stored server id of 0 falls back to the selection
                                    // applyRuntime kept. The service notification is started from
                                    // this connected state.
                                    val connectedState = syncSelectedServer(runtimeState.copy(
                                        isConnected = true,
                                        connectedSinceMillis = savedConnection.connectedSinceMillis,
                                        selectedServerId = savedConnection.serverId.takeIf { it != 0 } ?: runtimeState.selectedServerId,
                                        systemMessage = uiText(savedLanguageCode).vpnConnected,
                                    ))
                                    updateVpnNotification(connectedState)
                                    connectedState
                                } else if (savedConnected) {
                                    LogRepository.log("Startup restore skipped: stored connection was cleared while startup request was running")
                                    runtimeState.copy(isConnected = false, connectedSinceMillis = 0L)
                                } else {
                                    runtimeState
                                }
                                _uiState.value = restoredState
                            }
                        }
                        .onFailure { error ->
                            LogRepository.log("Startup status check failed; VPN/catalog are kept from local cache when possible: ${error.message}")
                            // Only failures whose message looks terminal change the license state.
                            // For any other error, the first published state, including its
                            // connected flag and catalog, stays as it is and only the notice text
                            // changes.
                            if (!isTerminalLicenseFailure(error)) {
                                _uiState.value = _uiState.value.copy(
                                    errorText = null,
                                    systemMessage = if (savedLanguageCode == "en") "Backend is temporarily unavailable. Local license cache is used." else "Backend временно недоступен. Используется локальный кэш лицензии.",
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
                                // The status is synthesized from the error text and stored.
                                // "inactive" is in the terminal code list, so the next start
                                // treats the cached license as unusable without a ping.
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
                                ).copy(licenseExpiredLocally = true)
                            }
                        }
                }
            } catch (error: Throwable) {
                // The catch also covers errors from the storage reads, so it reads the language
                // and the stored connection again, each guarded on its own. The language falls
                // back to "ru" when it cannot be read.
                LogRepository.log("Bootstrap failed, VPN state is kept only if current storage still says connected: ${error.message}")
                val language = runCatching { storage.readLanguageCode() }.getOrDefault("ru")
                val currentCacheConnection = readCurrentSavedConnection("startup_bootstrap_failure")
                if (currentCacheConnection != null) {
                        restoreSavedConnection(currentCacheConnection.sessionToken, currentCacheConnection.sessionId, currentCacheConnection.serverId, currentCacheConnection.startedAt, currentCacheConnection.deviceUid)
                        // The fields not set here come from the current state, which may still be
                        // the initial MainUiState if loading failed before the first publish.
                        val restoredState = _uiState.value.copy(
                            isLoading = false,
                            isAuthorized = true,
                            isConnected = true,
                            connectedSinceMillis = currentCacheConnection.connectedSinceMillis,
                            errorText = null,
                            currentScreen = AppScreen.Home,
                            selectedServerId = currentCacheConnection.serverId.takeIf { it != 0 } ?: _uiState.value.selectedServerId,
                            systemMessage = if (language == "en") "Backend is temporarily unavailable. VPN tunnel is kept active." else "Backend временно недоступен. VPN-туннель оставлен активным.",
                            logs = LogRepository.readLogs(),
                        )
                        _uiState.value = restoredState
                        updateVpnNotification(restoredState)
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isAuthorized = true,
                        isConnected = false,
                        connectedSinceMillis = 0L,
                        errorText = error.message ?: "Ошибка загрузки конфигурации",
                        currentScreen = AppScreen.Home,
                        logs = LogRepository.readLogs(),
                    )
                }
            }
        }
    }

    fun updateLicenseInput(value: String) {
        _uiState.value = _uiState.value.copy(licenseInput = value)
    }

    fun updateSearchQuery(value: String) {
        _uiState.value = _uiState.value.copy(searchQuery = value)
    }

    fun setLanguage(code: String) {
        _uiState.value = _uiState.value.copy(languageCode = code)
        viewModelScope.launch {
            storage.saveLanguageCode(code)
        }
    }

    fun setDarkTheme(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(isDarkTheme = enabled)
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
                // When the option is turned on with no selection (0), nothing is written, so
                // storage keeps whatever id it already holds.
                if (newSelected != 0) {
                    storage.saveSelectedServerId(newSelected)
                }
            } else {
                storage.saveSelectedServerId(0)
            }
        }
    }

    /**
     * A change is refused while a tunnel is up or an operation is busy. Only "auto" and
     * "wireguard" are accepted. For example, "openvpn" only pushes an error, leaving the stored
     * and shown values unchanged.
     */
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

    /**
     * Works with the trimmed input. A blank input pushes an error without any network call or busy
     * flag.
     */
    fun activateKey() {
        val key = _uiState.value.licenseInput.trim()
        if (key.isBlank()) {
            pushError(uiText(_uiState.value.languageCode).enterKey)
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isBusy = true, errorText = null)
            val deviceUid = storage.getOrCreateDeviceUid()
            // A fresh device uid is created and stored if none exists, and the same uid is reused
            // by later status, lease and session calls.
            repository.activateLicense(licenseKey = key, deviceUid = deviceUid, deviceName = defaultDeviceName())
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
                    // applyRuntime keeps a non-blank systemMessage, so the activation notice set
                    // here survives in place of the license status text.
                    _uiState.value = applyRuntime(_uiState.value.copy(
                        savedLicenseKey = key,
                        licenseInput = key,
                        isBusy = false,
                        licenseExpiredLocally = !isLicenseRuntimeUsable(runtime),
                        systemMessage = uiText(_uiState.value.languageCode).licenseActivated
                    ), runtime)
                }
                .onFailure { error ->
                    LogRepository.log("Activate failed: ${error.message}")
                    _uiState.value = _uiState.value.copy(
                        isBusy = false,
                        errorText = error.message ?: "Ошибка активации",
                        logs = LogRepository.readLogs()
                    )
                }
        }
    }

    /**
     * Falls back to the first server of the first country when nothing is selected. For example,
     * with countries [A: servers 5, 6] and [B: server 9], the fallback is 5. An empty catalog
     * gives 0, which ends in a choose-server error.
     */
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

    /**
     * A pending action is dropped, not run, while the coordinator blocks new connections.
     * Otherwise it is replayed through the same public toggles, and the field is cleared
     * afterwards, so each deferred action runs at most once.
     */
    fun runPendingConnectionAction() {
        if (VpnDisconnectCoordinator.shouldBlockNewConnection()) {
            LogRepository.log("Pending connection action cleared: terminal disconnect is active reason=${VpnDisconnectCoordinator.blockReason()}")
            pendingConnectAction = null
            _uiState.update { it.copy(logs = LogRepository.readLogs()) }
            return
        }
        when (val action = pendingConnectAction) {
            PendingConnectAction.Main -> toggleMainConnection()
            is PendingConnectAction.Server -> toggleServer(action.id)
            null -> Unit
        }
        pendingConnectAction = null
    }

    // Rechecks an expired or locally terminal key with the backend once before a connection is allowed.
    private fun refreshSavedLicenseStatusForExpiredKey() {
        val current = _uiState.value
        val key = current.savedLicenseKey.trim()
        if (key.isBlank()) {
            pushError(uiText(current.languageCode).enterKey)
            return
        }
        // Runs through the same operation gate as connects, so a recheck cannot overlap a connect
        // or a disconnect.
        startConnectionOperation("refresh expired license status") {
            val deviceUid = storage.getOrCreateDeviceUid()
            LogRepository.log("Expired/local-terminal license: checking backend once before allowing connection")
            val result = repository.getLicenseStatus(key, deviceUid, defaultDeviceName())
            // fold is inline, so the return@startConnectionOperation calls inside its failure
            // lambda leave the whole operation block. runtimeResult is reached only on success.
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
                            errorText = null,
                            licenseStatus = inactive,
                            licenseExpiredLocally = true,
                            systemMessage = inactive.statusText,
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
                    _uiState.update { it.copy(errorText = null, systemMessage = text, logs = LogRepository.readLogs()) }
                    return@startConnectionOperation
                },
            )
            val runtime = runtimeResult
            // The backend answered but the key is still not usable. The public catalog is fetched
            // again, and if bootstrap throws, an empty list is shown.
            if (!isLicenseRuntimeUsable(runtime)) {
                storage.clearLicensedCountryCatalog()
                val public = runCatching { repository.bootstrap().publicCountries }.getOrDefault(emptyList())
                val publicState = publicCatalogStateAfterInactiveLicense(_uiState.value, public, runtime.licenseStatus, current.languageCode)
                _uiState.value = publicState.copy(licenseExpiredLocally = true, logs = LogRepository.readLogs())
                LogRepository.log("Expired license status refresh success: key is still inactive status=${runtime.licenseStatus.statusCode}")
                return@startConnectionOperation
            }
            // A usable key only refreshes the license and catalog. No tunnel is started, and the
            // user has to tap Connect again.
            storage.saveLicensedCountryCatalog(key, runtime.licenseStatus.expiresAt, runtime.countries)
            val text = if (current.languageCode == "en") "Key is active. Press Connect again." else "Ключ активен. Нажмите подключиться еще раз."
            // The trailing copy sets both fields again after applyRuntime, whatever applyRuntime
            // derived for them.
            _uiState.value = applyRuntime(
                _uiState.value.copy(errorText = null, licenseExpiredLocally = false, systemMessage = text),
                runtime,
            ).copy(licenseExpiredLocally = false, systemMessage = text)
            LogRepository.log("Expired license status refresh success: key is active")
        }
    }

    /**
     * Runs in order: a saved key is required, the server must be found by displayServer, and a
     * locally expired or terminal license leads to a status recheck instead of a connect. That
     * last check is skipped while connected, so an expired user can still disconnect.
     */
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
        // The branch is chosen from the state read when the operation runs. Tapping the connected
        // server disconnects, tapping another server while connected switches, and any tap while
        // disconnected connects.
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

    /**
     * Guards in two steps: the atomic flag catches a rapid double tap, then a still-active
     * previous job or a busy UI also refuses the request. A refused request is only logged, and
     * the log list is refreshed.
     */
    private fun startConnectionOperation(label: String, block: suspend () -> Unit) {
        val existingJob = connectionOperationJob
        if (!connectionOperationActive.compareAndSet(false, true)) {
            LogRepository.log("Connection operation ignored: another operation is running (label=$label)")
            _uiState.update { it.copy(logs = LogRepository.readLogs()) }
            return
        }
        // The flag was taken by compareAndSet above, so it is released before refusing; otherwise
        // this refusal would block every later operation.
        if ((existingJob?.isActive == true) || _uiState.value.isBusy) {
            connectionOperationActive.set(false)
            LogRepository.log("Connection operation ignored: job_or_ui_busy (label=$label job_active=${existingJob?.isActive == true} ui_busy=${_uiState.value.isBusy})")
            _uiState.update { it.copy(logs = LogRepository.readLogs()) }
            return
        }
        val operationId = connectionOperationCounter.incrementAndGet()
        // The job is launched in viewModelScope with a ConnectionOperation built from the id, the
        // label, this view model and the block.
        connectionOperationJob = viewModelScope.launch(
            block = ConnectionOperation(operationId, label, this, block),
        )
    }

    // Leases the license, fetches and applies the VPN profile, brings the tunnel up and
    // starts a session; on failure inside that sequence the tunnel and stored state are cleaned up.
    private suspend fun connectTunnelInternal(serverId: Int) {
        // A terminal disconnect recorded by the coordinator refuses the connect before any network
        // call, and the UI is forced to show a disconnected state.
        if (VpnDisconnectCoordinator.shouldBlockNewConnection()) {
            val reason = VpnDisconnectCoordinator.blockReason()
            LogRepository.log("Connect ignored: terminal disconnect is active/blocking new connection server_id=$serverId reason=$reason")
            _uiState.update {
                it.copy(
                    isConnected = false,
                    connectedSinceMillis = 0L,
                    errorText = null,
                    systemMessage = if (it.languageCode == "en") "Session was stopped. Please wait a few seconds before reconnecting." else "Сессия остановлена. Подождите несколько секунд перед новым подключением.",
                    logs = LogRepository.readLogs(),
                )
            }
            return
        }
        val snapshot = _uiState.value
        val selectedServer = snapshot.displayServer(serverId)
            ?: error(uiText(snapshot.languageCode).chooseServer)
        val deviceUid = storage.getOrCreateDeviceUid()
        _uiState.update {
            it.copy(
                errorText = null,
                selectedServerId = selectedServer.id,
                systemMessage = if (it.languageCode == "en") "Connecting…" else "Подключаемся…",
                logs = LogRepository.readLogs(),
            )
        }
        val serverDefaultTransportCode = selectedServer.defaultTransportCode
        // Both resolvers run before the try and may throw IllegalStateException. For example, a
        // selection of "auto" with no listed transports gives "wireguard".
        val effectiveTransportCode = resolveTransportForWireGuard(
            selectedCode = snapshot.selectedTransportCode,
            serverDefaultCode = serverDefaultTransportCode,
            availableTransportCodes = selectedServer.transportCodes,
            languageCode = snapshot.languageCode,
        )
        val effectiveObfuscationCode = resolveWireGuardObfuscation(
            selectedCode = snapshot.selectedObfuscationCode,
            languageCode = snapshot.languageCode,
        )
        LogRepository.log(
            "Connection decision: server_id=${selectedServer.id} " +
                "requested_transport=${snapshot.selectedTransportCode} " +
                "default_transport=$serverDefaultTransportCode " +
                "effective_transport=$effectiveTransportCode " +
                "requested_obfuscation=${snapshot.selectedObfuscationCode} " +
                "effective_obfuscation=$effectiveObfuscationCode " +
                "available_transports=${selectedServer.transportCodes.joinToString(",").ifBlank { "-" }}",
        )

        try {
            val deviceName = defaultDeviceName()
            // A new key pair is generated for every connect attempt. Both halves are sent with the
            // profile request and with applyPeer.
            val clientKeys = generateWireGuardClientKeys()
            // getOrThrow turns any repository failure into an exception for the catch below. A
            // null status means the lease brought no status update.
            val leaseStatus = repository.leaseLicense(
                licenseKey = snapshot.savedLicenseKey,
                deviceUid = deviceUid,
                deviceName = deviceName,
            ).getOrThrow()
            if (leaseStatus != null) {
                _uiState.update { it.copy(licenseStatus = leaseStatus) }
                storage.saveLicenseStatus(snapshot.savedLicenseKey, leaseStatus)
                scheduleLocalLicenseExpiry(leaseStatus)
                LogRepository.log("Lease refreshed license cache: status=${leaseStatus.statusCode} expires_at=${leaseStatus.expiresAt}")
                // A lease that reports an expired or blocked status is stored first and then
                // aborts the connect through the catch, which takes the tunnel down.
                if (isLicenseTerminalOrLocallyExpired(leaseStatus)) {
                    throw IllegalStateException(
                        if (snapshot.languageCode == "en") "License expired or blocked" else "Ключ истёк или заблокирован",
                    )
                }
            }

            LogRepository.log("Lease received")
            // The profile is validated before the peer is applied, so a config missing a section
            // or a required key never reaches applyPeer or the tunnel.
            var vpnProfile = repository.fetchVpnProfile(
                licenseKey = snapshot.savedLicenseKey,
                deviceUid = deviceUid,
                deviceName = deviceName,
                serverId = selectedServer.id,
                transportCode = effectiveTransportCode,
                obfuscationCode = effectiveObfuscationCode,
                clientPrivateKey = clientKeys.privateKey,
                clientPublicKey = clientKeys.publicKey,
            ).getOrThrow()
            validateWireGuardProfile(
                configText = vpnProfile.configText,
                languageCode = snapshot.languageCode,
            )
            LogRepository.log(
                "VPN profile received and validated: server_id=${vpnProfile.serverId} " +
                    "endpoint=${wireGuardEndpoint(vpnProfile.configText)} " +
                    "client_public_key=${redactKey(clientKeys.publicKey)}"
            )
            repository.applyPeer(
                licenseKey = snapshot.savedLicenseKey,
                deviceUid = deviceUid,
                deviceName = deviceName,
                serverId = vpnProfile.serverId,
                transportCode = vpnProfile.resolvedTransportCode,
                obfuscationCode = vpnProfile.resolvedObfuscationCode,
                clientPrivateKey = clientKeys.privateKey,
                clientPublicKey = clientKeys.publicKey,
            ).getOrThrow()
            LogRepository.log("Apply peer completed: server_id=${vpnProfile.serverId}")
            // Both the state returned by connect and a separate isUp check must confirm UP before
            // a backend session is started.
            val tunnelState = wireGuardManager.connect(vpnProfile.configText)
            if (tunnelState != Tunnel.State.UP || !wireGuardManager.isUp()) {
                throw IllegalStateException(
                    if (snapshot.languageCode == "en") "WireGuard tunnel did not go up." else "WireGuard-туннель не поднялся.",
                )
            }
            LogRepository.log("WireGuard tunnel UP confirmed: server_id=${vpnProfile.serverId}")
            // The session starts only after the tunnel is confirmed UP. A failure here still lands
            // in the catch, which takes the tunnel down.
            var session = repository.startSession(
                licenseKey = snapshot.savedLicenseKey,
                deviceUid = deviceUid,
                deviceName = deviceName,
                serverId = vpnProfile.serverId,
                transportCode = vpnProfile.resolvedTransportCode,
            ).getOrThrow()
            // activeSession must be set before markConnected, because updateVpnNotification reads
            // it to add the session extras to the service intent.
            activeSession = session
            LogRepository.log("Session start completed after tunnel UP: session_id=${session.sessionId} server_id=${vpnProfile.serverId}")
            markConnected(vpnProfile, session)
        } catch (throwable: Throwable) {
            // Cleans up whichever step failed: no heartbeat job or session is kept, the tunnel is
            // brought down with 3 attempts, the stored connection is cleared and the service is
            // stopped.
            heartbeatJob?.cancel()
            heartbeatJob = null
            activeSession = null
            LogRepository.log("Connect failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
            runCatching { wireGuardManager.disconnectHard("connect_failed_cleanup", 3) }
                .onFailure { cleanupError ->
                    LogRepository.log(
                        "WireGuard cleanup after failed connect failed: ${cleanupError.javaClass.simpleName}: ${cleanupError.message}"
                    )
                }
            storage.clearConnectedState()
            _uiState.value = _uiState.value.copy(
                isConnected = false,
                connectedSinceMillis = 0L,
                errorText = throwable.message ?: "Connection failed",
                systemMessage = if (_uiState.value.languageCode == "en") "Not connected" else "Не подключено",
                logs = LogRepository.readLogs(),
            )
            stopVpnNotification()
        }
    }

    /**
     * Changes only the highlighted server and the displayed IP; nothing is connected. The change
     * is ignored without a saved key or while an operation is active. A server with a blank
     * publicIp keeps the previous currentIp.
     */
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

    /**
     * A connected user goes through the full disconnect sequence. Otherwise only the local jobs
     * are cancelled and the tunnel is forced down, which covers a leftover tunnel that the UI does
     * not show as connected.
     */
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
            // The unlink result is not checked, so the local key and caches below are cleared even
            // if the backend call fails.
            if (key.isNotBlank()) repository.unlinkLicense(key, deviceUid)

            stopVpnNotification()
            storage.clearLicenseKey()
            storage.clearLicensedCountryCatalog()
            storage.clearLicenseStatus()
            storage.clearConnectedState()
            // The public catalog and config are fetched again so that the screen shows what an
            // unlicensed user sees.
            val bootstrap = repository.bootstrap()
            _uiState.value = applyUpdatePolicy(
                syncSelectedServer(
                    _uiState.value.copy(
                        isConnected = false,
                        savedLicenseKey = "",
                        config = bootstrap.config,
                        licenseStatus = LicenseStatusUi(),
                        countries = bootstrap.publicCountries,
                        currentScreen = AppScreen.Home,
                        systemMessage = uiText(_uiState.value.languageCode).sessionStopped,
                        logs = LogRepository.readLogs()
                    )
                )
            )
        }
    }

    /**
     * Hides the prompt and keeps an optional update prompt from returning for the rest of this
     * view model's life. A required update is still shown by applyUpdatePolicy.
     */
    fun dismissUpdatePrompt() {
        updatePromptDismissedThisSession = true
        _uiState.value = _uiState.value.copy(showUpdatePrompt = false)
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

    /**
     * Example: code "ACTIVE" with 30 remaining seconds and two countries is usable. The same
     * status with remainingSeconds 0, or with an empty country list, is not.
     */
    private fun isLicenseRuntimeUsable(runtime: LicenseRuntimeUi): Boolean {
        return runtime.licenseStatus.statusCode.equals("active", ignoreCase = true)
            && !isLicenseTerminalOrLocallyExpired(runtime.licenseStatus)
            && runtime.countries.isNotEmpty()
    }

    /**
     * Checks in order: null is not terminal, any listed code after trim and lowercase is terminal,
     * and a known remainingSeconds decides by being zero or less. Only when it is missing does the
     * storage check on expiresAt decide, with an empty string passed when expiresAt is null.
     */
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
        return storage.isCatalogExpiredLocally(status.expiresAt.orEmpty())
    }

    /**
     * Keeps an informative status text but replaces a blank one or the literal "active". For
     * example, text "Active" with language "en" becomes "License expired".
     */
    private fun expiredLikeStatus(status: LicenseStatusUi, languageCode: String): LicenseStatusUi {
        val expiredText = if (languageCode == "en") "License expired" else "Ключ истек"
        return status.copy(
            statusCode = "expired",
            statusText = status.statusText.takeIf { it.isNotBlank() && !it.equals("active", ignoreCase = true) }
                ?: expiredText
        )
    }

    /**
     * The previous timer is always cancelled first. A new one is armed only for an "active"
     * status. remainingSeconds wins over expiresAt; for example, 90 seconds gives 90000 ms. With
     * neither value known, no timer is set.
     */
    private fun scheduleLocalLicenseExpiry(status: LicenseStatusUi?) {
        licenseExpiryJob?.cancel()
        licenseExpiryJob = null

        status ?: return
        if (!status.statusCode.equals("active", ignoreCase = true)) return

        val delayMs = status.remainingSeconds?.times(1000L) ?: storage.millisUntilExpiry(status.expiresAt) ?: return
        // A status that is active but already out of time is expired at once instead of scheduling
        // a timer with zero or negative delay.
        if (delayMs <= 0L) {
            LogRepository.log("Local license expiry watchdog: already expired, applying terminal state")
            applyLocalLicenseExpiry("watchdog_immediate")
            return
        }

        // The launched block is built from the computed delay and this view model, and the job is
        // kept so that the next schedule call can cancel it.
        licenseExpiryJob = viewModelScope.launch(block = MainViewModelScheduleLocalLicenseExpiryClosure(delayMs, this))
        LogRepository.log("Local license expiry watchdog scheduled in ${delayMs}ms")
    }

    /**
     * Does nothing without a saved key. Otherwise it stores an expired-like status and drops the
     * licensed catalog before any disconnect, so a restart during the teardown still sees the key
     * as expired.
     */
    internal fun applyLocalLicenseExpiry(source: String) {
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
                // terminalLocalFirst clears the stored connection and shows disconnected before
                // the backend stop is attempted, so a slow or failing backend cannot keep an
                // expired tunnel looking active.
                disconnectTunnelDownThenBackendStop(
                    reason = "local_license_expired:$source",
                    cancelHeartbeat = true,
                    finalSystemMessage = message,
                    keepBusy = false,
                    terminalLocalFirst = true,
                )
            }

            // Runs whether or not a disconnect was needed, so the license is shown as expired even
            // when no tunnel existed.
            _uiState.update {
                it.copy(
                    isConnected = false,
                    connectedSinceMillis = 0L,
                    errorText = null,
                    licenseStatus = status,
                    licenseExpiredLocally = true,
                    systemMessage = message,
                    logs = LogRepository.readLogs(),
                )
            }
        }
    }

    /**
     * Scans every server of every country. A server id of 0 matches only if some listed server
     * really has id 0.
     */
    private fun countryCatalogContainsServer(countries: List<CountryUi>, serverId: Int): Boolean {
        return countries.any { country -> country.servers.any { server -> server.id == serverId } }
    }

    /**
     * Keeps the selected server only if the public catalog also has it. For example, a selection
     * of 42 with public servers 3 and 4 resets to 0. A blank status text is replaced by a
     * localized "not active" message.
     */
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
                    isAuthorized = true,
                    countries = publicCountries,
                    licenseStatus = licenseStatus,
                    licenseExpiredLocally = true,
                    currentScreen = AppScreen.Home,
                    selectedServerId = selectedSafeServerId,
                    systemMessage = licenseStatus.statusText.ifBlank {
                        if (languageCode == "en") "License is not active" else "Ключ не активен"
                    },
                    errorText = errorMessage,
                    logs = LogRepository.readLogs(),
                )
            )
        )
    }

    /**
     * Classifies by lowercase substrings of the message, in English plus several Russian
     * fragments, and a blank message counts as non-terminal. For example, "HTTP 403 Forbidden"
     * matches "http 403" and is terminal, while "HTTP 500" or "timeout" is not.
     */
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

    /**
     * A remembered server survives only if remember-last is on and the new catalog still has it.
     * For example, a selection of 8 with remember-last off becomes 0 even if server 8 exists. The
     * connection flags are carried over as they are.
     */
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
            isAuthorized = true,
            isConnected = base.isConnected,
            connectedSinceMillis = if (base.isConnected) base.connectedSinceMillis else 0L,
            errorText = null,
            countries = runtime.countries,
            licenseStatus = runtime.licenseStatus,
            licenseExpiredLocally = !isLicenseRuntimeUsable(runtime),
            currentScreen = AppScreen.Home,
            selectedServerId = effectiveSelectedServerId,
            systemMessage = base.systemMessage.ifBlank { runtime.licenseStatus.statusText },
            logs = LogRepository.readLogs(),
        )

        return applyUpdatePolicy(syncSelectedServer(nextState))
    }

    /**
     * Uses the server previewServer returns. Its non-blank publicIp replaces currentIp; with no
     * preview server or a blank IP, the old value stays.
     */
    private fun syncSelectedServer(state: MainUiState): MainUiState {
        val preview = state.previewServer()
        val resolvedIp = preview?.publicIp?.ifBlank { state.currentIp } ?: state.currentIp
        return state.copy(currentIp = resolvedIp)
    }

    private fun defaultServerId(countries: List<CountryUi>): Int {
        return countries.firstOrNull()?.servers?.firstOrNull()?.id ?: 0
    }

    /**
     * Sets only the error text; the log list is not refreshed here.
     */
    internal fun pushError(text: String) {
        _uiState.value = _uiState.value.copy(errorText = text)
    }

    private fun generateWireGuardClientKeys(): WireGuardClientKeys {
        // The WireGuard library's KeyPair constructor generates a new private key and derives the
        // public key. Both are passed on base64-encoded.
        val keyPair = KeyPair()
        return WireGuardClientKeys(
            keyPair.privateKey.toBase64(),
            keyPair.publicKey.toBase64(),
        )
    }

    private fun defaultDeviceName(): String {
        // For example, MANUFACTURER "maker" and MODEL "X1" give "maker X1". trim only removes
        // outer spaces, so a blank model leaves just the manufacturer.
        val model = Build.MANUFACTURER + " " + Build.MODEL
        return model.trim()
    }

    /**
     * Disabled update checks always hide the prompt. Otherwise the installed versionName is
     * normalized, falling back to "0.1.0", and compared with the configured minimum and
     * recommended versions. forceUpdate turns an available recommended update into a required one.
     */
    private fun applyUpdatePolicy(state: MainUiState): MainUiState {
        val config = state.config
        if (!config.updateCheckEnabled) {
            return state.copy(showUpdatePrompt = false)
        }

        val currentVersion = normalizeVersionString(getApplication<Application>().run { packageManager.getPackageInfo(packageName, 0).versionName }) ?: "0.1.0"
        val minimumVersion = normalizeVersionString(config.clientMinVersion).orEmpty()
        val recommendedVersion = normalizeVersionString(config.clientRecommendedVersion).orEmpty()

        // Example: installed 1.2.0, minimum 1.1.0, recommended 1.3.0 and forceUpdate false give
        // available true and required false. The prompt shows on the first pass and, once
        // dismissed, stays hidden for this view model.
        val updateAvailable = recommendedVersion.isNotBlank() && compareVersions(currentVersion, recommendedVersion) < 0
        var updateRequired = minimumVersion.isNotBlank() && compareVersions(currentVersion, minimumVersion) < 0
        if (config.forceUpdate && updateAvailable) {
            updateRequired = true
        }

        val hasAnyUpdate = updateAvailable || updateRequired
        val shouldShowPrompt = when {
            !hasAnyUpdate -> false
            // A prompt already on screen stays on until dismissUpdatePrompt clears it, even when
            // later state changes reapply this policy.
            state.showUpdatePrompt -> true
            updateRequired -> true
            updatePromptDismissedThisSession -> false
            updatePromptShownThisSession -> false
            else -> true
        }

        // The shown flag is recorded only when the prompt switches from hidden to shown.
        if (shouldShowPrompt && !state.showUpdatePrompt) {
            updatePromptShownThisSession = true
        }

        return state.copy(
            isUpdateAvailable = hasAnyUpdate,
            isMandatoryUpdateRequired = updateRequired,
            updateTargetVersion = if (recommendedVersion.isNotBlank()) recommendedVersion else minimumVersion,
            showUpdatePrompt = shouldShowPrompt,
        )
    }

    internal fun handleNotificationDisconnect() {
        if (!_uiState.value.isConnected) return
        // Goes through the operation gate, so a notification tap during another operation is only
        // logged.
        disconnectTunnel("notification_disconnect")
    }

    internal fun handleBackendForceDisconnectRequest(reason: String) {
        val safeReason = "backend_force_disconnect:$reason"
        // The kill is recorded with the coordinator before any check. When the UI is already
        // disconnected or busy, the request stops here, and the coordinator's block is what keeps
        // new connects out.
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

    /**
     * Touches neither the tunnel nor the backend. It clears the in-memory session and the stored
     * connection and resets isBusy, so a busy spinner left by an operation is also cleared.
     */
    internal suspend fun handleExternalLocalDisconnected(reason: String) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        activeSession = null

        storage.clearConnectedState()

        val languageCode = _uiState.value.languageCode
        val texts = uiText(languageCode)
        // A reason beginning with "backend_force_disconnect" gets the stopped-by-server text; any
        // other reason gets the generic stopped text.
        val disconnectMessage = when {
            reason.startsWith("backend_force_disconnect") ->
                if (languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером"
            else -> texts.sessionStopped
        }

        LogRepository.log("UI received external local disconnect: reason=$reason")

        _uiState.update { state ->
            state.copy(
                isBusy = false,
                isConnected = false,
                connectedSinceMillis = 0L,
                errorText = null,
                systemMessage = disconnectMessage,
                logs = LogRepository.readLogs()
            )
        }
    }

    /**
     * Only changes the message, and only while connected; the tunnel and the session are left as
     * they are.
     */
    internal fun handleBackendTemporarilyUnavailable(message: String) {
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
                errorText = null,
                systemMessage = notice,
                logs = LogRepository.readLogs()
            )
        }
    }

    /**
     * Replaces the unavailable notice with the connected text, and only while connected.
     */
    internal fun handleBackendReachable() {
        val currentState = _uiState.value
        if (!currentState.isConnected) {
            return
        }

        LogRepository.log("UI backend reachable again")

        _uiState.update { state ->
            val texts = uiText(state.languageCode)
            state.copy(
                errorText = null,
                systemMessage = texts.vpnConnected,
                logs = LogRepository.readLogs()
            )
        }
    }

    /**
     * Reschedules the watchdog from the new status. The message is chosen in this order: a
     * terminal status shows its text or a not-active fallback, a connected state keeps the
     * connected text, and otherwise the status text is used, falling back to the current message.
     */
    internal fun handleLicenseStatusUpdated(license: LicenseStatusUi) {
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
                errorText = null,
                licenseStatus = license,
                licenseExpiredLocally = blocked,
                systemMessage = licenseMessage,
                logs = LogRepository.readLogs()
            )
        }
    }

    /**
     * Takes the first trimmed line starting with "Endpoint", case-insensitive, and returns what
     * follows the first "=". For example, "Endpoint = host:port" gives "host:port"; with no such
     * line it returns "-".
     */
    private fun wireGuardEndpoint(configText: String): String {
        return configText
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("Endpoint", ignoreCase = true) }
            ?.substringAfter("=")
            ?.trim()
            ?: "-"
    }

    /**
     * Null or blank gives "-", and up to 12 characters gives "***". A longer key keeps its first 6
     * and last 4 characters; for example, a 44-character key logs as 6 characters, "..." and 4
     * characters.
     */
    private fun redactKey(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        return if (value.length <= 12) {
            "***"
        } else {
            value.take(6) + "..." + value.takeLast(4)
        }
    }

    /**
     * Publishes the connected state and starts the service before storage is written. The
     * timestamp is shared by the UI, the notification extras and storage.
     */
    private fun markConnected(profile: WireGuardProfileUi, session: SessionRuntimeUi) {
        val current = System.currentTimeMillis()
        val texts = uiText(_uiState.value.languageCode)
        val connectedState = syncSelectedServer(_uiState.value.copy(
            isBusy = false,
            isConnected = true,
            connectedSinceMillis = current,
            errorText = null,
            selectedServerId = profile.serverId,
            systemMessage = texts.vpnConnected,
            logs = LogRepository.readLogs()
        ))

        _uiState.value = connectedState
        updateVpnNotification(connectedState)

        // Persistence runs in its own coroutine, so the stored connection, session and selected
        // server are written after the UI already shows connected.
        viewModelScope.launch {
            storage.saveConnectedState(true, current)
            storage.saveActiveSession(session.sessionToken, session.sessionId, profile.serverId, session.startedAt)
            storage.saveSelectedServerId(profile.serverId)
        }

        LogRepository.log(
            "WireGuard connected: session_id=${session.sessionId} server_id=${profile.serverId}"
        )
    }

    /**
     * Each storage read is guarded on its own. The result is null unless storage says connected
     * and holds a session with a non-blank token. A missing or zero connected-since value becomes
     * the current time, and the device uid comes from the caller or from storage.
     */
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

    /**
     * Restores only the in-memory session used by notifications and disconnects; the device uid is
     * used only for the log line.
     */
    private fun restoreSavedConnection(sessionToken: String, sessionId: Int, serverId: Int, startedAt: String, deviceUid: String) {
        activeSession = SessionRuntimeUi(sessionToken, sessionId, serverId, startedAt)
        LogRepository.log("WireGuard connection state restored: session_id=$sessionId server_id=$serverId device_uid_present=${deviceUid.isNotBlank()}")
    }

    /**
     * Runs a switch through the operation gate; a request made while another operation runs is
     * only logged.
     */
    private fun switchTunnel(serverId: Int) = startConnectionOperation("switch server_id=$serverId") {
        switchTunnelInternal(serverId)
    }

    private fun disconnectTunnel(reason: String) = startConnectionOperation("disconnect reason=$reason") {
        disconnectTunnelInternal(reason)
    }

    /**
     * Moves the selection to the target at once, then tears the old tunnel down while keeping the
     * UI busy. If the backend stop fails or a terminal disconnect appears, the previous selection
     * comes back and nothing is connected. A failure in the final connect leaves the target
     * selected.
     */
    private suspend fun switchTunnelInternal(serverId: Int) {
        val previousServerId = _uiState.value.selectedServerId
        _uiState.update {
            it.copy(
                errorText = null,
                selectedServerId = serverId,
                systemMessage = if (it.languageCode == "en") "Switching server…" else "Переключаем сервер…",
                logs = LogRepository.readLogs()
            )
        }

        LogRepository.log("Server switch begin: from_server_id=$previousServerId to_server_id=$serverId")
        val switchDisconnectMessage = if (_uiState.value.languageCode == "en") "Current server disconnected" else "Текущий сервер отключен"
        val stopBackendOk = disconnectTunnelDownThenBackendStop(
            reason = "server_switch",
            cancelHeartbeat = true,
            finalSystemMessage = switchDisconnectMessage,
            keepBusy = true
        )

        // The old tunnel is already down at this point, so a failed backend stop cancels the
        // switch rather than leaving two sessions open.
        if (!stopBackendOk) {
            LogRepository.log("Server switch canceled: backend session stop failed after WireGuard DOWN")
            _uiState.update {
                it.copy(
                    isBusy = false,
                    errorText = if (it.languageCode == "en") {
                        "The current tunnel was disconnected, but the backend session stop failed. Server switch canceled."
                    } else {
                        "Текущий туннель отключен, но backend-сессия не остановилась. Переключение отменено."
                    },
                    selectedServerId = previousServerId,
                    systemMessage = if (it.languageCode == "en") "Switch canceled" else "Переключение отменено",
                    logs = LogRepository.readLogs()
                )
            }
            return
        }

        // A server kill recorded while the old session was stopping wins over the switch.
        if (VpnDisconnectCoordinator.shouldBlockNewConnection()) {
            LogRepository.log("Server switch aborted: terminal disconnect is active after old tunnel stop target_server_id=$serverId reason=${VpnDisconnectCoordinator.blockReason()}")
            _uiState.update {
                it.copy(
                    isBusy = false,
                    isConnected = false,
                    connectedSinceMillis = 0,
                    errorText = null,
                    selectedServerId = previousServerId,
                    systemMessage = if (it.languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером",
                    logs = LogRepository.readLogs()
                )
            }
            return
        }

        delay(350)
        LogRepository.log("Server switch continue: connecting to_server_id=$serverId")
        // isBusy is set again before connecting, since a failed connect does not clear it.
        _uiState.update {
            it.copy(
                isBusy = true,
                isConnected = false,
                connectedSinceMillis = 0,
                selectedServerId = serverId
            )
        }
        connectTunnelInternal(serverId)
    }

    /**
     * A false result from the sequence adds an error about the backend session, while the local
     * state already shows disconnected.
     */
    private suspend fun disconnectTunnelInternal(reason: String) {
        LogRepository.log("Disconnect begin: reason=$reason")
        val message = if (reason.startsWith("backend_force_disconnect")) {
            if (_uiState.value.languageCode == "en") "Session was stopped by server" else "Сессия остановлена сервером"
        } else {
            uiText(_uiState.value.languageCode).sessionStopped
        }
        val ok = disconnectTunnelDownThenBackendStop(
            reason = reason,
            cancelHeartbeat = true,
            finalSystemMessage = message
        )

        if (!ok) {
            _uiState.update {
                it.copy(
                    errorText = if (it.languageCode == "en") {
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

    /**
     * Stops the heartbeat, enters the coordinator, reads traffic counters while the tunnel is
     * still up, forces the tunnel down, then reports traffic and stops the backend session. With
     * terminalLocalFirst the local state is cleared before the backend calls, otherwise after
     * them. The result is the backend stop outcome.
     */
    private suspend fun disconnectTunnelDownThenBackendStop(
        reason: String,
        cancelHeartbeat: Boolean,
        finalSystemMessage: String?,
        keepBusy: Boolean = false,
        terminalLocalFirst: Boolean = false
    ): Boolean {
        if (cancelHeartbeat) {
            heartbeatJob?.cancel()
            heartbeatJob = null
        }

        // Another disconnect path already running counts as success, so callers such as a switch
        // continue as if the stop had worked.
        if (!VpnDisconnectCoordinator.tryBeginDisconnect(reason = reason, origin = "ui")) {
            LogRepository.log("Disconnect sequence skipped by UI because another disconnect path is already running: reason=$reason")
            return true
        }

        try {
            val deviceUid = storage.getOrCreateDeviceUid()
            val persisted = storage.readActiveSession()
            val currentSession = activeSession
            // Each field prefers the in-memory session and falls back to the persisted one. For
            // example, with no activeSession but stored token T and server 5, the stop uses T and
            // 5.
            val stopToken = currentSession?.sessionToken ?: persisted.sessionToken
            val stopSessionId = currentSession?.sessionId ?: persisted.sessionId
            val stopServerId = currentSession?.serverId ?: persisted.serverId

            // Unreadable counters become zero, which later skips the final traffic report but
            // still lets the session stop run.
            val trafficStats = runCatching {
                wireGuardManager.trafficStats()
            }.getOrElse { error ->
                LogRepository.log("Disconnect sequence stats read failed: ${error.javaClass.simpleName}: ${error.message}")
                WireGuardTrafficStats(rxBytes = 0L, txBytes = 0L)
            }

            LogRepository.log(
                "Disconnect sequence begin: reason=$reason session_id=$stopSessionId server_id=$stopServerId token_present=${stopToken.isNotBlank()} rx=${trafficStats.rxBytes} tx=${trafficStats.txBytes}"
            )

            // A failed forced down is only logged; the backend stop is still attempted.
            runCatching {
                wireGuardManager.disconnectHard(
                    reason = reason,
                    attempts = 4,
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
                        isBusy = keepBusy,
                        isConnected = false,
                        connectedSinceMillis = 0L,
                        systemMessage = finalSystemMessage ?: it.systemMessage,
                        errorText = null,
                        logs = LogRepository.readLogs(),
                    )
                }
                LogRepository.log("Disconnect sequence: terminal local state applied before backend stop: reason=$reason")
            }

            var backendStopOk = false
            // Without a token there is no backend session to stop, so the stop counts as done.
            if (stopToken.isBlank()) {
                LogRepository.log("Disconnect sequence: backend stop skipped, no local session token")
                backendStopOk = true
            } else {
                // Example: rx 0 and tx 0, or server id 0, skip the report, while rx 10 on server 3
                // sends it. A failed report is only logged and does not change the result.
                val shouldSendFinalStats =
                    !((trafficStats.rxBytes <= 0L && trafficStats.txBytes <= 0L) || stopServerId <= 0)
                if (shouldSendFinalStats) {
                    repository.reportTraffic(
                        sessionToken = stopToken,
                        deviceUid = deviceUid,
                        serverId = stopServerId,
                        rxTotalBytes = trafficStats.rxBytes,
                        txTotalBytes = trafficStats.txBytes,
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

            // Both branches end with the same local state, so the terminal path only needs the log
            // text refreshed.
            if (terminalLocalFirst) {
                // Local state was already cleared above; only the log text is refreshed.
                _uiState.update {
                    it.copy(
                        logs = LogRepository.readLogs(),
                    )
                }
            } else {
                // Here the local state is cleared only after the backend round trip, so the UI
                // stays in its previous state while the stop is pending.
                activeSession = null
                pendingConnectAction = null
                storage.clearConnectedState()
                stopVpnNotification()
                _uiState.update {
                    it.copy(
                        isBusy = keepBusy,
                        isConnected = false,
                        connectedSinceMillis = 0L,
                        systemMessage = finalSystemMessage ?: it.systemMessage,
                        errorText = null,
                        logs = LogRepository.readLogs(),
                    )
                }
            }

            LogRepository.log("Disconnect sequence completed: reason=$reason backend_stop_ok=$backendStopOk")
            return backendStopOk
        } finally {
            // Runs even when a step throws or the coroutine is cancelled, so the coordinator is
            // always released for the next disconnect.
            VpnDisconnectCoordinator.finishDisconnect(reason = reason, origin = "ui")
        }
    }

    /**
     * Stops the backend session using the same session choice as the disconnect sequence but never
     * touches the tunnel or local state. Unlike that sequence, a failure while reading counters
     * propagates to the caller. A blank token returns true.
     */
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
                sessionToken = token,
                deviceUid = deviceUid,
                serverId = serverId,
                rxTotalBytes = stats.rxBytes,
                txTotalBytes = stats.txBytes,
            ).onSuccess {
                LogRepository.log("Final traffic report completed before stop: rx=${stats.rxBytes} tx=${stats.txBytes}")
            }.onFailure { error ->
                LogRepository.log("Final traffic report failed before stop: ${error::class.java.simpleName}: ${error.message}")
            }
        }

        val stopResult = stopSessionWithRetry(
            sessionToken = token,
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

    /**
     * Up to two attempts with a 1200 ms wait after the first failure. The first success is
     * returned; otherwise the last error is returned, or an IllegalStateException if none was
     * recorded.
     */
    private suspend fun stopSessionWithRetry(
        sessionToken: String,
        deviceUid: String,
        reason: String,
        rxBytes: Long,
        txBytes: Long,
    ): Result<Unit> {
        var lastError: Throwable? = null
        for (attempt in 1..2) {
            val result = repository.stopSession(
                sessionToken = sessionToken,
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

    /**
     * The parameters are used only in the log line; the method just clears any leftover heartbeat
     * job.
     */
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

    /**
     * Returns the detector's reason unchanged and logs a compact view of the payload only when a
     * reason was found.
     */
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
        // Uses the terminal-local-first order and leaves the heartbeat job uncancelled by the
        // sequence; the field is only set to null after it returns.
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

        // Examples: "auto" with transports [] or ["wireguard"] gives "wireguard". "auto" with only
        // ["openvpn"] makes backendOnlyWireGuard false and throws, as does any other explicit code
        // such as "openvpn".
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

    private fun resolveWireGuardObfuscation(selectedCode: String, languageCode: String): String {
        // Lowercases with Locale.ROOT, so "AUTO" and "Auto" both map to "none" whatever the device
        // locale is. Any other code throws before a profile is requested.
        val normalized = selectedCode.lowercase(Locale.ROOT)
        return when (normalized) {
            "auto", "", "none" -> "none"
            else -> throw IllegalStateException(
                when (languageCode) {
                    "en" -> "WireGuard obfuscation is not available in Android yet."
                    else -> "Обфускация для WireGuard в Android пока недоступна."
                },
            )
        }
    }

    /**
     * Collects the names of every missing part so that the log lists them all. The user sees one
     * generic message. For example, a config without an AllowedIPs line logs missing=AllowedIPs.
     */
    private fun validateWireGuardProfile(configText: String, languageCode: String) {
        val missing = buildList {
            if (configText.trim().isBlank()) add("config")
            if (!configText.hasSection("Interface")) add("[Interface]")
            if (!configText.hasValue("PrivateKey")) add("PrivateKey")
            if (!configText.hasValue("Address")) add("Address")
            if (!configText.hasSection("Peer")) add("[Peer]")
            if (!configText.hasValue("PublicKey")) add("PublicKey")
            if (!configText.hasValue("Endpoint")) add("Endpoint")
            if (!configText.hasValue("AllowedIPs")) add("AllowedIPs")
        }
        if (missing.isEmpty()) return
        LogRepository.log(
            "WireGuard profile validation failed: missing=${missing.joinToString(",")}"
        )
        throw IllegalStateException(
            if (languageCode == "en") {
                "WireGuard profile for this server is not ready."
            } else {
                "Профиль WireGuard для этого сервера не готов."
            }
        )
    }

    /**
     * A section counts only when a whole trimmed line equals the bracketed name, ignoring case.
     */
    private fun String.hasSection(name: String): Boolean =
        lineSequence().any { it.trim().equals("[$name]", ignoreCase = true) }

    /**
     * A key counts when a trimmed line starts with the name, ignoring case, and has non-blank text
     * after its first "=". For example, "PublicKey =" with nothing after it fails.
     */
    private fun String.hasValue(name: String): Boolean =
        lineSequence()
            .map { it.trim() }
            .any { line ->
                line.startsWith(name, ignoreCase = true) &&
                    line.substringAfter("=", "").trim().isNotBlank()
            }

    /**
     * While connected it starts the foreground service with ACTION_START, the server label and the
     * connected time, plus the session fields when activeSession is set. Otherwise it stops the
     * service.
     */
    private fun updateVpnNotification(state: MainUiState) {
        if (state.isConnected) {
            val server = state.selectedServer()
            // Missing parts are dropped; for example, a country with no city gives just the
            // country name, and no server gives an empty label.
            val serverLabel = listOfNotNull(server?.countryName, server?.city).joinToString(", ")
            val intent = Intent(getApplication(), RalleZoService::class.java)
                .setAction(RalleZoService.ACTION_START)
                .putExtra(RalleZoService.EXTRA_SERVER_LABEL, serverLabel)
                .putExtra(RalleZoService.EXTRA_CONNECTED_SINCE, state.connectedSinceMillis)
            val session = activeSession
            if (session != null) {
                intent
                    .putExtra(RalleZoService.EXTRA_SESSION_TOKEN, session.sessionToken)
                    .putExtra(RalleZoService.EXTRA_SESSION_ID, session.sessionId)
                    .putExtra(RalleZoService.EXTRA_SERVER_ID, session.serverId)
            }
            ContextCompat.startForegroundService(getApplication(), intent)
        } else {
            stopVpnNotification()
        }
    }

    private fun stopVpnNotification() {
        val intent = Intent(getApplication(), RalleZoService::class.java)
            .setAction(RalleZoService.ACTION_STOP)
        // Sends ACTION_STOP to the running service. If startService throws, as Android can when
        // the app is in the background, stopService is used instead.
        runCatching { getApplication<Application>().startService(intent) }
            .getOrElse {
                getApplication<Application>().stopService(Intent(getApplication(), RalleZoService::class.java))
            }
    }

    /**
     * Creates a MainViewModel for any requested class; the unchecked cast relies on the caller
     * asking for this type.
     */
    class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
    }
}
