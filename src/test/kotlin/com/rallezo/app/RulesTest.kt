/*
 * Checks the app's rules under Robolectric against fixed inputs: version parsing, the update
 * policy, heartbeat licence mapping, backend disconnect detection and coordination, WireGuard
 * checks, settings setters, catalog search and expiry dates. Private MainViewModel methods are
 * reached by reflection through call, which rethrows the method's own exception so that failureOf
 * can turn an IllegalStateException into its message. Each view-model test builds a fresh
 * MainViewModel through viewModel(), which first clears the DataStore so values saved by an
 * earlier test are not read back. VpnDisconnectCoordinator keeps its state across calls, so its
 * test ends every sequence it begins.
 */
package com.rallezo.app

import androidx.datastore.preferences.core.edit
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.local.dataStore
import com.rallezo.app.data.model.AppConfigUi
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.data.model.ServerUi
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.ui.MainUiState
import com.rallezo.app.ui.MainViewModel
import com.rallezo.app.ui.compareVersions
import com.rallezo.app.ui.normalizeVersionString
import com.rallezo.app.vpn.BackendDisconnectDetector
import com.rallezo.app.vpn.VpnDisconnectCoordinator
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules the jobs rest on, each checked at its own branches. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter, so each access reads RobolectricHost.app again.
     */
    private val app get() = RobolectricHost.app

    /**
     * Clears every stored preference before constructing, so each view model starts from default
     * settings. The address is set before the constructor runs so that the first load goes to it.
     */
    private fun viewModel(): MainViewModel {
        runBlocking { app.dataStore.edit { it.clear() } }
        System.setProperty("rallezo.api_base_url", "http://127.0.0.1:9/") // nothing answers: the first load fails quietly
        return MainViewModel(app)
    }

    /**
     * single throws if no declared method, or more than one, has this name, so overloaded names
     * cannot be called this way. args must match the parameter list exactly. Rethrowing
     * targetException lets callers see the method's own exception instead of
     * InvocationTargetException.
     */
    private fun MainViewModel.call(name: String, vararg args: Any?): Any? {
        val method = MainViewModel::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }
        return try {
            method.invoke(this, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * Returns null when the block completes and the message when it throws IllegalStateException.
     * Any other exception escapes and fails the test.
     */
    private fun failureOf(block: () -> Unit): String? = try {
        block(); null
    } catch (e: IllegalStateException) {
        e.message
    }

    @Test
    fun versionsCompareByNumbersAndIgnoreSuffixes() {
        assertTrue(compareVersions("1.0.0", "1.0.1") < 0)
        // Parts compare as numbers: 10 > 9. Compared as text, "1.10" would sort below "1.9".
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0)
        // Missing parts count as zero.
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        // Anything from "-" or "+" on is dropped.
        assertEquals("1.2.3", normalizeVersionString("1.2.3-beta+7"))
        // Whitespace is trimmed and the result is padded to three parts.
        assertEquals("2.0.0", normalizeVersionString(" 2 "))
        // A part that is not a number makes the whole version unreadable.
        assertNull(normalizeVersionString("v1.x"))
        assertNull(normalizeVersionString(""))
        assertEquals(0, compareVersions("garbage", "1.0.0")) // unreadable versions count as 1.0.0
    }

    @Test
    fun updatePolicyTellsAvailableFromRequiredAndShowsAnOptionalPromptOnce() {
        val vm = viewModel()
        // Runs the private applyUpdatePolicy on the given state and returns the state it produces.
        // The assertions below hold only while the app's own version is at least 1.0.0 and below
        // 1.2.0.
        fun policy(state: MainUiState) = vm.call("applyUpdatePolicy", state) as MainUiState
        val base = MainUiState()

        // With the check disabled, no prompt appears even for a far higher recommended version.
        val off = policy(base.copy(config = AppConfigUi(clientRecommendedVersion = "9.0.0", updateCheckEnabled = false)))
        assertFalse(off.showUpdatePrompt)

        val none = policy(base.copy(config = AppConfigUi(clientMinVersion = "1.0.0", clientRecommendedVersion = "1.0.0")))
        assertFalse(none.isUpdateAvailable || none.showUpdatePrompt)

        val available = policy(base.copy(config = AppConfigUi(clientRecommendedVersion = "1.2.0")))
        assertTrue(available.isUpdateAvailable && available.showUpdatePrompt && !available.isMandatoryUpdateRequired)
        assertEquals("1.2.0", available.updateTargetVersion)
        // The dismissal is kept in the view model, so the same optional target is not prompted
        // again.
        vm.dismissUpdatePrompt()
        assertFalse(policy(base.copy(config = AppConfigUi(clientRecommendedVersion = "1.2.0"))).showUpdatePrompt)

        // A minimum above the app's version makes the update mandatory. The target is the
        // recommended version when one is set, and otherwise the minimum (the next assertion).
        val required = policy(base.copy(config = AppConfigUi(clientMinVersion = "2.0.0", clientRecommendedVersion = "2.1.0")))
        assertTrue(required.isMandatoryUpdateRequired && required.showUpdatePrompt)
        assertEquals("2.1.0", required.updateTargetVersion)
        assertEquals("2.0.0", policy(base.copy(config = AppConfigUi(clientMinVersion = "2.0.0", clientRecommendedVersion = ""))).updateTargetVersion)

        // forceUpdate makes the update mandatory even when only a recommended version is newer.
        val forced = policy(base.copy(config = AppConfigUi(clientRecommendedVersion = "1.1.0", forceUpdate = true)))
        assertTrue(forced.isMandatoryUpdateRequired && forced.showUpdatePrompt)
    }

    @Test
    fun heartbeatPayloadMapsToLicenceStatusWithRemainingTime() {
        val repository = AmigoRepository(app)
        // Fields nested under "license": the key keeps its first and last groups. 7200.0 seconds
        // is 2 hours, so the time is shown in hours.
        val nested = repository.extractLicenseStatusFromHeartbeatPayload(
            mapOf("license" to mapOf("license_key" to "ABCD-EFGH-IJKL-MNOP", "status" to "expired", "plan_type" to "trial", "remaining_seconds" to 7200.0)),
            "fallback-key",
        )!!
        assertEquals("ABCD-****-****-MNOP", nested.keyMasked)
        assertEquals("expired", nested.statusCode)
        assertEquals("Ключ истёк", nested.statusText)
        assertEquals("trial", nested.planTypeCode)
        assertEquals("2 ч.", nested.daysLeftText)

        // Flat fields: remaining_seconds may be a numeric string. 432000 s / 86400 = 5 days. With
        // no key in the payload the fallback key is used, and "SHORT" stays unmasked. Without
        // plan_type the plan reads "paid".
        val flat = repository.extractLicenseStatusFromHeartbeatPayload(mapOf("license_status" to "active", "remaining_seconds" to "432000"), "SHORT")!!
        assertEquals("SHORT", flat.keyMasked)
        assertEquals("Готов к подключению", flat.statusText)
        assertEquals("paid", flat.planTypeCode)
        assertEquals("5 дн.", flat.daysLeftText)

        // 47 × 3600 s is still shown as 47 hours, while 120 hours (432000 s) became 5 days.
        val hours = repository.extractLicenseStatusFromHeartbeatPayload(mapOf("license_status" to "blocked", "remaining_seconds" to 47 * 3600), "K")!!
        assertEquals("47 ч.", hours.daysLeftText)
        assertEquals("Ключ заблокирован", hours.statusText)

        // remaining_days, here an Int, is used when there are no seconds. An empty expires_at does
        // not prevent that.
        val days = repository.extractLicenseStatusFromHeartbeatPayload(mapOf("expires_at" to "", "remaining_days" to 3), "K")!!
        assertEquals("3 дн.", days.daysLeftText)
        // A status with no remaining time gives empty text rather than null.
        assertEquals("", repository.extractLicenseStatusFromHeartbeatPayload(mapOf("license_status" to "revoked"), "K")!!.daysLeftText)

        // session_status alone carries no licence fields, so the result is null.
        assertNull(repository.extractLicenseStatusFromHeartbeatPayload(mapOf("session_status" to "active"), "K"))
    }

    @Test
    fun backendDisconnectDetectorFindsTheEndOfASession() {
        // A non-blank disconnect_reason is returned as given. A blank one (see "session_kill")
        // falls back to the name of the flag that fired.
        assertEquals("backend_session_closed", BackendDisconnectDetector.reason(mapOf("force_disconnect" to true, "disconnect_reason" to "backend_session_closed")))
        // A flag counts as set when it is true, 1.0 or the string "true".
        assertEquals("disconnect_required", BackendDisconnectDetector.reason(mapOf("disconnect_required" to 1.0)))
        assertEquals("session_kill", BackendDisconnectDetector.reason(mapOf("session_kill" to "true", "disconnect_reason" to " ")))
        // session_status is compared case-insensitively.
        assertEquals("session_stopped", BackendDisconnectDetector.reason(mapOf("session_status" to "Stopped")))
        assertEquals("session_inactive", BackendDisconnectDetector.reason(mapOf("session_active" to false)))
        // Every field present but saying the session is alive gives no reason.
        assertNull(BackendDisconnectDetector.reason(mapOf("force_disconnect" to false, "session_status" to "active", "session_active" to true)))
        assertNull(BackendDisconnectDetector.reason(emptyMap()))
        // Only known keys are listed, as key=value. force_disconnect comes first although it was
        // inserted second, and rx is dropped.
        assertEquals(
            "force_disconnect=true __envelope_status=ok",
            BackendDisconnectDetector.compactPayloadInfo(mapOf("__envelope_status" to "ok", "force_disconnect" to true, "rx" to 1)),
        )
        // With no known key, the payload's keys are listed instead.
        assertEquals("keys=rx,tx", BackendDisconnectDetector.compactPayloadInfo(mapOf("rx" to 1, "tx" to 2)))
    }

    @Test
    fun disconnectCoordinatorRunsOneSequenceAndBlocksReconnectsForAWhile() {
        // Only one disconnect sequence runs at a time. A second begin is refused until the owner
        // finishes.
        assertTrue(VpnDisconnectCoordinator.tryBeginDisconnect("first", "ui"))
        assertFalse(VpnDisconnectCoordinator.tryBeginDisconnect("second", "service"))
        VpnDisconnectCoordinator.finishDisconnect("second", "service") // not the running one: no effect
        // The first sequence is still running, so a new begin is still refused.
        assertFalse(VpnDisconnectCoordinator.tryBeginDisconnect("third", "ui"))
        VpnDisconnectCoordinator.finishDisconnect("first", "ui")
        assertTrue(VpnDisconnectCoordinator.tryBeginDisconnect("third", "ui"))
        // Finished here so the coordinator's shared state is left idle.
        VpnDisconnectCoordinator.finishDisconnect("third", "ui")

        // A backend kill blocks new connections with its reason for a limited time. The sleep
        // shows the block lasts less than 5.1 s, which makes this test take over five seconds.
        VpnDisconnectCoordinator.markBackendKill("backend_force_disconnect:x")
        assertTrue(VpnDisconnectCoordinator.shouldBlockNewConnection())
        assertEquals("backend_force_disconnect:x", VpnDisconnectCoordinator.blockReason())
        Thread.sleep(5_100)
        assertFalse(VpnDisconnectCoordinator.shouldBlockNewConnection())
        assertEquals("", VpnDisconnectCoordinator.blockReason())
    }

    @Test
    fun transportAndObfuscationResolveToWireGuardOnly() {
        val vm = viewModel()
        fun transport(selected: String, default: String, available: List<String>) =
            vm.call("resolveTransportForWireGuard", selected, default, available, "en") as String
        // "auto" follows the default when the default is wireguard.
        assertEquals("wireguard", transport("auto", "wireguard", listOf("wireguard")))
        // An empty selection with an empty list of available transports still resolves to
        // wireguard, even with an openvpn default.
        assertEquals("wireguard", transport("", "openvpn", emptyList()))
        // The selection is matched case-insensitively.
        assertEquals("wireguard", transport("WireGuard", "openvpn", listOf("openvpn", "wireguard")))
        val notReady = "WireGuard is not ready for this server in Android."
        // Any case that would not end on wireguard fails, including an explicit openvpn choice
        // while wireguard is available. The message uses the language passed in.
        assertEquals(notReady, failureOf { transport("auto", "openvpn", listOf("openvpn")) })
        assertEquals(notReady, failureOf { transport("openvpn", "wireguard", listOf("wireguard")) })

        assertEquals("none", vm.call("resolveWireGuardObfuscation", "auto", "en"))
        assertEquals("none", vm.call("resolveWireGuardObfuscation", "NONE", "en"))
        assertEquals("Обфускация для WireGuard в Android пока недоступна.", failureOf { vm.call("resolveWireGuardObfuscation", "https_ws", "ru") })
    }

    @Test
    fun wireGuardProfileNeedsInterfaceAndPeerValues() {
        val vm = viewModel()
        // The smallest profile the rule accepts: a private key and address under [Interface], and
        // a public key, endpoint and allowed IPs under [Peer].
        val profile = """
            [Interface]
            PrivateKey = aPrivateKey=
            Address = 10.8.0.2/32
            [Peer]
            PublicKey = aPublicKey=
            Endpoint = vpn.rallezo.example:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        assertNull(failureOf { vm.call("validateWireGuardProfile", profile, "en") })
        val notReady = "WireGuard profile for this server is not ready."
        // An Endpoint key with an empty value, a missing [Peer] section and an empty profile all
        // fail with the same message.
        assertEquals(notReady, failureOf { vm.call("validateWireGuardProfile", profile.replace("Endpoint = vpn.rallezo.example:51820", "Endpoint ="), "en") })
        assertEquals(notReady, failureOf { vm.call("validateWireGuardProfile", profile.replace("[Peer]", ""), "en") })
        assertEquals(notReady, failureOf { vm.call("validateWireGuardProfile", "", "en") })
    }

    @Test
    fun settingsSettersKeepTheirRules() {
        val vm = viewModel()
        // Runs the main-thread tasks queued during construction, so they do not run after the
        // test's own state writes.
        ShadowLooper.idleMainLooper()
        vm._uiState.value = vm._uiState.value.copy(languageCode = "en", isConnected = true, selectedServerId = 21)
        // While connected, both setters refuse with an error text and leave the selections at
        // "auto".
        vm.setTransport("wireguard")
        assertEquals("Disconnect VPN before changing connection type.", vm.uiState.value.errorText)
        vm.setObfuscation("none")
        assertEquals("Disconnect VPN before changing obfuscation.", vm.uiState.value.errorText)
        assertEquals("auto", vm.uiState.value.selectedTransportCode)
        assertEquals("auto", vm.uiState.value.selectedObfuscationCode)

        // A config that forces debug logging keeps it on even after setDebugLog(false).
        vm._uiState.value = vm._uiState.value.copy(isConnected = false, config = AppConfigUi(debugLoggingForce = true))
        vm.setDebugLog(false)
        assertTrue(vm.uiState.value.debugLogEnabled)

        // Saves a server id so that the setter has something stored to clear.
        runBlocking { AppStorage(app).saveSelectedServerId(21) }
        // The in-memory id is cleared at once. The stored id changes later, so the loop polls for
        // up to 10 s, idling the main looper each round, before the final check.
        vm.setRememberLastServer(false)
        assertEquals(0, vm.uiState.value.selectedServerId)
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { AppStorage(app).readSelectedServerId() } != 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(0, runBlocking { AppStorage(app).readSelectedServerId() })
    }

    @Test
    fun catalogGroupsByCountryInBackendOrderAndSearchFilters() {
        // startBackend points rallezo.api_base_url at a local server, and use closes that server
        // at the end of the block.
        RobolectricHost.startBackend().use {
            val countries = runBlocking { AmigoRepository(app).bootstrap() }.publicCountries
            // Countries keep the order the backend sent, not alphabetical order.
            assertEquals(listOf("Netherlands", "Germany", "Finland"), countries.map { it.name })
            assertEquals("\uD83C\uDDF3\uD83C\uDDF1", countries[0].flag)
            // Servers are grouped under their country, in the backend's order.
            assertEquals(listOf(21, 22), countries[1].servers.map { it.id })
            assertEquals(listOf("openvpn"), countries[2].servers.single().transports)
            assertEquals("203.0.113.22", countries[1].servers[1].publicIp)
        }
        // Search runs on local state only, with no backend involved.
        fun server(id: Int, name: String, city: String) = ServerUi(id = id, name = name, city = city)
        val state = MainUiState(
            countries = listOf(
                CountryUi(1, "Germany", "", listOf(server(1, "DE-FRA-1", "Frankfurt"), server(2, "DE-BER-1", "Berlin"))),
                CountryUi(2, "Finland", "", listOf(server(3, "FI-HEL-1", "Helsinki"))),
            ),
        )
        // A query of only spaces counts as empty and keeps every country.
        assertEquals(2, state.copy(searchQuery = "  ").filteredCountries().size)
        // A country-name match, in any case, keeps all of that country's servers.
        assertEquals(listOf(1, 2), state.copy(searchQuery = "GERM").filteredCountries().single().servers.map { it.id })
        // A city or server-name match keeps only the matching servers, inside their country.
        assertEquals(listOf(2), state.copy(searchQuery = "berl").filteredCountries().single().servers.map { it.id })
        assertEquals(listOf(3), state.copy(searchQuery = "fi-hel").filteredCountries().single().servers.map { it.id })
        // No match in any field gives an empty list.
        assertTrue(state.copy(searchQuery = "spain").filteredCountries().isEmpty())
    }

    @Test
    fun expiryDatesAreReadAsUtcAndDateOnlyLastsTheDay() {
        val storage = AppStorage(app)
        // A past date-only value and a timestamp with an offset both count as expired.
        assertTrue(storage.isCatalogExpiredLocally("2001-02-03"))
        assertTrue(storage.isCatalogExpiredLocally("2001-02-03T04:05:06+03:00"))
        // A space may separate date and time.
        assertFalse(storage.isCatalogExpiredLocally("2999-12-31 23:00:00"))
        // Unparsable or empty text never counts as expired.
        assertFalse(storage.isCatalogExpiredLocally("not a date"))
        assertFalse(storage.isCatalogExpiredLocally(""))
        assertNull(storage.millisUntilExpiry(null))
        // A date-only value lasts until the end of that UTC day, so for today the time left is
        // positive and at most 86,400,000 ms (one day).
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()
        val left = storage.millisUntilExpiry(today)!!
        assertTrue(left > 0 && left <= 86_400_000)
        assertTrue(storage.millisUntilExpiry("2999-01-01T00:00:00Z")!! > 0)
    }
}
