/*
 * Converts between VinDecodeResponse and a JSON object with the keys "Count", "Message" and
 * "Results". fromJson reads the keys in any order, decodes each with a child adapter and clears
 * bit 0, 1 or 2 of mask0 for the key it saw. When all three were seen, the primary constructor is
 * called. Otherwise the cached defaults constructor receives the mask, so each missing key takes
 * its declared default. toJson writes all three keys in the fixed order Count, Message, Results.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VinDecodeResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VinDecodeResponse>() {
  /**
   * The indices 0, 1 and 2 used in fromJson follow this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Count", "Message", "Results")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "message")

  private val listOfVinDecodeRowAdapter: JsonAdapter<List<VinDecodeRow>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, VinDecodeRow::class.java),
      emptySet(), "results")

  @Volatile
  private var constructorRef: Constructor<VinDecodeResponse>? = null

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("VinDecodeResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): VinDecodeResponse {
    var count: Int? = 0
    var message: String? = null
    var results: List<VinDecodeRow>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "Count", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // Unlike Count and Results, an explicit null is accepted here and still counts as
          // present.
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          results = listOfVinDecodeRowAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("results", "Results", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With all three keys seen, -1 becomes 0xfffffff8. With only "Results" present, mask0 is
    // 0xfffffffb, so bits 0 and 1 stay set and count becomes 0 and message null from the defaults.
    return if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      VinDecodeResponse(
        count = count!!,
        message = message,
        results = results!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily cached)
      val localConstructor: Constructor<VinDecodeResponse> = this.constructorRef ?:
          VinDecodeResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the default-constructor marker parameter.
      localConstructor.newInstance(
        count,
        message,
        results,
        mask0,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: VinDecodeResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Count")
    intAdapter.toJson(writer, value.count)
    writer.name("Message")
    // message is written even when null, so the key always appears in the output.
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("Results")
    listOfVinDecodeRowAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
