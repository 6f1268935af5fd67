package subtitle

/**
 * Receives subtitle text from the player.
 */
interface TextOutput
