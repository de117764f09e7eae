/*
 * Plays a career match, writes a known score and stamina into the running game, saves it from the
 * pause menu and checks that the options refuse changes while a save exists. It then overwrites
 * the live state, cancels and reopens the continue menu, resumes, and expects every saved value
 * back. Finally it chooses new, which must empty the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 and 7: the pause menu, saving a career match, then resume, cancel or new. */
public class SavedMatchTest extends Phone {
    @Test
    public void pauseSavesACareerMatchThatContinueResumesOrDrops() throws Exception {
        start();
        digit(2);
        press(FIRE, UP, SOFT, FIRE);
        waitForDialog("preMatch");
        digit(7);
        waitFor("the match", () -> get("currentDialog") == null && getInt("rallyPhase") == 5, 5000);
        int[][] sets = (int[][]) get("setScores");
        // The array is the game's own, so these writes change the running match and are what the
        // save must carry.
        sets[0][0] = 2;
        sets[1][0] = 3;
        ints("gameScore")[0] = 2;
        ints("gameScore")[1] = 1;
        ints("stamina")[0] = 70;
        ints("stamina")[1] = 60;
        press(SOFT);
        assertTrue((Boolean) get("menuOpen"));
        press(DOWN, DOWN, DOWN);
        assertEquals("three rows, wrapping", 0, getInt("pauseMenuIndex"));
        // The second row saves: the menu closes and the store now holds a valid match.
        press(DOWN, FIRE);
        assertFalse((Boolean) get("menuOpen"));
        assertTrue(game.isStoreValid());
        // UP wraps to the last row, which leaves for the title.
        press(SOFT, UP, FIRE);
        assertEquals(0, getInt("screenState"));

        digit(3);
        press(FIRE, DOWN, FIRE);
        assertEquals("A match is saved", get("dialogText"));
        assertEquals(3, getInt("setsOption"));
        waitFor("the message to close", () -> get("currentDialog") == null, 3000);
        press(DOWN, RIGHT);
        assertEquals("A match is saved", get("dialogText"));
        assertEquals(6, getInt("gamesOption"));
        waitFor("the message to close", () -> get("currentDialog") == null, 3000);
        press(SOFT, DOWN, FIRE);

        // Overwriting live values shows the resumed ones come from the store; the check after
        // resuming reads the array captured before saving, so the restore must write into that
        // same array.
        sets[0][0] = 0;
        ints("gameScore")[0] = 0;
        ints("stamina")[0] = 99;
        set("opponentIndex", 1);
        digit(2);
        press(FIRE);
        assertEquals("resume, new, cancel", 0, getInt("continueMenuIndex"));
        // UP wraps from resume to cancel, which closes the menu with index -1.
        press(UP, FIRE);
        assertEquals(-1, getInt("continueMenuIndex"));
        assertEquals("cancel leaves continue highlighted", 1, getInt("mainMenuIndex"));
        press(FIRE, FIRE);
        waitForDialog("preMatch");
        digit(7);
        waitFor("the resumed match", () -> getInt("screenState") == 50 && getInt("rallyPhase") == 5 && get("currentDialog") == null, 10000);
        assertEquals(9, getInt("opponentIndex"));
        assertArrayEquals(new int[]{2, 3}, new int[]{sets[0][0], sets[1][0]});
        assertArrayEquals(new int[]{2, 1}, ints("gameScore"));
        assertArrayEquals(new int[]{70, 60}, ints("stamina"));

        game.hideNotify();
        assertTrue("hiding the game pauses it", (Boolean) get("menuOpen"));
        press(FIRE);
        assertFalse((Boolean) get("menuOpen"));
        press(SOFT, UP, FIRE);
        digit(2);
        press(FIRE, DOWN, FIRE);
        assertEquals("new drops the saved match for the ranking list", 10, getInt("screenState"));
        assertFalse(game.isStoreValid());
    }
}
