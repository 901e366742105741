/*
 * Shows the update button's text taken from the supplied bundle's updateProgram string.
 */
package com.rallezo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun UpdateButtonLabel(tr: UiTextBundle) {
    Text(tr.updateProgram)
}
