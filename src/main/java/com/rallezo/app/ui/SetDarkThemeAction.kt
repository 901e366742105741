/*
 * Boolean callback object passing the toggled value unchanged to setDarkTheme.
 */
package com.rallezo.app.ui

internal class SetDarkThemeAction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDarkTheme(enabled)
    }
}
