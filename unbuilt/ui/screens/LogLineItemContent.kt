/*
 * Renders one row of a lazy list by casting the item at index to String and showing it as Text. A
 * non-String item throws ClassCastException.
 */
package com.rallezo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

class LogLineItemContent(
    private val items: List<*>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Log lines are shown in a monospace font
        Text(items[index] as String, fontFamily = FontFamily.Monospace)
    }
}
