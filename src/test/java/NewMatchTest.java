/*
 * Each test starts its own phone and goes straight from the title into a match, checking play that
 * starts fresh. The first test places the player's side 300 units to one side of the ball once the
 * ball reaches hitting height. It then expects FIRE to still win the point. The second test leaves
 * a match after one fault and then checks that the next match counts the first fault again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a match that starts fresh, with no fault carried over and no side that must move before it swings. */
public class NewMatchTest extends Phone {
    @Test
    public void aSideThatHasNotMovedDivesForAWideBallAndThePointStillScores() throws Exception {
        start();
        press(FIRE);
        ace();
        waitFor("the ball at hitting height", () -> ints("posHeight")[2] >= 990, 3000);
        // Index 2 is the ball and index 0 is the player's side, which has not moved since the
        // serve.
        ints("posLateral")[0] = ints("posLateral")[2] + 300;
        press(FIRE);
        waitFor("the point", () -> ints("gameScore")[0] == 1, 5000);
    }

    @Test
    public void afterAFaultAndTitleANewMatchsFirstWeakServeIsTheFirstFault() throws Exception {
        start();
        press(FIRE);
        serve(0);
        waitFor("the second serve", () -> getInt("faultCount") == 1 && getInt("rallyPhase") == 5, 15000);
        // From the pause popup, the second row leads back to the title.
        press(SOFT, DOWN, FIRE);
        assertEquals("the pause menu's second row is the title", 0, getInt("screenState"));
        press(FIRE);
        serve(0);
        waitFor("the call", () -> getInt("rallyPhase") == 5, 5000);
        assertEquals("Fault", get("dialogText"));
        // One fault, not two, shows that the fault from the match that was left was not carried
        // over.
        assertEquals(1, getInt("faultCount"));
        assertArrayEquals(new int[]{0, 0}, ints("gameScore"));
    }
}
