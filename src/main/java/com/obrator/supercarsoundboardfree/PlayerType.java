/*
 * The single playback strategy, used by the audio screens and their service.
 */
package com.obrator.supercarsoundboardfree;

/**
 * How the audio screens play their tracks. STREAM: the service's MediaPlayer plays each track
 * straight from its asset or URL.
 */
public enum PlayerType {
    STREAM
}
