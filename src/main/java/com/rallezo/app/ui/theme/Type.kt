/*
 * Uses Material 3's default typography unchanged.
 */
package com.rallezo.app.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
