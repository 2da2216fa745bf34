package com.calsafen.carverdict.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Top-level envelope of the recall lookup. Only `Count` and `results` are read.
 */
@JsonClass(generateAdapter = true)
data class RecallsResponse(
    @Json(name = "Count") val count: Int = 0,
    @Json(name = "results") val results: List<RecallDto> = emptyList(),
)
