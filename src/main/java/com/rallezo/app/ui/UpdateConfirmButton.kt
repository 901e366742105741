package com.rallezo.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

/** The update dialog's confirm button: opens the download page. */
internal fun updateConfirmButton(
    uriHandler: UriHandler,
    downloadUrl: String,
    tr: UiTextBundle
): @Composable () -> Unit = {
    TextButton(onClick = { uriHandler.openUri(downloadUrl) }) {
        // The click only hands the download URL to the system; it does not dismiss the dialog.
        UpdateButtonLabel(tr)
    }
}
