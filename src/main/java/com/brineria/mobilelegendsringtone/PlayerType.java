package com.brineria.mobilelegendsringtone;

/**
 * How AudioService plays a track; the ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * The ordinal is 0. Reordering or inserting constants changes the ordinals sent in intents.
     */
    STREAM
}
