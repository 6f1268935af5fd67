package mediasource

/**
 * Describes one load of media data.
 */
class LoadEventInfo

/**
 * The kind of data that a load fetched.
 */
class LoadData(val dataType: Int)
