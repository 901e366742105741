package com.rallezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.UriHandler

internal class RalleZoAppRalleZoAppClosure7x1x23(
    private val uriHandler: UriHandler,
    private val downloadUrl: String,
    private val tr: UiTextBundle
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        if (!((changed and 3) == 2 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1696172506,
                    changed,
                    -1,
                    "com.rallezo.app.ui.RalleZoApp.<anonymous>.<anonymous>.<anonymous> (RalleZoApp.kt:202)"
                )
            }
            composer.startReplaceGroup(-851089385)
            val inputsChanged = composer.changedInstance(uriHandler) or composer.changed(downloadUrl)
            val uriHandler = uriHandler
            val downloadUrl = downloadUrl
            var remembered: Any? = composer.rememberedValue()
            if (inputsChanged || remembered == Composer.Empty) {
                remembered = { uriHandler.openUri(downloadUrl) }
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            TextButton(
                onClick, null, false, null, null, null, null, null, null,
                rememberComposableLambda(2088248509, true, UpdateButtonLabel(tr), composer, 54) as Function3<RowScope, Composer, Int, Unit>,
                composer, 805306368, 510
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
