/*
 * Holds the display data for one purchasable option, including a featured flag.
 */
package com.calsafen.carverdict.ui.paywall

data class PaywallProduct(
    val id: String,
    val label: String,
    val price: String,
    val benefit: String,
    val featured: Boolean = false
)
