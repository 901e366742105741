/*
 * Drives MainActivity end to end under Robolectric on a 400×800 dp screen against a local HTTP
 * backend started through RobolectricHost. Each test checks what the user sees, what is stored and
 * which backend calls were made. Each test starts from a reset host, cleared logs and wiped
 * DataStore preferences, and launches through launch(). It then waits with waitFor, which pumps
 * started services and advances the main looper until its condition holds or 20 s pass. Version
 * scenarios serve an edited copy of stubs/bootstrap.json.
 */
package com.rallezo.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.local.dataStore
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.ui.MainViewModel
import com.rallezo.app.vpn.RalleZoService
import com.rallezo.stubs.BackendStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** One test a job, each driving MainActivity against the backend stand-in, as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started by the first launch and kept across restart, so calls made before a restart stay
     * recorded.
     */
    private var backend: BackendStandIn? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so each use builds a new AppStorage over the same application context.
     */
    private val storage get() = AppStorage(RobolectricHost.app)

    @Before
    fun setUp() {
        RobolectricHost.reset()
        LogRepository.clearLogs()
        // Wipes every preference so no key, session or setting carries over between tests.
        runBlocking { RobolectricHost.app.dataStore.edit { it.clear() } }
        RobolectricHost.grantNotifications()
    }

    @After
    fun tearDown() {
        scenario?.close()
        RobolectricHost.reset()
        backend?.close()
    }

    private fun launch(dataFile: File? = null): MainViewModel {
        // A dataFile takes effect only on a test's first launch; later launches reuse the running
        // backend.
        if (backend == null) backend = RobolectricHost.startBackend(dataFile)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        var vm: MainViewModel? = null
        // The same provider and factory on the launched activity yield the instance MainActivity
        // already created, since view models are kept per activity store.
        scenario!!.onActivity { vm = ViewModelProvider(it, MainViewModel.Factory(it.application))[MainViewModel::class.java] }
        return vm!!
    }

    /**
     * A new activity and view model read the persisted state again; the backend keeps running.
     */
    private fun restart(): MainViewModel {
        scenario?.close()
        return launch()
    }

    /** Waits as the host would run: the services the app starts are delivered meanwhile, unless [pump] is off. */
    private fun waitFor(pump: Boolean = true, condition: () -> Boolean) = compose.waitUntil(20_000) {
        if (pump) RobolectricHost.pumpServices()
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) // time passes on the main thread too
        condition()
    }

    private fun waitForText(text: String, substring: Boolean = false, pump: Boolean = true) =
        waitFor(pump) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts matches instead of asserting one, since a name can appear in several places at once.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun dataFile(edit: JsonObject.() -> Unit): File {
        // Parses the shared bootstrap file, applies edit to its JSON tree and writes the result to
        // a temporary file.
        val json = Gson().fromJson(File("stubs/bootstrap.json").readText(), JsonObject::class.java).apply(edit)
        return File.createTempFile("bootstrap", ".json").apply { writeText(json.toString()) }
    }

    /**
     * Example: androidVersions("2.0.0", "2.0.0") overwrites min_version and recommended_version
     * under client_versions.android and keeps the rest of the bootstrap.
     */
    private fun androidVersions(min: String, recommended: String) = dataFile {
        getAsJsonObject("client_versions").getAsJsonObject("android").apply {
            addProperty("min_version", min)
            addProperty("recommended_version", recommended)
        }
    }

    @Test
    fun startShowsSplashThenTheLoadErrorWhenTheBackendDoesNotAnswer() {
        // Port 0 picks a free port; the socket never accepts, so a request to it stays pending and
        // the splash can be checked.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // No launch() here: the API is aimed at the silent socket through this system property,
        // and no backend is started.
        System.setProperty("rallezo.api_base_url", "http://127.0.0.1:${silent.localPort}/")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Загрузка конфигурации…").assertExists()
        // Closing the socket fails the pending bootstrap; Home then appears without any catalog,
        // and the failure is logged.
        silent.close()
        waitForText("Поиск по странам")
        compose.onNodeWithText("Загрузка конфигурации…").assertDoesNotExist()
        assertEquals(0, shown("Netherlands"))
        assertTrue(LogRepository.readLogs().any { it.contains("Bootstrap failed") })
    }

    @Test
    fun startShowsTheBackendCatalogOnHome() {
        val vm = launch()
        waitForText("Germany")
        compose.onNodeWithText("Поиск по странам").assertExists()
        assertEquals(2, shown("Netherlands")) // the header's preview and its catalog card
        compose.onNodeWithText("Frankfurt").assertExists()
        val countries = vm.uiState.value.countries
        // Order is asserted exactly, so any change in sorting countries or servers fails here.
        assertEquals(listOf("Netherlands", "Germany", "Finland"), countries.map { it.name })
        assertEquals(listOf("Frankfurt", "Berlin"), countries[1].servers.map { it.city })
        assertTrue(backend!!.calls.any { it.path == "bootstrap" })
    }

    @Test
    fun availableUpdateIsOfferedAndLaterDismissesIt() {
        // The installed version lies between min 1.0.0 and recommended 9.9.0, so the optional
        // prompt appears, and the later button hides it.
        launch(androidVersions(min = "1.0.0", recommended = "9.9.0"))
        waitForText("Доступно обновление")
        compose.onNodeWithText("Рекомендуется обновить RalleZo до версии 9.9.0.").assertExists()
        compose.onNodeWithText("Позже").performClick()
        compose.onNodeWithText("Доступно обновление").assertDoesNotExist()

        // Once the installed app is at the recommended version, nothing is offered.
        shadowOf(RobolectricHost.app.packageManager).getInternalMutablePackageInfo(RobolectricHost.app.packageName).versionName = "9.9.0"
        // The restarted app gets the same version policy from the same backend; only the installed
        // version differs.
        restart()
        waitForText("Germany")
        compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
    }

    @Test
    fun requiredUpdateOpensTheDownloadPageAndCloseEndsTheApp() {
        // A min_version of 2.0.0 above the installed version makes the update mandatory.
        launch(androidVersions(min = "2.0.0", recommended = "2.0.0"))
        waitForText("Требуется обновление")
        compose.onNodeWithText("Обновить программу").performClick()
        // The update button starts a VIEW intent for the download page.
        val opened = shadowOf(RobolectricHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://rallezo.example/download.html"), opened.data)
        // With a mandatory update, the dismiss button finishes the app through finishAffinity
        // instead of hiding the dialog.
        compose.onNodeWithText("Закрыть").performClick()
        var finishing = false
        scenario!!.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test
    fun activationAsksForAKeyThenShowsTheBackendRefusalAndSavesNothing() {
        val vm = launch()
        waitForText("Germany")
        // The first press with an empty field only asks for a key; single() below proves there is
        // one activate call, from the second press.
        compose.onNodeWithText("Активировать ключ").performClick()
        compose.onNodeWithText("Введите ключ").assertExists()
        compose.onNodeWithText("Ключ").performTextInput("RZ-TEST-0000-0001")
        compose.onNodeWithText("Активировать ключ").performClick()
        waitForText("License key not found")
        // The JSON body must hold the typed key, this device's stored UID and a device_name field.
        val call = backend!!.calls.single { it.path == "license/activate" }
        val deviceUid = runBlocking { storage.getOrCreateDeviceUid() }
        assertTrue(call.body.contains("\"license_key\":\"RZ-TEST-0000-0001\""))
        assertTrue(call.body.contains("\"device_uid\":\"$deviceUid\""))
        assertTrue(call.body.contains("\"device_name\""))
        // The refused key is neither stored nor kept in state, and busy is cleared.
        assertEquals("", runBlocking { storage.readLicenseKey() })
        assertEquals("", vm.uiState.value.savedLicenseKey)
        assertFalse(vm.uiState.value.isBusy)
    }

    @Test
    fun searchFiltersTheCatalogByCountryAndCity() {
        launch()
        waitForText("Germany")
        // Typing fin keeps Finland with Helsinki and drops Germany.
        compose.onNodeWithText("Поиск по странам").performTextInput("fin")
        waitForText("Helsinki")
        assertEquals(0, shown("Germany"))
        assertEquals(1, shown("Netherlands")) // only the header's preview is left
        // The field is found by the text it now holds; appending x makes finx, which matches no
        // country.
        compose.onNodeWithText("fin").performTextInput("x")
        waitFor { shown("Finland") == 0 }
    }

    @Test
    fun settingsApplyTheirRulesAndPersistAcrossARestart() {
        launch()
        waitForText("Germany")
        compose.onNodeWithContentDescription("Настройки").performClick()
        // Switching to English first makes every later label English.
        compose.onNodeWithText("English").performClick()
        waitForText("Settings")
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        // Each switch starts on, so one click turns it off, as the asserts after the restart
        // expect.
        compose.onNodeWithText("Auto reconnect").performScrollTo().performClick()
        compose.onNodeWithText("Debug log").performScrollTo().performClick()
        compose.onNodeWithText("Remember last server").performScrollTo().performClick()
        compose.onNodeWithText("Xray").performScrollTo().performClick()
        waitForText("Android client currently supports WireGuard only.")
        compose.onNodeWithText("WireGuard").performScrollTo().performClick()
        compose.onNodeWithText("HTTPS WS").performScrollTo().performClick()
        waitForText("WireGuard obfuscation is not available in Android yet.")
        compose.onNodeWithText("No obfuscation").performScrollTo().performClick()
        waitFor { runBlocking { storage.readSelectedObfuscationCode() } == "none" } // the last setting has been written

        // Waits for the English search hint before reading the restored state.
        val state = restart().also { waitForText("Search countries") }.uiState.value
        assertEquals("en", state.languageCode)
        assertTrue(state.isDarkTheme)
        assertFalse(state.autoReconnectEnabled)
        assertFalse(state.debugLogEnabled)
        assertFalse(state.rememberLastServerEnabled)
        assertEquals("wireguard", state.selectedTransportCode)
        assertEquals("none", state.selectedObfuscationCode)
    }

    @Test
    fun logsShowRefreshShareAndClear() {
        val vm = launch()
        waitForText("Germany")
        // Opens Logs directly through the view model, not through Settings.
        vm.openScreen(com.rallezo.app.ui.AppScreen.Logs)
        waitForText("Initial load started", substring = true)
        // A line written after the screen opened shows up once refresh is pressed.
        LogRepository.log("marker line for refresh")
        compose.onNodeWithText("Обновить").performClick()
        waitForText("marker line for refresh", substring = true)
        compose.onNodeWithText("Поделиться").performClick()
        // Sharing starts a chooser whose wrapped intent carries the log as a content URI from the
        // app's FileProvider.
        val chooser = shadowOf(RobolectricHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals("com.rallezo.app.fileprovider", stream.authority)
        compose.onNodeWithText("Очистить").performClick()
        // After clearing, the startup line is gone from both the screen and the state.
        waitFor { compose.onAllNodesWithText("Initial load started", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(vm.uiState.value.logs.isEmpty())
    }

    @Test
    fun topBarAndSettingsNavigateBetweenHomeSettingsAndLogs() {
        launch()
        waitForText("Germany")
        // The settings icon, then the logs button at the end of Settings, then the back icon,
        // which returns to Home's search field.
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitForText("Язык")
        compose.onNodeWithText("Логи").performScrollTo().performClick()
        waitForText("Обновить")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Поиск по странам")
    }

    private fun seedSavedConnection() = runBlocking {
        // A connection saved one minute ago plus an active session (token session-token-1, session
        // 7, server 21), so launch restores a connected state.
        storage.saveConnectedState(true, System.currentTimeMillis() - 60_000)
        storage.saveActiveSession("session-token-1", 7, 21, "2026-12-10 10:00:00")
    }

    @Test
    fun restoredConnectionIsEndedWhenTheBackendNoLongerKnowsTheSession() {
        seedSavedConnection()
        val vm = launch()
        // The backend does not know session-token-1: the test expects two session/stop calls, then
        // a disconnected state with the service stopped.
        waitFor { backend!!.calls.count { it.path == "session/stop" } == 2 }
        waitFor { !vm.uiState.value.isConnected && RobolectricHost.runningService(RalleZoService::class.java) == null }
        // The restored token is the one sent in the first heartbeat.
        val heartbeat = backend!!.calls.first { it.path == "session/heartbeat" }
        assertTrue(heartbeat.body.contains("\"session_token\":\"session-token-1\""))
        assertEquals(2, backend!!.calls.count { it.path == "session/stop" })
        val state = vm.uiState.value
        // The server-stopped message, the error text on screen, a cleared connected flag and no
        // notification are all expected.
        assertEquals("Сессия остановлена сервером", state.systemMessage)
        compose.onNodeWithText(state.errorText!!).assertExists()
        assertFalse(runBlocking { storage.readConnected() })
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun notificationDisconnectActionRunsTheDisconnectSequence() {
        seedSavedConnection()
        val vm = launch()
        // pump=false keeps started services undelivered while the catalog loads.
        waitForText("Germany", pump = false)
        backend!!.close() // the monitor's heartbeat now fails: the tunnel is kept
        backend = null
        // Expects the backend-unavailable message while the connection stays up, as the monitor
        // keeps the tunnel on failed heartbeats.
        waitFor { vm.uiState.value.systemMessage.startsWith("Backend временно недоступен") }
        assertTrue(vm.uiState.value.isConnected)
        val action = notifications().single().notification.actions.single()
        assertEquals("Отключить", action.title.toString())
        // Delivers the action's saved intent to the service as a tap would.
        RobolectricHost.deliver(shadowOf(action.actionIntent).savedIntent)
        // The full sequence must follow: disconnected, service gone, the stopped message, no saved
        // token, no notification and the completion log line.
        waitFor { !vm.uiState.value.isConnected && RobolectricHost.runningService(RalleZoService::class.java) == null }
        assertEquals("Сессия остановлена.", vm.uiState.value.systemMessage)
        // A blank token is turned into null so an empty token passes assertNull.
        assertNull(runBlocking { storage.readActiveSession() }.sessionToken.ifBlank { null })
        assertTrue(notifications().isEmpty())
        assertNotNull(LogRepository.readLogs().firstOrNull { it.contains("Disconnect sequence completed: reason=notification_disconnect") })
    }

    /**
     * The notifications currently posted, read through the shadow NotificationManager.
     */
    private fun notifications() =
        shadowOf(RobolectricHost.app.getSystemService(NotificationManager::class.java)).activeNotifications.toList()
}
