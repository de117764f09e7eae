/*
 * Checks the career mode two ways: it calls TennisGame's ranking helpers directly, and it plays a
 * short match by simulated key presses, reading game state through Phone's reflection helpers.
 * Both tests share the one game started in startPhone. The first test overwrites the shared scores
 * array for a while and restores it at the end, so the other test still finds the default
 * rankings. The second test sets matches of three one-game sets, picks an opponent from the
 * ranking list, loses by double faults, and then opens the record store to check that the new
 * rankings were written there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the ranking list, the career match and the rankings after it. */
public class CareerTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        // start() uses the in-memory record store, so the game begins with no stored rankings and
        // no saved match.
        start();
    }

    @Test
    public void rankTiersMatchPointsAndTheTooStrongRule() throws Exception {
        // The expected values pin the tier edges: 400 and 15000 each start a new tier, and the
        // tier after 14999 is numbered 8, not 7.
        assertEquals(1, game.rankFromPoints(399));
        assertEquals(2, game.rankFromPoints(400));
        assertEquals(6, game.rankFromPoints(14999));
        assertEquals(8, game.rankFromPoints(15000));
        assertEquals(1296, game.pointsForMatch(472, 4872));
        // Even two zero scores give 150 points, the least a match is worth.
        assertEquals("at least 150", 150, game.pointsForMatch(0, 0));
        int[] scores = ints("scores");
        int[] saved = scores.clone();
        // The player's row at index 0 gets the lowest score, 100, so it sorts last. The other
        // indices, 1 to 9, already run from highest to lowest score.
        System.arraycopy(new int[]{100, 4872, 4215, 3691, 3218, 2754, 2091, 1500, 1300, 1200}, 0, scores, 0, 10);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0}, game.sortedOpponents());
        // The argument is a scores index. Index 8 holds 1300 and index 9 holds 1200, the
        // next-to-last in the order above, and only index 9 stays playable.
        assertTrue("two tiers above", game.isTooStrong(8));
        assertFalse("two tiers above, but the last player may always play the next-to-last", game.isTooStrong(9));
        // The restore is needed because the match test expects the default 472 at index 9.
        System.arraycopy(saved, 0, scores, 0, 10);
    }

    @Test
    public void listRefusesOwnRowAndStrongOpponentsThenAFullMatchMovesTheRankings() throws Exception {
        setMatchLength(3, 1);
        digit(2);
        press(FIRE);
        assertEquals("no saved match: the ranking list", 10, getInt("screenState"));
        // Row 9 is the bottom row, which is where the player's own score of 0 sorts.
        assertEquals("it opens on the player's own row, last", 9, getInt("selectedOpponent"));
        press(FIRE);
        assertEquals("Pick an opponent", get("dialogText"));
        waitFor("the message to close", () -> get("currentDialog") == null, 3000);
        // Four UPs move from row 9 to row 5. With the default scores, row 5 sorts to index 6,
        // which holds 2091.
        press(UP, UP, UP, UP);
        assertEquals("two tiers above the player", 2091, ints("scores")[game.sortedOpponents()[getInt("selectedOpponent")]]);
        press(FIRE);
        assertEquals("Too strong for you", get("dialogText"));
        waitFor("the message to close", () -> get("currentDialog") == null, 3000);
        // SOFT opens a popup, and its third row is cancel.
        press(SOFT, DOWN, DOWN, FIRE);
        assertEquals("cancel closes the popup", -1, getInt("popupIndex"));
        // Three DOWNs go from row 5 to row 8, which is index 9 with 472, the lowest opponent above
        // the player.
        press(DOWN, DOWN, DOWN);
        assertEquals(8, getInt("selectedOpponent"));
        press(SOFT, FIRE);
        waitForDialog("preMatch");
        assertEquals(9, getInt("opponentIndex"));
        digit(7);
        waitFor("the match", () -> get("currentDialog") == null && getInt("rallyPhase") == 5, 5000);
        assertEquals(3, getInt("setsToPlay"));

        // Score 3 is forty, as in the deuce test. With one game per set, the double fault that
        // follows gives the opponent the game and the first set.
        ints("gameScore")[1] = 3;
        doubleFault();
        // the toss: the set card has closed and the new game's score is cleared
        waitFor("the second set's first serve", () -> getInt("currentSet") == 1 && getInt("rallyPhase") == 7, 20000);
        assertEquals("the opponent serves the next game", 1, getInt("serverSide"));
        // The opponent serves at forty to love while the player presses nothing, until the
        // won/lost card appears.
        ints("gameScore")[1] = 3;
        waitFor("the won/lost card", () -> dialog("posMatch"), 20000);
        // currentSet counts from 0, so 2 means two sets were played and both went to the opponent.
        assertEquals("two sets of three decide it", 2, getInt("currentSet"));
        assertEquals("lost", get("dialogText"));
        int[] scores = ints("scores");
        assertEquals(0, scores[0]);
        // The opponent at index 9 gains 150, the same as the pointsForMatch floor, and the
        // player's 0 stays unchanged.
        assertEquals(472 + 150, scores[9]);
        waitFor("the ranking list", () -> getInt("screenState") == 10, 20000);
        // The test opens the store under the game's own name, so it reads what the game wrote
        // after the match.
        GameStore store = new GameStore("tennis_store");
        store.open();
        assertTrue(store.readBoolean(8));
        assertFalse(store.readBoolean(30));
        for (int i = 0; i < 10; ++i) {
            assertEquals(scores[i], store.readInt(10 + i));
        }
        store.close();
    }
}
