package json

import java.io.Writer

/**
 * Writes values as JSON to [writer] through android.util.JsonWriter, using the given encoders for
 * objects that are not strings, numbers, booleans, collections or maps.
 */
class JsonWriter(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, Encoder>,
    private val valueEncoders: Map<Class<*>, Encoder>,
    private val fallbackEncoder: Encoder,
    private val ignoreNulls: Boolean
) {
    private val json = android.util.JsonWriter(writer)

    fun add(value: Any?): JsonWriter {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Collection<*> -> {
                json.beginArray()
                value.forEach { add(it) }
                json.endArray()
            }
            is Map<*, *> -> {
                json.beginObject()
                value.forEach { (key, item) -> add(key.toString(), item) }
                json.endObject()
            }
            else -> {
                val objectEncoder = objectEncoders[value.javaClass]
                if (objectEncoder != null) {
                    json.beginObject()
                    objectEncoder(value, this)
                    json.endObject()
                } else {
                    (valueEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
                }
            }
        }
        return this
    }

    /**
     * Adds a named field of the object being written; a null value is left out when ignoreNulls.
     */
    fun add(name: String, value: Any?): JsonWriter {
        if (value == null && ignoreNulls) {
            return this
        }
        json.name(name)
        return add(value)
    }

    fun finish() {
        json.flush()
    }
}
