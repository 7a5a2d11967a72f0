package com.pelrizo.happlaylet.common.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a number leniently: a number, a numeric string, or 0 for null, an empty or a non-numeric string.
 */
abstract class LenientNumberAdapter<T : Number>(private val parse: (String) -> T?, private val zero: T) : TypeAdapter<T>() {
    /**
     * Any other token, such as an array or an object, makes nextString throw.
     */
    override fun read(reader: JsonReader): T = when (reader.peek()) {
        // The null has to be consumed, or the reader stays on it and the next read fails.
        JsonToken.NULL -> zero.also { reader.nextNull() }
        JsonToken.BOOLEAN -> zero.also { reader.nextBoolean() }
        else -> parse(reader.nextString().trim()) ?: zero
    }

    /**
     * A null value is written as JSON null.
     */
    override fun write(writer: JsonWriter, value: T?) {
        writer.value(value)
    }
}

/**
 * Decimals are cut toward zero: "3.9" reads 3, "-3.9" reads -3, and "1e3" reads 1000; a value
 * beyond Int's range stops at Int.MAX_VALUE or Int.MIN_VALUE.
 */
class IntTypeAdapter : LenientNumberAdapter<Int>({ it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }, 0)

/**
 * The same cut as for Int, within Long's range.
 */
class LongTypeAdapter : LenientNumberAdapter<Long>({ it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }, 0L)

class DoubleTypeAdapter : LenientNumberAdapter<Double>({ it.toDoubleOrNull() }, 0.0)

class FloatTypeAdapter : LenientNumberAdapter<Float>({ it.toFloatOrNull() }, 0f)

/**
 * Reads any primitive as its text; null stays null.
 */
class StringTypeAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> null.also { reader.nextNull() }
        // A boolean becomes the text "true" or "false"; a number comes back as its text.
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        else -> reader.nextString()
    }

    override fun write(writer: JsonWriter, value: String?) {
        writer.value(value)
    }
}
