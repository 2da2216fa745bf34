/*
 * Each verdict outcome carries its display label, its headline and background colors and a fixed
 * list of reason lines shown with it. Declaration order PASS, CAUTION, WALK sets each constant's
 * ordinal and the order of entries.
 */
package com.calsafen.carverdict.ui.verdict

import androidx.compose.ui.graphics.Color

import com.calsafen.carverdict.ui.theme.CarVerdictColors

/** The three possible verdict outcomes. */
enum class VerdictLevel(
    val label: String,
    val headlineColor: Color,
    val surface: Color,
    val reasonBullets: List<String>,
) {
    /**
     * PASS takes both colors from CarVerdictColors, so theme edits change it.
     */
    PASS(
        label = "PASS",
        headlineColor = CarVerdictColors.VerdictTeal500,
        surface = CarVerdictColors.VerdictTeal100,
        reasonBullets = listOf(
            "No active NHTSA recalls",
            "All emissions monitors ready",
            "ECU odometer matches cluster within 1.2 %",
            "Zero stored DTCs",
        ),
    ),
    /**
     * The surface is a literal ARGB value, not a theme color, so it won't follow edits to
     * CarVerdictColors.
     */
    CAUTION(
        label = "CAUTION",
        headlineColor = CarVerdictColors.VerdictAmber,
        surface = Color(0xFFFFEFCF),
        reasonBullets = listOf(
            "3 open NHTSA recalls",
            "Readiness monitor — Evap not ready",
            "One stored DTC: P0420 (catalyst below threshold)",
            "Odometer within spec",
        ),
    ),
    /**
     * Like CAUTION, the surface is a hard-coded ARGB color, while the headline comes from the
     * theme.
     */
    WALK(
        label = "WALK",
        headlineColor = CarVerdictColors.VerdictCrimson,
        surface = Color(0xFFFAD9D4),
        reasonBullets = listOf(
            "Driver airbag Takata recall — DO NOT DRIVE",
            "ECU odometer 14,208 mi below cluster (rollback)",
            "7 stored DTCs including transmission slip",
            "Emissions monitors reset within last 80 mi",
        ),
    ),
}
