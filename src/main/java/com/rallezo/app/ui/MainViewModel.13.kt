package com.rallezo.app.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.vpn.RalleZoService
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var activeSession: SessionRuntimeUi? = null

    private fun resolveWireGuardObfuscation(selectedCode: String, languageCode: String): String {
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

    private fun String.hasSection(name: String): Boolean =
        lineSequence().any { it.trim().equals("[$name]", ignoreCase = true) }

    private fun String.hasValue(name: String): Boolean =
        lineSequence()
            .map { it.trim() }
            .any { line ->
                line.startsWith(name, ignoreCase = true) &&
                    line.substringAfter("=", "").trim().isNotBlank()
            }

    private fun updateVpnNotification(state: MainUiState) {
        if (state.isConnected) {
            val server = state.selectedServer()
            val serverLabel = listOfNotNull(server?.countryName, server?.city).joinToString(", ")
            val intent = Intent(getApplication(), RalleZoService::class.java)
                .setAction("com.rallezo.app.vpn.START")
                .putExtra("extra_server_label", serverLabel)
                .putExtra("extra_connected_since", state.connectedSinceMillis)
            val session = activeSession
            if (session != null) {
                intent
                    .putExtra("extra_session_token", session.sessionToken)
                    .putExtra("extra_session_id", session.sessionId)
                    .putExtra("extra_server_id", session.serverId)
            }
            ContextCompat.startForegroundService(getApplication(), intent)
        } else {
            stopVpnNotification()
        }
    }

    private fun stopVpnNotification() {
        val intent = Intent(getApplication(), RalleZoService::class.java)
            .setAction("com.rallezo.app.vpn.STOP")
        runCatching { getApplication<Application>().startService(intent) }
            .getOrElse {
                getApplication<Application>().stopService(Intent(getApplication(), RalleZoService::class.java))
            }
    }

    class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
    }
}
