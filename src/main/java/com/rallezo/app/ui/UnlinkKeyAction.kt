/*
 * No-argument callback object that just calls the view model's unlinkKey.
 */
package com.rallezo.app.ui

internal class UnlinkKeyAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.unlinkKey()
    }
}
