package com.rallezo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class UpdateButtonLabel(
    private val tr: UiTextBundle
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if (!((changed and 17) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2088248509,
                    changed,
                    -1,
                    "com.rallezo.app.ui.RalleZoApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RalleZoApp.kt:203)"
                )
            }
            Text(tr.updateProgram, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
