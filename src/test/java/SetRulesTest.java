/*
 * Puts game scores one point from a set's end, then wins or loses the next game to check the set
 * rule at six games per set. A 6-4 finish ends the set and, a single match having one set, the
 * match. A 5-6 score leaves the set running, and 7-5 ends it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: games make sets by the options' games per set, and the last set ends the match. */
public class SetRulesTest extends Phone {
    /**
     * Games of the first set, player then opponent.
     */
    static int[] firstSet() throws Exception {
        int[][] sets = (int[][]) get("setScores");
        return new int[]{sets[0][0], sets[1][0]};
    }

    @Test
    public void sixFourEndsASetSixFiveDoesNotSevenFiveDoes() throws Exception {
        start();
        press(FIRE);
        waitFor("the match", () -> getInt("rallyPhase") == 5 && get("currentDialog") == null, 10000);
        assertEquals(6, getInt("gamesPerSet"));
        int[][] sets = (int[][]) get("setScores");
        sets[0][0] = 5;
        sets[1][0] = 4;
        ints("gameScore")[0] = 3;
        ace();
        waitFor("the play-again menu", () -> getInt("againMenuIndex") == 0, 20000);
        assertArrayEquals(new int[]{6, 4}, firstSet());

        press(FIRE);
        waitFor("the new match", () -> getInt("rallyPhase") == 5 && get("currentDialog") == null && !(Boolean) get("matchOver"), 10000);
        sets[0][0] = 5;
        sets[1][0] = 5;
        ints("gameScore")[1] = 3;
        // Low stamina makes the regain from the next game visible.
        ints("stamina")[0] = 30;
        doubleFault();
        waitFor("the opponent's serve", () -> getInt("serverSide") == 1 && getInt("rallyPhase") == 5, 10000);
        assertArrayEquals(new int[]{5, 6}, firstSet());
        assertEquals("the set goes on", 0, getInt("currentSet"));
        int stamina = ints("stamina")[0];
        assertTrue("a game gives 50 stamina, besides resting: " + stamina, stamina >= 80 && stamina < 99);
        assertEquals(99, ints("stamina")[1]);
        // The opponent serves at game point and the test presses nothing, expecting that game to
        // make 5-7.
        ints("gameScore")[1] = 3;
        waitFor("the play-again menu", () -> getInt("againMenuIndex") == 0, 20000);
        assertArrayEquals(new int[]{5, 7}, firstSet());
    }
}
