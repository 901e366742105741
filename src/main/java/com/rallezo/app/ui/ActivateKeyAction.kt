/*
 * No-argument callback object that just calls the view model's activateKey.
 */
package com.rallezo.app.ui

internal class ActivateKeyAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.activateKey()
    }
}
