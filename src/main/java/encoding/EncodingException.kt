package encoding

import java.io.IOException

/**
 * Thrown when a value can't be encoded.
 */
class EncodingException(message: String) : IOException(message)
