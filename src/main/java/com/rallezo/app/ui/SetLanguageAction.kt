/*
 * String callback object passing the chosen language value unchanged to setLanguage.
 */
package com.rallezo.app.ui

internal class SetLanguageAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(language: String) {
        viewModel.setLanguage(language)
    }
}
