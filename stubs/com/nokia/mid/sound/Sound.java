/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no package registry serves.
 * Only the members the game calls. WAV data (type 5) plays through MIDP's javax.microedition.media
 * Player; Nokia tone data (type 1, .ott) has no player here, so it is kept and plays nothing.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    private static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int type;
    private Player player;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        if (type != FORMAT_WAV) {
            return;
        }

        try {
            stop();
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
