/*
 * Shows the app's log lines with buttons to refresh, share or clear them, and labels them in
 * English or Russian by state.languageCode. Refresh and clear only call the caller's callbacks,
 * and the log lines come only from state.logs. Share is handled here:
 * LogRepository.createShareFile supplies a URI, which goes out through an ACTION_SEND chooser with
 * read access granted. Any failure is written back to the log and shown to the user as a toast.
 */
package com.rallezo.app.ui.screens

import android.content.ClipData
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.rallezo.app.logging.LogRepository
import com.rallezo.app.ui.MainUiState
import com.rallezo.app.ui.uiText

/**
 * Holds no state of its own, so the caller must update state.logs after onRefresh or onClear runs
 * for the list to change.
 */
@Composable
fun LogsScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onClear: () -> Unit,
) {
    // The bundle gives the heading and chooser title, while the button and toast texts are picked
    // inline from the language code.
    val bundle = uiText(state.languageCode)
    // Read during composition because the onClick lambdas run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(bundle.logs, style = MaterialTheme.typography.headlineMedium)
        // Each button gets weight(1f), so the three split the row width equally.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRefresh, modifier = Modifier.weight(1f)) { Text(if (state.languageCode == "en") "Refresh" else "Обновить") }
            Button(
                onClick = {
                    val shareUri = LogRepository.createShareFile()
                    if (shareUri == null) {
                        // A null URI means no file could be shared, so only a toast is shown and
                        // no intent is built.
                        Toast.makeText(
                            context,
                            if (state.languageCode == "ru") "Файл лога недоступен" else "Log file is unavailable",
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        // The URI goes in both as EXTRA_STREAM and as ClipData, so the
                        // read-permission flag covers it for the receiving app.
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/octet-stream"
                            putExtra(Intent.EXTRA_STREAM, shareUri)
                            clipData = ClipData.newUri(context.contentResolver, "RalleZo Android log", shareUri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Any exception from building or starting the chooser is caught, so the
                        // screen shows a toast instead of crashing.
                        runCatching {
                            val chooser = Intent.createChooser(intent, bundle.shareLog).apply {
                                // NEW_TASK lets the chooser start even when this context is not an
                                // Activity.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            ContextCompat.startActivity(context, chooser, null)
                        }.onFailure {
                            // The failure is written to the same log the screen shows, so it
                            // appears after the next refresh.
                            LogRepository.log("Share log failed: ${it.javaClass.simpleName}: ${it.message}")
                            Toast.makeText(
                                context,
                                if (state.languageCode == "ru") "Не удалось открыть отправку лога" else "Could not open log sharing",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                },
                modifier = Modifier.weight(1f),
            ) { Text(if (state.languageCode == "en") "Share" else "Поделиться") }
            // A red container with white text marks clearing as destructive.
            Button(
                onClick = onClear,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD32F2F),
                    contentColor = Color.White,
                ),
            ) { Text(if (state.languageCode == "en") "Clear" else "Очистить") }
        }
        // Fills the rest of the column below the button row.
        Card(
            modifier = Modifier.fillMaxSize(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each entry is one Text, and an empty list leaves the card blank.
                items(state.logs) { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
