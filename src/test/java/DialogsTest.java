/*
 * Tests the reset, instructions and about dialogs from the options screen. openOptions opens that
 * screen once for all the tests. Each dialog is driven by key presses and its state is read
 * through reflection. The last test calls TextBundle's wrapping on the loaded texts directly.
 * toRow moves the options cursor only downwards, one row per press, until the wanted row is
 * reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 11: reset rankings, instructions and about, from the options. */
public class DialogsTest extends Phone {
    /**
     * These are the rankings a reset is expected to restore. Index 0 is the player's row.
     */
    static final int[] DEFAULTS = {0, 4872, 4215, 3691, 3218, 2754, 2091, 1143, 763, 472};

    @BeforeClass
    public static void openOptions() throws Exception {
        start();
        digit(3);
        press(FIRE);
    }

    static void toRow(int row) throws Exception {
        while (getInt("optionsIndex") != row) {
            press(DOWN);
        }
    }

    @Test
    public void resetAsksThenKeysOneOrEightPutTheRankingsBackAndNineCloses() throws Exception {
        // Row 4 of the options asks before it resets anything.
        toRow(4);
        press(FIRE);
        assertTrue(dialog("Reset"));
        int[] scores = ints("scores");
        // The changed score shows whether a later key undoes it.
        scores[0] = 5000;
        digit(2);
        assertTrue("other keys leave the question up", dialog("Reset"));
        // Key 9 answers no, so the 5000 set above must survive.
        digit(9);
        assertNull(get("currentDialog"));
        assertEquals(5000, scores[0]);
        press(FIRE);
        // Key 8 answers yes. The array fetched before the reset now equals DEFAULTS, which shows
        // the reset writes into the existing array instead of replacing it.
        digit(8);
        assertEquals("confirm popup", get("dialogText"));
        assertArrayEquals(DEFAULTS, scores);
        assertFalse("stored rankings are marked absent", game.isStoreValid());
        waitFor("the confirmation to close", () -> get("currentDialog") == null, 3000);
        // Changing a score first gives the second reset, done with key 1, something to undo.
        scores[3] = 1;
        press(FIRE);
        digit(1);
        assertArrayEquals(DEFAULTS, scores);
        waitFor("the confirmation to close", () -> get("currentDialog") == null, 3000);
    }

    @Test
    public void instructionsScrollWithTheArrowsAndAboutClosesOnAnyKey() throws Exception {
        toRow(5);
        press(FIRE);
        assertTrue(dialog("Instructions"));
        String[] lines = (String[]) get("instructionLines");
        // last is the first scroll position that shows the final page. For example, 20 lines with
        // a page of 8 give 12.
        int last = lines.length - getInt("instructionPageSize");
        assertTrue("more than a page", last > 0);
        press(UP);
        assertEquals(0, getInt("instructionScroll"));
        // Two more DOWNs than needed check that scrolling stops at last.
        for (int i = 0; i < last + 2; ++i) {
            press(DOWN);
        }
        assertEquals("stops at the last page", last, getInt("instructionScroll"));
        digit(2);
        assertEquals(last - 1, getInt("instructionScroll"));
        // Key 5 closes the instructions, and the next opening starts again at the top.
        digit(5);
        assertNull(get("currentDialog"));
        assertEquals(0, getInt("instructionScroll"));

        press(DOWN, FIRE);
        assertTrue(dialog("About"));
        assertEquals("Tennis", ((TextBundle) get("texts")).getLines("about")[0]);
        digit(0);
        assertNull(get("currentDialog"));
    }

    @Test
    public void wrappedLinesKeepWithinTheirWidth() throws Exception {
        TextBundle texts = (TextBundle) get("texts");
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String[] lines = texts.wrapText("instructions", 0, font, 110);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line + " is " + font.stringWidth(line), font.stringWidth(line) <= 110);
            // Rejoining the lines with single spaces must give back the whole stored value. That
            // holds only if this text is one line with no LINE_MARK and wrapText drops no word.
            joined.append(joined.length() > 0 ? " " : "").append(line);
        }
        assertEquals("no word lost", texts.get("instructions"), joined.toString());
        // A text that fits the width stays on one line. The reset text's third part, after the
        // second LINE_MARK, is the "no" answer.
        assertArrayEquals(new String[]{"Reset the rankings?"}, texts.wrapText("reset", 0, font, 122));
        assertEquals("9: no, back", texts.getLine("reset", 2));
    }
}
