package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x1x1(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.updateLicenseInput(input)
    }
}
