/*
 * Holds the immutable state of the main UI, with defaults for a fresh load, and derives server
 * lookups and search results from its country list. selectedServer and previewServer both resolve
 * a server id through displayServer, which builds a SelectedServerUi from the matching country and
 * server. filteredCountries applies searchQuery to the same list.
 */
package com.rallezo.app.ui

import com.rallezo.app.data.model.AppConfigUi
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.LicenseStatusUi

data class MainUiState(
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val isAuthorized: Boolean = false,
    val isConnected: Boolean = false,
    val connectedSinceMillis: Long = 0L,
    val currentIp: String = "",
    val licenseInput: String = "",
    val savedLicenseKey: String = "",
    val errorText: String? = null,
    val config: AppConfigUi = AppConfigUi(),
    val licenseStatus: LicenseStatusUi = LicenseStatusUi(),
    val licenseExpiredLocally: Boolean = false,
    val countries: List<CountryUi> = emptyList(),
    val currentScreen: AppScreen = AppScreen.Splash,
    val selectedServerId: Int = 0,
    val searchQuery: String = "",
    val languageCode: String = "ru",
    val isDarkTheme: Boolean = false,
    val autoReconnectEnabled: Boolean = true,
    val debugLogEnabled: Boolean = true,
    val rememberLastServerEnabled: Boolean = true,
    val selectedTransportCode: String = "auto",
    val selectedObfuscationCode: String = "auto",
    val isUpdateAvailable: Boolean = false,
    val isMandatoryUpdateRequired: Boolean = false,
    val updateTargetVersion: String = "",
    val showUpdatePrompt: Boolean = false,
    val systemMessage: String = "",
    val logs: List<String> = emptyList()
) {
    /**
     * Returns null when selectedServerId, 0 by default, matches no server in countries.
     */
    fun selectedServer(): SelectedServerUi? = displayServer(selectedServerId)

    fun displayServer(serverId: Int): SelectedServerUi? {
        // Scans countries in list order and stops at the first match, so if two countries hold the
        // same server id, the earlier country's name and flag are used.
        return countries.firstNotNullOfOrNull { country ->
            country.servers.firstOrNull { it.id == serverId }?.let { server ->
                SelectedServerUi(
                    server.id,
                    country.name,
                    country.flag,
                    server.name,
                    server.city,
                    server.publicIp,
                    server.defaultTransportCode,
                    server.transports
                )
            }
        }
    }

    // Falls back to the first server of the first country when nothing is selected.
    fun previewServer(): SelectedServerUi? = selectedServer() ?: countries
        .firstOrNull()
        ?.servers
        ?.firstOrNull()
        ?.let { displayServer(it.id) }

    fun filteredCountries(): List<CountryUi> {
        // Trims and lowercases the query once, so "  Berlin " is matched as "berlin" against the
        // lowercased names.
        val query = searchQuery.trim().lowercase()
        // A blank query returns the original list itself, not a filtered copy.
        if (query.isBlank()) return countries

        // When the country name matches, all its servers are kept; otherwise only servers whose
        // city or name contains the query remain.
        return countries.mapNotNull { country ->
            val filteredServers = country.servers.filter { server ->
                country.name.lowercase().contains(query) ||
                    server.city.lowercase().contains(query) ||
                    server.name.lowercase().contains(query)
            }
            // A country with no remaining servers is dropped from the result.
            if (filteredServers.isEmpty()) {
                null
            } else {
                country.copy(servers = filteredServers)
            }
        }
    }
}
