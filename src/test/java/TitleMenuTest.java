/*
 * Checks that the title menu's four rows wrap both ways, that a digit picks its one-based row, and
 * that the fourth row ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the title menu. */
public class TitleMenuTest extends Phone {
    @Test
    public void arrowsWrapDigitsPickRowsAndQuitEndsTheMidlet() throws Exception {
        start();
        // From the first row, UP wraps to the last.
        press(UP);
        assertEquals(3, getInt("mainMenuIndex"));
        press(DOWN);
        assertEquals(0, getInt("mainMenuIndex"));
        press(DOWN, DOWN);
        assertEquals(2, getInt("mainMenuIndex"));
        digit(2);
        assertEquals(1, getInt("mainMenuIndex"));
        digit(4);
        press(FIRE);
        assertTrue("the MIDlet is destroyed and the launcher shows", MIDletBridge.getMIDletContext().isLauncher());
    }
}
