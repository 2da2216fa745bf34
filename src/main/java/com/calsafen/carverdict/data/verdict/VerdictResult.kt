/*
 * Pairs a verdict level with the ordered reasons that produced it.
 */
package com.calsafen.carverdict.data.verdict

import com.calsafen.carverdict.ui.verdict.VerdictLevel

data class VerdictResult(
    val level: VerdictLevel,
    val reasons: List<String>
)
