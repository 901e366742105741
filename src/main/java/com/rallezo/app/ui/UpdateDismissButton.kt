package com.rallezo.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** The update dialog's dismiss button: closes the app when the update is mandatory, else hides the prompt. */
internal fun updateDismissButton(
    state: MainUiState,
    context: Context,
    vm: MainViewModel,
    tr: UiTextBundle
): @Composable () -> Unit = {
    TextButton(onClick = {
        if (state.isMandatoryUpdateRequired) (context as? Activity)?.finishAffinity() else vm.dismissUpdatePrompt()
    }) {
        // The label follows the same mandatory flag as the click: Close ends every activity of the
        // task, Later only hides the prompt. If the context is not an Activity, Close does
        // nothing.
        UpdateDismissLabel(tr, state)
    }
}

/** The update dialog's title. */
internal fun updateDialogTitle(tr: UiTextBundle, state: MainUiState): @Composable () -> Unit = {
    Text(if (state.isMandatoryUpdateRequired) tr.updateRequiredTitle else tr.updateAvailableTitle)
}

/** The update dialog's text, with the target version. */
internal fun updateDialogText(tr: UiTextBundle, state: MainUiState): @Composable () -> Unit = {
    val message = if (state.isMandatoryUpdateRequired) tr.updateRequiredMessage else tr.updateAvailableMessage
    Text(String.format(message, state.updateTargetVersion))
}
