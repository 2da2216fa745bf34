package com.calsafen.carverdict.data.api

/**
 * Derives a three-state severity from the parkIt / parkOutside flags:
 * parkIt wins over parkOutside, anything else is standard.
 */
fun RecallDto.severity(): RecallSeverity =
  when {
    // Checked first, so a recall with both flags set is CRITICAL, never HIGH.
    parkIt -> RecallSeverity.CRITICAL
    parkOutside -> RecallSeverity.HIGH
    else -> RecallSeverity.STANDARD
  }

/**
 * Returns the NHTSA recall page URL for this recall's campaign number,
 * or null when there is no campaign number.
 */
fun RecallDto.detailUrl(): String? =
  campaignNumber?.let { "https://www.nhtsa.gov/recalls?nhtsaId=$it" }
