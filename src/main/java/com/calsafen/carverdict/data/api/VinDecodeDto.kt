/*
 * Flattens the decoder's rows into a map keyed by variable name, then picks named entries to build
 * a DecodedVin, including a combined engine summary.
 */
package com.calsafen.carverdict.data.api

public fun VinDecodeResponse.toDecodedVin(vin: String): DecodedVin {
  val byVariable = mutableMapOf<String, String?>()
  for (row in results) {
    val name = row.variable?.takeIf { it.isNotBlank() } ?: continue
    // Blank values and "Not Applicable" are stored as null, and a later row with the same name
    // overwrites an earlier one.
    val raw = row.value?.takeIf { it.isNotBlank() && it != "Not Applicable" }
    byVariable[name] = raw
  }
  // For example, "2.0", "In-Line" and "Gasoline" give "2.0 L · In-Line · Gasoline"; if all three
  // are missing, the empty string becomes null.
  val engine = listOfNotNull(
    byVariable["Displacement (L)"]?.toDoubleOrNull()?.let { "%.1f L".format(it) },
    byVariable["Engine Configuration"],
    byVariable["Fuel Type - Primary"],
  ).joinToString(" · ").takeIf { it.isNotBlank() }
  return DecodedVin(
    vin = vin,
    year = byVariable["Model Year"]?.toIntOrNull(),
    make = byVariable["Make"],
    model = byVariable["Model"],
    trim = byVariable["Trim"] ?: byVariable["Trim2"],
    bodyClass = byVariable["Body Class"],
    engine = engine,
    manufacturer = byVariable["Manufacturer Name"],
    errorCode = byVariable["Error Code"],
    errorText = byVariable["Error Text"],
  )
}
