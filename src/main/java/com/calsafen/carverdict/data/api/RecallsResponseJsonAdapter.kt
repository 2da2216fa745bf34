/*
 * Converts between a JSON object with the keys "Count" and "results" and RecallsResponse using
 * Moshi. Reading matches each key to an index, decodes its value with a per-type child adapter and
 * clears one bit of mask0 per key seen. If both keys were seen, the constructor is called
 * directly. Otherwise the Kotlin default-arguments constructor is found reflectively, cached in
 * constructorRef and given the mask, so missing properties take their declared defaults. Writing
 * always emits both keys in a fixed order, and unknown keys are skipped when reading.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RecallsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RecallsResponse>() {
  /**
   * The order of these names fixes the indices 0 and 1 that fromJson's when branches on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Count", "results")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

  private val listOfRecallDtoAdapter: JsonAdapter<List<RecallDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RecallDto::class.java), emptySet(),
      "results")

  /**
   * Cached after the first reflective lookup; concurrent first calls may each look it up, and
   * either result gets stored.
   */
  @Volatile
  private var constructorRef: Constructor<RecallsResponse>? = null

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("RecallsResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): RecallsResponse {
    var count: Int? = 0
    var results: List<RecallDto>? = null
    // Starts with all bits set; bit 0 stands for Count and bit 1 for results, and a still-set bit
    // tells the defaults constructor to use that property's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for Count throws instead of falling back to a default.
          count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "Count", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          results = listOfRecallDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("results", "results", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both keys seen clears bits 0 and 1, so -1 becomes 0xfffffffc; with only "Count" present
    // mask0 stays 0xfffffffe and the reflective path runs.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      RecallsResponse(
        count = count!!,
        results = results!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily cached)
      val localConstructor: Constructor<RecallsResponse> = this.constructorRef ?:
          RecallsResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // The trailing null fills the marker parameter; the mask alone selects which arguments are
      // replaced by defaults.
      localConstructor.newInstance(
        count,
        results,
        mask0,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: RecallsResponse?) {
    if (value == null) {
      // Null is rejected here, so a nullable value has to go through nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Count")
    intAdapter.toJson(writer, value.count)
    writer.name("results")
    listOfRecallDtoAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
