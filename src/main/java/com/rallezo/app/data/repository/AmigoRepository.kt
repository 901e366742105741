/*
 * Wraps the backend HTTP API: bootstrap, license activation, status, lease and unlink, VPN
 * profile, peer and session calls, traffic reports and heartbeats. Every public call runs on
 * Dispatchers.IO through the Retrofit client held in api, and bootstrap swaps that client for one
 * aimed at the base URL the backend announces, so calls made before bootstrap go to the default
 * base URL. The calls run inline here, except bootstrap, wrap their work in runCatching and pass
 * failures through mapFailure, which turns HTTP errors into exceptions carrying the backend's
 * message. Mapping helpers turn response DTOs into UI models, filling blank fields with defaults,
 * masking license keys and formatting remaining time.
 */
package com.rallezo.app.data.repository

import android.content.Context
import com.rallezo.app.data.api.AmigoApi
import com.rallezo.app.data.api.ApiEnvelope
import com.rallezo.app.data.api.LicenseDeviceRequest
import com.rallezo.app.data.api.LicenseDto
import com.rallezo.app.data.api.LicenseLeaseRequest
import com.rallezo.app.data.api.LicenseRuntimeData
import com.rallezo.app.data.api.LicenseUnlinkRequest
import com.rallezo.app.data.api.ServerCatalogItem
import com.rallezo.app.data.api.SessionHeartbeatRequest
import com.rallezo.app.data.api.TrafficReportRequest
import com.rallezo.app.data.api.VpnProfileData
import com.rallezo.app.data.model.AppConfigUi
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.LicenseStatusUi
import com.rallezo.app.data.model.ServerUi
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.net.ControlPlaneDns
import com.rallezo.app.net.ControlPlaneNetworking
import com.rallezo.app.net.ControlPlaneSocketFactory
import com.rallezo.app.vpn.BackendDisconnectDetector
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AmigoRepository(private val context: Context) {
    /**
     * Base URL of the client currently held in api, already normalized; bootstrap overwrites it
     * together with api.
     */
    private var currentBaseUrl: String = DEFAULT_API_BASE_URL
    /**
     * Replaced as a whole by bootstrap, so callers that keep a reference to an older client keep
     * talking to the old host.
     */
    internal var api: AmigoApi = createApi(DEFAULT_API_BASE_URL)
    /**
     * Used only by mapThrowable to read the error body of a failed HTTP response.
     */
    private val gson = Gson()

    /**
     * Not wrapped in runCatching: a failed or non-ok bootstrap throws straight to the caller
     * instead of returning a Result.
     */
    suspend fun bootstrap(): BootstrapUi = withContext(Dispatchers.IO) {
        LogRepository.log("Bootstrap requested: platform=$CLIENT_PLATFORM app_version=1.0.0")
        val response = api.bootstrap(CLIENT_PLATFORM, "1.0.0", CLIENT_PLATFORM, "1.0.0").requireData()
        val androidVersions = response.client_versions?.android
        // Android-specific version fields win over the top-level ones; a blank or missing Android
        // value falls back to the top-level field.
        val minVersion = androidVersions?.min_version?.trim()?.takeIf { it.isNotBlank() }
            ?: response.client_min_version
        val recommendedVersion = androidVersions?.recommended_version?.trim()?.takeIf { it.isNotBlank() }
            ?: response.client_recommended_version
        // force_update falls back the same way, but only when the Android value is null, not when
        // it is false.
        val forceUpdate = androidVersions?.force_update ?: response.force_update
        LogRepository.log(
            "Bootstrap update policy: requested_platform=$CLIENT_PLATFORM response_platform=${response.client_platform} " +
                "min=$minVersion recommended=$recommendedVersion force_update=$forceUpdate"
        )
        // Switch to the API host announced by the backend for all further calls
        response.network.active_api_base_url.ifBlank {
            // Order of preference is network.active_api_base_url, then links.api, then the
            // default, each skipped when blank.
            response.links.api.ifBlank { DEFAULT_API_BASE_URL }
        }.also {
            // The chosen URL is normalized before being stored, so apiBaseUrl in the returned
            // config matches the URL the new client uses.
            currentBaseUrl = normalizeBaseUrl(it)
            // Rebuilding the client here is what makes every later call in this repository hit the
            // announced host.
            api = createApi(currentBaseUrl)
        }
        val config = AppConfigUi(
            apiBaseUrl = currentBaseUrl,
            siteUrl = response.links.site.ifBlank { "https://vpnservice.example" },
            message = response.network.message,
            supportEmail = response.support_email,
            clientMinVersion = minVersion,
            clientRecommendedVersion = recommendedVersion,
            forceUpdate = forceUpdate,
            updateCheckEnabled = response.update_check_enabled,
            debugLoggingDefault = response.diagnostics.debug_logging_default,
            debugLoggingForce = response.diagnostics.debug_logging_force,
            openLogsButtonEnabled = response.diagnostics.open_logs_button_enabled
        )
        // Only the trial servers from bootstrap are mapped; the full server list comes from
        // mapRuntime after activation or status.
        BootstrapUi(config = config, publicCountries = mapServers(response.public_trial_servers))
    }

    suspend fun activateLicense(
        licenseKey: String,
        deviceUid: String,
        deviceName: String,
        platform: String = CLIENT_PLATFORM,
        appVersion: String = "1.0.0"
    ): Result<LicenseRuntimeUi> = withContext(Dispatchers.IO) {
        // Any exception, including a non-ok envelope from requireData, becomes a failed Result;
        // mapFailure then swaps HTTP errors for readable messages.
        runCatching {
            LogRepository.log("Activate requested")
            // The key is trimmed both for the request and for mapRuntime, so leading or trailing
            // spaces never reach the backend or the masked label.
            mapRuntime(api.activate(LicenseDeviceRequest(licenseKey.trim(), deviceUid, deviceName, platform, appVersion)).requireData(), licenseKey.trim())
        }.mapFailure()
    }

    suspend fun getLicenseStatus(
        licenseKey: String,
        deviceUid: String,
        deviceName: String,
        platform: String = CLIENT_PLATFORM,
        appVersion: String = "1.0.0"
    ): Result<LicenseRuntimeUi> = withContext(Dispatchers.IO) {
        runCatching {
            LogRepository.log("Status requested")
            // Same request as activateLicense but sent to the status endpoint; the result is
            // mapped the same way.
            mapRuntime(api.status(LicenseDeviceRequest(licenseKey.trim(), deviceUid, deviceName, platform, appVersion)).requireData(), licenseKey.trim())
        }.mapFailure()
    }

    suspend fun unlinkLicense(
        licenseKey: String,
        deviceUid: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            LogRepository.log("Unlink requested")
            // The key is sent untrimmed here, unlike the other license calls; requireData still
            // fails the Result if the envelope is not ok or has no data.
            api.unlink(LicenseUnlinkRequest(licenseKey, deviceUid)).requireData()
            // The returned data is only checked for presence, then discarded.
            Unit
        }.mapFailure()
    }

    suspend fun leaseLicense(
        licenseKey: String,
        deviceUid: String,
        deviceName: String,
        platform: String = CLIENT_PLATFORM,
        appVersion: String = "1.0.0"
    ): Result<LicenseStatusUi?> = withContext(Dispatchers.IO) {
        runCatching {
            LogRepository.log("Lease requested")
            val data = api.leaseLicense(LicenseLeaseRequest(licenseKey.trim(), deviceUid, deviceName, platform, appVersion)).requireData()
            // A lease response without a license yields success with null rather than a failure.
            data.license?.let { mapLicenseStatus(it, licenseKey.trim()) }
        }.mapFailure()
    }

    /**
     * The whole request is handed to FetchVpnProfileCall, which gets this repository and all
     * request values; Dispatchers.IO is the context it runs in.
     */
    suspend fun fetchVpnProfile(
        licenseKey: String,
        deviceUid: String,
        deviceName: String,
        serverId: Int,
        transportCode: String,
        obfuscationCode: String,
        clientPrivateKey: String? = null,
        clientPublicKey: String? = null,
        platform: String = CLIENT_PLATFORM,
        appVersion: String = "1.0.0"
    ): Result<WireGuardProfileUi> = withContext(
        Dispatchers.IO,
        FetchVpnProfileCall(
            serverId,
            transportCode,
            obfuscationCode,
            this,
            licenseKey,
            deviceUid,
            deviceName,
            platform,
            appVersion,
            clientPrivateKey,
            clientPublicKey
        )
    )

    /**
     * Delegated to ApplyPeerCall with the same values as fetchVpnProfile, returning only success
     * or failure.
     */
    suspend fun applyPeer(
        licenseKey: String,
        deviceUid: String,
        deviceName: String,
        serverId: Int,
        transportCode: String,
        obfuscationCode: String,
        clientPrivateKey: String? = null,
        clientPublicKey: String? = null,
        platform: String = CLIENT_PLATFORM,
        appVersion: String = "1.0.0"
    ): Result<Unit> = withContext(
        Dispatchers.IO,
        ApplyPeerCall(
            serverId,
            transportCode,
            obfuscationCode,
            this,
            licenseKey,
            deviceUid,
            deviceName,
            platform,
            appVersion,
            clientPrivateKey,
            clientPublicKey
        )
    )

    /**
     * Delegated to StartSessionCall; unlike the profile calls it takes no key pair or second code.
     */
    suspend fun startSession(
        licenseKey: String,
        deviceUid: String,
        deviceName: String,
        serverId: Int,
        transportCode: String,
        platform: String = CLIENT_PLATFORM,
        appVersion: String = "1.0.0"
    ): Result<SessionRuntimeUi> = withContext(
        Dispatchers.IO,
        StartSessionCall(
            serverId,
            transportCode,
            this,
            licenseKey,
            deviceUid,
            deviceName,
            platform,
            appVersion
        )
    )


    /**
     * Sends cumulative byte totals for a session; totals are running counts rather than deltas,
     * judging by the field names in the request.
     */
    suspend fun reportTraffic(
        sessionToken: String,
        deviceUid: String,
        serverId: Int,
        rxTotalBytes: Long,
        txTotalBytes: Long,
        transportCode: String = "wireguard"
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = TrafficReportRequest(
                session_token = sessionToken,
                device_uid = deviceUid,
                server_id = serverId.takeIf { it > 0 },
                transport_code = transportCode,
                rx_total_bytes = rxTotalBytes,
                tx_total_bytes = txTotalBytes
            )
            // The envelope is checked by hand instead of with requireData, so an ok response with
            // no data still counts as success.
            val response = api.trafficReport(request)
            if (response.status == "ok") {
                Unit
            } else {
                // A non-ok status becomes a failure using the backend message, or a generic one
                // when the message is null.
                throw IllegalStateException(response.message ?: "Traffic report failed")
            }
        }.mapFailure()
    }

    suspend fun sendHeartbeat(
        sessionToken: String,
        deviceUid: String,
        rxBytes: Long = 0,
        txBytes: Long = 0,
        appVersion: String = "1.0.0"
    ): Result<Map<String, Any?>> = withContext(Dispatchers.IO) {
        // Returns the raw heartbeat data as a map so callers can inspect it, with the envelope
        // status and message added under double-underscore keys.
        runCatching {
            val request = SessionHeartbeatRequest(
                session_token = sessionToken,
                device_uid = deviceUid,
                rx_bytes = rxBytes,
                tx_bytes = txBytes,
                app_version = appVersion
            )
            val response = api.sessionHeartbeat(request)
            val payload = linkedMapOf<String, Any?>()
            // Response data is copied first, so the envelope keys written next overwrite any data
            // keys with the same names.
            response.data?.let { payload.putAll(it) }
            payload["__envelope_status"] = response.status
            response.message?.let { payload["__envelope_message"] = it }
            LogRepository.log("Heartbeat response: status=${response.status} ${BackendDisconnectDetector.compactPayloadInfo(payload)}")
            if (response.status == "ok") {
                payload
            } else {
                // A non-ok status only becomes a failure when neither the payload nor the status
                // and message text look like a terminal disconnect.
                val disconnectReason = terminalHeartbeatReason(payload, response.status, response.message)
                if (disconnectReason != null) {
                    // A terminal reason is returned as a successful payload with force_disconnect
                    // set, letting the caller tear the tunnel down instead of retrying.
                    payload["force_disconnect"] = true
                    payload["disconnect_reason"] = disconnectReason
                    LogRepository.log(
                        "Heartbeat treated as terminal backend disconnect: reason=$disconnectReason status=${response.status}"
                    )
                    payload
                } else {
                    // A non-ok status with no recognizable disconnect reason is treated as a
                    // transient failure.
                    throw IllegalStateException(response.message ?: "Backend returned heartbeat status=${response.status}")
                }
            }
        }.recoverCatching { throwable ->
            heartbeatHttpTerminalPayload(throwable) ?: throw throwable
        }.mapFailure()
    }

    suspend fun stopSession(
        sessionToken: String,
        deviceUid: String,
        reason: String = "client_disconnect",
        rxBytes: Long = 0,
        txBytes: Long = 0
    ): Result<Unit> = withContext(
        Dispatchers.IO,
        StopSessionCall(reason, this, sessionToken, deviceUid, rxBytes, txBytes)
    )

    /**
     * Combines the license status and the country list from one runtime response.
     */
    private fun mapRuntime(data: LicenseRuntimeData, fullLicenseKey: String): LicenseRuntimeUi {
        return LicenseRuntimeUi(
            licenseStatus = mapLicenseStatus(data, fullLicenseKey),
            countries = mapServers(data.servers)
        )
    }

    /**
     * Fills blank or missing DTO fields with defaults (the full key, plan "paid", status "active")
     * and reuses the runtime-data mapper with an empty server list.
     */
    private fun mapLicenseStatus(data: LicenseDto, fullLicenseKey: String): LicenseStatusUi {
        return mapLicenseStatus(
            LicenseRuntimeData(
                license_key = data.license_key?.ifBlank { fullLicenseKey } ?: fullLicenseKey,
                plan_type = data.plan_type?.ifBlank { "paid" } ?: "paid",
                status = data.status?.ifBlank { "active" } ?: "active",
                expires_at = data.expires_at,
                expires_at_utc = data.expires_at_utc,
                remaining_seconds = data.remaining_seconds,
                remaining_days = data.remaining_days,
                servers = emptyList()
            ),
            fullLicenseKey
        )
    }

    /**
     * Builds the UI status from runtime data; plan and status are lowercased first, so status
     * matching is case-insensitive.
     */
    private fun mapLicenseStatus(data: LicenseRuntimeData, fullLicenseKey: String): LicenseStatusUi {
        val plan = data.plan_type.lowercase(Locale.getDefault()).ifBlank { "paid" }
        val status = data.status.lowercase(Locale.getDefault()).ifBlank { "active" }
        val fullKey = data.license_key?.takeIf { it.isNotBlank() } ?: fullLicenseKey
        // expires_at_utc wins when non-blank; otherwise the plain expires_at is used as is.
        val expiresAtUtc = data.expires_at_utc?.takeIf { it.isNotBlank() } ?: data.expires_at
        // A negative remaining_seconds is dropped, so formatRemainingText falls back to parsing
        // the expiry time.
        val remainingSeconds = data.remaining_seconds?.takeIf { it >= 0 }
        val masked = maskKey(fullKey)
        // Only the first character is title-cased, so plan "paid" is shown as "Paid".
        val planLabel = plan.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        val remainingLabel = formatRemainingText(remainingSeconds, data.remaining_days, expiresAtUtc)
        // Four known status codes get fixed localized labels; any other status shows the backend's
        // original text, or the lowercased code if that text is blank.
        val statusLabel = when (status) {
            "active" -> "Готов к подключению"
            "expired" -> "Ключ истёк"
            "blocked" -> "Ключ заблокирован"
            "revoked" -> "Ключ отозван"
            else -> data.status.ifBlank { status }
        }
        return LicenseStatusUi(
            keyMasked = masked,
            planLabel = planLabel,
            planTypeCode = plan,
            statusCode = status,
            daysLeftText = remainingLabel,
            statusText = statusLabel,
            expiresAt = expiresAtUtc,
            remainingSeconds = remainingSeconds
        )
    }

    /**
     * Groups servers by country name, keeping the order in which countries first appear; servers
     * with a blank or missing country name are dropped.
     */
    private fun mapServers(items: List<ServerCatalogItem>): List<CountryUi> {
        val grouped = linkedMapOf<String, MutableList<ServerCatalogItem>>()
        items.forEach { item ->
            val countryName = item.country_name?.takeIf { it.isNotBlank() } ?: return@forEach
            grouped.getOrPut(countryName) { mutableListOf() }.add(item)
        }
        // Country id, code and flag come from the first server of each group; when that server has
        // no country_id the id is the group's position plus one.
        return grouped.entries.mapIndexed { index, (countryName, countryServers) ->
            val first = countryServers.first()
            CountryUi(
                id = first.country_id ?: (index + 1),
                name = countryName,
                flag = countryCodeToEmoji(first.country_code ?: ""),
                servers = countryServers.map { server ->
                    ServerUi(
                        id = server.id,
                        name = server.title ?: server.name ?: countryName,
                        city = server.city ?: "",
                        publicIp = server.public_ip ?: server.hostname ?: "",
                        defaultTransportCode = server.default_transport_code ?: "wireguard",
                        transports = server.available_transports.mapNotNull {
                            (it.transport_code.ifBlank { it.transport_label }).lowercase(Locale.ROOT).takeIf(String::isNotBlank)
                        }
                    )
                }
            )
        }
    }

    /**
     * Builds a fresh OkHttp client and Retrofit service for the given base URL; called once at
     * construction and again by bootstrap.
     */
    private fun createApi(baseUrl: String): AmigoApi {
        val logger = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        LogRepository.log("Backend API client created: base_url=${normalizeBaseUrl(baseUrl)} control_plane=${ControlPlaneNetworking.networkLabel(context)}")
        // DNS and sockets come from the control-plane classes built with this context, so backend
        // traffic goes through whatever network they choose.
        val client = OkHttpClient.Builder()
            .dns(ControlPlaneDns(context))
            .socketFactory(ControlPlaneSocketFactory(context))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(apiTimingInterceptor())
            .addInterceptor(logger)
            .build()

        return Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(baseUrl))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AmigoApi::class.java)
    }

    /**
     * Logs start, end, status code and elapsed milliseconds for every request, using the encoded
     * path only, without host or query.
     */
    private fun apiTimingInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val startNs = System.nanoTime()
        val path = request.url.encodedPath
        LogRepository.log("HTTP begin: ${request.method} $path")
        try {
            val response = chain.proceed(request)
            val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            LogRepository.log("HTTP end: ${request.method} $path code=${response.code} duration_ms=$durationMs")
            response
        } catch (throwable: Throwable) {
            val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            LogRepository.log("HTTP failed: ${request.method} $path duration_ms=$durationMs ${throwable.javaClass.simpleName}: ${throwable.message}")
            // The exception is rethrown after logging, so callers still see the original network
            // failure.
            throw throwable
        }
    }

    private fun normalizeBaseUrl(url: String): String {
        // A blank input falls back to the default base URL before any other step.
        val raw = url.trim().ifBlank { DEFAULT_API_BASE_URL }
        val withScheme = if (raw.contains("://")) raw else "https://$raw"
        val secure = forceHttpsForProductionApi(withScheme)
        return if (secure.endsWith("/")) secure else "$secure/"
    }

    private fun forceHttpsForProductionApi(url: String): String {
        if (!url.startsWith("http://", ignoreCase = true)) return url
        val withoutScheme = url.substringAfter("://")
        // The host is cut at the first slash and then at the first colon, so a port is removed
        // before the private-range check.
        val host = withoutScheme.substringBefore('/').substringBefore(':').lowercase(Locale.US)
        // Plain http is kept only for localhost, .local names and private address prefixes.
        if (isLocalOrPrivateHost(host)) return url
        val secure = "https://$withoutScheme"
        LogRepository.log("API URL upgraded from http to https: $url -> $secure")
        return secure
    }

    /**
     * Checks are plain prefix tests on the host text, so a DNS name that starts with "10." also
     * matches.
     */
    private fun isLocalOrPrivateHost(host: String): Boolean {
        if (host == "localhost" || host.endsWith(".local")) return true
        if (host == "127.0.0.1" || host.startsWith("127.")) return true
        if (host.startsWith("10.")) return true
        if (host.startsWith("192.168.")) return true
        // For 172.x hosts only a second octet from 16 to 31 counts as private: a second octet of
        // 20 returns true, 40 returns false, and a non-numeric octet returns false.
        if (host.startsWith("172.")) {
            val second = host.split('.').getOrNull(1)?.toIntOrNull()
            return second in 16..31
        }
        return false
    }

    /**
     * Unwraps an envelope: the status must be exactly "ok" and data non-null, otherwise the
     * backend message, or a generic text, is thrown.
     */
    internal fun <T> ApiEnvelope<T>.requireData(): T {
        val payload = data
        if (status != "ok" || payload == null) {
            throw IllegalStateException(message ?: "Backend returned empty response")
        }
        return payload
    }

    /**
     * Seconds win over days: explicit remaining seconds first, then the parsed expiry time, and
     * only then remaining_days; with none of these the text is empty.
     */
    private fun formatRemainingText(remainingSeconds: Long?, remainingDays: Int?, expiresAt: String?): String {
        val seconds = remainingSeconds ?: secondsUntilExpiry(expiresAt)
        if (seconds != null) {
            // Negative seconds are clamped to zero, so an already expired key shows zero hours.
            val safeSeconds = seconds.coerceAtLeast(0).toDouble()
            val totalHours = ceil(safeSeconds / 3600.0).toInt().coerceAtLeast(0)
            // Under 48 hours the text counts hours, rounded up: 90000 seconds is 25 hours. At 48
            // hours and above it counts days, also rounded up: 200000 seconds is about 55.6 hours,
            // so 3 days.
            return if (totalHours < 48) {
                "$totalHours ч."
            } else {
                val days = ceil(safeSeconds / 86400.0).toInt().coerceAtLeast(0)
                "$days дн."
            }
        }
        if (remainingDays != null && remainingDays >= 0) {
            // A remaining_days of zero is shown as zero hours, matching the hour format used for
            // short remaining times.
            return if (remainingDays <= 0) "0 ч." else "$remainingDays дн."
        }
        return ""
    }

    /**
     * Returns whole seconds from now until the expiry, negative when already past, or null when
     * the text is blank or cannot be parsed.
     */
    private fun secondsUntilExpiry(expiresAt: String?): Long? {
        val raw = expiresAt?.trim().orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            // Tries a strict ISO-8601 instant first and falls back to a looser date and time form.
            val instant = runCatching { Instant.parse(raw) }.getOrElse {
                // The fallback replaces the T with a space, drops anything after a plus sign or Z
                // and keeps 19 characters, then reads the rest as UTC, so any stated offset is
                // ignored.
                val cleaned = raw.replace('T', ' ')
                    .substringBefore('+')
                    .substringBefore('Z')
                    .take(19)
                LocalDateTime.parse(cleaned, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .toInstant(ZoneOffset.UTC)
            }
            instant.epochSecond - Instant.now().epochSecond
        }.getOrNull()
    }

    /**
     * Keys of 8 characters or fewer and keys with fewer than four dash-separated parts are
     * returned unmasked.
     */
    private fun maskKey(key: String): String {
        if (key.length <= 8) return key
        val parts = key.split('-')
        return if (parts.size >= 4) {
            // Masks the second and third groups and keeps only the first four: ABCD-EFGH-IJKL-MNOP
            // becomes ABCD-****-****-MNOP, and a fifth group is dropped.
            parts.take(4).mapIndexed { index, value -> if (index == 1 || index == 2) "****" else value }.joinToString("-")
        } else key
    }

    /**
     * Turns a two-letter country code into its pair of Unicode regional-indicator symbols; any
     * other length gets the globe symbol.
     */
    private fun countryCodeToEmoji(code: String): String {
        if (code.length != 2) return "🌐"
        val upper = code.uppercase(Locale.getDefault())
        // Each letter is shifted from A (0x41) to the regional indicator for A (0x1F1E6): D (0x44)
        // becomes 0x1F1E9.
        val first = Character.codePointAt(upper, 0) - 0x41 + 0x1F1E6
        val second = Character.codePointAt(upper, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    /**
     * The detector's reason on the structured payload wins; only when it finds none is the text of
     * status, message and payload searched.
     */
    private fun terminalHeartbeatReason(payload: Map<String, Any?>, status: String?, message: String?): String? {
        BackendDisconnectDetector.reason(payload)?.let { return it }
        return terminalHeartbeatReasonFromText(status, message, payload.toString())
    }

    /**
     * Only HTTP errors with a status below 500 are considered; server errors and non-HTTP failures
     * return null and stay failures.
     */
    private fun heartbeatHttpTerminalPayload(throwable: Throwable): Map<String, Any?>? {
        val http = throwable as? HttpException ?: return null
        if (http.code() >= 500) return null
        // The body is read through peek(), which does not consume it, so mapThrowable can still
        // read the same body afterwards; a failed read counts as empty.
        val body = try { http.response()?.errorBody()?.source()?.peek()?.readUtf8().orEmpty() } catch (e: Throwable) { "" }
        val reason = terminalHeartbeatReasonFromText("http_${http.code()}", body, body) ?: return null
        LogRepository.log("Heartbeat HTTP response treated as terminal backend disconnect: code=${http.code()} reason=$reason")
        // Returns the same keys sendHeartbeat writes for a terminal non-ok envelope, with the body
        // cut to 500 characters.
        return linkedMapOf(
            "force_disconnect" to true,
            "disconnect_reason" to reason,
            "__envelope_status" to "http_${http.code()}",
            "__envelope_message" to body.take(500)
        )
    }

    /**
     * Looks for keywords in the joined, lowercased text. Force-disconnect words are checked first,
     * then session-closed words, then license-closed words; for example "license expired for
     * session" gives backend_session_closed, because the session check runs before the license
     * check.
     */
    private fun terminalHeartbeatReasonFromText(status: String?, message: String?, payloadText: String): String? {
        val sample = listOfNotNull(status, message, payloadText)
            .joinToString(" ")
            .lowercase(Locale.US)
        if (sample.isBlank()) return null
        if (listOf("force_disconnect", "force disconnect", "disconnect_required", "session_kill", "session kill").any { it in sample }) {
            return "backend_force_disconnect"
        }
        // Needs "session" somewhere in the text together with one of the closed-state words; the
        // two can come from different fields, since all text is joined.
        val sessionClosed = ("session" in sample || "session_token" in sample) && listOf(
            "not_found", "not found", "not active", "inactive", "expired", "stopped", "closed", "killed", "terminated", "missing", "unknown"
        ).any { it in sample }
        if (sessionClosed) return "backend_session_closed"
        val licenseClosed = "license" in sample && listOf("blocked", "revoked", "expired", "disabled").any { it in sample }
        if (licenseClosed) return "backend_license_closed"
        return null
    }

    /**
     * Successful Results pass through untouched; only the exception of a failure is replaced via
     * mapThrowable.
     */
    private fun <T> Result<T>.mapFailure(): Result<T> =
        exceptionOrNull()?.let { Result.failure<T>(mapThrowable(it)) } ?: this

    // Prefers the backend's error message over the bare HTTP status code
    internal fun mapThrowable(throwable: Throwable): Throwable {
        // Non-HTTP exceptions are returned as they are.
        val http = throwable as? HttpException ?: return throwable
        // string() consumes the error body, so anything that needs the body must read it before
        // this runs.
        val raw = http.response()?.errorBody()?.string().orEmpty()
        if (raw.isNotBlank()) {
            try {
                // A body that is not JSON, or has no message, is ignored and the result falls back
                // to the bare HTTP code.
                val message = gson.fromJson(raw, ApiErrorEnvelope::class.java).message?.trim().orEmpty()
                if (message.isNotBlank()) return IllegalStateException(message.trim())
            } catch (e: Throwable) {
            }
        }
        return IllegalStateException("HTTP ${http.code()}")
    }

    /**
     * Accepts only a non-blank profile whose transport is WireGuard; a missing transport code
     * falls back to the requested one before the check.
     */
    internal fun mapWireGuardProfile(
        data: VpnProfileData,
        fallbackServerId: Int,
        fallbackTransportCode: String,
        fallbackObfuscationCode: String
    ): WireGuardProfileUi {
        val profile = data.profile ?: throw IllegalStateException("Backend did not return VPN profile")
        val wireguardConfig = profile.content?.trim().orEmpty()
        if (wireguardConfig.isBlank()) {
            throw IllegalStateException("Backend returned empty VPN profile")
        }
        val responseTransportCode = data.transport?.code?.trim().orEmpty().ifBlank { fallbackTransportCode }
        if (!responseTransportCode.equals("wireguard", ignoreCase = true)) {
            throw IllegalStateException("Selected profile is not WireGuard: $responseTransportCode")
        }
        return WireGuardProfileUi(
            configText = wireguardConfig,
            profileId = profile.profile_id ?: 0,
            serverId = data.server?.server_id ?: data.server?.id ?: fallbackServerId,
            serverName = data.server?.server_name?.takeIf { it.isNotBlank() } ?: data.server?.name.orEmpty(),
            countryName = data.country?.country_name?.takeIf { it.isNotBlank() } ?: data.country?.name.orEmpty(),
            resolvedTransportCode = responseTransportCode,
            resolvedObfuscationCode = data.obfuscation?.code?.trim().orEmpty().ifBlank { fallbackObfuscationCode }
        )
    }

    /**
     * Pulls license details out of a heartbeat payload, returning null when the payload carries no
     * license information at all.
     */
    fun extractLicenseStatusFromHeartbeatPayload(
        payload: Map<String, Any?>,
        fullLicenseKey: String
    ): LicenseStatusUi? {
        // Tries a nested license map, then a nested license_status map, then the payload itself
        // when it has one of three license keys matched case-insensitively. A license_status that
        // is a string rather than a map skips the second step but still makes the payload qualify
        // in the third.
        val licenseMap = mapFromAny(payload["license"])
            ?: mapFromAny(payload["license_status"])
            ?: payload.takeIf { map ->
                map.keys.any { key ->
                    key.equals("expires_at", true) ||
                        key.equals("license_expires_at", true) ||
                        key.equals("license_status", true)
                }
            }
            ?: return null

        // Each field is looked up in the license map first, then in the whole payload under a
        // shorter key list, then a default.
        val licenseKey = licenseMap.firstString("license_key", "key", "license")
            .ifBlank { payload.firstString("license_key", "key", "license") }
            .ifBlank { fullLicenseKey }
        val status = licenseMap.firstString("status", "license_status", "status_code")
            .ifBlank { payload.firstString("license_status", "license_status_code") }
            .ifBlank { "active" }
        val planType = licenseMap.firstString("plan_type", "plan", "tariff")
            .ifBlank { payload.firstString("plan_type", "plan") }
            .ifBlank { "paid" }
        val expiresAtUtc = licenseMap.firstString("expires_at_utc", "license_expires_at_utc")
            .ifBlank { payload.firstString("expires_at_utc", "license_expires_at_utc") }
        // Blank expiry strings become null below, so mapLicenseStatus sees them as missing.
        val expiresAt = licenseMap.firstString("expires_at", "license_expires_at", "valid_until", "paid_until")
            .ifBlank { payload.firstString("expires_at", "license_expires_at", "valid_until", "paid_until") }
        // Numeric fields fall back to the payload only when the license map has no parseable
        // value.
        val remainingSeconds = licenseMap.firstLong("remaining_seconds", "license_remaining_seconds")
            ?: payload.firstLong("remaining_seconds", "license_remaining_seconds")
        val remainingDays = licenseMap.firstInt("remaining_days", "license_remaining_days")
            ?: payload.firstInt("remaining_days", "license_remaining_days")

        return mapLicenseStatus(
            LicenseRuntimeData(
                license_key = licenseKey,
                plan_type = planType,
                status = status,
                expires_at = expiresAt.takeIf { it.isNotBlank() },
                expires_at_utc = expiresAtUtc.takeIf { it.isNotBlank() },
                remaining_seconds = remainingSeconds,
                remaining_days = remainingDays,
                servers = emptyList()
            ),
            fullLicenseKey
        )
    }

    /**
     * Keeps only entries with a non-null key, turns keys into strings and replaces null values
     * with an empty string, which firstString then treats as missing.
     */
    private fun mapFromAny(value: Any?): Map<String, Any?>? {
        val map = value as? Map<*, *> ?: return null
        return map.entries
            .mapNotNull { entry -> entry.key?.toString()?.let { key -> key to (entry.value ?: "") } }
            .toMap()
    }

    /**
     * Keys are tried in order and matched case-insensitively; a value that is blank or the literal
     * text "null" is skipped in favour of the next key.
     */
    private fun Map<String, Any?>.firstString(vararg keys: String): String {
        for (key in keys) {
            val value = entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value ?: continue
            val text = value.toString().trim()
            if (text.isNotBlank() && text != "null") return text
        }
        return ""
    }

    /**
     * Numbers are truncated to Long, so a JSON number parsed as the Double 3600.0 gives 3600;
     * strings must be integer text, and other values are parsed as a decimal and truncated.
     */
    private fun Map<String, Any?>.firstLong(vararg keys: String): Long? {
        for (key in keys) {
            val value = entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value ?: continue
            when (value) {
                is Number -> return value.toLong()
                is String -> value.trim().toLongOrNull()?.let { return it }
                else -> value.toString().trim().toDoubleOrNull()?.let { return it.toLong() }
            }
        }
        return null
    }

    /**
     * Same lookup as firstLong, narrowed to Int.
     */
    private fun Map<String, Any?>.firstInt(vararg keys: String): Int? = firstLong(*keys)?.toInt()

    companion object { private const val CLIENT_PLATFORM = "android"
        // A getter, not a stored value: the system property is read again on every access, and the
        // built-in URL is used when the property is unset.
        private val DEFAULT_API_BASE_URL: String get() = System.getProperty("rallezo.api_base_url") ?: "https://api.vpnservice.example/"
    }
}
