/*
 * Names three overlay kinds; each Shot entry pairs with one.
 */
package com.calsafen.carverdict.ui.walkaround

internal enum class Overlay { RECT_WIDE, RECT_LONG, RECT_DIAG }
