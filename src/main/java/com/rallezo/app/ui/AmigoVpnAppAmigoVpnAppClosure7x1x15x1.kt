package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x15x1(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoReconnect(enabled)
    }
}
