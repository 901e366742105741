/*
 * Boolean callback object passing the toggled value unchanged to setDebugLog.
 */
package com.rallezo.app.ui

internal class SetDebugLogAction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDebugLog(enabled)
    }
}
