package com.calsafen.carverdict.ui.onboarding

/**
 * Holds resource IDs, not text, so strings resolve per locale.
 */
private data class OnboardingPage(val titleRes: Int, val bodyRes: Int)
