/*
 * Single playback mode, read back from stored preferences by name.
 */
package com.sytaza.maesmadrina;

/**
 * How tracks are played.
 */
public enum PlayerType {
    STREAM
}
