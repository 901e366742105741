/*
 * Keeps app settings, license data, connection and session state and a device id in one
 * Preferences DataStore. Each reader takes a single snapshot with first(), and each writer runs
 * one edit transaction. The cached license status and the licensed country catalog are stored as
 * Gson JSON next to the trimmed license key they were saved for. Reads return null unless that
 * stored key matches the current key, ignoring case, so caches saved under another key are never
 * returned. Clearing writes empty strings or zeros instead of removing keys, and readers treat
 * those values the same as absent ones.
 */
package com.rallezo.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.LicenseStatusUi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one Preferences DataStore. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "rallezo_settings")

/**
 * Holds no state of its own beyond the Gson instance and key objects, so every read sees the
 * latest committed preferences from the shared context.dataStore.
 */
class AppStorage(private val context: Context) {
    private val gson = Gson()
    // These two keys are internal, so other code in the module can read or write them on the
    // DataStore directly.
    internal val licenseKey = stringPreferencesKey("license_key")
    internal val deviceUid = stringPreferencesKey("device_uid")
    private val selectedServerId = intPreferencesKey("selected_server_id")
    private val languageCode = stringPreferencesKey("language_code")
    private val darkThemeEnabled = booleanPreferencesKey("dark_theme_enabled")
    private val autoReconnectEnabled = booleanPreferencesKey("auto_reconnect_enabled")
    private val debugLogEnabled = booleanPreferencesKey("debug_log_enabled")
    private val rememberLastServerEnabled = booleanPreferencesKey("remember_last_server_enabled")
    private val selectedTransportCode = stringPreferencesKey("selected_transport_code")
    private val selectedObfuscationCode = stringPreferencesKey("selected_obfuscation_code")
    private val connected = booleanPreferencesKey("connected")
    private val connectedSinceMillis = longPreferencesKey("connected_since_millis")
    // The four active-session keys are written together by saveActiveSession and reset together by
    // clearConnectedState.
    private val activeSessionToken = stringPreferencesKey("active_session_token")
    private val activeSessionId = intPreferencesKey("active_session_id")
    private val activeSessionServerId = intPreferencesKey("active_session_server_id")
    private val activeSessionStartedAt = stringPreferencesKey("active_session_started_at")
    // Catalog key, expiry and JSON make up one cache entry, and all three are always written or
    // blanked in the same edit.
    private val licensedCatalogKey = stringPreferencesKey("licensed_catalog_key")
    private val licensedCatalogExpiresAt = stringPreferencesKey("licensed_catalog_expires_at")
    private val licensedCatalogJson = stringPreferencesKey("licensed_catalog_json")
    private val cachedLicenseStatusKey = stringPreferencesKey("cached_license_status_key")
    private val cachedLicenseStatusJson = stringPreferencesKey("cached_license_status_json")

    // Emits again on every preferences change, not only when the license key changes, and gives an
    // empty string while the key is unset.
    fun observeLicenseKey(): Flow<String> = context.dataStore.data.map { it[licenseKey].orEmpty() }

    suspend fun readLicenseKey(): String = context.dataStore.data.first()[licenseKey].orEmpty()
    suspend fun readSelectedServerId(): Int = context.dataStore.data.first()[selectedServerId] ?: 0
    suspend fun readLanguageCode(): String = context.dataStore.data.first()[languageCode] ?: "ru"
    suspend fun readDarkThemeEnabled(): Boolean = context.dataStore.data.first()[darkThemeEnabled] ?: false
    // The caller's default applies only while the key has never been written, because no writer
    // here stores null or removes these keys.
    suspend fun readAutoReconnectEnabled(defaultValue: Boolean = true): Boolean = context.dataStore.data.first()[autoReconnectEnabled] ?: defaultValue
    suspend fun readDebugLogEnabled(defaultValue: Boolean = true): Boolean = context.dataStore.data.first()[debugLogEnabled] ?: defaultValue
    suspend fun readRememberLastServerEnabled(defaultValue: Boolean = true): Boolean = context.dataStore.data.first()[rememberLastServerEnabled] ?: defaultValue
    suspend fun readSelectedTransportCode(): String = context.dataStore.data.first()[selectedTransportCode] ?: "auto"
    suspend fun readSelectedObfuscationCode(): String = context.dataStore.data.first()[selectedObfuscationCode] ?: "auto"
    suspend fun readConnected(): Boolean = context.dataStore.data.first()[connected] ?: false
    suspend fun readConnectedSinceMillis(): Long = context.dataStore.data.first()[connectedSinceMillis] ?: 0L

    // Returns empty strings and zeros both when no session was ever saved and after
    // clearConnectedState, so callers cannot tell those two cases apart.
    suspend fun readActiveSession(): StoredSessionState = context.dataStore.data.first().let {
        StoredSessionState(
            it[activeSessionToken].orEmpty(),
            it[activeSessionId] ?: 0,
            it[activeSessionServerId] ?: 0,
            it[activeSessionStartedAt].orEmpty()
        )
    }

    // Returns null when the current key is blank, when the stored key differs (for example stored
    // "ABC-1" matches current " abc-1 " after trimming), when the JSON is missing or blank, or
    // when Gson fails to parse it.
    suspend fun readCachedLicenseStatus(currentLicenseKey: String): LicenseStatusUi? {
        val normalizedKey = currentLicenseKey.trim()
        if (normalizedKey.isBlank()) return null
        val prefs = context.dataStore.data.first()
        if (!prefs[cachedLicenseStatusKey].orEmpty().trim().equals(normalizedKey, ignoreCase = true)) return null
        val rawStatus = prefs[cachedLicenseStatusJson] ?: return null
        if (rawStatus.isBlank()) return null
        return runCatching { gson.fromJson(rawStatus, LicenseStatusUi::class.java) }.getOrNull()
    }

    // A blank key clears the cache instead of saving under an empty key, which no read could match
    // because reads reject blank keys.
    suspend fun saveLicenseStatus(currentLicenseKey: String, status: LicenseStatusUi) {
        val normalizedKey = currentLicenseKey.trim()
        if (normalizedKey.isBlank()) {
            clearLicenseStatus()
            return
        }
        // Key and JSON go in one transaction, so a reader never sees a status paired with the
        // wrong key.
        context.dataStore.edit { prefs ->
            prefs[cachedLicenseStatusKey] = normalizedKey
            prefs[cachedLicenseStatusJson] = gson.toJson(status)
        }
    }

    suspend fun clearLicenseStatus() {
        context.dataStore.edit { prefs ->
            prefs[cachedLicenseStatusKey] = ""
            prefs[cachedLicenseStatusJson] = ""
        }
    }

    // Follows the same key matching as the status cache. It also drops an expired catalog and
    // treats an empty list as no catalog.
    suspend fun readCachedLicensedCountryCatalog(currentLicenseKey: String): List<CountryUi>? {
        val normalizedKey = currentLicenseKey.trim()
        if (normalizedKey.isBlank()) return null
        val prefs = context.dataStore.data.first()
        if (!prefs[licensedCatalogKey].orEmpty().trim().equals(normalizedKey, ignoreCase = true)) return null
        val expiresAt = prefs[licensedCatalogExpiresAt].orEmpty()
        // The check uses the stored expiry string. A blank or unparseable expiry counts as not
        // expired, so such a catalog stays valid until the key changes or it is cleared.
        if (isCatalogExpiredLocally(expiresAt)) {
            // Clearing here means later reads stop at the key check instead of parsing the expiry
            // again.
            clearLicensedCountryCatalog()
            return null
        }
        val rawCatalog = prefs[licensedCatalogJson] ?: return null
        if (rawCatalog.isBlank()) return null
        return runCatching {
            // The anonymous TypeToken subclass keeps the List<CountryUi> element type at runtime,
            // which Gson needs to build CountryUi items.
            gson.fromJson<List<CountryUi>>(rawCatalog, object : TypeToken<List<CountryUi>>() {}.type)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    // An empty country list clears the cache, matching the read side, which rejects empty lists. A
    // null expiresAt is stored as "", meaning no local expiry.
    suspend fun saveLicensedCountryCatalog(
        currentLicenseKey: String,
        expiresAt: String?,
        countries: List<CountryUi>
    ) {
        val normalizedKey = currentLicenseKey.trim()
        if (normalizedKey.isBlank() || countries.isEmpty()) {
            clearLicensedCountryCatalog()
            return
        }
        context.dataStore.edit { prefs ->
            prefs[licensedCatalogKey] = normalizedKey
            prefs[licensedCatalogExpiresAt] = expiresAt.orEmpty()
            prefs[licensedCatalogJson] = gson.toJson(countries)
        }
    }

    suspend fun clearLicensedCountryCatalog() {
        context.dataStore.edit { prefs ->
            prefs[licensedCatalogKey] = ""
            prefs[licensedCatalogExpiresAt] = ""
            prefs[licensedCatalogJson] = ""
        }
    }

    // The catalog counts as expired once now is at or after the expiry instant. Input that cannot
    // be parsed yields false, never true.
    fun isCatalogExpiredLocally(expiresAt: String): Boolean {
        val expiryInstant = parseExpiryInstant(expiresAt) ?: return false
        return !Instant.now().isBefore(expiryInstant)
    }

    // The result is negative once the expiry has passed and null when the value cannot be parsed.
    // An expiry 60 seconds ahead gives about 60000.
    fun millisUntilExpiry(expiresAt: String?): Long? {
        val expiryInstant = parseExpiryInstant(expiresAt) ?: return null
        return expiryInstant.toEpochMilli() - Instant.now().toEpochMilli()
    }

    // Any offset is cut off rather than applied, so the wall-clock time is read as UTC. "+03:00"
    // is removed by substringBefore('+'), and "Z", "-05:00" or fractional seconds are removed by
    // take(19) after 'T' becomes a space.
    private fun parseExpiryInstant(expiresAt: String?): Instant? {
        val rawValue = expiresAt?.trim().orEmpty()
        if (rawValue.isBlank()) return null
        // Any parse exception becomes null, which callers treat as no expiry.
        return runCatching {
            when {
                // A date-only value expires at the end of that day (UTC).
                rawValue.length == 10 -> LocalDate.parse(rawValue, DateTimeFormatter.ISO_LOCAL_DATE)
                    .atTime(23, 59, 59)
                    .toInstant(ZoneOffset.UTC)
                else -> LocalDateTime.parse(
                    rawValue
                        .replace('T', ' ')
                        .substringBefore('+')
                        .substringBefore('Z')
                        .take(19),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                ).toInstant(ZoneOffset.UTC)
            }
        }.getOrNull()
    }

    // Stores the value untrimmed, while the cache readers and writers compare a trimmed copy.
    suspend fun saveLicenseKey(value: String) {
        context.dataStore.edit { it[licenseKey] = value }
    }

    // Also drops the cached status, but leaves the catalog in place, so entering the same key
    // again still finds that catalog.
    suspend fun clearLicenseKey() {
        context.dataStore.edit { it[licenseKey] = "" }
        clearLicenseStatus()
    }

    suspend fun saveSelectedServerId(value: Int) {
        context.dataStore.edit { it[selectedServerId] = value }
    }

    suspend fun saveLanguageCode(value: String) {
        context.dataStore.edit { it[languageCode] = value }
    }

    suspend fun saveDarkThemeEnabled(value: Boolean) {
        context.dataStore.edit { it[darkThemeEnabled] = value }
    }

    suspend fun saveAutoReconnectEnabled(value: Boolean) {
        context.dataStore.edit { it[autoReconnectEnabled] = value }
    }

    suspend fun saveDebugLogEnabled(value: Boolean) {
        context.dataStore.edit { it[debugLogEnabled] = value }
    }

    suspend fun saveRememberLastServerEnabled(value: Boolean) {
        context.dataStore.edit { it[rememberLastServerEnabled] = value }
    }

    suspend fun saveSelectedTransportCode(value: String) {
        context.dataStore.edit { it[selectedTransportCode] = value }
    }

    suspend fun saveSelectedObfuscationCode(value: String) {
        context.dataStore.edit { it[selectedObfuscationCode] = value }
    }

    // Flag and timestamp change in one transaction, so a reader never sees one updated without the
    // other.
    suspend fun saveConnectedState(isConnected: Boolean, sinceMillis: Long) {
        context.dataStore.edit {
            it[connected] = isConnected
            it[connectedSinceMillis] = sinceMillis
        }
    }

    suspend fun saveActiveSession(sessionToken: String, sessionId: Int, serverId: Int, startedAt: String) {
        context.dataStore.edit {
            it[activeSessionToken] = sessionToken
            it[activeSessionId] = sessionId
            it[activeSessionServerId] = serverId
            it[activeSessionStartedAt] = startedAt
        }
    }

    // Resets the connection flag and every session field at once, but leaves the selected server
    // and other settings untouched.
    suspend fun clearConnectedState() {
        context.dataStore.edit {
            it[connected] = false
            it[connectedSinceMillis] = 0L
            it[activeSessionToken] = ""
            it[activeSessionId] = 0
            it[activeSessionServerId] = 0
            it[activeSessionStartedAt] = ""
        }
    }

    // Creates an id only when none is stored. Later calls return the saved "android-" value
    // unchanged, even after clearLicenseKey, because no method here clears deviceUid.
    suspend fun getOrCreateDeviceUid(): String {
        val current = context.dataStore.data.first()[deviceUid].orEmpty()
        if (current.isNotBlank()) return current
        val generated = "android-${UUID.randomUUID()}"
        context.dataStore.edit { it[deviceUid] = generated }
        return generated
    }
}
