package video

/**
 * Receives video events from the player.
 */
interface VideoListener
