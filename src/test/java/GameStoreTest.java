/*
 * Tests GameStore on stores of its own name, and then TennisGame's saving and loading, which rest
 * on the phone's in-memory store. assertUnwritten passes only if readInt throws
 * RecordStoreException. That covers both an empty record and a slot past the last record, because
 * InvalidRecordIDException is a subclass of RecordStoreException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The store's error paths that settings, rankings and the saved match rest on. */
public class GameStoreTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    static void assertUnwritten(GameStore store, int slot) throws Exception {
        try {
            store.readInt(slot);
            fail("slot " + slot + " was never written");
        } catch (RecordStoreException expected) {
        }
    }

    @Test
    public void slotsNeverWrittenThrowAndWrittenOnesKeepTheirValues() throws Exception {
        GameStore store = new GameStore("slots");
        store.open();
        assertUnwritten(store, 3);
        // Writing slot 3 adds empty records 1 and 2 first, and writing slot 5 adds an empty record
        // 4. So slots 1 and 4 are empty, and slot 6 lies past the last record.
        store.writeInt(3, -7);
        store.writeString(5, "ANN B");
        // setRecord replaces the whole record, so the boolean takes over slot 3 from the int.
        store.writeBoolean(3, true);
        assertUnwritten(store, 1);
        assertUnwritten(store, 4);
        assertUnwritten(store, 6);
        assertTrue(store.readBoolean(3));
        assertEquals("ANN B", store.readString(5));
        store.close();
        // The second close finds no open store and does nothing.
        store.close();
    }

    @Test
    public void openTwiceThenCloseLeavesTheStoreUsable() throws Exception {
        GameStore store = new GameStore("twice");
        store.open();
        store.writeInt(2, 41);
        // Opening again closes the first handle before it reopens, and the write of 42 replaces
        // 41.
        store.open();
        store.writeInt(2, 42);
        store.close();
        store.open();
        assertEquals(42, store.readInt(2));
        store.close();
    }

    @Test
    public void withoutStoredRankingsTheDefaultsAreUsedAndNoMatchIsOffered() throws Exception {
        assertFalse(game.isStoreValid());
        ints("scores")[1] = 1;
        // With no stored rankings, loadGame reports no match and puts back the default 4872.
        assertFalse(game.loadGame());
        assertEquals(4872, ints("scores")[1]);
        ints("scores")[1] = 1234;
        // saveGame(false) stores the rankings without a match, so isStoreValid stays false but the
        // next load reads 1234.
        game.saveGame(false);
        assertFalse("rankings stored, but no match", game.isStoreValid());
        ints("scores")[1] = 1;
        assertFalse(game.loadGame());
        assertEquals("the stored rankings", 1234, ints("scores")[1]);
        // After clearSavedGame the stored rankings count as absent, and loading falls back to the
        // defaults.
        game.clearSavedGame();
        ints("scores")[1] = 1;
        game.loadGame();
        assertEquals("reset marks them absent: the defaults again", 4872, ints("scores")[1]);
    }
}
