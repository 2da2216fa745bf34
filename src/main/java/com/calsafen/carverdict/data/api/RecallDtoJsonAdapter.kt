/*
 * Reads and writes one NHTSA recall object with Moshi's streaming reader and writer, mapping each
 * JSON key to a RecallDto property. fromJson matches keys by their position in options, collects
 * the values in locals and builds the DTO once the object closes. toJson writes all ten keys back
 * in the same order. Both directions share the two delegate adapters fetched from Moshi at
 * construction.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RecallDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RecallDto>() {
  /**
   * The index order here is what the when branches in fromJson rely on: Manufacturer is 0 and
   * ReportReceivedDate is 9, so reordering or inserting a name means renumbering every branch.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of(
        "Manufacturer", "NHTSACampaignNumber", "parkIt", "parkOutSide", "Component",
        "Summary", "Consequence", "Remedy", "Notes", "ReportReceivedDate"
    )

  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "manufacturer")

  private val booleanAdapter: JsonAdapter<Boolean> =
    moshi.adapter(Boolean::class.java, emptySet(), "parkIt")

  override fun toString(): String = "GeneratedJsonAdapter(RecallDto)"

  override fun fromJson(reader: JsonReader): RecallDto {
    // Keys absent from the input keep these starting values, which match the DTO defaults; for
    // example {"parkIt": true, "Extra": 1} yields parkIt true, parkOutside false and every string
    // null, so severity() gives CRITICAL.
    var manufacturer: String? = null
    var campaignNumber: String? = null
    var parkIt: Boolean = false
    var parkOutside: Boolean = false
    var component: String? = null
    var summary: String? = null
    var consequence: String? = null
    var remedy: String? = null
    var notes: String? = null
    var reportReceivedDate: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> manufacturer = nullableStringAdapter.fromJson(reader)
        1 -> campaignNumber = nullableStringAdapter.fromJson(reader)
        // A JSON null for either flag raises an exception naming both the Kotlin property and the
        // JSON key, while the string fields simply accept null.
        2 ->
            parkIt =
                booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("parkIt", "parkIt", reader)
        3 ->
            parkOutside =
                booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("parkOutside", "parkOutSide", reader)
        4 -> component = nullableStringAdapter.fromJson(reader)
        5 -> summary = nullableStringAdapter.fromJson(reader)
        6 -> consequence = nullableStringAdapter.fromJson(reader)
        7 -> remedy = nullableStringAdapter.fromJson(reader)
        8 -> notes = nullableStringAdapter.fromJson(reader)
        9 -> reportReceivedDate = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // selectName returns -1 for a key not in options; skipping its name and then its value
          // leaves the reader on the next pair.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    return RecallDto(
        manufacturer = manufacturer,
        campaignNumber = campaignNumber,
        parkIt = parkIt,
        parkOutside = parkOutside,
        component = component,
        summary = summary,
        consequence = consequence,
        remedy = remedy,
        notes = notes,
        reportReceivedDate = reportReceivedDate
    )
  }

  override fun toJson(writer: JsonWriter, value_: RecallDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys use the NHTSA spellings, including parkOutSide, so fromJson reads this output back into
    // the same properties.
    writer.beginObject()
    writer.name("Manufacturer")
    nullableStringAdapter.toJson(writer, value_.manufacturer)
    writer.name("NHTSACampaignNumber")
    nullableStringAdapter.toJson(writer, value_.campaignNumber)
    writer.name("parkIt")
    booleanAdapter.toJson(writer, value_.parkIt)
    writer.name("parkOutSide")
    booleanAdapter.toJson(writer, value_.parkOutside)
    writer.name("Component")
    nullableStringAdapter.toJson(writer, value_.component)
    writer.name("Summary")
    nullableStringAdapter.toJson(writer, value_.summary)
    writer.name("Consequence")
    nullableStringAdapter.toJson(writer, value_.consequence)
    writer.name("Remedy")
    nullableStringAdapter.toJson(writer, value_.remedy)
    writer.name("Notes")
    nullableStringAdapter.toJson(writer, value_.notes)
    writer.name("ReportReceivedDate")
    nullableStringAdapter.toJson(writer, value_.reportReceivedDate)
    writer.endObject()
  }
}
