/*
 * One Variable/Value pair of the decode results. All fields are nullable with null defaults, so
 * rows that lack any key still parse.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class VinDecodeRow(
  @Json(name = "Variable") public val variable: String? = null,
  @Json(name = "Value") public val value: String? = null,
  @Json(name = "ValueId") public val valueId: String? = null,
  @Json(name = "VariableId") public val variableId: Int? = null,
)
