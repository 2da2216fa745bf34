package com.calsafen.carverdict.data.verdict

import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.data.api.RecallDto

/** Aggregated signals fed into the verdict engine. */
data class VerdictInputs(
    val decoded: DecodedVin,
    val recalls: List<RecallDto> = emptyList(),
    val dtcCodes: List<String> = emptyList(),
    val readinessAllNotReady: Boolean = false,
    val ecuOdoMiles: Int? = null,
    val clusterOdoMiles: Int? = null,
    val mileageRolledBackMiles: Int = 0
)
