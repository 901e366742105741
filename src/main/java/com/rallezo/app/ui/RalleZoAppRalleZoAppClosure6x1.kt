package com.rallezo.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class RalleZoAppRalleZoAppClosure6x1(
    private val vm: MainViewModel,
    private val state: State<MainUiState>
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        if (!((changed and 3) == 2 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1395435785,
                    changed,
                    -1,
                    "com.rallezo.app.ui.RalleZoApp.<anonymous>.<anonymous> (RalleZoApp.kt:129)"
                )
            }
            if (state.value.currentScreen == AppScreen.Home) {
                composer.startReplaceGroup(-94628401)
                composer.startReplaceGroup(135496186)
                val changedInstance = composer.changedInstance(vm)
                val mainViewModel = vm
                var remembered: Any? = composer.rememberedValue()
                if (changedInstance || remembered == Composer.Empty) {
                    remembered = { mainViewModel.openScreen(AppScreen.Settings) }
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as Function0<Unit>
                composer.endReplaceGroup()
                IconButton(
                    onClick,
                    null,
                    false,
                    null,
                    null,
                    `ComposableSingletons$RalleZoAppKt`.INSTANCE.`getLambda_2$app_release`(),
                    composer,
                    196608,
                    30
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-94338954)
                composer.startReplaceGroup(135505526)
                val changedInstance = composer.changedInstance(vm)
                val mainViewModel = vm
                var remembered: Any? = composer.rememberedValue()
                if (changedInstance || remembered == Composer.Empty) {
                    remembered = { mainViewModel.openScreen(AppScreen.Home) }
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as Function0<Unit>
                composer.endReplaceGroup()
                IconButton(
                    onClick,
                    null,
                    false,
                    null,
                    null,
                    `ComposableSingletons$RalleZoAppKt`.INSTANCE.`getLambda_3$app_release`(),
                    composer,
                    196608,
                    30
                )
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
