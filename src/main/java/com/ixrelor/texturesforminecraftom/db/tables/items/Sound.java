package com.ixrelor.texturesforminecraftom.db.tables.items;

/**
 * One track of the player: its id and the asset path it is played from.
 */
public class Sound {
    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
