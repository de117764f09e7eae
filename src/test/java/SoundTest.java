/*
 * Swaps the game's named sounds for recorders that count play and stop calls, then plays a fault
 * and a match win with sound on and checks each count. After sound is turned off in the options,
 * another fault and a hide must leave the counts unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** Job 12: the tunes and samples the game plays, none with sound off. */
public class SoundTest extends Phone {
    /** Counts what the game asks of a sound. */
    static class Recording extends Sound {
        int plays;
        int stops;

        /**
         * Type 1 is not WAV data, and the overrides never call the base methods, so no media
         * player is created.
         */
        Recording() {
            super(new byte[0], 1);
        }

        public void play(int loops) {
            ++plays;
        }

        public void stop() {
            ++stops;
        }
    }

    static Recording install(String name) throws Exception {
        Recording sound = new Recording();
        set(name, sound);
        return sound;
    }

    @Test
    public void samplesAndTunesPlayWithSoundOnOnly() throws Exception {
        start();
        setMatchLength(3, 1);
        Recording start = install("startSound");
        Recording won = install("wonSound");
        Recording hit = install("hitSound");
        Recording net = install("netSound");
        press(FIRE);
        serve(0);
        waitFor("the fault", () -> getInt("faultCount") == 1 && getInt("rallyPhase") == 5, 15000);
        assertEquals("the serve is struck", 1, hit.plays);
        assertEquals("and stopped by the net", 1, net.plays);
        ints("gameScore")[0] = 3;
        ace();
        waitFor("the play-again menu", () -> getInt("againMenuIndex") == 0, 20000);
        assertEquals("the won tune", 1, won.plays);
        game.hideNotify();
        assertEquals("hiding the game stops the tunes", 1, start.stops);
        assertEquals(1, won.stops);
        press(DOWN, FIRE);
        // Sum of the counters that the sound-off run must leave unchanged.
        int before = hit.plays + net.plays + start.stops + won.stops;

        digit(3);
        press(FIRE);
        // Walks up to the first options row, which the next FIRE toggles to sound off.
        while (getInt("optionsIndex") != 0) {
            press(UP);
        }
        press(FIRE, SOFT, FIRE, FIRE);
        serve(0);
        waitFor("the fault", () -> getInt("faultCount") == 1 && getInt("rallyPhase") == 5, 15000);
        game.hideNotify();
        assertTrue((Boolean) get("menuOpen"));
        assertEquals("sound off plays and stops nothing", before, hit.plays + net.plays + start.stops + won.stops);
    }
}
