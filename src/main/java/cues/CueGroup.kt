package cues

/**
 * The subtitle cues shown at one time.
 */
class CueGroup
