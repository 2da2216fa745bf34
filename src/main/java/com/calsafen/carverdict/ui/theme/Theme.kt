/*
 * Builds the app's Material 3 theme from two fixed color schemes, one light and one dark, which
 * map the brand palette in CarVerdictColors onto Material color roles. CarVerdictTheme picks one
 * scheme by its darkTheme flag and passes it, with CarVerdictShapes and CarVerdictTypography, to
 * MaterialTheme, so composables inside content read these values through MaterialTheme.
 */
package com.calsafen.carverdict.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark teal text (900) sits on the light surface here; the tertiary container pair uses inline
 * colors outside the palette, and any role not named keeps the lightColorScheme default.
 */
private val lightColors: ColorScheme = lightColorScheme(
    primary = CarVerdictColors.VerdictTeal500,
    onPrimary = CarVerdictColors.SurfaceLight,
    primaryContainer = CarVerdictColors.VerdictTeal100,
    onPrimaryContainer = CarVerdictColors.VerdictTeal900,

    secondary = CarVerdictColors.VerdictTeal700,
    onSecondary = CarVerdictColors.SurfaceLight,
    secondaryContainer = CarVerdictColors.VerdictTeal50,
    onSecondaryContainer = CarVerdictColors.VerdictTeal800,

    tertiary = CarVerdictColors.VerdictAmber,
    onTertiary = CarVerdictColors.VerdictTeal900,
    tertiaryContainer = Color(0xFFFBE7C1),
    onTertiaryContainer = Color(0xFF4D3000),

    background = CarVerdictColors.SurfaceLight,
    onBackground = CarVerdictColors.VerdictTeal900,

    surface = CarVerdictColors.SurfaceLight,
    onSurface = CarVerdictColors.VerdictTeal900,
    surfaceVariant = CarVerdictColors.VerdictTeal50,
    onSurfaceVariant = CarVerdictColors.VerdictTeal700,

    error = CarVerdictColors.VerdictCrimson,
    onError = CarVerdictColors.SurfaceLight,

    outline = CarVerdictColors.VerdictTeal200,
    outlineVariant = CarVerdictColors.VerdictTeal100,
)

/**
 * Reverses the light mapping: lighter teal shades serve as primary and text, darker shades as
 * containers; tertiaryContainer is not set, so it keeps the darkColorScheme default.
 */
private val darkColors: ColorScheme = darkColorScheme(
    primary = CarVerdictColors.VerdictTeal300,
    onPrimary = CarVerdictColors.VerdictTeal900,
    primaryContainer = CarVerdictColors.VerdictTeal700,
    onPrimaryContainer = CarVerdictColors.VerdictTeal100,

    secondary = CarVerdictColors.VerdictTeal400,
    onSecondary = CarVerdictColors.VerdictTeal900,
    secondaryContainer = CarVerdictColors.VerdictTeal800,
    onSecondaryContainer = CarVerdictColors.VerdictTeal100,

    tertiary = CarVerdictColors.VerdictAmber,
    onTertiary = CarVerdictColors.VerdictTeal900,

    background = CarVerdictColors.SurfaceDark,
    onBackground = CarVerdictColors.VerdictTeal100,

    surface = CarVerdictColors.SurfaceDark,
    onSurface = CarVerdictColors.VerdictTeal100,
    surfaceVariant = CarVerdictColors.VerdictTeal800,
    onSurfaceVariant = CarVerdictColors.VerdictTeal200,

    error = CarVerdictColors.VerdictCrimson,
    onError = CarVerdictColors.SurfaceLight,

    outline = CarVerdictColors.VerdictTeal700,
    outlineVariant = CarVerdictColors.VerdictTeal800,
)

/**
 * Root of the carverdict Material 3 theme tree.
 *
 * Auto-detects light / dark via [isSystemInDarkTheme]; callers may force a
 * value, e.g. when previewing.
 */
@Composable
public fun CarVerdictTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // With the default flag, a device in dark mode gets darkColors, so primary becomes
    // VerdictTeal300 instead of VerdictTeal500.
    val scheme = if (darkTheme) darkColors else lightColors
    // Content is passed through unchanged, so only composables inside it see this scheme, shapes
    // and typography.
    MaterialTheme(
        colorScheme = scheme,
        shapes = CarVerdictShapes,
        typography = CarVerdictTypography,
        content = content,
    )
}
