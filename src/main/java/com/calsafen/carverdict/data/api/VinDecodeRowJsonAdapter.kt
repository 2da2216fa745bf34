/*
 * Reads and writes a VinDecodeRow as a JSON object keyed "Variable", "Value", "ValueId" and
 * "VariableId". fromJson walks the object once and matches each key by its position in options. It
 * records which keys appeared in a bit mask, and that mask decides whether the row is built
 * directly or through a cached reflective constructor that fills in defaults. toJson writes all
 * four keys back in a fixed order.
 */
package com.calsafen.carverdict.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VinDecodeRowJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VinDecodeRow>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Variable", "Value", "ValueId",
      "VariableId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "variable")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "variableId")

  @Volatile
  private var constructorRef: Constructor<VinDecodeRow>? = null

  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("VinDecodeRow").append(')')
  }

  public override fun fromJson(reader: JsonReader): VinDecodeRow {
    var variable: String? = null
    var value: String? = null
    var valueId: String? = null
    var variableId: Int? = null
    // Starts with every bit set, and reading key i clears bit i. This happens even when the value
    // is an explicit JSON null, so a null still overrides a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          variable = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          value = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          valueId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          variableId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals this only when all four keys were seen. With just "Variable" and "Value"
    // present, mask is 0xfffffffc, so the else branch runs.
    if (mask0 == 0xfffffff0.toInt()) {
      return VinDecodeRow(
        variable = variable,
        value = value,
        valueId = valueId,
        variableId = variableId,
      )
    } else {
      // This constructor is looked up on first need and kept in constructorRef. The bits still set
      // in the mask mark the parameters that take their declared defaults.
      val localConstructor: Constructor<VinDecodeRow> = this.constructorRef ?:
          VinDecodeRow::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        variable,
        value,
        valueId,
        variableId,
        mask0,
        null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: VinDecodeRow?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Variable")
    nullableStringAdapter.toJson(writer, value_.variable)
    writer.name("Value")
    nullableStringAdapter.toJson(writer, value_.value)
    writer.name("ValueId")
    nullableStringAdapter.toJson(writer, value_.valueId)
    writer.name("VariableId")
    nullableIntAdapter.toJson(writer, value_.variableId)
    writer.endObject()
  }
}
