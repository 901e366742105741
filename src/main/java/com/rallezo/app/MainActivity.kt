/*
 * Hosts the whole app in one activity: it initialises logging, gets MainViewModel from its
 * factory, and renders RalleZoApp inside RalleZoTheme, whose dark mode follows the view model's
 * state.
 */
package com.rallezo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.ui.MainViewModel
import com.rallezo.app.ui.RalleZoApp
import com.rallezo.app.ui.theme.RalleZoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view model is obtained, so LogRepository is set up for anything logged
        // while the view model is created.
        LogRepository.init(applicationContext)
        val vm = ViewModelProvider(this, MainViewModel.Factory(application))[MainViewModel::class.java]
        setContent {
            val state by vm.uiState.collectAsState()
            RalleZoTheme(darkTheme = state.isDarkTheme) {
                RalleZoApp(vm)
            }
        }
    }
}
