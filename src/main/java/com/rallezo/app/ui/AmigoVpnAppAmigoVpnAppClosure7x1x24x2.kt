package com.rallezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AmigoVpnAppAmigoVpnAppClosure7x1x24x2(
    private val tr: UiTextBundle,
    private val state: State<MainUiState>
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if (!((changed and 17) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1214582907,
                    changed,
                    -1,
                    "com.rallezo.app.ui.RalleZoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RalleZoApp.kt:214)"
                )
            }
            val mandatoryUpdate =
                state.value.isMandatoryUpdateRequired
            Text(
                if (mandatoryUpdate) tr.close else tr.later,
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
