/*
 * Boolean callback object passing the toggled value unchanged to the view model's
 * setRememberLastServer.
 */
package com.rallezo.app.ui

internal class SetRememberLastServerAction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setRememberLastServer(enabled)
    }
}
