package audio

/**
 * Receives audio events from the player.
 */
interface AudioListener
