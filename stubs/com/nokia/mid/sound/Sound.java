package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (no registry serves that API): it keeps the data and type
 * it was given and plays nothing.
 */
public class Sound {

    byte[] data;
    int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Nothing plays here, whereas Nokia's Sound plays the tone or sample.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
