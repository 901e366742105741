package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x18x1(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(transport: String) {
        viewModel.setTransport(transport)
    }
}
