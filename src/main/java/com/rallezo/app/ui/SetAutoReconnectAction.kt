/*
 * Boolean callback object passing the toggled value unchanged to setAutoReconnect.
 */
package com.rallezo.app.ui

internal class SetAutoReconnectAction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoReconnect(enabled)
    }
}
