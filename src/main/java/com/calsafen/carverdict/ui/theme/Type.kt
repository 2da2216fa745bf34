/*
 * Defines the app's Material 3 type scale from two downloadable font families, Inter for all
 * fifteen slots and JetBrains Mono for the two public numeric and VIN styles. Both families are
 * fetched through a single Google Fonts provider, each TextStyle picks a family plus a weight, and
 * CarVerdictTypography gathers the Inter styles into the Typography object a MaterialTheme can
 * consume. Every weight a style asks for is also declared in its family, so each style maps to an
 * exact font face.
 */
package com.calsafen.carverdict.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.calsafen.carverdict.R

/**
 * Fonts come from the Google Play services downloadable-fonts provider, and the certificates array
 * lets the platform check the provider's signature before it accepts the font data.
 */
private val GoogleFontProvider =
    GoogleFont.Provider(
        providerAuthority = "com.google.android.gms.fonts",
        providerPackage = "com.google.android.gms",
        certificates = R.array.com_google_android_gms_fonts_certs,
    )

/**
 * Family names must match the Google Fonts catalogue exactly, or the request finds no font.
 */
private val InterFont = GoogleFont("Inter")
private val JetBrainsMonoFont = GoogleFont("JetBrains Mono")

/**
 * A style's fontWeight is resolved against these declared weights, taking the closest one, so a
 * new style with an undeclared weight, say 500, would render with a neighbouring face such as 460
 * rather than a true 500.
 */
private val InterFamily =
    FontFamily(
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(460)),
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(580)),
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(600)),
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(660)),
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(720)),
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(760)),
        Font(googleFont = InterFont, fontProvider = GoogleFontProvider, weight = FontWeight(820)),
    )

/**
 * Only 480 and 580 are declared, matching MonoNumeric and VinHero; any other weight on this family
 * resolves to one of these two.
 */
private val JetBrainsMonoFamily =
    FontFamily(
        Font(googleFont = JetBrainsMonoFont, fontProvider = GoogleFontProvider, weight = FontWeight(480)),
        Font(googleFont = JetBrainsMonoFont, fontProvider = GoogleFontProvider, weight = FontWeight(580)),
    )

/** Monospaced style for numeric values. */
val MonoNumeric =
    TextStyle(
        fontFamily = JetBrainsMonoFamily,
        fontWeight = FontWeight(480),
        fontSize = 18.sp,
        letterSpacing = 0.02.em,
    )

/** Large monospaced style for displaying a VIN. */
val VinHero =
    TextStyle(
        fontFamily = JetBrainsMonoFamily,
        fontWeight = FontWeight(580),
        fontSize = 30.sp,
        lineHeight = 38.sp,
        letterSpacing = 0.04.em,
    )

/**
 * Display styles tighten tracking slightly: at 56 sp, -0.01 em is about -0.56 sp per character.
 */
private val DisplayLarge =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(820),
        fontSize = 56.sp,
        lineHeight = 64.sp,
        letterSpacing = (-0.01).em,
    )

private val DisplayMedium =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(760),
        fontSize = 44.sp,
        lineHeight = 52.sp,
        letterSpacing = (-0.005).em,
    )

private val DisplaySmall =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(720),
        fontSize = 36.sp,
        lineHeight = 44.sp,
    )

/**
 * All three headline sizes share weight 660 and differ only in size and line height.
 */
private val HeadlineLarge =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(660),
        fontSize = 28.sp,
        lineHeight = 36.sp,
    )

private val HeadlineMedium =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(660),
        fontSize = 24.sp,
        lineHeight = 32.sp,
    )

private val HeadlineSmall =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(660),
        fontSize = 22.sp,
        lineHeight = 28.sp,
    )

private val TitleLarge =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(660),
        fontSize = 20.sp,
        lineHeight = 28.sp,
    )

private val TitleMedium =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(580),
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )

private val TitleSmall =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(580),
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

/**
 * Body text uses the lightest declared weight, 460, which no other style in the scale uses.
 */
private val BodyLarge =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(460),
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )

private val BodyMedium =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(460),
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

private val BodySmall =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(460),
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )

/**
 * Labels share weight 600 and add positive tracking; em is relative to size, so 0.04 em at 14 sp
 * is 0.56 sp.
 */
private val LabelLarge =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(600),
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.04.em,
    )

private val LabelMedium =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(600),
        fontSize = 13.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.04.em,
    )

/**
 * Smallest label gets the widest tracking: 0.05 em at 11 sp is 0.55 sp.
 */
private val LabelSmall =
    TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight(600),
        fontSize = 11.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.05.em,
    )

/**
 * Every Typography slot is set here, so none of the Material defaults remain; MonoNumeric and
 * VinHero are not part of the scale and must be applied directly.
 */
val CarVerdictTypography =
    Typography(
        displayLarge = DisplayLarge,
        displayMedium = DisplayMedium,
        displaySmall = DisplaySmall,
        headlineLarge = HeadlineLarge,
        headlineMedium = HeadlineMedium,
        headlineSmall = HeadlineSmall,
        titleLarge = TitleLarge,
        titleMedium = TitleMedium,
        titleSmall = TitleSmall,
        bodyLarge = BodyLarge,
        bodyMedium = BodyMedium,
        bodySmall = BodySmall,
        labelLarge = LabelLarge,
        labelMedium = LabelMedium,
        labelSmall = LabelSmall,
    )
