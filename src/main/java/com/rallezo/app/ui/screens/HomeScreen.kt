/*
 * Renders the main screen: a header card for the server being previewed, a scrolling list of
 * countries under a search field, and a bottom panel. The bottom panel holds either a key-entry
 * form or the connect button with license details. HomeScreen reads everything from one
 * MainUiState and sends user actions out only through its callback lambdas. Its own state is a
 * per-country expansion flag and a ticking clock. rememberConnectedLabel turns the connection
 * start time into a live HH:MM:SS label, and shouldShowRenewButton with remainingDays decides from
 * the license status whether a renewal button appears.
 */
package com.rallezo.app.ui.screens

import android.text.method.LinkMovementMethod
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.rallezo.app.data.model.CountryUi
import com.rallezo.app.ui.MainUiState
import com.rallezo.app.ui.SelectedServerUi
import com.rallezo.app.ui.uiText
import com.rallezo.app.ui.theme.BorderLight
import com.rallezo.app.ui.theme.BrandBlueDark
import com.rallezo.app.ui.theme.BrandGray
import com.rallezo.app.ui.theme.BrandGreen
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlinx.coroutines.delay

/**
 * Each value on screen comes from state, and edits, clicks and switch changes leave only through
 * the callbacks. Nothing changes visibly until the caller feeds an updated state back in.
 */
@Composable
fun HomeScreen(
    state: MainUiState,
    onConnect: () -> Unit,
    onServerToggle: (Int) -> Unit,
    onSelectServer: (Int) -> Unit,
    onLicenseChange: (String) -> Unit,
    onActivate: () -> Unit,
    onSearchChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Falls back to a default SelectedServerUi when previewServer() returns null, so the header
    // always has an object to read its fields from.
    val selectedServer = state.previewServer() ?: SelectedServerUi()
    // A non-blank saved key counts as activated. This single flag picks between the key form and
    // the connect controls at the bottom, and through canOperateServers it also gates every
    // country card.
    val isLicenseActivated = state.savedLicenseKey.isNotBlank()
    val uriHandler = LocalUriHandler.current
    val errorText = state.errorText
    val visibleCountries = state.filteredCountries()
    val text = uiText(state.languageCode)
    val canOperateServers = isLicenseActivated
    // While connectedSinceMillis is positive, the helper updates its own clock state about once a
    // second, so this screen recomposes on that tick.
    val connectedLabel = rememberConnectedLabel(state.connectedSinceMillis, text.connectedFor)
    val accentColor = if (state.isDarkTheme) BrandBlueDark else BrandGreen
    // Branch order decides the label: a busy check wins even while connected, then connected, then
    // a locally expired license. For example, isBusy=false, isConnected=false and
    // licenseExpiredLocally=true gives the check-key label.
    val buttonText = when {
        state.isBusy -> text.checking
        state.isConnected -> text.disconnect
        // Only the code "en" gets the English text here; any other language code gets the Russian
        // string directly, not one from the uiText bundle.
        state.licenseExpiredLocally -> if (state.languageCode == "en") "Check key" else "Проверить ключ"
        else -> text.connect
    }
    // While connected the button turns gray, because pressing it disconnects; otherwise it uses
    // the theme accent.
    val buttonColor = if (state.isConnected) BrandGray else accentColor

    // The Box stacks the bottom panel over the scrolling column. The panel is aligned to the
    // bottom and painted with the background color, so list content passes under it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp)
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundFlag(selectedServer.flag)
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = selectedServer.countryName,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = selectedServer.city.ifEmpty { selectedServer.name },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 15.sp
                                )
                                // The arrow here is only a hint, since this header row has no
                                // click handler. It appears when the server has a city, nothing is
                                // connected and a key is saved.
                                if (selectedServer.city.isNotEmpty() && !state.isConnected && state.savedLicenseKey.isNotBlank()) {
                                    Spacer(modifier = Modifier.padding(horizontal = 4.dp))
                                    Text(
                                        text = "▾",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        }

                        // Because onCheckedChange is null, this switch only mirrors isConnected
                        // and does not respond to taps.
                        Switch(
                            checked = state.isConnected,
                            onCheckedChange = null,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = accentColor,
                                uncheckedThumbColor = BrandGray,
                                uncheckedTrackColor = Color(0xFFE1E6EE)
                            )
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(CircleShape)
                            .background(Color(0xFFF8FAFF))
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Language,
                            contentDescription = null,
                            tint = accentColor,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Shows the address and transport code joined with a colon, straight from
                        // the previewed server.
                        Text(
                            text = "${selectedServer.publicIp}:${selectedServer.defaultTransportCode}",
                            color = accentColor,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Icon(
                            imageVector = Icons.Default.Shield,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(15.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // A fixed label that does not depend on state.
                        Text(
                            text = "AES-256-GCM",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = connectedLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // weight(1f) gives the list whatever height remains after the header card, so it
            // scrolls instead of pushing the bottom panel off screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The search field is the first list item, so it scrolls away together with the
                // countries.
                item {
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = onSearchChange,
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        trailingIcon = {
                            Icon(
                                imageVector = Icons.Default.Tune,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        placeholder = { Text(text.searchCountries) }
                    )
                }

                // The rows come from state.filteredCountries(), so searchQuery affects them only
                // through MainUiState. No item key is given, so rows are matched to list
                // positions.
                items(visibleCountries) { country ->
                    CountryServerCard(
                        country = country,
                        currentServerId = state.selectedServerId,
                        isConnected = state.isConnected,
                        canToggle = canOperateServers,
                        isDarkTheme = state.isDarkTheme,
                        onToggleServer = onServerToggle,
                        onSelectServer = onSelectServer
                    )
                }

                // This trailing space lets the last card scroll clear of the overlaid bottom
                // panel. Its height is fixed rather than measured from the panel.
                item {
                    Spacer(modifier = Modifier.height(100.dp))
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Without a saved key the activation form is shown. As soon as savedLicenseKey becomes
            // non-blank, the form is replaced by the connect controls.
            if (!isLicenseActivated) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        OutlinedTextField(
                            value = state.licenseInput,
                            onValueChange = onLicenseChange,
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(text.keyPlaceholder) },
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // The button is disabled while busy so activation cannot be triggered
                        // twice, and its label switches to the checking text at the same moment.
                        Button(
                            onClick = onActivate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            enabled = !state.isBusy,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accentColor,
                                contentColor = Color.White
                            )
                        ) {
                            Icon(Icons.Default.Lock, contentDescription = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(if (state.isBusy) text.checking else text.activateKey)
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        // Opens the configured site only when siteUrl is non-blank. With a blank
                        // URL the button still shows but a tap does nothing.
                        OutlinedButton(
                            onClick = {
                                if (state.config.siteUrl.isNotBlank()) {
                                    uriHandler.openUri(state.config.siteUrl)
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = Color.Transparent,
                                contentColor = MaterialTheme.colorScheme.onSurface
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight)
                        ) {
                            Text(text.renewOnSite)
                        }
                        // Error text appears in whichever branch is active: under the form here,
                        // or under the connect controls below.
                        if (errorText != null) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = errorText,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            } else {
                // One button serves connect, disconnect and key check. The label only reflects
                // state, and onConnect decides which action actually runs.
                Button(
                    onClick = onConnect,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = !state.isBusy,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = buttonColor,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = buttonText,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 17.sp
                    )
                }

                // The renewal button appears for trials, and for other plans when 0 to 6 days
                // remain; see shouldShowRenewButton.
                if (shouldShowRenewButton(state)) {
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            if (state.config.siteUrl.isNotBlank()) {
                                uriHandler.openUri(state.config.siteUrl)
                            }
                        },
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = MaterialTheme.colorScheme.onSurface
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight)
                    ) {
                        Text(text.renewOnSite)
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))

                // daysLeftText is shown exactly as given, and a blank value hides the whole line.
                val daysLeftText = state.licenseStatus.daysLeftText
                if (daysLeftText.isNotBlank()) {
                    // The plan code picks the prefix. For "trial" in English this gives "TRIAL
                    // (Left: X)". Any other code, including an empty one, uses the bundle's
                    // leftPrefix followed by the text.
                    val prefix = when (state.licenseStatus.planTypeCode) {
                        "trial" -> {
                            if (state.languageCode == "en") "TRIAL (Left: $daysLeftText)"
                            else "TRIAL (Осталось: $daysLeftText)"
                        }
                        "vip" -> {
                            // English VIP text reuses leftPrefix in lower case. If leftPrefix were
                            // "Left", the result would be "VIP (left X)".
                            if (state.languageCode == "en") "VIP (${text.leftPrefix.lowercase()} $daysLeftText)"
                            else "VIP (осталось $daysLeftText)"
                        }
                        else -> "${text.leftPrefix} $daysLeftText"
                    }
                    Text(
                        text = prefix,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // A non-blank systemMessage is shown as small text under the license line.
                if (state.systemMessage.isNotBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = state.systemMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (errorText != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = errorText,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * Builds the "connected for" label. format is used as a String.format pattern with one string
 * argument, the HH:MM:SS timer.
 */
@Composable
private fun rememberConnectedLabel(connectedSinceMillis: Long, format: String): String {
    // The clock is keyed on connectedSinceMillis, so a new start time resets it to the current
    // time at once instead of reusing a stale value.
    val nowMillis = remember(connectedSinceMillis) { mutableLongStateOf(System.currentTimeMillis()) }

    // The effect restarts whenever the start time changes, and the old loop is cancelled. A value
    // of 0 or less skips the loop, so the clock stops ticking.
    LaunchedEffect(connectedSinceMillis) {
        // The condition reads the captured parameter, which is fixed for this run of the effect.
        // The loop therefore ends only when the effect is cancelled, either by a key change or by
        // leaving composition.
        while (connectedSinceMillis > 0L) {
            nowMillis.longValue = System.currentTimeMillis()
            // Each one-second tick writes nowMillis, and that write triggers recomposition of the
            // label.
            delay(1000)
        }
    }

    // A start time of 0 or less is treated as not connected and shows a zero timer.
    if (connectedSinceMillis <= 0L) {
        return String.format(format, "00:00:00")
    }

    // A negative gap, such as a start time ahead of the device clock, is clamped to 0. Example:
    // 3,725,000 ms elapsed gives 3725 s, hours 1, minutes 125/60=2 and seconds 5, so the label
    // reads "01:02:05". Hours do not wrap at 24, so 26 hours reads "26:00:00".
    val elapsedSeconds = ((nowMillis.longValue - connectedSinceMillis).coerceAtLeast(0L)) / 1000L
    val hours = elapsedSeconds / 3600
    val minutes = (elapsedSeconds % 3600) / 60
    val seconds = elapsedSeconds % 60
    val timer = "%02d:%02d:%02d".format(hours, minutes, seconds)
    return String.format(format, timer)
}

private fun shouldShowRenewButton(state: MainUiState): Boolean {
    // Without a saved key the activation form is showing, and it carries its own renew button.
    if (state.savedLicenseKey.isBlank()) return false

    val planCode = state.licenseStatus.planTypeCode
    // Trials show the button regardless of how much time remains.
    if (planCode == "trial") return true

    val daysLeft = remainingDays(
        remainingSeconds = state.licenseStatus.remainingSeconds,
        expiresAt = state.licenseStatus.expiresAt
    )

    // Int.MAX_VALUE, which means the expiry is unknown, falls outside this range and hides the
    // button, while an expired license (0) shows it. Example: 518,400 remaining seconds is 6 days
    // and shows the button; 604,800 seconds is 7 days and hides it.
    return daysLeft in 0..6
}

/**
 * Counts whole days left. It prefers remainingSeconds, falls back to parsing expiresAt, and
 * returns Int.MAX_VALUE when neither gives an answer.
 */
private fun remainingDays(remainingSeconds: Long?, expiresAt: String?): Int {
    remainingSeconds?.let {
        // A non-null remainingSeconds wins even when expiresAt is set. Partial days round up:
        // 90,000 s / 86,400 is about 1.04, which gives 2. Zero or a negative value gives 0.
        return if (it > 0L) ceil(it / 86_400.0).toInt() else 0
    }

    val raw = expiresAt?.trim().orEmpty()
    // A missing or blank expiry counts as unknown.
    if (raw.isBlank()) return Int.MAX_VALUE

    return try {
        // Not ISO-8601: read the first 19 chars as a plain UTC timestamp
        val parsed = runCatching { Instant.parse(raw) }.getOrNull() ?: run {
            // Normalizing turns the T into a space, cuts at the first '+' or 'Z', and keeps 19
            // characters. So "yyyy-MM-ddTHH:mm:ss+03:00" becomes "yyyy-MM-dd HH:mm:ss" and its
            // clock time is read as UTC, ignoring the offset. Input shorter than 19 characters
            // fails the pattern.
            val normalized = raw
                .replace('T', ' ')
                .substringBefore('+')
                .substringBefore('Z')
                .take(19)

            val pattern = "yyyy-MM-dd HH:mm:ss"
            LocalDateTime.parse(normalized, DateTimeFormatter.ofPattern(pattern))
                .toInstant(ZoneOffset.UTC)
        }

        // The difference is measured against the device clock in seconds and rounds up partial
        // days in the same way as above.
        val diff = parsed.epochSecond - Instant.now().epochSecond
        if (diff <= 0L) 0 else ceil(diff / 86_400.0).toInt()
    } catch (e: Throwable) {
        Int.MAX_VALUE
    }
}

/**
 * Draws the flag text centered in a 36dp circle. The 42sp glyph is larger than the box, so the
 * clip crops it to fill the circle.
 */
@Composable
private fun RoundFlag(value: String) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(value, fontSize = 42.sp, lineHeight = 42.sp)
    }
}

/**
 * Shows one country card with a header row for its current server. A tap on the city opens the
 * other servers of that country, and the switch toggles the shown server.
 */
@Composable
private fun CountryServerCard(
    country: CountryUi,
    currentServerId: Int,
    isConnected: Boolean,
    canToggle: Boolean,
    isDarkTheme: Boolean,
    onToggleServer: (Int) -> Unit,
    onSelectServer: (Int) -> Unit
) {
    // A country without servers renders nothing
    val selectedServer = country.servers.firstOrNull { it.id == currentServerId }
        ?: country.servers.firstOrNull()
        ?: return
    // The switch is on only when connected and this card holds the current server, so every other
    // card shows off during a connection.
    val active = isConnected && currentServerId == selectedServer.id
    // The flag is keyed on country.id, so it resets to closed when a different country takes this
    // position in the list.
    var expanded by remember(country.id) { mutableStateOf(false) }
    val accentColor = if (isDarkTheme) BrandBlueDark else BrandGreen
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RoundFlag(country.flag)
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = country.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = if (country.servers.size > 1 && !isConnected && canToggle) {
                            Modifier.clickable { expanded = !expanded }
                        } else {
                            Modifier
                        }
                    ) {
                        Text(
                            text = selectedServer.city,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp
                        )
                        // The arrow appears for any country with more than one server, even when a
                        // tap cannot open the list.
                        if (country.servers.size > 1) {
                            Spacer(modifier = Modifier.padding(horizontal = 4.dp))
                            Text(
                                text = if (expanded) "▴" else "▾",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                // The switch reports the server shown in the header. checked comes from the
                // parameters, so it moves only after the caller updates state. The canToggle check
                // inside matches the enabled flag.
                Switch(
                    checked = active,
                    onCheckedChange = {
                        if (canToggle) {
                            onToggleServer(selectedServer.id)
                        }
                    },
                    enabled = canToggle,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = accentColor,
                        uncheckedThumbColor = BrandGray,
                        uncheckedTrackColor = Color(0xFFE4E8EE),
                        uncheckedBorderColor = Color(0xFFE4E8EE),
                        disabledUncheckedThumbColor = Color(0xFF9AA7B3),
                        disabledUncheckedTrackColor = Color(0xFFE4E8EE),
                        disabledUncheckedBorderColor = Color(0xFFE4E8EE)
                    )
                )
            }

            // The open list shows every server except the one in the header. Picking one reports
            // it and closes the list. Once the caller makes it currentServerId, it moves to the
            // header and leaves the list.
            if (expanded && country.servers.size > 1) {
                country.servers.filter { it.id != selectedServer.id }.forEach { server ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isConnected && canToggle) {
                                onSelectServer(server.id)
                                expanded = false
                            }
                            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = server.city,
                            color = if (isConnected) {
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows HTML in a platform TextView so that links can be tapped. The factory builds the view once,
 * and the update block re-parses html in legacy mode and sets it as the view's text.
 */
@Composable
private fun HtmlMessage(html: String) {
    val context = LocalContext.current
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = {
            android.widget.TextView(context).apply {
                // LinkMovementMethod makes the link spans in the parsed text react to taps.
                setMovementMethod(LinkMovementMethod.getInstance())
                setLinksClickable(true)
                textSize = 16f
                // The text color is a fixed value and does not follow the Compose theme.
                setTextColor(android.graphics.Color.parseColor("#5A657A"))
            }
        },
        update = {
            it.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    )
}
