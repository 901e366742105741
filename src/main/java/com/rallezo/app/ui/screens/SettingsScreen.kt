/*
 * Renders Settings as one scrolling column of bordered cards. It keeps no state: each choice and
 * switch shows a MainUiState field and reports a change through one callback with the new value or
 * code. Saving and any checks belong to the caller. Radio rows and switch rows come from private
 * helpers that make the whole row the touch target.
 */
package com.rallezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rallezo.app.ui.MainUiState
import com.rallezo.app.ui.theme.BorderLight
import com.rallezo.app.ui.uiText

@Composable
fun SettingsScreen(
    state: MainUiState,
    onShowLogs: () -> Unit,
    onUnlinkKey: () -> Unit,
    onLicenseChange: (String) -> Unit,
    onActivate: () -> Unit,
    onSetLanguage: (String) -> Unit,
    onSetDarkTheme: (Boolean) -> Unit,
    onSetAutoReconnect: (Boolean) -> Unit,
    onSetDebugLog: (Boolean) -> Unit,
    onSetRememberLastServer: (Boolean) -> Unit,
    onSetTransport: (String) -> Unit,
    onSetObfuscation: (String) -> Unit,
) {
    // Labels come from the state's language code, so switching to English relabels this screen on
    // the next recomposition.
    val text = uiText(state.languageCode)
    // Read during composition so the site and mail buttons can open URIs from their click
    // handlers.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text.settings, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Errors and the system message sit above the cards; a blank message takes no space.
        state.errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        if (state.systemMessage.isNotBlank()) {
            Text(state.systemMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        SettingsCard(text.language) {
            // Any code other than "en" marks Russian, so exactly one of the two rows is selected
            // even for an unknown code.
            Choice(text.russian, state.languageCode != "en") { onSetLanguage("ru") }
            Choice(text.english, state.languageCode == "en") { onSetLanguage("en") }
        }
        SettingsCard(text.theme) {
            Choice(text.lightTheme, !state.isDarkTheme) { onSetDarkTheme(false) }
            Choice(text.darkTheme, state.isDarkTheme) { onSetDarkTheme(true) }
        }
        // A null title makes SettingsCard omit the heading, giving the three switches an untitled
        // card.
        SettingsCard(null) {
            SwitchRow(text.autoReconnect, state.autoReconnectEnabled, onSetAutoReconnect)
            SwitchRow(text.debugLog, state.debugLogEnabled, onSetDebugLog)
            SwitchRow(text.rememberLastServer, state.rememberLastServerEnabled, onSetRememberLastServer)
        }
        SettingsCard(text.connectionType) {
            // Each pair is a stored code and its label. A row is marked only when the selected
            // code equals its code, so an unknown code marks none, and a tap sends the code, not
            // the label.
            listOf("auto" to text.autoTransport, "wireguard" to text.wireGuard, "openvpn" to text.openVpnTcp, "xray" to text.xray)
                .forEach { (code, label) -> Choice(label, state.selectedTransportCode == code) { onSetTransport(code) } }
        }
        SettingsCard(text.obfuscation) {
            listOf("auto" to text.autoObfuscation, "none" to text.noObfuscation, "https_ws" to text.httpsWs)
                .forEach { (code, label) -> Choice(label, state.selectedObfuscationCode == code) { onSetObfuscation(code) } }
        }
        SettingsCard(text.currentKey) {
            // Shows the masked form from the license status, never the raw saved key.
            Text(state.licenseStatus.keyMasked)
            // With a saved key the card offers unlinking; without one it shows the same key field
            // and activate button as LoginScreen.
            if (state.savedLicenseKey.isNotBlank()) {
                OutlinedButton(onClick = onUnlinkKey, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text(text.unlinkKey) }
            } else {
                KeyActivationFields(state, onLicenseChange, onActivate)
            }
        }
        SettingsCard(text.currentApi) { Text(state.config.apiBaseUrl, fontSize = 13.sp) }
        SettingsCard(text.site) {
            OutlinedButton(onClick = { uriHandler.openUri(state.config.siteUrl) }, modifier = Modifier.fillMaxWidth()) { Text(text.openSite) }
        }
        SettingsCard(text.support) {
            // The mailto: prefix makes the URI handler open a mail composer; the button is
            // labelled with the address itself.
            OutlinedButton(onClick = { uriHandler.openUri("mailto:${state.config.supportEmail}") }, modifier = Modifier.fillMaxWidth()) {
                Text(state.config.supportEmail)
            }
        }
        // The logs button exists only when config enables it; this screen offers no other way to
        // Logs.
        if (state.config.openLogsButtonEnabled) {
            Button(onClick = onShowLogs, modifier = Modifier.fillMaxWidth()) { Text(text.logs) }
        }
    }
}

@Composable
private fun SettingsCard(title: String?, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The heading is drawn only when title is non-null, above the content rows.
            title?.let { Text(it, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface) }
            content()
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // selectable makes the whole row the click target with radio semantics. The RadioButton gets a
    // null onClick, so it only draws the state and a tap is handled once.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row passes the flipped value to onChange; the Switch's null handler keeps
    // one tap from toggling twice.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the row, pushing the switch to the end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
