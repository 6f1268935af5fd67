package metadata

/**
 * Receives timed metadata from the player.
 */
interface MetadataOutput
