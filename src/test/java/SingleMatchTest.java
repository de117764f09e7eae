/*
 * Starts a single match with a three-set career length, checks the random opponent and its skill
 * tier, loses the set through double faults, and plays again. The new match's pause menu has no
 * save row, and its second row returns to the title without loading another match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a single match against a random opponent, then play again; its pause menu. */
public class SingleMatchTest extends Phone {
    @Test
    public void oneSetAgainstARandomOpponentThenPlayAgain() throws Exception {
        start();
        // A career length above one set makes the one-set check below mean something.
        setMatchLength(3, 1);
        press(FIRE);
        assertTrue(dialog("StartMatch"));
        int opponent = getInt("opponentIndex");
        assertTrue(opponent >= 1 && opponent <= 9);
        waitFor("the match", () -> getInt("screenState") == 50, 5000);
        assertEquals("a single match plays one set, whatever the career setting", 1, getInt("setsToPlay"));
        assertEquals("the opponent plays at the tier of its ranking points, before any career",
                game.rankFromPoints(ints("defaultScores")[opponent]), getInt("opponentSkill"));
        // With this match length, four lost points give the opponent the one game that ends the
        // set and the match.
        for (int point = 0; point < 4; ++point) {
            doubleFault();
        }
        waitFor("the play-again menu", () -> getInt("againMenuIndex") == 0, 20000);
        assertEquals(1, ((int[][]) get("setScores"))[1][0]);
        assertTrue((Boolean) get("matchOver"));

        press(FIRE);
        assertTrue("play again loads a new match", dialog("StartMatch"));
        waitFor("the new match", () -> getInt("rallyPhase") == 5 && get("currentDialog") == null && !(Boolean) get("matchOver"), 10000);
        assertEquals(0, ((int[][]) get("setScores"))[1][0]);
        press(SOFT);
        assertTrue((Boolean) get("menuOpen"));
        press(DOWN, DOWN);
        assertEquals("no save row: two rows, wrapping", 0, getInt("pauseMenuIndex"));
        press(DOWN, FIRE);
        assertEquals("the second row is the title", 0, getInt("screenState"));
        assertFalse(dialog("StartMatch"));
    }
}
