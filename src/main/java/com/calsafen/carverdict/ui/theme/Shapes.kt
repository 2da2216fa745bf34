package com.calsafen.carverdict.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 4dp / 8dp / 16dp / 24dp / 32dp scale.
 * Aligned to Material 3 role names so theme consumers can still rely on
 * `MaterialTheme.shapes.medium` etc.
 */
public val CarVerdictShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/** Convenience raw dp tokens for non-Material surfaces. */
public val RadiusXs: Dp = 4.dp
/**
 * These tokens repeat the dp values in CarVerdictShapes by hand; changing one scale without the
 * other makes Material and non-Material corners disagree.
 */
public val RadiusSm: Dp = 8.dp
public val RadiusMd: Dp = 16.dp
public val RadiusLg: Dp = 24.dp
public val RadiusXl: Dp = 32.dp
