/*
 * Starts the phone once for both tests, then checks the finished load: title screen, English
 * texts, the image slots the game draws, a font, player names, and the default settings along with
 * their copy in the store. A pause followed by a start must keep the same game canvas on the
 * display rather than build a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: start-up. */
public class StartupTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void loadsEveryImageAndTheEnglishTextsThenShowsTheTitleMenu() throws Exception {
        assertEquals(0, getInt("screenState"));
        assertEquals("en", get("languageCode"));
        assertEquals(60, game.loadSteps);
        // 56 of the bar's 60 steps are images read; the title shows when loading ends.
        assertEquals(56, game.frameCounter);
        Image[] images = (Image[]) get("images");
        for (int slot : new int[]{0, 8, 9, 10, 11, 15, 17, 22, 25, 40, 41, 44, 72, 81, 82, 91, 92}) {
            assertNotNull("image slot " + slot, images[slot]);
        }
        assertNotNull(get("fontWhite"));
        assertEquals("Rick Halden", ((String[]) get("playerNames"))[1]);
        // first start: default settings, written back to the store
        assertTrue((Boolean) get("soundOn"));
        assertEquals("PLAYER", ((String[]) get("playerNames"))[0]);
        assertEquals(6, getInt("gamesPerSet"));
        // A separate handle on the store reads back slot 7, where the games-per-set default was
        // written.
        GameStore store = new GameStore("tennis_store");
        store.open();
        assertEquals(6, store.readInt(7));
        store.close();
    }

    @Test
    public void aStartAfterAPauseKeepsTheOneGame() throws Exception {
        MIDletAccess phone = MIDletBridge.getMIDletAccess(TNS.getMidlet());
        // This is the pause-then-start lifecycle a phone runs on resume; the displayed canvas must
        // still be the one built at start.
        phone.pauseApp();
        phone.startApp();
        assertSame(game, Display.getDisplay(TNS.getMidlet()).getCurrent());
    }
}
