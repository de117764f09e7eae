/*
 * Plays one match started in startMatch, which presses FIRE on the title. After each test,
 * backToLove waits for the player's next serve and sets the game score back to love, so the tests
 * can run in any order. Serves, aces and double faults come from Phone's helpers. To force an
 * outcome mid-rally, the tests write game fields through reflection, such as stamina, positions,
 * aimedWide or the ball's sideways speed. They then wait for the score, the call text or a field
 * to change. Array fields are the game's own arrays, so writing an element changes the running
 * match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the serve, moving, swinging and scoring in a single match of 6-game sets. */
public class MatchPlayTest extends Phone {
    @BeforeClass
    public static void startMatch() throws Exception {
        start();
        press(FIRE);
        waitFor("the match", () -> getInt("screenState") == 50, 5000);
    }

    /** Every test starts at 0-0 with the player to serve. */
    @After
    public void backToLove() throws Exception {
        // This is the same wait Phone.serve uses before the player serves.
        waitFor("the next serve", () -> getInt("rallyPhase") == 5 && getInt("screenState") == 50, 15000);
        ints("gameScore")[0] = 0;
        ints("gameScore")[1] = 0;
        // lets a pending serve set-up lay out the court
        Thread.sleep(150);
    }

    @Test
    public void weakServeIsAFaultAndTwoGiveThePoint() throws Exception {
        // A serve at the lowest power is a fault, which counts in faultCount but leaves the score
        // unchanged.
        serve(0);
        waitFor("the fault call", () -> "Fault".equals(get("dialogText")), 3000);
        waitFor("the second serve", () -> getInt("rallyPhase") == 5, 5000);
        assertEquals(1, getInt("faultCount"));
        assertArrayEquals(new int[]{0, 0}, ints("gameScore"));
        // The second weak serve is a double fault, and the point goes to the opponent.
        serve(0);
        waitFor("the double fault call", () -> "Double fault".equals(get("dialogText")), 3000);
        waitFor("the point", () -> ints("gameScore")[1] == 1, 5000);
        assertEquals(0, ints("gameScore")[0]);
    }

    @Test
    public void deuceAdvantageAndBackToDeuce() throws Exception {
        // Three points each is deuce. Four means advantage: the ace moves the player to 4, and a
        // double fault takes the player back to 3 rather than raising the opponent.
        ints("gameScore")[0] = 3;
        ints("gameScore")[1] = 3;
        ace();
        waitFor("advantage player", () -> ints("gameScore")[0] == 4, 5000);
        assertEquals(3, ints("gameScore")[1]);
        doubleFault();
        waitFor("deuce", () -> ints("gameScore")[0] == 3, 5000);
        assertEquals(3, ints("gameScore")[1]);
        doubleFault();
        waitFor("advantage opponent", () -> ints("gameScore")[1] == 4, 5000);
        assertEquals(3, ints("gameScore")[0]);
    }

    @Test
    public void serverMovesSidewaysOnlyWithinItsHalf() throws Exception {
        // courtSide -1 serves from the right half, +1 from the left
        int side = getInt("courtSide");
        // Side -1 serves from the right half, so the centre line lies to the left.
        int toCentre = side < 0 ? LEFT : RIGHT;
        game.keyPressed(toCentre);
        // For side -1 the stop is at 120. Holding the key 200 ms longer must not move past it.
        waitFor("the centre line", () -> ints("posLateral")[0] == -120 * side, 3000);
        Thread.sleep(200);
        game.keyReleased(toCentre);
        assertEquals(-120 * side, ints("posLateral")[0]);
        // Digit keys 6 and 4 move like RIGHT and LEFT. The outward stop is at -510 times the side,
        // for example 510 for side -1.
        int outwards = side < 0 ? '6' : '4';
        game.keyPressed(outwards);
        waitFor("the side line", () -> ints("posLateral")[0] == -510 * side, 3000);
        game.keyReleased(outwards);
    }

    @Test
    public void leftHeldAtTheServeAimsLeft() throws Exception {
        serve(16);
        // LEFT is held while the serve goes into play, and that is when the aim is taken.
        game.keyPressed(LEFT);
        waitFor("the serve in play", () -> getInt("screenState") == 100, 2000);
        game.keyReleased(LEFT);
        set("aimedWide", true);
        // from the right half left aims wide, 374..450 to the left; from the left half it aims
        // down the centre, 0..94; the flight's rounding takes up to 12 off
        int target = getInt("targetLateral");
        if (getInt("courtSide") < 0) {
            assertTrue("target " + target, target <= -362 && target >= -450);
        } else {
            assertTrue("target " + target, target >= -12 && target <= 94);
        }
    }

    @Test
    public void cutShotNeedsThirtyFiveStamina() throws Exception {
        ace();
        // A cut from 50 stamina leaves 15 after its cost of 35. The check allows up to 18.
        ints("stamina")[0] = 50;
        digit(0);
        assertTrue(((boolean[]) get("cutShot"))[0]);
        assertEquals(2, ints("playerState")[0]);
        assertTrue("a cut costs 35", ints("stamina")[0] <= 18);
        waitFor("the next serve", () -> getInt("rallyPhase") == 5 && getInt("screenState") == 50, 15000);
        ace();
        // 34 is one below the cost of a cut, so key 0 gives a plain swing, and the playerState is
        // the same as for a cut.
        ints("stamina")[0] = 34;
        digit(0);
        assertFalse(((boolean[]) get("cutShot"))[0]);
        assertEquals("too tired to cut: a plain swing", 2, ints("playerState")[0]);
    }

    @Test
    public void digitsMoveAndADoublePressSprintsAtAStaminaCost() throws Exception {
        ace();
        ints("stamina")[0] = 99;
        // Holding 2 for 200 ms walks a positive whole number of 40-unit steps and costs almost no
        // stamina, within 3 of 99.
        game.keyPressed('2');
        Thread.sleep(200);
        game.keyReleased('2');
        int walked = ints("posDepth")[0];
        assertTrue("walked " + walked, walked >= 40 && walked % 40 == 0);
        assertEquals(99, ints("stamina")[0], 3);
        waitFor("the next serve", () -> getInt("rallyPhase") == 5 && getInt("screenState") == 50, 15000);
        ace();
        ints("stamina")[0] = 90;
        // A tap followed at once by a hold counts as a double press, which starts a sprint.
        digit(2);
        game.keyPressed('2');
        Thread.sleep(200);
        game.keyReleased('2');
        assertEquals(1, ints("sprintFlag")[0]);
        assertTrue("a sprint costs stamina", ints("stamina")[0] < 90);
    }

    @Test
    public void aBallLandingWideIsCalledOutAndThePointGoesToTheOtherSide() throws Exception {
        ace();
        set("lateralVelocity", 90);
        // The sideways speed set just before sends the player's ace wide, and the out call gives
        // the point to the opponent.
        waitFor("the out call", () -> "Out".equals(get("dialogText")), 3000);
        waitFor("the point", () -> ints("gameScore")[1] == 1, 5000);
        assertEquals(0, ints("gameScore")[0]);
    }
}
