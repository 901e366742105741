/*
 * No-argument callback object whose only job is calling the view model's refreshLogs.
 */
package com.rallezo.app.ui

internal class RefreshLogsAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshLogs()
    }
}
