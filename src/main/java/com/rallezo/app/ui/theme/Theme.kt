/*
 * Builds a light and a dark Material 3 color scheme from the palette and applies one of them,
 * together with Typography, through a composable wrapper around MaterialTheme. Roles that are not
 * set here keep the library's defaults for that scheme.
 */
package com.rallezo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = BrandGreen,
    onPrimary = SurfaceSoft,
    primaryContainer = SurfaceSoft,
    secondary = BrandGray,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = SurfaceSoft,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    surfaceContainer = SurfaceMuted,
    surfaceContainerHigh = SurfaceSoft
)

/**
 * Secondary and onPrimary are the same as in the light scheme, while primary, containers,
 * backgrounds, surfaces and text take dark values.
 */
private val DarkColors = darkColorScheme(
    primary = BrandBlueDark,
    onPrimary = SurfaceSoft,
    primaryContainer = DarkSurfaceSoft,
    secondary = BrandGray,
    background = DarkAppBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurfaceSoft,
    onSurface = DarkTextPrimary,
    onSurfaceVariant = DarkTextSecondary,
    surfaceContainer = DarkSurfaceMuted,
    surfaceContainerHigh = DarkSurfaceSoft
)

/**
 * darkTheme defaults to false, so callers get the light scheme unless they choose otherwise.
 */
@Composable
fun RalleZoTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}
