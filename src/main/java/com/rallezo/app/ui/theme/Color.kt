/*
 * Fixed color palette that Theme.kt maps onto Material color roles: brand accents, light-mode
 * backgrounds, surfaces, text and borders, and darker counterparts for the dark scheme.
 */
package com.rallezo.app.ui.theme

import androidx.compose.ui.graphics.Color

val BrandGreen = Color(0xFF22A95A)
val BrandGreenDark = Color(0xFF178B49)
val BrandGray = Color(0xFF708391)

val AppBackground = Color(0xFFF2F5F9)
/**
 * Besides surfaces, this also serves as onPrimary in both schemes, so content on the dark scheme's
 * blue primary uses this light value.
 */
val SurfaceSoft = Color(0xFFFFFFFF)
val SurfaceMuted = Color(0xFFEFF3F7)
val TextPrimary = Color(0xFF0E2A4A)
val TextSecondary = Color(0xFF6A7A8A)
val BorderLight = Color(0xFFDDE4EC)

// Dark mode
val DarkAppBackground = Color(0xFF0F1621)
val DarkSurfaceSoft = Color(0xFF162131)
val DarkSurfaceMuted = Color(0xFF1C2A3D)
val DarkTextPrimary = Color(0xFFF3F7FC)
val DarkTextSecondary = Color(0xFFB3C0D0)
val DarkBorderLight = Color(0xFF2C3A4E)

// Brand blue, used as the primary color of the dark scheme.
val BrandBlueDark = Color(0xFF3B82F6)
