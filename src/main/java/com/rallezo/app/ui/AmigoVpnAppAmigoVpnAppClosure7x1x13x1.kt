package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x13x1(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(language: String) {
        viewModel.setLanguage(language)
    }
}
