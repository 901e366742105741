/*
 * String callback object passing the selected value unchanged to setTransport.
 */
package com.rallezo.app.ui

internal class SetTransportAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(transport: String) {
        viewModel.setTransport(transport)
    }
}
