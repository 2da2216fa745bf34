package com.calsafen.obd2core.scanner

/**
 * Name-based identification for ELM/STN-style BLE OBD adapters.
 *
 * A device matches when its advertised name starts with one of [PREFIXES], ignoring case.
 */
object ObdNames {
  /**
   * Matched case-insensitively as prefixes, so "Scan" also admits names like "SCANTOOL".
   */
  val PREFIXES =
    listOf(
      "OBD", // generic OBD dongles
      "ELM", // ELM327 clones
      "OBDII",
      "OBDLink",
      "Vgate",
      "iCar",
      "Veepeak",
      "BAFX",
      "Konnwei",
      "Carista",
      "LELink",
      "V-LINK",
      "STN", // STN-chip direct names
      "Scan",
      "Auto", // generic clone labels
    )

  /**
   * Null or blank names never match, so unnamed devices are never reported.
   */
  fun looksLikeObd(name: String?): Boolean {
    if (name.isNullOrBlank()) return false
    return PREFIXES.any { name.startsWith(it, ignoreCase = true) }
  }
}
