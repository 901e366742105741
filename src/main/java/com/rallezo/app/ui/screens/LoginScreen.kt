/*
 * Renders the activation screen as a padded column centred vertically: logo, key field with its
 * button, then any error. It keeps no state of its own. It shows MainUiState and sends edits and
 * clicks through the callbacks, and its key fields are shared with Settings.
 */
package com.rallezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rallezo.app.ui.MainUiState
import com.rallezo.app.ui.RalleZoLogo
import com.rallezo.app.ui.uiText

@Composable
fun LoginScreen(
    state: MainUiState,
    onLicenseChanged: (String) -> Unit,
    onActivate: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, androidx.compose.ui.Alignment.CenterVertically),
    ) {
        RalleZoLogo()
        KeyActivationFields(state, onLicenseChanged, onActivate)
        // Shown only while errorText is non-null.
        state.errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The key field and its Activate button (Checking… while busy), shared with Settings. */
@Composable
internal fun KeyActivationFields(state: MainUiState, onLicenseChanged: (String) -> Unit, onActivate: () -> Unit) {
    // Labels follow the state's language code on every recomposition.
    val text = uiText(state.languageCode)
    OutlinedTextField(
        value = state.licenseInput,
        onValueChange = onLicenseChanged,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(text.keyPlaceholder) },
        singleLine = true,
    )
    // While isBusy the button is disabled and shows the checking label, so activation cannot be
    // started twice.
    Button(onClick = onActivate, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
        Text(if (state.isBusy) text.checking else text.activateKey)
    }
}
