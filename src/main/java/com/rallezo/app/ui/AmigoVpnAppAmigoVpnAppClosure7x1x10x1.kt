package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x10x1(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.unlinkKey()
    }
}
