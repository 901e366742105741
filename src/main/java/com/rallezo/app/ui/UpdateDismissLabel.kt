package com.rallezo.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The update dialog's dismiss label: Close when the update is mandatory, else Later. */
@Composable
internal fun UpdateDismissLabel(tr: UiTextBundle, state: MainUiState) {
    // Must agree with updateDismissButton, which checks the same flag to choose its action.
    Text(if (state.isMandatoryUpdateRequired) tr.close else tr.later)
}
