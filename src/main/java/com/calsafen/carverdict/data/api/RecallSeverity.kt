package com.calsafen.carverdict.data.api

/**
 * Declaration order runs from most to least severe.
 */
enum class RecallSeverity {
  CRITICAL, // parkIt = true
  HIGH, // parkOutside = true
  STANDARD, // neither flag set
}
