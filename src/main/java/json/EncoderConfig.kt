package json

import encoding.EncodingException

/**
 * Writes one value through a JsonWriter: an object encoder adds its fields with add(name, value),
 * a value encoder adds the single value.
 */
typealias Encoder = (Any, JsonWriter) -> Unit

/**
 * The encoders of a JsonWriter keyed by the class they encode, the encoder for any other class,
 * and whether null fields are left out. The default fallback throws EncodingException.
 */
class EncoderConfig(
    val objectEncoders: Map<Class<*>, Encoder> = emptyMap(),
    val valueEncoders: Map<Class<*>, Encoder> = emptyMap(),
    val fallbackEncoder: Encoder = { o, _ -> throw EncodingException("Couldn't find encoder for type " + o.javaClass.name) },
    val ignoreNulls: Boolean = false
)

/**
 * Encodes request bodies as JSON with [config].
 */
class DataEncoder(val config: EncoderConfig)
