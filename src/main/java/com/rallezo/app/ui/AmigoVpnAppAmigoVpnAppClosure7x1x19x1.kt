package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x19x1(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(obfuscation: String) {
        viewModel.setObfuscation(obfuscation)
    }
}
