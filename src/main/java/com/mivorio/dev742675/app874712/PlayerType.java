package com.mivorio.dev742675.app874712;

/** How the audio screens play their tracks. */
public enum PlayerType {
    STREAM
}
