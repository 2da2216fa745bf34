/*
 * Top-level VIN decode JSON. Every field has a default, so missing keys yield 0, null or an empty
 * list.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class VinDecodeResponse(
  @Json(name = "Count") public val count: Int = 0,
  @Json(name = "Message") public val message: String? = null,
  @Json(name = "Results") public val results: List<VinDecodeRow> = emptyList(),
)
