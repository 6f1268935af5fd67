package priority

/**
 * How urgently events are sent; stored by ordinal.
 */
enum class Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

object PriorityMapping {
    fun fromValue(value: Int): Priority = Priority.entries[value]
}
