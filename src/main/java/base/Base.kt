package base

/**
 * Maps one value to another.
 */
interface ValueFunction {
    fun apply(o: Any?): Any?
}

/**
 * Supplies a value on demand.
 */
interface ValueSupplier {
    fun get(): Any?
}
