/*
 * Lists optional player abilities; SEEK_TO is the only one.
 */
package playback;

/**
 * What a player can do beyond playing and pausing, asked before doing it.
 */
public enum PlayerFeature {
    SEEK_TO
}
