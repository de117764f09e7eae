import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one TennisGame and runs the game thread: loading, then
 * one match tick every TICK_MS for as long as the MIDlet runs.
 */
public class TNS extends MIDlet implements Runnable {
    private static final int TICK_MS = 50;
    private static TNS midlet;
    private TennisGame game;
    private boolean running;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    protected void startApp() {
        // startApp runs again after pauseApp; the game made the first time goes on.
        if (game != null) {
            return;
        }

        midlet = this;
        running = true;
        game = new TennisGame();
        // The constructor quits when no language file is found.
        if (running) {
            Display.getDisplay(this).setCurrent(game);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        game.loadAssets();

        while (running) {
            try {
                game.updateMatch(0);
                Thread.sleep(TICK_MS);
            } catch (Exception ex) {
            }
        }
    }
}
