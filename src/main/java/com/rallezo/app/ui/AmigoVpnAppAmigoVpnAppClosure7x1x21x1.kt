package com.rallezo.app.ui

internal class AmigoVpnAppAmigoVpnAppClosure7x1x21x1(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearLogs()
    }
}
