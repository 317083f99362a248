/*
 * Lists STREAM as the only play mode.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * How the playlist screens play a track. The names are the values the preferences store under
 * DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    STREAM
}
