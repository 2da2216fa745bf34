/*
 * Defines twelve walkaround shots, each with a display label and an overlay. Declaration order
 * circles the car's exterior once, from front to front-left, then covers the engine bay, trunk and
 * interior.
 */
package com.calsafen.carverdict.ui.walkaround

internal enum class Shot(val label: String, val overlay: Overlay) {
  FRONT("Front — square on, 2 m back", Overlay.RECT_WIDE),
  FRONT_R("Front-right corner — 45°", Overlay.RECT_DIAG),
  RIGHT_SIDE("Passenger side — full length", Overlay.RECT_LONG),
  REAR_R("Rear-right corner — 45°", Overlay.RECT_DIAG),
  REAR("Rear — square on", Overlay.RECT_WIDE),
  REAR_L("Rear-left corner — 45°", Overlay.RECT_DIAG),
  LEFT_SIDE("Driver side — full length", Overlay.RECT_LONG),
  FRONT_L("Front-left corner — 45°", Overlay.RECT_DIAG),
  /**
   * Corner shots use RECT_DIAG and side shots use RECT_LONG. Square-on, opened and interior shots
   * use RECT_WIDE.
   */
  ENGINE_BAY("Engine bay — hood open", Overlay.RECT_WIDE),
  TRUNK("Trunk — lid open", Overlay.RECT_WIDE),
  INTERIOR_FRONT("Interior — front seats / dash", Overlay.RECT_WIDE),
  INTERIOR_REAR("Interior — rear seats / floor", Overlay.RECT_WIDE),
}
