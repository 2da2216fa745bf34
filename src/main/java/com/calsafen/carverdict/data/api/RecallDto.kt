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

/**
 * Derives a three-state severity from the parkIt / parkOutside flags:
 * parkIt wins over parkOutside, anything else is standard.
 */
fun RecallDto.severity(): RecallSeverity =
  when {
    // Checked first, so a recall with both flags set is CRITICAL, never HIGH.
    parkIt -> RecallSeverity.CRITICAL
    parkOutside -> RecallSeverity.HIGH
    else -> RecallSeverity.STANDARD
  }

/**
 * Returns the NHTSA recall page URL for this recall's campaign number,
 * or null when there is no campaign number.
 */
fun RecallDto.detailUrl(): String? =
  campaignNumber?.let { "https://www.nhtsa.gov/recalls?nhtsaId=$it" }
