package com.calsafen.carverdict.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Mirrors one entry in NHTSA's recall `results` array.
 *
 * parkIt:      do not drive the car
 * parkOutside: park the car outside
 *
 * These flags drive the severity classification in [severity].
 */
@JsonClass(generateAdapter = true)
data class RecallDto(
    @Json(name = "Manufacturer") val manufacturer: String? = null,
    @Json(name = "NHTSACampaignNumber") val campaignNumber: String? = null,
    @Json(name = "parkIt") val parkIt: Boolean = false,
    @Json(name = "parkOutSide") val parkOutside: Boolean = false,
    @Json(name = "Component") val component: String? = null,
    @Json(name = "Summary") val summary: String? = null,
    @Json(name = "Consequence") val consequence: String? = null,
    @Json(name = "Remedy") val remedy: String? = null,
    @Json(name = "Notes") val notes: String? = null,
    @Json(name = "ReportReceivedDate") val reportReceivedDate: String? = null
)
