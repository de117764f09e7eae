import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts TNS in MicroEmulator's headless runner, as the phone starts it, and plays the game through
 * its key handler while the game thread ticks. Game state is read through reflection.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
    static TennisGame game;

    interface Check {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        start("memory");
    }

    /** rms is memory, or file for a store kept on disk across starts. */
    static void start(String rms) throws Exception {
        Object before = TNS.getMidlet();
        if (before != null) {
            // a restart: loading sets this again
            set("instructionLines", null);
        }
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "TNS"});
        waitFor("the title menu", () -> TNS.getMidlet() != before && Display.getDisplay(TNS.getMidlet()).getCurrent() != null && get("instructionLines") != null, 10000);
        game = (TennisGame) Display.getDisplay(TNS.getMidlet()).getCurrent();
    }

    /** Holds a device key over two ticks, so the tick sees it too. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            Thread.sleep(120);
            game.keyReleased(key);
            Thread.sleep(60);
        }
    }

    static void digit(int... digits) throws Exception {
        for (int d : digits) {
            press('0' + d);
        }
    }

    static Field field(String name) throws Exception {
        Field f = TennisGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static int getInt(String name) throws Exception {
        return field(name).getInt(game);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static boolean dialog(String name) throws Exception {
        return name.equals(get("currentDialog"));
    }

    static void waitForDialog(String name) throws Exception {
        waitFor("dialog " + name, () -> dialog(name), 5000);
    }

    /** Options row by row from the title: sets per match and games per set, then save. */
    static void setMatchLength(int sets, int games) throws Exception {
        digit(3);
        press(FIRE);
        while (getInt("optionsIndex") != 1) {
            press(UP);
        }
        if (getInt("setsOption") != sets) {
            press(FIRE);
        }
        press(DOWN);
        while (getInt("gamesOption") != games) {
            press(LEFT);
        }
        press(SOFT, FIRE);
    }

    /** Waits for the player's turn to serve, then serves with at least the given power. */
    static void serve(int power) throws Exception {
        waitFor("the player's serve", () -> getInt("screenState") == 50 && getInt("rallyPhase") == 5 && getInt("serverSide") == 0 && get("currentDialog") == null && !(Boolean) get("menuOpen"), 15000);
        press(FIRE);
        waitFor("the power bar", () -> getInt("rallyPhase") == 6, 1000);
        // pressed at power or one step above, before the bar wraps round to 0
        waitFor("power " + power, () -> getInt("servePower") >= power && getInt("servePower") <= power + 2, 2000);
        press(FIRE);
        waitFor("the toss", () -> getInt("rallyPhase") == 7, 1000);
    }

    /** Two weak serves: the opponent's point. */
    static void doubleFault() throws Exception {
        serve(0);
        waitFor("the fault", () -> getInt("faultCount") == 1 && getInt("rallyPhase") == 5, 15000);
        serve(0);
    }

    /** A good serve that the opponent is kept from reaching: the player's point. Returns once the server can move. */
    static void ace() throws Exception {
        serve(16);
        waitFor("the serve in play", () -> getInt("screenState") == 100, 2000);
        set("aimedWide", true);
        waitFor("the end of the follow-through", () -> ints("playerState")[0] == 0, 1000);
    }
}
