/*
 * Runs the phone with the file-backed record store under a fresh temporary user.home, so saved
 * options last across both starts within this test. It edits the options and leaves without
 * saving, then edits again and saves. It then overwrites the live fields and restarts, to show
 * that the saved values are loaded back from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Job 8: options, saved on the phone's record store and shown again after a restart. */
public class OptionsTest extends Phone {
    @Test
    public void savedOptionsAreShownAgainAfterARestart() throws Exception {
        File home = Files.createTempDirectory(Paths.get("target"), "phone").toFile();
        System.setProperty("user.home", home.getPath());
        start("file");
        digit(3);
        press(FIRE);
        // The keys toggle sound on row 0 and sets per match on row 1. On row 2, RIGHT twice moves
        // games per set from 6 to 2.
        press(FIRE, DOWN, FIRE, DOWN, RIGHT, RIGHT);
        assertFalse((Boolean) get("soundOption"));
        assertEquals(1, getInt("setsOption"));
        assertEquals("6 wraps round to 1, then 2", 2, getInt("gamesOption"));
        press(LEFT, LEFT);
        assertEquals("1 wraps back to 6", 6, getInt("gamesOption"));
        press(RIGHT, RIGHT);
        // The popup's second row leaves for the title without saving, so the live settings keep
        // their old values.
        press(SOFT, DOWN, FIRE);
        assertTrue("title without save keeps the old settings", (Boolean) get("soundOn"));
        assertEquals(3, getInt("fullSetCount"));

        digit(3);
        press(FIRE);
        assertTrue("edits start again from the settings", (Boolean) get("soundOption"));
        // The same edits are made again, and then SOFT, FIRE saves them.
        press(UP, UP, FIRE, DOWN, FIRE, DOWN, RIGHT, RIGHT, SOFT, FIRE);
        assertFalse((Boolean) get("soundOn"));
        assertEquals(2, getInt("gamesPerSet"));

        digit(4);
        press(FIRE);
        set("fullSetCount", 3);
        set("soundOn", true);
        start("file");
        assertFalse((Boolean) get("soundOn"));
        // Sets option 1 is saved as a fullSetCount of 1.
        assertEquals(1, getInt("fullSetCount"));
        assertEquals(2, getInt("gamesPerSet"));
        digit(3);
        press(FIRE);
        assertFalse((Boolean) get("soundOption"));
        assertEquals(1, getInt("setsOption"));
        assertEquals(2, getInt("gamesOption"));
    }
}
