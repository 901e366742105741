/*
 * Returns a composable lambda for the top bar's navigation slot, choosing its button from the
 * state passed in; clicks only ask the view model to open a screen.
 */
package com.rallezo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The top bar's navigation icon: Settings from Home, elsewhere back to Home. */
internal fun topBarNavigationIcon(vm: MainViewModel, state: MainUiState): @Composable () -> Unit = {
    if (state.currentScreen == AppScreen.Home) {
        IconButton(onClick = { vm.openScreen(AppScreen.Settings) }) {
            Icon(Icons.Default.Settings, contentDescription = uiText(state.languageCode).settings)
        }
    } else {
        IconButton(onClick = { vm.openScreen(AppScreen.Home) }) {
            // Only the exact code "en" gives English here; every other code gets the Russian label
            // rather than a text-bundle string.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = if (state.languageCode == "en") "Back" else "Назад")
        }
    }
}
