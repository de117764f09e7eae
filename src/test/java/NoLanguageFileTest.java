/*
 * Renames en.txt on the test classpath so that the game finds no language file. It then starts the
 * MIDlet and checks through reflection that the game quit before anything loaded. The finally
 * block restores the file, so a failed check still leaves it in place for the other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Headless;

/** Job 1: without any language file the game quits at start. */
public class NoLanguageFileTest extends Phone {
    @Test
    public void withoutALanguageFileTheGameQuits() throws Exception {
        File english = new File(TNS.class.getResource("/en.txt").toURI());
        File hidden = new File(english.getPath() + ".hidden");
        assertTrue(english.renameTo(hidden));
        try {
            Headless.main(new String[]{"--appclassloader", "system", "TNS"});
            waitFor("the MIDlet", () -> TNS.getMidlet() != null, 5000);
            Field running = TNS.class.getDeclaredField("running");
            running.setAccessible(true);
            // The wait gives the constructor time to quit before the check.
            Thread.sleep(500);
            assertFalse("quit ends the MIDlet", running.getBoolean(TNS.getMidlet()));
            // screenState is read as a static field. It keeps -10 because loadAssets runs only on
            // the game thread, which is never started.
            assertEquals("no game thread, nothing loaded", -10, field("screenState").getInt(null));
        } finally {
            hidden.renameTo(english);
        }
    }
}
