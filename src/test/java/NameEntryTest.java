/*
 * Opens the name grid from the options and types with the arrows and FIRE, checking nameInput and
 * the grid cursor after each move. The expected cursor values show rows of eight cells, 0 to 23,
 * above a short bottom row of 24 to 29. In that row, 26 types '.', 27 a space, 28 deletes and 29
 * accepts. The input is capped at ten characters. The last part reopens the grid twice to check
 * cancel and save in the popup, and accept in the grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 9: the name grid, its space, delete and accept cells, and the save/cancel popup. */
public class NameEntryTest extends Phone {
    static String typed() throws Exception {
        return (String) get("nameInput");
    }

    @Test
    public void gridTypesDeletesAndAcceptsANameOfAtMostTenCharacters() throws Exception {
        start();
        digit(3);
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        waitForDialog("EnterName");
        // FIRE on cell 0 types A. DOWN moves to cell 8, which types I.
        press(FIRE, DOWN, FIRE);
        assertEquals("AI", typed());
        press(LEFT);
        assertEquals("left from the first column wraps to the row's end", 15, getInt("nameCursor"));
        press(UP, UP);
        assertEquals("up from column 7 skips the short bottom row", 23, getInt("nameCursor"));
        press(DOWN);
        assertEquals(7, getInt("nameCursor"));
        press(RIGHT);
        assertEquals("right from the row's end wraps to its start", 0, getInt("nameCursor"));
        press(UP);
        assertEquals("up from the top row wraps to the bottom row", 24, getInt("nameCursor"));
        press(LEFT);
        assertEquals("the accept cell", 29, getInt("nameCursor"));
        press(RIGHT);
        assertEquals("right wraps to the bottom row's start", 24, getInt("nameCursor"));
        press(RIGHT, RIGHT, FIRE, RIGHT, FIRE);
        assertEquals("'.' typed, then '_' adds a space", "AI. ", typed());
        press(RIGHT, FIRE);
        assertEquals("AI.", typed());
        // UP from cell 28 reaches cell 20, which types U. Eight presses add only seven U's,
        // because "AI." plus seven makes ten characters.
        press(UP, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals("ten characters at most", "AI.UUUUUUU", typed());
        press(DOWN, FIRE);
        assertEquals("delete still works", "AI.UUUUUU", typed());

        // The popup's third row is cancel, so the stored name stays as it was.
        press(SOFT, DOWN, FIRE);
        assertNull("cancel closes the grid", get("currentDialog"));
        assertEquals("PLAYER", ((String[]) get("playerNames"))[0]);
        press(FIRE);
        // The reopened grid starts at cell 0 with no input, so FIRE types A, and SOFT, FIRE saves
        // it from the popup.
        press(FIRE, SOFT, FIRE);
        assertEquals("the popup's save keeps the typed name", "A", ((String[]) get("playerNames"))[0]);
        press(FIRE);
        // Cell 1 types B. Three DOWNs reach 25, and four RIGHTs reach the accept cell, 29.
        press(RIGHT, FIRE, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertNull(get("currentDialog"));
        assertEquals("the accept cell keeps the typed name", "B", ((String[]) get("playerNames"))[0]);
    }
}
