/*
 * Root composable that picks the screen to show from the view model's UI state and puts connection
 * actions behind the notification and VPN permissions. A connect tap goes through
 * requestPermissionThen. If a permission is missing, it hands a deferred action to the view model
 * and launches the system request. The launcher callbacks then either run that pending action or
 * clear it. A granted notification permission leads into the VPN consent check through
 * pendingPermissionAction, so a first connection can show two system prompts in a row before the
 * stored action runs. An update dialog can be laid over whichever main screen is showing.
 */
package com.rallezo.app.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.core.content.ContextCompat
import com.rallezo.app.ui.screens.HomeScreen
import com.rallezo.app.ui.screens.LoginScreen
import com.rallezo.app.ui.screens.LogsScreen
import com.rallezo.app.ui.screens.SettingsScreen
import com.rallezo.app.ui.screens.SplashScreen

@Composable
fun RalleZoApp(vm: MainViewModel) {
    // Each new state emitted by the view model recomposes the whole tree below.
    val state by vm.uiState.collectAsState()
    val text = uiText(state.languageCode)
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current

    // Continues the connection flow once the notification permission has been granted.
    var pendingPermissionAction: () -> Unit = remember { {} }

    // RESULT_OK means the user accepted the system VPN consent dialog, so the action the view
    // model stored earlier can now run.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        if (activityResult.resultCode == Activity.RESULT_OK) {
            vm.runPendingConnectionAction()
        } else {
            vm.clearPendingConnectionAction()
            // The message language is chosen inline: only the code "en" gets English, and every
            // other code gets the Russian text.
            Toast.makeText(
                context,
                if (state.languageCode == "en") {
                    "VPN permission is required to connect."
                } else {
                    "Для подключения нужно разрешение VPN."
                },
                Toast.LENGTH_LONG
            ).show()
        }
    }

    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // By the time this callback fires, pendingPermissionAction holds the lambda assigned
            // below, so a granted notification permission moves on to the VPN consent check rather
            // than connecting at once.
            pendingPermissionAction()
        } else {
            // A refusal drops the stored action, so a later grant cannot start a connection the
            // user did not ask for again.
            vm.clearPendingConnectionAction()
            Toast.makeText(
                context,
                text.notificationPermissionRequired,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // This is assigned after both launchers exist because it needs vpnPermissionLauncher.
    // VpnService.prepare returns null when consent was already given, and in that case the stored
    // action runs at once.
    pendingPermissionAction = {
        val intent = VpnService.prepare(context)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            vm.runPendingConnectionAction()
        }
    }

    // Runs the action when notification and VPN permissions are in place; otherwise defers it and asks for the missing one.
    fun requestPermissionThen(action: () -> Unit, deferredAction: () -> Unit) {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so the check only
        // applies from TIRAMISU up.
        val needsNotificationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (needsNotificationPermission) {
            // The action is stored before the launch so that the view model already holds it when
            // the permission result arrives.
            deferredAction()
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // A non-null intent means VPN consent is still needed. Null means this app is already
        // prepared and may connect directly.
        val intent = VpnService.prepare(context)
        if (intent != null) {
            deferredAction()
            vpnPermissionLauncher.launch(intent)
        } else {
            action()
        }
    }

    // While loading, only the splash screen is shown, with no Scaffold or top bar.
    if (state.isLoading) {
        SplashScreen(state.languageCode)
        return
    }

    // An unauthorized user always sees the login screen outside the Scaffold, whatever
    // currentScreen says.
    if (!state.isAuthorized) {
        LoginScreen(
            state = state,
            onLicenseChanged = vm::updateLicenseInput,
            onActivate = vm::activateKey
        )
        return
    }

    // The Splash and Login branches below are only reached when currentScreen names them after
    // authorization, and they get no top bar.
    val showTopBar = state.currentScreen == AppScreen.Home || state.currentScreen == AppScreen.Settings || state.currentScreen == AppScreen.Logs

    Scaffold(
        topBar = {
            if (showTopBar) {
                TopAppBar(
                    title = {
                        RalleZoLogo()
                    },
                    navigationIcon = topBarNavigationIcon(vm, state),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                )
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(innerPadding)
        ) {
            when (state.currentScreen) {
                AppScreen.Splash -> SplashScreen(state.languageCode)
                AppScreen.Login -> LoginScreen(state, vm::updateLicenseInput, vm::activateKey)
                AppScreen.Home -> HomeScreen(
                    state = state,
                    onConnect = {
                        if (state.isConnected) vm.toggleMainConnection() else requestPermissionThen(vm::toggleMainConnection, vm::deferMainConnectionAction)
                    },
                    onServerToggle = { serverId ->
                        if (state.isConnected) vm.toggleServer(serverId) else requestPermissionThen({ vm.toggleServer(serverId) }, { vm.deferServerConnectionAction(serverId) })
                    },
                    onSelectServer = vm::selectServer,
                    onLicenseChange = vm::updateLicenseInput,
                    onActivate = vm::activateKey,
                    onSearchChange = vm::updateSearchQuery
                )
                AppScreen.Settings -> SettingsScreen(
                    state = state,
                    onShowLogs = { vm.openScreen(AppScreen.Logs) },
                    onUnlinkKey = vm::unlinkKey,
                    onLicenseChange = vm::updateLicenseInput,
                    onActivate = vm::activateKey,
                    onSetLanguage = vm::setLanguage,
                    onSetDarkTheme = vm::setDarkTheme,
                    onSetAutoReconnect = vm::setAutoReconnect,
                    onSetDebugLog = vm::setDebugLog,
                    onSetRememberLastServer = vm::setRememberLastServer,
                    onSetTransport = vm::setTransport,
                    onSetObfuscation = vm::setObfuscation
                )
                AppScreen.Logs -> LogsScreen(state, vm::refreshLogs, vm::clearLogs)
            }

            // The dialog is drawn inside the Box after the screen, so it sits on top of the
            // current screen.
            if (state.showUpdatePrompt) {
                val updateUrl = buildString {
                    // Surrounding spaces and trailing slashes are removed first, so a site URL
                    // ending in "/ " still gives exactly one slash before "download.html". A blank
                    // URL falls back to the built-in default site.
                    val base = state.config.siteUrl.trim().trimEnd('/').ifBlank { "https://vpn-site.example" }
                    append(base)
                    append("/download.html")
                }
                // When an update is mandatory, onDismissRequest does nothing, so a back press or a
                // tap outside cannot close the dialog.
                AlertDialog(
                    onDismissRequest = { if (!state.isMandatoryUpdateRequired) vm.dismissUpdatePrompt() },
                    confirmButton = updateConfirmButton(uriHandler, updateUrl, text),
                    dismissButton = updateDismissButton(state, context, vm, text),
                    title = updateDialogTitle(text, state),
                    text = updateDialogText(text, state)
                )
            }
        }
    }
}
