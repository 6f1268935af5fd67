package mapping

/**
 * An item of a playlist.
 */
class Item
