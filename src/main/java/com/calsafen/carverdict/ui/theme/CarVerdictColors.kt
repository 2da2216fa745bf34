package com.calsafen.carverdict.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * `carverdict` brand palette — verdict-teal anchors plus warning, fail and
 * neutral surfaces. Public so code rendering outside Material 3 surfaces
 * can reach for these colors directly.
 */
public object CarVerdictColors {

    // -----------------------------------------------------------------
    // Primary — the "verdict teal" brand. 500 is the canonical accent.
    // -----------------------------------------------------------------
    public val VerdictTeal50: Color = Color(0xFFEDF7FA)
    public val VerdictTeal100: Color = Color(0xFFDAECF0)
    public val VerdictTeal200: Color = Color(0xFFB4D8E1)
    public val VerdictTeal300: Color = Color(0xFF7FB5C3)
    public val VerdictTeal400: Color = Color(0xFF3F8C9E)
    public val VerdictTeal500: Color = Color(0xFF00657B)
    public val VerdictTeal600: Color = Color(0xFF004D60)
    public val VerdictTeal700: Color = Color(0xFF003645)
    public val VerdictTeal800: Color = Color(0xFF00212C)
    public val VerdictTeal900: Color = Color(0xFF001118)

    // -----------------------------------------------------------------
    // Accents — caution amber, fail crimson and info blue.
    // -----------------------------------------------------------------
    public val VerdictAmber: Color = Color(0xFFDA9E3F)
    /**
     * VerdictCrimson is the error color in both schemes, each time paired with SurfaceLight as
     * onError.
     */
    public val VerdictCrimson: Color = Color(0xFFC53732)
    public val VerdictInfo: Color = Color(0xFF5C8BB3)

    // -----------------------------------------------------------------
    // Surface anchors — light and dark neutral surfaces.
    // -----------------------------------------------------------------
    public val SurfaceLight: Color = Color(0xFFF7FBFC)
    /**
     * SurfaceDark is the background and surface of the dark scheme, and every VerdictTeal shade
     * used on it in dark mode must stay readable against it.
     */
    public val SurfaceDark: Color = Color(0xFF070F10)

    // -----------------------------------------------------------------
    // Verdict status colors — used inline next to verdict text/icons.
    // -----------------------------------------------------------------
    public val StatusPass: Color = VerdictTeal500
    public val StatusCaution: Color = VerdictAmber
    /**
     * StatusWalk shares VerdictCrimson with the theme's error role, so changing VerdictCrimson
     * recolors both the walk status and Material error surfaces.
     */
    public val StatusWalk: Color = VerdictCrimson
}
