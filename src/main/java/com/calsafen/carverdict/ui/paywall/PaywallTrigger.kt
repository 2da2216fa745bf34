/*
 * Lists the four reasons for which the paywall can be opened.
 */
package com.calsafen.carverdict.ui.paywall

enum class PaywallTrigger { SECOND_INSPECTION, PDF_EXPORT, HISTORY_TAP, DIRECT }
