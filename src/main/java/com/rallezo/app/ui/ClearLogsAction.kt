/*
 * No-argument callback object that delegates directly to the view model's clearLogs.
 */
package com.rallezo.app.ui

internal class ClearLogsAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearLogs()
    }
}
