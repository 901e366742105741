package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.AmigoWireGuardManager
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    application: Application,
    private val repository: AmigoRepository,
    private val storage: AppStorage,
    private val wireGuardManager: AmigoWireGuardManager,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(MainUiState(connectionButtonText = "Не подключено"))

    private var heartbeatJob: Job? = null
    private var activeSession: SessionRuntimeUi? = null

    // Leases the license, fetches and applies the VPN profile, brings the tunnel up and
    // starts a session; on failure inside that sequence the tunnel and stored state are cleaned up.
    private suspend fun connectTunnelInternal(serverId: Int) {
        if (VpnDisconnectCoordinator.shouldBlockNewConnection()) {
            val reason = VpnDisconnectCoordinator.blockReason()
            LogRepository.log("Connect ignored: terminal disconnect is active/blocking new connection server_id=$serverId reason=$reason")
            _uiState.update {
                it.copy(
                    isConnected = false,
                    connectedAtEpochMs = 0L,
                    error = null,
                    statusMessage = if (it.languageCode == "en") "Session was stopped. Please wait a few seconds before reconnecting." else "Сессия остановлена. Подождите несколько секунд перед новым подключением.",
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
                error = null,
                vpnServerId = selectedServer.id,
                statusMessage = if (it.languageCode == "en") "Connecting…" else "Подключаемся…",
                logs = LogRepository.readLogs(),
            )
        }
        val serverDefaultTransportCode = selectedServer.defaultTransportCode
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
            val clientKeys = generateWireGuardClientKeys()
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
                if (isLicenseTerminalOrLocallyExpired(leaseStatus)) {
                    throw IllegalStateException(
                        if (snapshot.languageCode == "en") "License expired or blocked" else "Ключ истёк или заблокирован",
                    )
                }
            }

            LogRepository.log("Lease received")
            var vpnProfile = repository.fetchVpnProfile(
                licenseKey = snapshot.savedLicenseKey,
                deviceUid = deviceUid,
                deviceName = deviceName,
                serverId = selectedServer.id,
                transportCode = effectiveTransportCode,
                obfuscationProfileCode = effectiveObfuscationCode,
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
                obfuscationProfileCode = vpnProfile.resolvedObfuscationCode,
                clientPrivateKey = clientKeys.privateKey,
                clientPublicKey = clientKeys.publicKey,
            ).getOrThrow()
            LogRepository.log("Apply peer completed: server_id=${vpnProfile.serverId}")
            val tunnelState = wireGuardManager.connect(vpnProfile.configText)
            if (tunnelState != Tunnel.State.UP || !wireGuardManager.isUp()) {
                throw IllegalStateException(
                    if (snapshot.languageCode == "en") "WireGuard tunnel did not go up." else "WireGuard-туннель не поднялся.",
                )
            }
            LogRepository.log("WireGuard tunnel UP confirmed: server_id=${vpnProfile.serverId}")
            var session = repository.startSession(
                licenseKey = snapshot.savedLicenseKey,
                deviceUid = deviceUid,
                deviceName = deviceName,
                serverId = vpnProfile.serverId,
                transportCode = vpnProfile.resolvedTransportCode,
            ).getOrThrow()
            activeSession = session
            LogRepository.log("Session start completed after tunnel UP: session_id=${session.sessionId} server_id=${vpnProfile.serverId}")
            markConnected(vpnProfile, session)
        } catch (throwable: Throwable) {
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
                connectedAtEpochMs = 0L,
                error = throwable.message ?: "Connection failed",
                statusMessage = if (_uiState.value.languageCode == "en") "Not connected" else "Не подключено",
                logs = LogRepository.readLogs(),
            )
            stopVpnNotification()
        }
    }
}
