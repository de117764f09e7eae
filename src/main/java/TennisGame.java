/*
 * Runs a tennis game for a small phone screen on one full-screen canvas, covering asset loading,
 * the main menu, a ranked opponent list, options, saved matches and the match itself. Device keys
 * reach dispatchKey, which records held keys as bits in keyState and calls handleKeyAction with
 * the game's own key number. Menus react on the press itself, while the match reads keyState
 * through consumeInputBits each time updateMatch runs. updateMatch advances a state machine kept
 * in static fields: screenState picks the screen, rallyPhase the step of a serve or scoring pause,
 * and stateTimer counts the ticks of each wait. paint only draws what those fields describe,
 * drawing any dialog set by showMessage first through paintDialog, and GameStore keeps rankings,
 * settings and one paused match under fixed numbered slots.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are static, so every instance shares them. The constructor allocates the
 * arrays anew, and loadAssets must run before the menus or the match are used, because they index
 * images, keyMasks and the text entries it fills.
 */
public class TennisGame extends FullCanvas {
    /**
     * True while the in-match pause menu is up. updateMatch returns at once while it is set, so
     * play freezes, and paint draws the menu over the last frame instead of the court.
     */
    public boolean menuOpen = false;
    /**
     * Raised by startNewGame and confirmMenuChoice. The next updateMatch clears it and calls
     * initMatch, so the match is set up by a tick rather than inside the key handler.
     */
    private boolean startPending = false;
    /**
     * When true, initMatch resets scores, sets and stamina; when false, the values restored by
     * loadGame are kept and play resumes from them.
     */
    private boolean newGame;
    /**
     * True for a quick match from the first main-menu entry, false for a ranked match from the
     * opponent list. It picks quickSetCount or fullSetCount, the pause menu's entries, and whether
     * rankings change when the match ends.
     */
    private boolean singleMatch;

    /**
     * Lifetime of the current dialog in milliseconds, counted from messageStart. The value -1
     * keeps the dialog until a key closes it; paintDialog treats any other value as a timeout.
     */
    private static int messageDuration;
    private static long messageStart;
    /**
     * Name of the dialog on screen, or null. Key handling and paint compare it with fixed strings
     * such as "Reset", "EnterName", "preMatch" and "posMatch", so a new dialog needs a matching
     * branch in both places.
     */
    private static String currentDialog = null;
    /**
     * Text for simple dialogs. For "posMatch" it holds the key suffix "won" or "lost", and for
     * "Reset" the marker "confirm popup" selects the confirmation lines.
     */
    private static String dialogText = null;
    /**
     * Set once the final set is decided; openPauseMenu refuses to open from then on.
     */
    private static boolean matchOver = false;
    /**
     * When false, playSound and stopSounds return without touching any Sound object.
     */
    public static boolean soundOn = true;

    /**
     * Two tunes played once (start and match won) and three effects for a hit, a net ball and an
     * out call.
     */
    private static Sound startSound;
    private static Sound wonSound;
    private static Sound hitSound;
    private static Sound netSound;
    private static Sound outSound;

    /**
     * Four copies of one bitmap font that differ only in tint; loadAssets sets each to scale 2.
     */
    private static BitmapFont fontWhite;
    private static BitmapFont fontCream;
    private static BitmapFont fontGreen;
    private static BitmapFont fontOrange;

    /**
     * Cells of the name-entry grid. The last three positions are commands rather than letters:
     * length-3 adds a space, length-2 deletes the last character, and length-1 stores the name and
     * closes the dialog.
     */
    private static String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ._<%";
    /**
     * The 30 characters fill 8 columns by 4 rows, leaving only 6 cells (24 to 29) in the bottom
     * row, which the cursor moves in handleKeyAction work around.
     */
    private static int charsPerRow = 8;
    private static int rows = 4;
    /**
     * Name being typed in the "EnterName" dialog; it replaces playerNames[0] only on finish or
     * save.
     */
    private static String nameInput;

    /**
     * Six ints per glyph handed to BitmapFont, column 0 being the character; loadAssets builds it.
     */
    private static int[][] glyphTable = null;
    public static GameStore store;
    public static TextBundle texts;
    /**
     * Instruction text wrapped to 110 pixels. instructionScroll is the first line shown, and
     * instructionPageSize lines fit on one page.
     */
    public static String[] instructionLines;
    public static int instructionScroll = 0;
    public static int instructionPageSize = 6;
    public static String[] spareNames = null;
    public static int[] unusedRanks = null;

    /**
     * Fixed layout size; every screen position is computed from these and not from the size the
     * canvas reports.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 208;
    /**
     * Distance between rows of the opponent list; the slide animation moves menuScroll across this
     * many pixels.
     */
    private static int rowHeight = 39;
    /**
     * Pixel offset of the opponent list while it slides. updateMatch skips its tick while the
     * value is positive.
     */
    private static int menuScroll = 0;
    /**
     * Which of the three visible list rows holds the highlight: 0 top, 1 middle, 2 bottom. It is 0
     * or 2 only at the ends of the list.
     */
    private static int cursorPosition;
    private static int visibleRows = 3;
    /**
     * Images expected on the current loading screen; frameCounter counts those loaded so far and
     * drives the loading bar. paintDialog and paint also use frameCounter as a running counter for
     * pulsing colours.
     */
    public int loadSteps;
    public int frameCounter;

    /**
     * 0 to 3 for new match, continue, options and quit.
     */
    private static int mainMenuIndex = 0;
    /**
     * -1 while the continue popup is closed; otherwise 0 resumes the saved match, 1 starts a new
     * one and 2 cancels.
     */
    private static int continueMenuIndex = -1;
    /**
     * Position in the score-sorted list, not a player index; sortedOpponents maps it to the
     * player.
     */
    private static int selectedOpponent = 0;
    /**
     * -1 while no popup is shown; otherwise the highlighted popup entry on the opponent, options
     * or name screen.
     */
    private static int popupIndex = 0;
    /**
     * Highlighted pause entry; the range is 0..1 in a single match and 0..2 in a ranked one.
     */
    private static int pauseMenuIndex = -1;
    /**
     * -1 while hidden; after a single match ends, 0 plays again and 1 returns to the title.
     */
    private static int againMenuIndex = -1;
    /**
     * Highlighted options row, 0..6 in the order sound, sets, games, name, reset, instructions,
     * about.
     */
    private static int optionsIndex = 0;
    /**
     * Index into charset of the highlighted grid cell.
     */
    private static int nameCursor = 0;
    /**
     * Working copies edited on the options screen; they replace soundOn, fullSetCount and
     * gamesPerSet only when the save popup is confirmed.
     */
    private static boolean soundOption;
    private static int gamesOption;
    private static int setsOption;
    /**
     * Set by any key while a dialog other than the four options dialogs is open;
     * showMessageAndWait polls it for dialogs with duration -1.
     */
    private static boolean dialogDismissed;

    private static DataInputStream resourceStream;
    private static Font boldFont;
    private static Font plainFont;
    private static Image[] images;
    private static Random random;

    /**
     * Index 0 is the user, named from settings; 1 to 9 are computer opponents named from the text
     * entries game.p1 to game.p9.
     */
    private static String[] playerNames = new String[10];
    /**
     * Starting ranking points for each player index; the user starts from 0.
     */
    private static int defaultScores[] = {0, 4872, 4215, 3691, 3218, 2754, 2091, 1143, 763, 472};
    /**
     * Portrait image for each player, offset from slot 82: player 0 uses portrait 2, player 1 uses
     * 0, player 2 uses 1, and the rest keep their own number.
     */
    private static int[] portraitIndex = {2, 0, 1, 3, 4, 5, 6, 7, 8, 9};
    private static int[] scores;

    private static int[] serveState;
    /**
     * -10 before assets exist, -1 while images load, 0 main menu, 10 opponent list, 20 options,
     * and 50 to 200 the match, where 50 is the serve, 100 the ball in play and 150 the pause after
     * a point.
     */
    private static int screenState = -10;
    /**
     * Offset that centres the 120-pixel court drawing: (176 - 120) / 2 = 28 across and (208 - 120)
     * / 2 = 44 down.
     */
    private static int[] viewOffset;
    /**
     * palette[3] fills the stamina bars, and palette[1] fills the screen in state 300.
     */
    private static int[] palette;
    /**
     * Per side: [0] keys held this tick, [1] keys pressed fresh this tick, [3] the keys held on
     * the previous tick. updateMatch fills side 1 itself, using [1] as the opponent's swing
     * request.
     */
    private static int[][] playerInput;
    /**
     * Nine bit masks from package.bin, matched against held keys by position: 0, 1 and 2 raise
     * depth, 6, 7 and 8 lower it, 0, 3 and 6 lower the lateral position, 2, 5 and 8 raise it, and
     * 4 hits or serves.
     */
    private static int[] keyMasks;

    /**
     * Value of the serve power bar while rallyPhase is 6. In state 100, updateMatch also reuses it
     * as scratch for the net test and for the stamina comparison.
     */
    private static int servePower;
    /**
     * Ticks spent in the current wait; most phases move on once it passes 10 or 20. initMatch
     * starts a ranked match at -10 so that the pre-match card appears when the value reaches -1.
     */
    private static int stateTimer;
    /**
     * Court positions: index 0 is the player, 1 the opponent and 2 the ball.
     */
    private static int[] posLateral;
    /**
     * Height grows downward: 1190 is the ground, a serve is struck at 990, and smaller values are
     * higher in the air.
     */
    private static int[] posHeight;
    /**
     * 0 is the user's baseline, 1440 the net and 2580 the far baseline; movement keeps the user
     * within 0..1290 and the opponent within 1640..2580.
     */
    private static int[] posDepth;
    private static int[] frameIndex;
    /**
     * First image slot of each figure; paint draws images[spriteBase + frame]. The ball uses slot
     * 11 on the far half and slot 12 on the near half.
     */
    private static int[] spriteBase;
    /**
     * Ticks since the last animation frame change; frameDurations gives the limit for the current
     * animation.
     */
    private static int[] frameTimer;
    /**
     * Row of animTable and frameCounts for the current animation: 0 to 2 for moving, 3 and 4 for a
     * normal swing, 5 and 6 for a reach beyond 150, 7 and 8 for a reach beyond 230, 9 for a cut or
     * high ball, and 10 for a swing within 500 of the net. The second kind of each pair is for a
     * ball on the negative lateral side.
     */
    private static int[] shotKind;
    /**
     * Index into frameDurations: 0 walking, 1 sprinting, and 2, 4, 6, 8 or 9 for the swing kinds.
     */
    private static int[] shotAnimKind;
    private static int[] frameDurations;
    private static int[] frameCounts;
    private static int[] hitKind;
    /**
     * Twelve rows of four frame offsets, one row per shotKind; paint adds
     * animTable[shotKind][frameIndex] to spriteBase.
     */
    private static int[][] animTable;
    /**
     * Ticks since the opponent last faced a new shot. The opponent only chases the ball once this
     * exceeds 8 - opponentSkill, so a skill-8 opponent reacts at once and a skill-1 opponent waits
     * 8 ticks.
     */
    private static int idleTicks;
    /**
     * +1 while the ball travels toward the opponent (depth rising), -1 while it travels toward the
     * user.
     */
    private static int ballDirection;
    /**
     * Per-tick ball speeds. depthVelocity is kept non-negative and multiplied by ballDirection,
     * while verticalVelocity gains 10 every tick as gravity.
     */
    private static int verticalVelocity;
    private static int lateralVelocity;
    private static int depthVelocity;

    private static int[] scoreOffsets = {0, 14, 20, 30};
    private static int[] gameScore;
    private static int[][] setScores;
    private static int setsToPlay;
    private static int quickSetCount = 1;
    private static int fullSetCount = 3;
    private static int gamesPerSet = 1;
    private static int currentSet = 0;
    private static int winnerSide;
    /**
     * 0..99 per side, clamped at the end of each tick and drawn as bars in the header. At 0, each
     * walking step is halved.
     */
    private static int[] stamina;
    private static int[] fatigue;
    private static int imageTotal;
    private static int serveCountdown;
    private static int[] playerState;
    /**
     * 1 when a side sprints: for the user, the same keys pressed twice within 250 ms; for the
     * opponent, a target too far to reach by walking.
     */
    private static int[] sprintFlag;
    /**
     * [0] holds the keys at this press and [1] those at the previous press; handleKeyAction
     * compares them to detect a sprint.
     */
    private static int[] lastInputs;
    /**
     * Divides the sideways lunge of a reaching swing; it becomes 2 once stamina runs out during
     * such a swing.
     */
    private static int[] speedDivisor;
    /**
     * Clock time of the last in-match key press in milliseconds, truncated to int like the value
     * it is compared with.
     */
    private static int lastInputTime;

    /**
     * Ticks the ball needs from launch until it comes down to ground level; distances are divided
     * by it to get per-tick velocities.
     */
    private static int flightTicks;
    /**
     * Predicted landing point of the last shot, which the opponent runs toward and paint marks for
     * the user.
     */
    private static int targetLateral;
    private static int targetDepth;
    /**
     * Ground contacts since the last hit; a ball outside depth -500..2780 also adds one per tick.
     * The point ends once it exceeds 1, and an out call adds one extra so that the point ends on
     * the first bounce.
     */
    private static int bounceCount;
    /**
     * 0 for a normal ball, 2 after a cut return; any nonzero value passes the net test, skips the
     * out call and selects the ball image two slots past spriteBase.
     */
    private static int cutBall;
    /**
     * Step within state 50: 0 after the end-of-match animations, 1 the pre-match card and serve
     * prompt, 2 a short wait, 3 a game just won, 4 a fault, 5 waiting for the serve key, 6 the
     * power bar, and any other value the toss in flight.
     */
    private static int rallyPhase;
    /**
     * Number chosen for the current phase; during a point it doubles as the out flag, 1 when the
     * first bounce was called out.
     */
    private static int animationCode;
    /**
     * Serve faults in the current point: 1 after a first fault, 2 after a double fault, which then
     * scores the point.
     */
    private static int faultCount;
    /**
     * 0 when the user serves, 1 when the opponent does; it flips after every game.
     */
    private static int serverSide;
    /**
     * Rank 1..8 from rankFromPoints; it scales the opponent's reaction time, shot direction, cut
     * chance and the stamina cost of its cuts.
     */
    private static int opponentSkill;
    private static int opponentIndex;
    private static int[] spriteWidths;
    private static int[] spriteOffsets;

    /**
     * -1 or +1 from the parity of the points played in the game, 2 * ((a + b) % 2) - 1: no points
     * gives -1 and one point gives +1. It mirrors serve positions, the receiving half and the
     * serve aim.
     */
    private static int courtSide;
    /**
     * True once the ball has crossed the net in this shot; a ball that lands before crossing ends
     * the point.
     */
    private static boolean ballInBounds;
    /**
     * Set when the ball hit the net; it stops the out call and the landing mark.
     */
    private static boolean netHit;
    /**
     * Set when a serve is struck with power below 16; the next net crossing then fails.
     */
    private static boolean weakServe;
    /**
     * True when the last shot's predicted lateral landing lies beyond ±490; the opponent then does
     * not swing.
     */
    private static boolean aimedWide;
    /**
     * Whether each side's current swing is a cut, chosen when the swing starts.
     */
    private static boolean[] cutShot;

    /**
     * [0] asks for a fresh serve setup in state 50, [4] marks a tick in progress, and [1] to [3]
     * are raised when parts of the screen change and are cleared after each repaint.
     */
    private static boolean[] redrawFlags;
    private static String languageCode;
    /**
     * Request bit for a cut shot, tested alongside keyMasks[4].
     */
    private static int cutMask = 1;

    /**
     * Bits of the keys held now, set and cleared by dispatchKey; each key's bit is 1 shifted left
     * by its key number, except the shared bits noted there.
     */
    private int keyState;

    /**
     * Allocates the shared arrays, sets the court offset and colours, and opens the first text
     * bundle and the store it can find. No images or sounds are loaded here, and screenState is
     * left at -10 so that paint draws nothing until loadAssets moves on.
     */
    public TennisGame() {
        System.gc();

        serveState = new int[7];
        palette = new int[5];
        playerInput = new int[2][4];
        keyMasks = new int[9];
        posLateral = new int[3];
        posHeight = new int[3];
        posDepth = new int[3];
        spriteBase = new int[3];
        gameScore = new int[2];
        setScores = new int[2][3];
        stamina = new int[2];
        fatigue = new int[2];
        playerState = new int[2];
        sprintFlag = new int[2];
        frameIndex = new int[2];
        frameTimer = new int[2];
        shotKind = new int[2];
        shotAnimKind = new int[2];
        frameDurations = new int[11];
        frameCounts = new int[12];
        hitKind = new int[2];
        animTable = new int[12][4];
        viewOffset = new int[2];
        lastInputs = new int[2];
        speedDivisor = new int[]{1, 1};
        spriteWidths = new int[7];
        spriteOffsets = new int[28];
        scores = new int[playerNames.length];
        cutShot = new boolean[2];
        redrawFlags = new boolean[20];

        viewOffset[0] = (screenWidth - 120) / 2;
        viewOffset[1] = (screenHeight - 120) / 2;
        palette[0] = 16777215;
        palette[1] = 44800;
        palette[2] = 34560;
        palette[3] = 16711680;

        // the first language file found wins
        try {
            texts = new TextBundle(TNS.getMidlet(), "de.txt");
            languageCode = "de";
        } catch (Exception ex1) {
            try {
                texts = new TextBundle(TNS.getMidlet(), "es.txt");
                languageCode = "es";
            } catch (Exception ex2) {
                try {
                    texts = new TextBundle(TNS.getMidlet(), "it.txt");
                    languageCode = "it";
                } catch (Exception ex3) {
                    try {
                        texts = new TextBundle(TNS.getMidlet(), "en.txt");
                        languageCode = "en";
                    } catch (Exception ex4) {
                        // With no language file at all the game quits, since every screen takes
                        // its text from texts.
                        TNS.quit();
                    }
                }
            }
        }

        try {
            // A failure to open the store is swallowed here.
            store = new GameStore("tennis_store");
        } catch (Exception ex) {
        }

        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Seeded from the clock, so opponents, aims and rankings differ from run to run.
        random = new Random(new Date().getTime());
        screenState = -10;
    }

    /**
     * Reads the data tables, sounds and images, restores settings and rankings, builds the bitmap
     * font and the wrapped instructions, then opens the main menu. Any exception ends the rest of
     * the method silently, so a missing resource leaves the game on whatever screen was last set.
     */
    public void loadAssets() {
        try {
            // package.bin is read in a fixed order: 48 bytes of animTable (12 x 4), 11 frame
            // durations, 12 frame counts, 9 four-byte key masks, 7 two-byte sprite widths and 28
            // sprite offsets, 149 bytes in all. Changing the order of these reads misaligns every
            // later table.
            resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/package.bin"));
            System.gc();
            // 92 numbered image slots plus slot 0 for the title picture.
            imageTotal = 92;
            images = new Image[imageTotal + 1];

            for (int row = 0; row < 12; ++row) {
                for (int col = 0; col < 4; ++col) {
                    animTable[row][col] = resourceStream.readByte();
                }
            }

            for (int i = 0; i < 11; ++i) {
                frameDurations[i] = resourceStream.readByte();
            }

            for (int i = 0; i < 12; ++i) {
                frameCounts[i] = resourceStream.readByte();
            }

            for (int i = 0; i < 9; ++i) {
                keyMasks[i] = resourceStream.readInt();
            }

            for (int i = 0; i < 7; ++i) {
                spriteWidths[i] = resourceStream.readShort();
            }

            for (int i = 0; i < 28; ++i) {
                spriteOffsets[i] = resourceStream.readByte();
            }

            resourceStream.close();
            // Format codes 1 and 5 tell the Sound class the data is a ringtone (.ott) or a WAV
            // file.
            startSound = new Sound(this.readResource("/start.ott"), 1);
            wonSound = new Sound(this.readResource("/won.ott"), 1);
            hitSound = new Sound(this.readResource("/hit.wav"), 5);
            netSound = new Sound(this.readResource("/net.wav"), 5);
            outSound = new Sound(this.readResource("/out.wav"), 5);

            images[0] = Image.createImage("/start.png");
            // loadImages switches to the loading screen and already ends in showMainMenu; the call
            // at the end of this method repaints the menu once the font is ready.
            this.loadImages();
            // Settings are loaded before the start jingle so that a stored sound-off is respected.
            // The rankings are loaded too, as a single match's opponent skill reads them.
            this.loadSettings();
            this.loadGame();
            this.playSound(startSound);

            // charset has 30 characters, so glyphCount is 31 and the first 31 - 5 = 26 rows are
            // the letters A to Z, laid 8 pixels apart; the last five rows are set by hand for '.',
            // '_', '<', '%' and space.
            int glyphCount = charset.length() + 1;
            glyphTable = new int[glyphCount][6];

            int i;
            for (i = 0; i < glyphCount - 5; ++i) {
                glyphTable[i][0] = charset.charAt(i);
                glyphTable[i][1] = 8 * i;
                glyphTable[i][2] = 0;
                glyphTable[i][3] = 7;
                glyphTable[i][4] = 7;
                glyphTable[i][5] = 7;
            }

            i = glyphCount - 5;
            glyphTable[i] = new int[]{'.', 209, 0, 2, 8, 8};
            glyphTable[i + 1] = new int[]{'_', 213, 0, 7, 7, 7};
            glyphTable[i + 2] = new int[]{'<', 220, 0, 5, 7, 7};
            glyphTable[i + 3] = new int[]{'%', 225, 0, 17, 7, 7};
            glyphTable[i + 4] = new int[]{' ', 213, 0, 4, 2, 2};

            // If the font image fails to load the fonts stay null and only the name-entry dialog,
            // which draws with them, is affected.
            try {
                fontWhite = new BitmapFont("/font.png", glyphTable);
                fontCream = new BitmapFont("/font.png", glyphTable);
                fontGreen = new BitmapFont("/font.png", glyphTable);
                fontOrange = new BitmapFont("/font.png", glyphTable);
                fontGreen.scale = 2;
                fontCream.scale = 2;
                fontWhite.scale = 2;
                fontOrange.scale = 2;
                fontGreen.setColor(200, 255, 200);
                fontCream.setColor(255, 240, 200);
                fontWhite.setColor(255, 255, 255);
                fontOrange.setColor(255, 170, 120);
            } catch (Exception ex) {
            }

            // Slot 0 is skipped because the user's name came from loadSettings.
            for (i = 1; i < playerNames.length; ++i) {
                playerNames[i] = texts.get("game.p" + i);
            }

            // Wrapped to 110 pixels in the plain font, matching the width of the instructions box.
            instructionLines = texts.wrapText("instructions", 0, plainFont, 110);
            this.showMainMenu();
        } catch (Exception ex) {
        }
    }

    /**
     * Picks an opponent from 1 to 9: nextInt() % 9 lies in -8..8, its absolute value in 0..8, plus
     * 1. The flags make the next updateMatch call initMatch while the "StartMatch" dialog shows
     * its 3-second loading bar.
     */
    public void startNewGame() {
        opponentIndex = 1 + Math.abs(random.nextInt() % (playerNames.length - 1));
        this.showMessage("StartMatch", null, 3000);
        newGame = true;
        singleMatch = true;
        startPending = true;
    }

    /**
     * loadGame returns true only when a whole saved match was read; then the continue popup opens
     * with "last match" highlighted, otherwise the player goes straight to the opponent list.
     */
    public void continueGame() {
        newGame = !this.loadGame();
        if (!newGame) {
            continueMenuIndex = 0;
        } else {
            this.showOpponentSelect();
        }
    }

    /**
     * Resolves both the opponent list (continueMenuIndex -1) and the continue popup (0 resumes, 1
     * discards the saved match and opens the list). Every path here starts or leads to a ranked
     * match.
     */
    public void confirmMenuChoice() {
        singleMatch = false;
        if (continueMenuIndex == -1) {
            // Choosing the user's own row (player 0) or an opponent isTooStrong rejects only shows
            // a message and starts nothing.
            opponentIndex = this.sortedOpponents()[selectedOpponent];
            if (opponentIndex == 0) {
                this.showMessage("Champ", texts.get("game.selopp"), 1800);
            } else if (this.isTooStrong(opponentIndex)) {
                this.showMessage("Champ", texts.get("game.toogood"), 2000);
            } else {
                this.showMessage("StartMatch", null, 3000);
                newGame = true;
                startPending = true;
            }
        } else if (continueMenuIndex == 0) {
            this.showMessage("StartMatch", null, 3000);
            continueMenuIndex = -1;
            newGame = false;
            startPending = true;
        } else if (continueMenuIndex == 1) {
            continueMenuIndex = -1;

            try {
                store.open();
                // Clearing slot 30 drops the saved match but keeps the rankings in slots 8 to 19.
                store.writeBoolean(30, false);
            } catch (Exception ex) {
            }

            store.close();
            this.showOpponentSelect();
        }

    }

    /**
     * Prepares a match once the "StartMatch" dialog is up: opponent skill from current points,
     * opponent images, match length and starting timer by match type, and fresh scores only for a
     * new game. It ends in state 50 with redrawFlags[0] set, so the first tick lays out the serve.
     */
    public void initMatch() {
        servePower = 1;
        serveState[1] = 0;
        serveState[4] = 0;
        // Skill follows the opponent's current points, e.g. 3691 points gives rank 4.
        opponentSkill = this.rankFromPoints(scores[opponentIndex]);
        this.loadOpponentImages();
        if (singleMatch) {
            setsToPlay = quickSetCount;
            stateTimer = 0;
        } else {
            setsToPlay = fullSetCount;
            // Starting at -10 lets rallyPhase 1 pass through -1, where the pre-match card waits
            // for a key; a single match starts at 0 and skips the card.
            stateTimer = -10;
        }

        serveCountdown = 72;
        fatigue[0] = 0;
        fatigue[1] = 0;
        rallyPhase = 1;
        animationCode = 0;
        // Resumed matches keep the set scores, points, stamina, faults and server restored by
        // loadGame.
        if (newGame) {
            this.resetMatchStats();
        }

        redrawFlags[0] = true;
        matchOver = false;
        screenState = 50;
    }

    /**
     * Opens only during a match and only when no menu or play-again popup is up, not late in a
     * game-won pause (phase 3 past 20 ticks), not over the pre-match card, and not after the match
     * has ended.
     */
    public void openPauseMenu() {
        if (screenState >= 50 && screenState <= 200 && !menuOpen && againMenuIndex < 0) {
            if (rallyPhase != 3 || stateTimer <= 20) {
                if (currentDialog == null || !currentDialog.equals("preMatch")) {
                    if (!matchOver) {
                        menuOpen = true;
                        pauseMenuIndex = 0;
                        this.repaintNow();
                    }

                }
            }
        }
    }

    /**
     * Held keys are cleared so a key still held when the menu closes does not act in play.
     */
    public void closePauseMenu() {
        this.clearInputBits();
        menuOpen = false;
        pauseMenuIndex = 0;
    }

    /**
     * Called when the canvas leaves the screen; tunes stop and the match pauses through the pause
     * menu.
     */
    public void hideNotify() {
        this.stopSounds();
        this.openPauseMenu();
    }

    public void showNotify() {
    }

    /**
     * Opens the list on the user's own ranking position and places the highlight row accordingly:
     * top at position 0, bottom at position 9, middle otherwise; e.g. the user at position 4 gives
     * cursorPosition 1.
     */
    public void showOpponentSelect() {
        popupIndex = -1;
        selectedOpponent = this.rankPositionOf(0);
        if (selectedOpponent == 0) {
            cursorPosition = 0;
        } else if (selectedOpponent == playerNames.length - 1) {
            cursorPosition = 2;
        } else {
            cursorPosition = 1;
        }

        screenState = 10;
        this.repaintNow();
    }

    public void showMainMenu() {
        screenState = 0;
        this.repaintNow();
    }

    /**
     * Copies the live settings into the working copies, which the options screen edits until they
     * are saved or dropped.
     */
    public void showOptionsMenu() {
        popupIndex = -1;
        screenState = 20;
        soundOption = soundOn;
        gamesOption = gamesPerSet;
        setsOption = fullSetCount;
    }

    /**
     * True only when the rankings flag (slot 8) and the saved-match flag (slot 30) are both set;
     * any read error counts as no saved match.
     */
    public boolean isStoreValid() {
        boolean valid = false;

        try {
            store.open();
            valid = store.readBoolean(8);
            if (valid) {
                valid = store.readBoolean(30);
            }
        } catch (Exception ex) {
        }

        store.close();
        return valid;
    }

    /**
     * Slots used: 8 flags stored rankings, 10 to 19 hold the ten scores, 30 flags a saved match,
     * 31 to 33 and 34 to 36 hold each side's set scores, and 37 to 44 the points, set, opponent,
     * stamina, faults and server. Returns true only when the saved match was read in full; with no
     * rankings or a read error, scores fall back to defaultScores.
     */
    public boolean loadGame() {
        int slot = 0;
        boolean valid = false;

        boolean loaded;
        int i;
        try {
            store.open();
            loaded = store.readBoolean(8);
            if (loaded) {
                for (i = 0; i < 10; ++i) {
                    scores[i] = store.readInt(10 + i);
                }

                try {
                    valid = store.readBoolean(30);
                } catch (Exception ex1) {
                    valid = false;
                }

                if (valid) {
                    try {
                        for (i = 0; i < 3; ++i) {
                            setScores[0][i] = store.readInt(31 + i);
                            setScores[1][i] = store.readInt(34 + i);
                        }

                        gameScore[0] = store.readInt(37);
                        gameScore[1] = store.readInt(38);
                        currentSet = store.readInt(39);
                        opponentIndex = store.readInt(40);
                        stamina[0] = store.readInt(41);
                        stamina[1] = store.readInt(42);
                        faultCount = store.readInt(43);
                        serverSide = store.readInt(44);
                    } catch (Exception ex2) {
                        valid = false;
                    }
                }
            }
        } catch (Exception ex3) {
            loaded = false;

            try {
                // A failed read also clears the rankings flag, so later loads use the defaults.
                store.writeBoolean(8, false);
            } catch (Exception ex4) {
            }
        }

        store.close();
        if (!loaded) {
            System.arraycopy(defaultScores, 0, scores, 0, defaultScores.length);
        }

        return valid;
    }

    /**
     * Always writes the rankings and marks them present. With save true it also stores the running
     * match and shows a timed confirmation; with false it clears the saved-match flag, as at the
     * end of a ranked match.
     */
    public void saveGame(boolean save) {
        try {
            store.open();
            store.writeBoolean(8, true);

            for (int i = 0; i < 10; ++i) {
                store.writeInt(10 + i, scores[i]);
            }

            if (save) {
                this.clearInputBits();
                store.writeBoolean(30, true);

                for (int i = 0; i < 3; ++i) {
                    store.writeInt(31 + i, setScores[0][i]);
                    store.writeInt(34 + i, setScores[1][i]);
                }

                store.writeInt(37, gameScore[0]);
                store.writeInt(38, gameScore[1]);
                store.writeInt(39, currentSet);
                store.writeInt(40, opponentIndex);
                store.writeInt(41, stamina[0]);
                store.writeInt(42, stamina[1]);
                store.writeInt(43, faultCount);
                store.writeInt(44, serverSide);
            } else {
                store.writeBoolean(30, false);
            }

            if (save) {
                // showMessageAndWait blocks until the two seconds have passed and paintDialog
                // closes the message.
                this.showMessageAndWait("Saving", texts.get("game.gamesaved"), 2000);
            }
        } catch (Exception ex) {
            if (save) {
                this.showMessageAndWait("Saving", texts.get("game.notsaved"), 3500);
            }
        }

        store.close();
    }

    /**
     * Resets rankings to the defaults in memory and marks the store as holding none, which also
     * hides any saved match from isStoreValid and loadGame.
     */
    public void clearSavedGame() {
        System.arraycopy(defaultScores, 0, scores, 0, defaultScores.length);

        try {
            store.open();
            store.writeBoolean(8, false);
        } catch (Exception ex) {
        }

        store.close();
    }

    /**
     * Slots 1, 5, 6 and 7 hold sound, the user's name, sets per match and games per set.
     */
    public void saveSettings() {
        try {
            store.open();
            store.writeBoolean(1, soundOn);
            store.writeString(5, playerNames[0]);
            store.writeInt(6, fullSetCount);
            store.writeInt(7, gamesPerSet);
        } catch (Exception ex) {
        }

        store.close();
    }

    /**
     * Runs before loadGame in loadAssets; the name from slot 5 replaces the default player 0 name.
     */
    public void loadSettings() {
        try {
            store.open();
            soundOn = store.readBoolean(1);
            playerNames[0] = store.readString(5);
            fullSetCount = store.readInt(6);
            gamesPerSet = store.readInt(7);
        } catch (Exception ex) {
            soundOn = true;
            playerNames[0] = texts.get("game.p0");
            gamesPerSet = 6;
            this.saveSettings();
        }

        store.close();
    }

    // phase 0 is a key press, phase 1 a release; keyCode is the game's own key number
    public void handleKeyAction(int phase, int keyCode) {
        // Releases only matter on the main menu, where they clear the user's sprint flag; every
        // other release is ignored.
        if (phase == 1) {
            if (screenState == 0) {
                sprintFlag[0] = 0;
            }

        } else {
            int action = 0;

            try {
                // getGameAction may throw for an unknown code; action then stays 0.
                action = this.getGameAction(keyCode);
            } catch (Exception ex) {
            }

            // Key numbers 5 and 20 count as FIRE whatever getGameAction returned.
            if (keyCode == 5) {
                action = FIRE;
            }

            if (keyCode == 20) {
                action = FIRE;
            }

            // While a dialog is open it takes every key and nothing below sees the press.
            if (currentDialog != null) {
                if (currentDialog.equals("Reset")) {
                    // Keys 1 or 8 reset the rankings and show the confirmation lines for 2
                    // seconds; key 9 closes the dialog; other keys do nothing.
                    if (keyCode == 1 || keyCode == 8) {
                        this.clearSavedGame();
                        this.showMessage("Reset", "confirm popup", 2000);
                    }

                    if (keyCode == 9) {
                        currentDialog = null;
                    }
                } else if (currentDialog.equals("EnterName")) {
                    // While the save/cancel popup is up, FIRE on save (0) copies nameInput to
                    // playerNames[0]; either choice closes the dialog, and up/down wrap between
                    // the two entries.
                    if (popupIndex >= 0) {
                        if (action == FIRE) {
                            if (popupIndex == 0) {
                                playerNames[0] = nameInput;
                            }

                            popupIndex = -1;
                            currentDialog = null;
                        } else if (keyCode == 17) {
                            --popupIndex;
                            if (popupIndex < 0) {
                                popupIndex = 1;
                            }
                        } else if (keyCode == 19) {
                            ++popupIndex;
                            if (popupIndex > 1) {
                                popupIndex = 0;
                            }
                        }

                        this.repaintNow();
                        return;
                    }

                    // Without the popup, keys move nameCursor over the grid: 18 or 6 right, 16 or
                    // 4 left, 19 or 8 down, 17 or 2 up; FIRE acts on the cell and the soft keys 21
                    // and 22 open the popup.
                    if (keyCode != 18 && keyCode != 6) {
                        if (keyCode != 16 && keyCode != 4) {
                            if (keyCode != 19 && keyCode != 8) {
                                if (keyCode != 17 && keyCode != 2) {
                                    if (action == FIRE) {
                                        int len = nameInput.length();
                                        // At 10 characters only delete and finish still work;
                                        // letters, '.' and space are refused, since all of them
                                        // lie below charset.length() - 2.
                                        if (nameCursor < charset.length() - 2 && len >= 10) {
                                            return;
                                        }

                                        if (nameCursor == charset.length() - 3) {
                                            nameInput = nameInput + " ";
                                        } else if (nameCursor == charset.length() - 2) {
                                            if (len > 0) {
                                                nameInput = nameInput.substring(0, len - 1);
                                            }
                                        } else if (nameCursor == charset.length() - 1) {
                                            playerNames[0] = nameInput;
                                            currentDialog = null;
                                        } else {
                                            nameInput = nameInput + charset.charAt(nameCursor);
                                        }
                                    } else if (keyCode == 21 || keyCode == 22) {
                                        popupIndex = 0;
                                    }
                                } else if (nameCursor - charsPerRow >= 0) {
                                    nameCursor -= charsPerRow;
                                } else if (nameCursor + charsPerRow * (rows - 1) < charset.length()) {
                                    nameCursor += charsPerRow * (rows - 1);
                                } else {
                                    nameCursor += charsPerRow * (rows - 2);
                                }
                            } else if (nameCursor + charsPerRow >= charset.length()) {
                                nameCursor %= charsPerRow;
                            } else {
                                nameCursor += charsPerRow;
                            }
                        } else if (nameCursor % charsPerRow == 0) {
                            if (nameCursor + charsPerRow < charset.length()) {
                                nameCursor += charsPerRow - 1;
                            } else {
                                nameCursor = charset.length() - 1;
                            }
                        } else {
                            --nameCursor;
                        }
                    } else {
                        ++nameCursor;
                        // Right past a row's end wraps to its start: 7 goes to 0, 15 to 8, and 29
                        // to 24 in the short bottom row.
                        if (nameCursor % charsPerRow == 0 || nameCursor == charset.length()) {
                            nameCursor = (nameCursor - 1) / charsPerRow * charsPerRow;
                        }
                    }
                } else if (currentDialog.equals("Instructions")) {
                    if (keyCode != 17 && keyCode != 2) {
                        if (keyCode != 19 && keyCode != 8) {
                            currentDialog = null;
                            instructionScroll = 0;
                        } else if (instructionScroll < instructionLines.length - instructionPageSize) {
                            ++instructionScroll;
                        }
                    } else if (instructionScroll > 0) {
                        --instructionScroll;
                    }
                } else if (currentDialog.equals("About")) {
                    currentDialog = null;
                } else {
                    // Other dialogs only record the press for showMessageAndWait; a timed dialog
                    // still waits out its duration.
                    dialogDismissed = true;
                }

            } else {
                if (menuOpen) {
                    if (action == FIRE) {
                        int choice = pauseMenuIndex;
                        // A single match shows only continue and title, so entry 1 is mapped to
                        // case 2, the title.
                        if (singleMatch && pauseMenuIndex == 1) {
                            choice = 2;
                        }

                        switch (choice) {
                            case 1:
                                this.saveGame(true);
                                break;
                            case 2:
                                this.showMainMenu();
                        }

                        this.closePauseMenu();
                    } else {
                        // Any key other than FIRE or up moves the highlight down, and it wraps
                        // over 0..maxIndex.
                        if (keyCode == 17) {
                            --pauseMenuIndex;
                        } else {
                            ++pauseMenuIndex;
                        }

                        int maxIndex = singleMatch ? 1 : 2;
                        if (pauseMenuIndex < 0) {
                            pauseMenuIndex = maxIndex;
                        }

                        if (pauseMenuIndex > maxIndex) {
                            pauseMenuIndex = 0;
                        }

                        this.repaintNow();
                    }

                } else if (screenState == 0) {
                    // Up and down wrap over the four entries and keys 1 to 4 jump straight to
                    // them; mainMenuIndex goes back to 0 after any choice.
                    if (continueMenuIndex == -1) {
                        if (action == FIRE) {
                            switch (mainMenuIndex) {
                                case 0:
                                    this.startNewGame();
                                    break;
                                case 1:
                                    this.continueGame();
                                    break;
                                case 2:
                                    this.showOptionsMenu();
                                    break;
                                case 3:
                                    TNS.quit();
                            }

                            mainMenuIndex = 0;
                        } else {
                            if (keyCode == 17) {
                                --mainMenuIndex;
                                if (mainMenuIndex < 0) {
                                    mainMenuIndex = 3;
                                }
                            } else if (keyCode == 19) {
                                ++mainMenuIndex;
                                if (mainMenuIndex > 3) {
                                    mainMenuIndex = 0;
                                }
                            } else if (keyCode == 1) {
                                mainMenuIndex = 0;
                            } else if (keyCode == 2) {
                                mainMenuIndex = 1;
                            } else if (keyCode == 3) {
                                mainMenuIndex = 2;
                            } else if (keyCode == 4) {
                                mainMenuIndex = 3;
                            }

                            this.repaintNow();
                        }
                    } else {
                        // FIRE on entries 0 or 1 goes through confirmMenuChoice; entry 2 closes
                        // the popup and leaves continue highlighted.
                        if (action == FIRE) {
                            switch (continueMenuIndex) {
                                case 0:
                                case 1:
                                    this.confirmMenuChoice();
                                    break;
                                case 2:
                                    continueMenuIndex = -1;
                                    mainMenuIndex = 1;
                            }
                        } else if (keyCode == 17) {
                            --continueMenuIndex;
                            if (continueMenuIndex < 0) {
                                continueMenuIndex = 2;
                            }
                        } else if (keyCode == 19) {
                            ++continueMenuIndex;
                            if (continueMenuIndex > 2) {
                                continueMenuIndex = 0;
                            }
                        }

                        this.repaintNow();
                    }
                } else if (screenState == 10) {
                    // While the popup is up it takes the keys: 0 confirms like FIRE, 1 returns to
                    // the title and 2 closes the popup.
                    if (popupIndex >= 0) {
                        if (action == FIRE) {
                            switch (popupIndex) {
                                case 0:
                                    this.confirmMenuChoice();
                                    break;
                                case 1:
                                    popupIndex = -1;
                                    this.showMainMenu();
                                    break;
                                case 2:
                                    popupIndex = -1;
                            }
                        } else if (keyCode == 17) {
                            --popupIndex;
                            if (popupIndex < 0) {
                                popupIndex = 2;
                            }
                        } else if (keyCode == 19) {
                            ++popupIndex;
                            if (popupIndex > 2) {
                                popupIndex = 0;
                            }
                        }

                        this.repaintNow();
                        return;
                    }

                    if (keyCode != 21 && keyCode != 22) {
                        if (action == FIRE) {
                            this.confirmMenuChoice();
                        } else {
                            if (keyCode == 17) {
                                // In the middle of the list the rows slide under a fixed
                                // highlight, animated by repainting with menuScroll from 0 to 36
                                // in steps of 3; near the ends only cursorPosition changes, e.g.
                                // leaving position 1 moves the highlight to the top row.
                                if (selectedOpponent > 0) {
                                    if (selectedOpponent > 1 && selectedOpponent < playerNames.length - 1) {
                                        // scroll the list one row down in small steps
                                        for (menuScroll = 0; menuScroll < rowHeight; menuScroll += 3) {
                                            this.repaintNow();
                                        }
                                    } else if (selectedOpponent == 1) {
                                        cursorPosition = 0;
                                    } else if (selectedOpponent == playerNames.length - 1) {
                                        cursorPosition = 1;
                                    }

                                    menuScroll = 0;
                                    --selectedOpponent;
                                }
                            } else if (keyCode == 19 && selectedOpponent < playerNames.length - 1) {
                                // Mirror of the up case: menuScroll runs 0 down to -36, and at
                                // positions 0 and 8 only cursorPosition moves, to 1 and 2.
                                if (selectedOpponent > 0 && selectedOpponent < playerNames.length - 2) {
                                    for (menuScroll = 0; menuScroll > -rowHeight; menuScroll -= 3) {
                                        this.repaintNow();
                                    }
                                } else if (selectedOpponent == 0) {
                                    cursorPosition = 1;
                                } else if (selectedOpponent == playerNames.length - 2) {
                                    cursorPosition = 2;
                                }

                                menuScroll = 0;
                                ++selectedOpponent;
                            }

                            this.repaintNow();
                        }
                    } else {
                        // Soft keys 21 and 22 open the select/title/cancel popup.
                        popupIndex = 0;
                        this.repaintNow();
                    }
                } else if (screenState == 20) {
                    if (popupIndex >= 0) {
                        // FIRE on save copies the working values into the live settings and stores
                        // them; either choice returns to the main menu.
                        if (action == FIRE) {
                            if (popupIndex == 0) {
                                gamesPerSet = gamesOption;
                                fullSetCount = setsOption;
                                soundOn = soundOption;
                                this.saveSettings();
                            }

                            popupIndex = -1;
                            this.showMainMenu();
                        } else if (keyCode == 17) {
                            --popupIndex;
                            if (popupIndex < 0) {
                                popupIndex = 1;
                            }
                        } else if (keyCode == 19) {
                            ++popupIndex;
                            if (popupIndex > 1) {
                                popupIndex = 0;
                            }
                        }

                        this.repaintNow();
                        return;
                    }

                    if (keyCode != 21 && keyCode != 22) {
                        // Up and down pick a row; FIRE, left and right act on it, and rows 0 to 3,
                        // 5 and 6 react the same way to all three.
                        if (action != FIRE && keyCode != 16 && keyCode != 18) {
                            if (keyCode == 17) {
                                --optionsIndex;
                                if (optionsIndex < 0) {
                                    optionsIndex = 6;
                                }
                            } else if (keyCode == 19) {
                                ++optionsIndex;
                                if (optionsIndex > 6) {
                                    optionsIndex = 0;
                                }
                            }

                            this.repaintNow();
                        } else {
                            switch (optionsIndex) {
                                case 0:
                                    soundOption = !soundOption;
                                    break;
                                case 1:
                                    // match length cannot change while a saved match exists
                                    if (this.isStoreValid()) {
                                        this.showMessage("Options", texts.get("options.syncerror"), 2000);
                                        break;
                                    }

                                    if (setsOption == 1) {
                                        setsOption = 3;
                                    } else {
                                        setsOption = 1;
                                    }
                                    break;
                                case 2:
                                    if (this.isStoreValid()) {
                                        this.showMessage("Options", texts.get("options.syncerror"), 2000);
                                        break;
                                    }

                                    // Games per set cycle through 1..6: FIRE or right on 6 wraps
                                    // to 1, left on 1 wraps to 6.
                                    if (action == FIRE || keyCode == 18) {
                                        ++gamesOption;
                                        if (gamesOption > 6) {
                                            gamesOption = 1;
                                        }
                                    } else if (keyCode == 16) {
                                        --gamesOption;
                                        if (gamesOption == 0) {
                                            gamesOption = 6;
                                        }
                                    }
                                    break;
                                case 3:
                                    // Name entry starts empty with the cursor on A and no popup;
                                    // duration -1 keeps the dialog until it closes itself.
                                    nameCursor = 0;
                                    popupIndex = -1;
                                    nameInput = "";
                                    this.showMessage("EnterName", null, -1);
                                    break;
                                case 4:
                                    // Only FIRE opens the reset question, so left or right cannot
                                    // start it by accident.
                                    if (action == FIRE) {
                                        this.showMessage("Reset", null, -1);
                                    }
                                    break;
                                case 5:
                                    this.showMessage("Instructions", null, -1);
                                    break;
                                case 6:
                                    this.showMessage("About", null, -1);
                            }
                        }
                    } else {
                        popupIndex = 0;
                        this.repaintNow();
                    }
                } else if (screenState >= 50 && screenState <= 200) {
                    // Soft keys open the pause menu unless a dialog is up, and they never reach
                    // the match input below.
                    if (keyCode == 21 || keyCode == 22) {
                        if (currentDialog == null) {
                            this.openPauseMenu();
                        }

                        return;
                    }

                    // After a single match the play-again popup takes up, down and FIRE: 0 starts
                    // another quick match, 1 returns to the title.
                    if (againMenuIndex >= 0) {
                        if (action == FIRE) {
                            if (againMenuIndex == 0) {
                                this.startNewGame();
                            } else {
                                this.showMainMenu();
                            }

                            againMenuIndex = -1;
                        } else if (keyCode == 17) {
                            if (againMenuIndex > 0) {
                                --againMenuIndex;
                            } else {
                                againMenuIndex = 1;
                            }
                        } else if (keyCode == 19) {
                            ++againMenuIndex;
                            if (againMenuIndex > 1) {
                                againMenuIndex = 0;
                            }
                        }
                    }

                    // the same keys pressed again within 250 ms count as a sprint
                    lastInputs[1] = lastInputs[0];
                    lastInputs[0] = this.consumeInputBits();
                    sprintFlag[0] = 0;
                    // Example: the same keys pressed at 1000 ms and again at 1200 ms give 1000 +
                    // 250 > 1200, so the user sprints; lastInputs[0] is zeroed so that a third
                    // press starts a new pair.
                    if (lastInputs[1] == lastInputs[0] && lastInputTime + 250 > (int) System.currentTimeMillis()) {
                        sprintFlag[0] = 1;
                        lastInputs[0] = 0;
                    }

                    // Recorded on every in-match press, whether or not it completed a sprint.
                    lastInputTime = (int) System.currentTimeMillis();
                }

            }
        }
    }

    // one game tick: serve, rally, scoring and the opponent's moves
    public void updateMatch(int input) throws Exception {
        // No tick runs while the opponent list is sliding upward.
        if (menuScroll > 0) {
            return;
        }

        // initMatch runs here, and the tick then waits, repainting, while the loading dialog is
        // still up.
        if (startPending) {
            startPending = false;
            this.initMatch();
            while (currentDialog != null) {
                this.repaintNow();
                Thread.yield();
            }
        }

        if (menuOpen) {
            return;
        }

        // skip this tick while the previous one is still running
        if (redrawFlags[4]) {
            return;
        }

        redrawFlags[4] = true;
        // Held keys are the caller's input plus keyState; [0][1] keeps only keys not held last
        // tick, so a hit or serve fires once per press. Example: 0b110 held now after 0b100 before
        // gives fresh bits 0b010.
        playerInput[0][0] = input;
        playerInput[0][1] = 0;
        int prevState = screenState;
        playerInput[0][0] |= this.consumeInputBits();
        playerInput[0][1] = playerInput[0][0] & ~playerInput[0][3];
        playerInput[0][3] = playerInput[0][0];

        if ((playerInput[0][1] & 4194304) != 0) {
            redrawFlags[1] = true;
            this.repaintNow();
            redrawFlags[1] = true;
        }

        if (screenState == 0) {
            if (redrawFlags[0]) {
                servePower = 1;
            }
        } else if (screenState == 50) {
            // One-time serve layout when redrawFlags[0] is set: players on their baselines at
            // depth 0 and 2600 and lateral ∓310 mirrored by courtSide, and the ball in the
            // server's hand at height 1030.
            if (redrawFlags[0]) {
                servePower = 0;
                courtSide = 2 * ((gameScore[0] + gameScore[1]) % 2) - 1;
                posLateral[0] = -310 * courtSide;
                posDepth[0] = 0;
                posLateral[1] = 310 * courtSide;
                posDepth[1] = 2600;
                // The ball starts beside the server: serverSide 0 gives lateral -250 * courtSide
                // at depth 10, serverSide 1 gives +250 * courtSide at depth 2450.
                posLateral[2] = (-250 + serverSide * 500) * courtSide;
                posHeight[2] = 1030;
                posDepth[2] = 10 + serverSide * 2440;
                spriteBase[0] = 17;
                spriteBase[1] = 48;
                // Slot 12 for the user's half and slot 11 for the far half, matching the depth
                // rule used while the ball is in play.
                spriteBase[2] = 12 - serverSide;
                frameIndex[0] = 9 - serverSide * 9;
                frameIndex[1] = serverSide * 9;
                bounceCount = 0;
                cutBall = 0;
                redrawFlags[1] = true;
                animationCode = 28 + Math.abs(random.nextInt() % 3);
            }

            // The user may shuffle sideways by 30 per tick while waiting to serve (phase 5) or to
            // receive the opponent's toss (phase 7); the position is clamped to ±510 and kept at
            // least 120 from the centre on the side courtSide picks.
            if (rallyPhase == 5 || rallyPhase == 7 && serverSide == 1) {
                if ((playerInput[0][0] & keyMasks[3]) != 0) {
                    posLateral[0] -= 30;
                }

                if ((playerInput[0][0] & keyMasks[5]) != 0) {
                    posLateral[0] += 30;
                }

                if (posLateral[0] < -510) {
                    posLateral[0] = -510;
                }

                if (posLateral[0] > 510) {
                    posLateral[0] = 510;
                }

                if (courtSide > 0) {
                    if (posLateral[0] > -120) {
                        posLateral[0] = -120;
                    }
                } else if (posLateral[0] < 120) {
                    posLateral[0] = 120;
                }
            }

            // Phase 0 clears faults and, after 20 ticks, returns to the serve announcement.
            if (rallyPhase == 0) {
                faultCount = 0;
                if (stateTimer > 20) {
                    stateTimer = 0;
                    rallyPhase = 1;
                    animationCode = 31 + Math.abs(random.nextInt() % 3);
                }
            } else if (rallyPhase == 1) {
                // At -9 and 1 the tick waits until any dialog has gone; at -1 the pre-match card
                // waits for a key and input is then cleared so that key does not also act in play;
                // past 10 the serve prompt shows when the user serves.
                if (stateTimer == -9 || stateTimer == 1) {
                    while (currentDialog != null) {
                        Thread.yield();
                        this.repaintNow();
                    }

                    this.repaintNow();
                } else if (stateTimer == -1) {
                    this.showMessageAndWait("preMatch", null, -1);
                    this.clearInputBits();
                } else if (stateTimer > 10) {
                    stateTimer = 0;
                    if (serverSide == 0) {
                        this.showMessageAndWait("Match", texts.get("game.serve"), 1500);
                    }

                    rallyPhase = 2;
                    animationCode = 23;
                }

                ++stateTimer;
            } else if (rallyPhase == 2) {
                ++stateTimer;
                if (stateTimer > 10) {
                    stateTimer = 0;
                    rallyPhase = 5;
                }
            } else if (rallyPhase == 3) {
                // On the first tick the game goes to whoever has more points, that side's game
                // count for the current set rises, and the serve changes sides.
                if (stateTimer == 0) {
                    if (gameScore[0] > gameScore[1]) {
                        winnerSide = 0;
                        setScores[0][currentSet]++;
                    } else {
                        winnerSide = 1;
                        setScores[1][currentSet]++;
                    }

                    serverSide = (serverSide + 1) % 2;
                    redrawFlags[1] = true;
                }

                frameIndex[0] = 0;
                frameIndex[1] = 0;
                animationCode = 27;
                ++stateTimer;
                // After 20 ticks the winner's points are shown as 4 and the set and match are
                // checked.
                if (stateTimer > 20) {
                    stateTimer = 0;
                    rallyPhase = 5;
                    gameScore[winnerSide] = 4;
                    int loserSide = 1 - winnerSide;
                    int matchDone = 0;
                    int setDone = 0;
                    // A set ends when gamesPerSet is 1, when a side reaches gamesPerSet with the
                    // other at least two behind, or when a side goes past gamesPerSet. With 6: 6-4
                    // ends it, 6-5 goes on, and 7-5 or 7-6 ends it.
                    if (gamesPerSet == 1) {
                        setDone = 1;
                    }

                    if (setScores[0][currentSet] == gamesPerSet && setScores[1][currentSet] < gamesPerSet - 1) {
                        setDone = 1;
                    }

                    if (setScores[1][currentSet] == gamesPerSet && setScores[0][currentSet] < gamesPerSet - 1) {
                        setDone = 1;
                    }

                    if (setScores[0][currentSet] > gamesPerSet || setScores[1][currentSet] > gamesPerSet) {
                        setDone = 1;
                    }

                    if (setDone != 0) {
                        // The match ends on the last set, or as soon as a side has won more than
                        // half of setsToPlay: with 3 sets, 2 wins end it since 2 > 3 / 2 = 1.
                        if (currentSet == setsToPlay - 1) {
                            matchDone = 1;
                        }

                        int setsWon0 = 0;
                        int setsWon1 = 0;

                        int s;
                        // Sets not yet played stand at 0-0 and count for neither side.
                        for (s = 0; s < setsToPlay; ++s) {
                            if (setScores[0][s] > setScores[1][s]) {
                                ++setsWon0;
                            } else if (setScores[1][s] > setScores[0][s]) {
                                ++setsWon1;
                            }
                        }

                        if (setsWon0 > setsToPlay / 2 || setsWon1 > setsToPlay / 2) {
                            matchDone = 1;
                        }

                        ++currentSet;
                        gameScore[0] = 0;
                        gameScore[1] = 0;
                        this.repaintNow();
                        if (winnerSide == 0) {
                            this.showMessageAndWait("Match", texts.get("game.winset"), 1600);
                        } else {
                            this.showMessageAndWait("Match", texts.get("game.lostset"), 1500);
                        }

                        if (matchDone != 0) {
                            matchOver = true;
                            if (winnerSide == 0) {
                                this.playSound(wonSound);
                            }

                            Thread.sleep(500L);
                            this.showMessageAndWait("Match", texts.get("game.endmatch"), 3000);
                            // A single match ends with the play-again popup: the tick guard is
                            // released, then this tick loops, repainting every 200 ms, until a
                            // choice sets againMenuIndex back to -1; rankings are not touched.
                            if (singleMatch) {
                                againMenuIndex = 0;
                                redrawFlags[4] = false;

                                while (againMenuIndex >= 0) {
                                    try {
                                        Thread.sleep(200L);
                                    } catch (Exception ex) {
                                    }

                                    this.repaintNow();
                                }

                                return;
                            }

                            // Winner gains and loser loses the same stake, each floored at 0.
                            // Example: the user with 1000 against an opponent with 2754 stakes
                            // (2000 + 8262) / 12 = 855 points.
                            int winPoints = this.pointsForMatch(scores[0], scores[opponentIndex]);
                            scores[0] += winPoints * (1 - winnerSide * 2);
                            scores[opponentIndex] += winPoints * (winnerSide * 2 - 1);
                            if (scores[0] < 0) {
                                scores[0] = 0;
                            }

                            if (scores[opponentIndex] < 0) {
                                scores[opponentIndex] = 0;
                            }

                            this.checkScoreCap(scores[opponentIndex]);
                            if (winnerSide == 0) {
                                // The results card stays for 14 seconds while the other players'
                                // matches are settled below.
                                this.showMessage("posMatch", "won", 14000);
                            } else {
                                this.showMessage("posMatch", "lost", 14000);
                            }

                            // the remaining players play random matches among themselves
                            int length = playerNames.length;
                            // The user and the opponent are marked as placed; the other eight
                            // players are drawn in random pairs, making four matches, each won on
                            // a coin flip for a stake of pointsForMatch(first, other).
                            boolean[] placed = new boolean[length];

                            for (s = 0; s < length; ++s) {
                                placed[s] = false;
                                if (s == 0 || s == opponentIndex) {
                                    placed[s] = true;
                                }
                            }

                            for (s = 0; s < length; ++s) {
                                if (!placed[s]) {
                                    int first;
                                    do {
                                        first = Math.abs(random.nextInt() % playerNames.length);
                                    } while (placed[first]);

                                    placed[first] = true;

                                    int other;
                                    do {
                                        other = Math.abs(random.nextInt() % playerNames.length);
                                    } while (placed[other]);

                                    placed[other] = true;
                                    int stake = this.pointsForMatch(scores[first], scores[other]);
                                    int sign = 2 * Math.abs(random.nextInt() % 2) - 1;
                                    scores[first] += stake * sign;
                                    scores[other] -= stake * sign;
                                    if (scores[first] < 0) {
                                        scores[first] = 0;
                                    }

                                    if (scores[other] < 0) {
                                        scores[other] = 0;
                                    }

                                    this.checkScoreCap(scores[first]);
                                    this.checkScoreCap(scores[other]);
                                }
                            }

                            // Stores the new rankings and clears the saved-match flag, as the
                            // match is over.
                            this.saveGame(false);

                            // The opponent list opens only after the results card has expired.
                            while (currentDialog != null) {
                                Thread.yield();
                                this.repaintNow();
                            }

                            redrawFlags[4] = false;
                            this.showOpponentSelect();
                            return;
                        }
                    }

                    // The match goes on: points reset, each side gains 50 stamina, capped at 99
                    // later, and prevState 0 skips the repaint block at the end of the tick so
                    // redrawFlags[0] survives and the next tick lays out the serve.
                    if (matchDone == 0) {
                        gameScore[0] = 0;
                        gameScore[1] = 0;
                        stamina[0] += 50;
                        stamina[1] += 50;
                        prevState = 0;
                    }

                    redrawFlags[0] = true;
                }

                faultCount = 0;
            } else if (rallyPhase == 4) {
                // For 20 ticks the ball keeps drifting; then faultCount % 2 keeps 1 for a second
                // serve and turns 2 back to 0 after a double fault.
                posLateral[2] += lateralVelocity;
                posDepth[2] += depthVelocity * ballDirection;
                frameIndex[0] = 0;
                frameIndex[1] = 0;
                animationCode = 18 + faultCount;
                ++stateTimer;
                if (stateTimer > 20) {
                    stateTimer = 0;
                    rallyPhase = 5;
                    prevState = 0;
                    faultCount %= 2;
                    redrawFlags[0] = true;
                }
            } else if (rallyPhase == 5) {
                // The ball follows the server's hand, 60 to one side of the user or the other side
                // of the opponent. The user serves on a fresh hit press; the opponent serves by
                // itself after 20 ticks.
                cutBall = 0;
                playerState[0] = 0;
                playerState[1] = 0;
                posLateral[2] = posLateral[serverSide] + 60 - 120 * serverSide;

                if (serverSide == 0) {
                    if ((playerInput[serverSide][1] & keyMasks[4]) != 0) {
                        rallyPhase = 6;
                    }
                } else if (stateTimer > 20) {
                    // Power 20 is at least 16, so the opponent's serve is never weak.
                    servePower = 20;
                    rallyPhase = 7;
                    verticalVelocity = -80;
                } else {
                    ++stateTimer;
                }
            } else if (rallyPhase == 6) {
                // power bar runs until the second press
                if ((playerInput[serverSide][1] & keyMasks[4]) != 0) {
                    // The second press launches the toss upward at -60 and restarts both animation
                    // timers; servePower keeps the bar value for the weak-serve test.
                    rallyPhase = 7;
                    verticalVelocity = -60;
                    frameTimer[0] = 0;
                    frameTimer[1] = 0;
                } else {
                    // The bar runs 0, 2, ... 22 and 24 % 24 brings it back to 0, so pressing just
                    // after a wrap gives a low value.
                    servePower += 2;
                    servePower %= 24;
                }
            } else {
                // Gravity pulls the toss back down, and the serve is struck once the ball falls
                // past height 990.
                verticalVelocity += 10;
                posHeight[2] += verticalVelocity;
                if (posHeight[2] > 990 && verticalVelocity > 0) {
                    // Aim 0, 1 or 2 selects one of three target strips; the opponent picks at
                    // random and the user by holding a left or right key.
                    int aim = Math.abs(random.nextInt() % 3);
                    if (serverSide == 0) {
                        aim = 1;
                        this.playSound(hitSound);
                        if ((playerInput[0][0] & (keyMasks[0] | keyMasks[3] | keyMasks[6])) != 0) {
                            aim = 0;
                        }

                        if ((playerInput[0][0] & (keyMasks[2] | keyMasks[5] | keyMasks[8])) != 0) {
                            aim = 2;
                        }
                    }

                    // On the mirrored side the strips swap: 0 becomes 2 and 2 becomes 0.
                    if (courtSide == -1) {
                        aim = 2 - aim;
                    }

                    playerState[serverSide] = 3;
                    posHeight[2] = 990;
                    screenState = 100;
                    prevState = screenState;
                    ballDirection = 1 - 2 * serverSide;
                    bounceCount = 0;
                    verticalVelocity = -50;
                    animationCode = 0;
                    idleTicks = 4;
                    playerInput[1][1] = 0;
                    frameTimer[1] = 0;
                    aimedWide = false;
                    netHit = false;
                    redrawFlags[1] = true;
                    int velocity = verticalVelocity;
                    flightTicks = 0;

                    int height;
                    // From height 990 at -50, velocity runs -40, -30, ... up to +80 before the
                    // height passes 1190 (990, 950, ... 1170, 1250), so a serve always takes 13
                    // ticks.
                    for (height = posHeight[2]; height < 1190; ++flightTicks) {
                        velocity += 10;
                        height += velocity;
                    }

                    ballInBounds = false;
                    weakServe = false;
                    // Target strip across the court: aim * 202 - 30 + 0..124, clamped to 0..450;
                    // aim 0 gives 0..94, aim 1 172..296, and aim 2 374..450.
                    int targetX = aim * 202 - 30 + Math.abs(random.nextInt() % 125);
                    if (targetX < 0) {
                        targetX = 0;
                    }

                    if (targetX > 450) {
                        targetX = 450;
                    }

                    // The opponent's serve goes to the other side of the centre, before courtSide
                    // mirrors it below.
                    if (serverSide == 1) {
                        targetX *= -1;
                    }

                    // The lateral distance is spread evenly over the 13 flight ticks.
                    lateralVelocity = (targetX * courtSide - posLateral[2]) / flightTicks;
                    int powerPenalty = 0;
                    // A power value below 16, on a bar that runs 0..22, makes the serve a fault.
                    // The serve is marked weakServe, counted in faultCount, shortened by 480, and
                    // stopped by the net test.
                    if (servePower < 16) {
                        weakServe = true;
                        ++faultCount;
                        powerPenalty = -480;
                    }

                    // Target depth is 2030..2330 for the user's serve and 590..890 for the
                    // opponent's, 480 shorter on a weak serve. The absolute distance over the
                    // ticks gives the speed, while ballDirection gives its sign: serving from
                    // depth 10 to 2130 gives 2120 / 13 = 163 per tick.
                    depthVelocity = Math.abs(2030 - serverSide * 1440 + Math.abs(random.nextInt() % 301) - posDepth[2] + powerPenalty) / flightTicks;
                    targetLateral = lateralVelocity * flightTicks + posLateral[2];
                    targetDepth = -depthVelocity * flightTicks + posDepth[2];
                }
            }
        }

        if (screenState == 100) {
            // servePower holds this tick's starting depth so that the net test can tell whether
            // 1440 was crossed.
            servePower = posDepth[2];
            posLateral[2] += lateralVelocity;
            posDepth[2] += depthVelocity * ballDirection;
            verticalVelocity += 10;
            posHeight[2] += verticalVelocity;
            // Outside depth -500..2780 the ball has left the court area and counts a bounce every
            // tick, which ends the point below.
            if (posDepth[2] > 2780 || posDepth[2] < -500) {
                ++bounceCount;
            }

            // the ball crosses the net line
            if (posDepth[2] > 1440 && servePower <= 1440 || posDepth[2] < 1440 && servePower >= 1440) {
                // The ball clears the net if it was cut (cutBall), or if it is a normal shot at
                // height 1140 or less, which is at least 50 above ground level 1190. A weak serve
                // (weakServe) always fails here.
                if (cutBall != 0 || !weakServe && posHeight[2] <= 1140) {
                    // A clean crossing clears the fault count and marks the ball in play for the
                    // landing test.
                    faultCount = 0;
                    ballInBounds = true;
                } else {
                    netHit = true;
                    if (weakServe) {
                        this.playSound(netSound);
                        if (faultCount == 1) {
                            // faultCount was raised when the weak serve was struck, so 1 shows a
                            // first fault and 2 a double fault.
                            this.showMessageAndWait("Match", texts.get("game.fault"), 600);
                        } else if (faultCount == 2) {
                            this.showMessageAndWait("Match", texts.get("game.double"), 900);
                        }
                    } else {
                        this.playSound(netSound);
                        this.showMessageAndWait("Match", texts.get("game.net"), 700);
                    }

                    ballDirection *= -1;
                    // For any integer v, v / (|v| + 1) is 0 (e.g. 163 / 164), so the ball stops
                    // moving across the court and drops 5 units on its own side of the net.
                    depthVelocity /= Math.abs(depthVelocity) + 1;
                    lateralVelocity /= Math.abs(lateralVelocity) + 1;
                    posDepth[2] = 1440 + 5 * ballDirection;
                }

                // weakServe only affects the first net crossing after the serve.
                weakServe = false;
            }

            // On landing, or once bounceCount already exceeds 1, the ball rebounds at four fifths
            // of its speed: falling at 50 it rises at -40.
            if (1190 < posHeight[2] || bounceCount > 1) {
                ++bounceCount;
                verticalVelocity = -(verticalVelocity * 4) / 5;
                posHeight[2] = 1190;
                if (bounceCount == 1) {
                    animationCode = 0;
                    // Out on the first bounce means depth outside 0..2580 or lateral beyond ±490.
                    // A cut ball (cutBall) or a ball already stopped by the net is never called
                    // out.
                    if (cutBall == 0 && !netHit && (posDepth[2] < 0 | posLateral[2] < -490 | posLateral[2] > 490 | posDepth[2] > 2580)) {
                        this.playSound(outSound);
                        this.showMessageAndWait("Match", texts.get("game.out"), 500);
                        animationCode = 1;
                    }

                    // An out call adds 1, making bounceCount 2 so the point ends this tick; a good
                    // first bounce leaves it at 1.
                    bounceCount += animationCode;
                }

                // The point ends on a second bounce, an out call, or a landing before the ball
                // crossed the net.
                if (bounceCount > 1 || !ballInBounds) {
                    screenState = 150;
                    prevState = 150;
                    stateTimer = 0;
                    rallyPhase = 5;
                    int scorer = 0;
                    redrawFlags[1] = true;
                    // The point goes against the half where the ball is: landing on the user's
                    // half (depth below 1440) scores for side 1. An out call flips this, since the
                    // side that hit it out loses.
                    if (posDepth[2] < 1440) {
                        ++scorer;
                    }

                    if (animationCode == 1 && ballInBounds) {
                        scorer = (scorer + 1) % 2;
                    }

                    // A ball that never crossed the net scores nothing while faultCount is 0 or 1,
                    // and the short wait of stateTimer 20 follows; after a double fault (2) the
                    // point is scored.
                    if (!ballInBounds && faultCount <= 1) {
                        stateTimer = 20;
                    } else {
                        ++gameScore[scorer];
                        // Deuce: 4-4 falls back to 3-3, shown as 40-40.
                        if (gameScore[scorer] == 4 && gameScore[(scorer + 1) % 2] == 4) {
                            gameScore[0] = 3;
                            gameScore[1] = 3;
                        }

                        // A side reaching 4 against 0..2 wins the game and is held at 3; from
                        // advantage, 5 against 3 wins and is held at 4. Example: at 40-30 (3-2)
                        // the next point gives 4-2 and phase 3.
                        if (gameScore[scorer] > 3 && gameScore[(scorer + 1) % 2] < 3) {
                            gameScore[scorer] = 3;
                            rallyPhase = 3;
                            faultCount = 0;
                        }

                        if (gameScore[scorer] > 4 && gameScore[(scorer + 1) % 2] < 4) {
                            gameScore[scorer] = 4;
                            rallyPhase = 3;
                            faultCount = 0;
                        }

                        if (!ballInBounds) {
                            stateTimer = 20;
                        }
                    }
                }
            }

            // The ball image follows the half the ball is on, as in the serve layout.
            spriteBase[2] = 12;
            if (posDepth[2] > 1440) {
                spriteBase[2] = 11;
            }

            for (int side = 0; side < 2; ++side) {
                // servePower is reused to hold this side's stamina before the update, so a change
                // can flag the bar for redraw at the end.
                servePower = stamina[side];
                if (side == 1) {
                    // computer-controlled opponent
                    playerInput[1][0] = 0;
                    if (playerState[1] <= 1) {
                        playerState[1] = 0;
                        // While the ball heads toward the user the opponent drifts back to within
                        // 60 of the centre line.
                        if (ballDirection < 0) {
                            sprintFlag[1] = 0;
                            if (Math.abs(posLateral[1]) > 60) {
                                if (posLateral[1] > 0) {
                                    playerInput[1][0] = keyMasks[3];
                                } else {
                                    playerInput[1][0] = keyMasks[5];
                                }
                            }
                        } else if (idleTicks > 8 - opponentSkill) {
                            if (Math.abs(posLateral[1] - targetLateral) > 100) {
                                if (posLateral[1] > targetLateral) {
                                    playerInput[1][0] = keyMasks[3];
                                } else {
                                    playerInput[1][0] = keyMasks[5];
                                }
                            }

                            if (Math.abs(posDepth[1] - targetDepth) > 100) {
                                if (posDepth[1] > targetDepth) {
                                    playerInput[1][0] |= keyMasks[7];
                                } else {
                                    playerInput[1][0] |= keyMasks[1];
                                }
                            }

                            if (playerInput[1][0] == 0) {
                                sprintFlag[1] = 0;
                            }

                            // It swings only when the ball is within 200 in depth and not flagged
                            // as landing wide (aimedWide).
                            if (Math.abs(posDepth[1] - posDepth[2]) <= 200 && !aimedWide) {
                                int shotIndex = 1;
                                // Direction: centre (mask 1) by default; a roll of 0..100 below 20
                                // + 60 * skill / 8 picks a side mask 0 or 2 instead, e.g. skill 4
                                // gives rolls under 50.
                                if (Math.abs(random.nextInt() % 101) < 20 + 60 * opponentSkill / 8) {
                                    shotIndex = Math.abs(random.nextInt() % 2) * 2;
                                }

                                // A cut needs a roll above 94 - 4 * skill and the opponent
                                // standing within 80 - 2 * skill of the landing point; skill 8
                                // accepts rolls 63..100, 38 of the 101 values.
                                if (Math.abs(random.nextInt() % 101) > 94 - opponentSkill * 4 && Math.abs(posLateral[1] - targetLateral) < 80 - opponentSkill * 2) {
                                    playerInput[1][1] = cutMask | keyMasks[shotIndex];
                                } else {
                                    playerInput[1][1] = keyMasks[4] | keyMasks[shotIndex];
                                }
                            }
                        } else {
                            ++idleTicks;
                        }

                        if (playerInput[1][0] != 0) {
                            playerState[1] = 1;
                        }
                    }

                    // During its swing the opponent's held keys are its swing request, so the aim
                    // test at the moment of the hit sees the direction chosen above.
                    if (playerState[1] == 2) {
                        sprintFlag[1] = 0;
                        playerInput[1][0] = playerInput[1][1];
                    }
                }

                ++frameTimer[side];
                // Idle: any movement key starts walking, and the standing pose is frame 1.
                if (playerState[side] == 0) {
                    shotKind[side] = 0;
                    frameIndex[side] = 1;
                    if ((playerInput[side][0] & (keyMasks[0] | keyMasks[1] | keyMasks[2] | keyMasks[3] | keyMasks[5] | keyMasks[6] | keyMasks[7] | keyMasks[8])) != 0) {
                        playerState[side] = 1;
                    }

                    // frameTimer was already raised above, so idle time advances it by 2 per tick
                    // modulo 10, and each wrap to 0 restores 3 stamina.
                    frameTimer[side] = (frameTimer[side] + 1) % 10;
                    if (frameTimer[side] == 0) {
                        stamina[side] += 3;
                    }
                }

                if (playerState[side] == 1) {
                    speedDivisor[side] = 1;
                    spriteBase[side] = 17 + side * 31;
                    shotAnimKind[side] = 0;
                    if (sprintFlag[side] != 0) {
                        fatigue[side] -= 2;
                        stamina[side] -= 2;
                    }

                    // A walking step is 40 for the user and 30 for the opponent, halved with no
                    // stamina left; a sprint adds 25 more (12 when tired) and costs 2 stamina per
                    // tick.
                    int speed = 1;
                    if (stamina[side] <= 0) {
                        speed = 2;
                    }

                    int step = 40 - 10 * side;
                    if ((playerInput[side][0] & (keyMasks[0] | keyMasks[1] | keyMasks[2])) != 0) {
                        posDepth[side] += step / speed;
                        shotKind[side] = 0;
                        if (sprintFlag[side] != 0) {
                            shotAnimKind[side] = 1;
                            posDepth[side] += 25 / speed;
                        }
                    }

                    if ((playerInput[side][0] & (keyMasks[6] | keyMasks[7] | keyMasks[8])) != 0) {
                        posDepth[side] -= step / speed;
                        shotKind[side] = 0;
                        if (sprintFlag[side] != 0) {
                            shotAnimKind[side] = 1;
                            posDepth[side] -= 25 / speed;
                        }
                    }

                    if ((playerInput[side][0] & (keyMasks[0] | keyMasks[3] | keyMasks[6])) != 0) {
                        posLateral[side] -= step / speed;
                        shotKind[side] = 2;
                        if (sprintFlag[side] != 0) {
                            shotAnimKind[side] = 1;
                            posLateral[side] -= 25 / speed;
                        }
                    }

                    if ((playerInput[side][0] & (keyMasks[2] | keyMasks[5] | keyMasks[8])) != 0) {
                        posLateral[side] += step / speed;
                        shotKind[side] = 1;
                        if (sprintFlag[side] != 0) {
                            shotAnimKind[side] = 1;
                            posLateral[side] += 25 / speed;
                        }
                    }

                    // Court limits: the user stays in depth 0..1290 and the opponent in
                    // 1640..2580.
                    if (posDepth[side] < side * 1640) {
                        posDepth[side] = side * 1640;
                    }

                    if (posDepth[side] > 1290 + side * 1290) {
                        posDepth[side] = 1290 + side * 1290;
                    }

                    // Frames advance once frameDurations for the current animation is reached and
                    // wrap at the row's frameCounts.
                    if (frameTimer[side] >= frameDurations[shotAnimKind[side]]) {
                        frameTimer[side] = 0;
                        ++frameIndex[side];
                        frameIndex[side] %= frameCounts[shotKind[side]];
                    }

                    // Letting go of all keys returns the side to idle.
                    if (playerInput[side][0] == 0) {
                        frameTimer[side] = 0;
                        playerState[side] = 0;
                    }
                } else if (playerState[side] == 2) {
                    // Swing frames advance until the row wraps to frame 0, which ends the swing
                    // and returns to idle.
                    playerInput[side][1] = 0;
                    if (frameDurations[shotAnimKind[side]] <= frameTimer[side]) {
                        frameTimer[side] = 0;
                        ++frameIndex[side];
                        frameIndex[side] %= frameCounts[shotKind[side]];
                        if (frameIndex[side] == 0) {
                            shotKind[side] = 0;
                            playerState[side] = 0;
                        }
                    }

                    // On the second tick of a reaching swing the player lunges: kinds 7 and 8 move
                    // by +125 and -125, kinds 5 and 6 by +75 and -75, halved when speedDivisor is
                    // 2.
                    if (frameTimer[side] == 1) {
                        if (shotKind[side] == 7 || shotKind[side] == 8) {
                            posLateral[side] += (125 + (7 - shotKind[side]) * 250) / speedDivisor[side];
                        }

                        if (shotKind[side] == 5 || shotKind[side] == 6) {
                            posLateral[side] += (75 + (5 - shotKind[side]) * 150) / speedDivisor[side];
                        }
                    }

                    // The swing hits when the ball comes toward this side, lies within 200 in
                    // depth and 150 sideways, has bounced at most once, and its height value is
                    // above 990.
                    if ((side == 0 && ballDirection < 0 || side == 1 && ballDirection > 0) && Math.abs(posDepth[2] - posDepth[side]) <= 200 && bounceCount < 2 && Math.abs(posLateral[side] - posLateral[2]) <= 150 && posHeight[2] > 990) {
                        if (side == 0) {
                            this.playSound(hitSound);
                        }

                        cutBall = 0;
                        ballDirection *= -1;
                        bounceCount = 0;
                        idleTicks = 0;
                        netHit = false;
                        aimedWide = false;
                        // A cut return starts flat at 990, falling 10 per tick. cutBall 2 lets
                        // it pass the net test and selects the ball image two past spriteBase.
                        if (cutShot[side]) {
                            cutBall = 2;
                            verticalVelocity = 10;
                            posHeight[2] = 990;
                        } else if (Math.abs(posDepth[side] - 1440) > 500) {
                            verticalVelocity = -(70 * (posHeight[2] - 990)) / 200;
                        } else {
                            verticalVelocity = -80;
                        }

                        int aim = 1;
                        if ((playerInput[side][0] & (keyMasks[0] | keyMasks[3] | keyMasks[6])) != 0) {
                            aim = 0;
                        }

                        if ((playerInput[side][0] & (keyMasks[2] | keyMasks[5] | keyMasks[8])) != 0) {
                            aim = 2;
                        }

                        int velocity = verticalVelocity;
                        flightTicks = 0;

                        int height;
                        // Counts ticks until the ball is falling and at ground level. A cut from
                        // 990 at +10 passes 1010, 1040, 1080, 1130 and reaches 1190 in 5 ticks.
                        for (height = posHeight[2]; velocity < 0 || height < 1190; ++flightTicks) {
                            velocity += 10;
                            height += velocity;
                        }

                        // Keeps the divisions below from dividing by zero when the ball is already
                        // down.
                        if (flightTicks == 0) {
                            ++flightTicks;
                        }

                        // Lateral target -500 + aim * 333 + 0..300: aim 0 spans -500..-200, aim 1
                        // -167..133, aim 2 166..466, some of which lie beyond the ±490 sidelines.
                        lateralVelocity = (-500 + aim * 333 + Math.abs(random.nextInt() % 301) - posLateral[2]) / flightTicks;
                        if (side == 0) {
                            // The user's target depth grows with how far forward the user stands:
                            // 1880..2180 from the baseline and 2380..2680 from depth 1290.
                            depthVelocity = Math.abs(500 * posDepth[side] / 1290 + 1880 + Math.abs(random.nextInt() % 301) - posDepth[2]) / flightTicks;
                        } else {
                            // The opponent's target depth: 0..500 from depth 1640 and 364..864
                            // from its baseline at 2580, since 500 * 940 / 1290 = 364.
                            depthVelocity = Math.abs(500 * (posDepth[side] - 1640) / 1290 + 500 - Math.abs(random.nextInt() % 501) - posDepth[2]) / flightTicks;
                        }

                        targetLateral = lateralVelocity * flightTicks + posLateral[2];
                        int depthAim = Math.abs(random.nextInt() % 3);
                        // For the user's shots the predicted depth is shifted by -300, +300 or
                        // +900 by depthAim, then capped at 2580; for the opponent's shots (1 -
                        // side = 0) nothing is added.
                        targetDepth = depthVelocity * flightTicks * ballDirection + posDepth[2] + (-300 + 600 * depthAim) * (1 - side);
                        if (targetDepth > 2580) {
                            targetDepth = 2580;
                        }

                        // The opponent sprints unless the lateral plus depth distance to the
                        // target, at 30 per tick, fits in the flight time; e.g. 600 + 300 = 900
                        // needs 30 ticks.
                        sprintFlag[1] = 1;
                        if ((Math.abs(targetLateral - posLateral[1]) + Math.abs(targetDepth - posDepth[1])) / 30 <= flightTicks) {
                            sprintFlag[1] = 0;
                        }

                        // A shot predicted to land beyond ±490 is marked so that the opponent lets
                        // it go.
                        if (targetLateral < -490 | targetLateral > 490) {
                            aimedWide = true;
                        }
                    }
                } else if (playerState[side] == 3) {
                    // The serve pose stays until frameTimer reaches a multiple of 5, then the
                    // player returns to idle and any pending swing request is dropped.
                    if (frameIndex[side] == 9) {
                        frameIndex[side] = 21;
                    } else {
                        frameIndex[side] = 10;
                    }

                    frameTimer[side] %= 5;
                    if (frameTimer[side] == 0) {
                        frameIndex[side] = 1;
                        playerInput[side][1] = 0;
                        playerState[side] = 0;
                    }
                }

                // A swing starts on a fresh hit (mask 4) or cut (cutMask) request while idle or
                // moving; presses during a swing are ignored.
                if ((playerInput[side][1] & (cutMask | keyMasks[4])) != 0 && (playerState[side] == 0 || playerState[side] == 1)) {
                    cutShot[side] = false;
                    // A cut needs at least 35 stamina and costs the user 34, and the opponent 34 -
                    // 3 * skill, e.g. 10 at skill 8; every swing then costs 1 more.
                    if ((playerInput[side][1] & cutMask) != 0 && stamina[side] >= 35) {
                        cutShot[side] = true;
                        stamina[side] -= 34 - side * opponentSkill * 3;
                        fatigue[side] -= 34;
                    }

                    --stamina[side];
                    playerState[side] = 2;
                    frameIndex[side] = 0;
                    frameTimer[side] = 0;
                    // Lateral gap between the player and where the ball will be next tick; a
                    // negative gap selects the second kind of each swing pair.
                    int reach = posLateral[2] - posLateral[side] + lateralVelocity;
                    int sideFlag = 0;
                    if (reach < 0) {
                        sideFlag = 1;
                    }

                    shotKind[side] = 3 + sideFlag;
                    shotAnimKind[side] = 2;
                    hitKind[side] = 0;
                    // A normal swing at a ball with height above 990: a gap beyond 230 is the long
                    // reach (3 extra stamina, lunge 125), beyond 150 the short reach (1 extra,
                    // lunge 75). A cut or a higher ball uses kind 9.
                    if (posHeight[2] >= 990 && !cutShot[side]) {
                        if (Math.abs(reach) > 230) {
                            stamina[side] -= 3;
                            fatigue[side] -= 3;
                            if (stamina[side] <= 0) {
                                speedDivisor[side] = 2;
                            }

                            shotKind[side] = 7 + sideFlag;
                            shotAnimKind[side] = 6;
                            hitKind[side] = 2;
                            posLateral[side] += (125 - 250 * sideFlag) / speedDivisor[side];
                        } else if (Math.abs(reach) > 150) {
                            --stamina[side];
                            --fatigue[side];
                            if (stamina[side] <= 0) {
                                speedDivisor[side] = 2;
                            }

                            shotKind[side] = 5 + sideFlag;
                            shotAnimKind[side] = 4;
                            hitKind[side] = 1;
                            posLateral[side] += (75 - sideFlag * 150) / speedDivisor[side];
                        }
                    } else {
                        shotKind[side] = 9;
                        shotAnimKind[side] = 8;
                    }

                    // Within 500 of the net kind 10 replaces whatever was chosen above.
                    if (Math.abs(posDepth[side] - 1440) <= 500) {
                        shotKind[side] = 10;
                        shotAnimKind[side] = 9;
                    }
                }

                // A stamina change flags the bars for redraw.
                if (stamina[side] != servePower) {
                    redrawFlags[3] = true;
                }
            }
        }

        // After a point the ball keeps drifting for 20 ticks; then play returns to state 50, going
        // to the fault phase if faultCount is set, or else laying out a new serve unless a game
        // was just won.
        if (screenState == 150) {
            ++stateTimer;
            posLateral[2] += lateralVelocity;
            posDepth[2] += depthVelocity * ballDirection;
            if (stateTimer > 20) {
                stateTimer = 0;
                screenState = 50;
                if (faultCount > 0) {
                    rallyPhase = 4;
                } else if (rallyPhase != 3) {
                    redrawFlags[0] = true;
                }
            }
        } else if (screenState == 200) {
            if (redrawFlags[0]) {
                redrawFlags[1] = true;
                rallyPhase = 2;
                animationCode = 24;
                servePower = 0;
                serverSide = 0;
                frameIndex[0] = 22 + winnerSide;
                frameIndex[1] = 23 - winnerSide;
            }

            ++stateTimer;
            if (stateTimer > 20) {
                stateTimer = 0;
                ++rallyPhase;
                if (animationCode == 24) {
                    rallyPhase = 0;
                }

                redrawFlags[1] = true;
                if (rallyPhase == 0) {
                    animationCode = 34 + Math.abs(random.nextInt() % 3) + winnerSide * 6;
                } else {
                    animationCode = 43 + Math.abs(random.nextInt() % 3) - (1 - winnerSide) * 6;
                }

                if (rallyPhase > 1) {
                    redrawFlags[0] = true;
                }
            }
        } else if (screenState == 300) {
            // State 300 forces opponentSkill to 8 and steps animationCode every 30 ticks up to 7,
            // adding 3 to bounceCount at steps 2 and 4 and to flightTicks otherwise; afterwards a
            // matching key returns to the main menu.
            opponentSkill = 8;
            if (animationCode < 7) {
                ++stateTimer;
                if (stateTimer > 30) {
                    stateTimer = 0;
                    ++animationCode;
                    if (animationCode != 2 && animationCode != 4) {
                        flightTicks += 3;
                    } else {
                        bounceCount += 3;
                    }
                }
            } else if ((playerInput[0][1] & (2097152 | keyMasks[4])) != 0) {
                this.showMainMenu();
            }
        } else if (screenState == 500 && (playerInput[0][1] & (keyMasks[4] | 4194304)) != 0) {
            this.showMainMenu();
        }

        // Stamina is clamped to 0..99 once per tick, e.g. 80 plus the 50 after a game gives 99.
        if (stamina[0] > 99) {
            stamina[0] = 99;
        }
        if (stamina[1] > 99) {
            stamina[1] = 99;
        }
        if (stamina[0] < 0) {
            stamina[0] = 0;
        }
        if (stamina[1] < 0) {
            stamina[1] = 0;
        }

        // The repaint and flag reset happen only when the state did not change this tick; paths
        // that set prevState to something else postpone them.
        if (prevState == screenState) {
            this.repaintNow();
            redrawFlags[0] = false;
            redrawFlags[1] = false;
            redrawFlags[2] = false;
            redrawFlags[3] = false;
        }

        // Releases the guard that stops a second tick from running while this one is still in
        // progress.
        redrawFlags[4] = false;
    }

    /**
     * Only the sets of the current match length are cleared, so setsToPlay must be set first, as
     * initMatch does.
     */
    public void resetMatchStats() {
        serverSide = 0;
        faultCount = 0;
        currentSet = 0;
        gameScore[0] = 0;
        gameScore[1] = 0;
        stamina[0] = 99;
        stamina[1] = 99;

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < setsToPlay; ++j) {
                setScores[i][j] = 0;
            }
        }

    }

    /**
     * Ranks are 1 below 400, 2 below 1150, 3 below 2100, 4 below 3900, 5 below 6200, 6 below
     * 15000, else 8; e.g. 3218 points gives 4.
     */
    public int rankFromPoints(int points) {
        int[] thresholds = new int[]{400, 1150, 2100, 3900, 6200, 15000, 55000};

        for (int i = 0; i < thresholds.length - 1; ++i) {
            if (points < thresholds[i]) {
                return 1 + i;
            }
        }

        return 8;
    }

    /**
     * Stake (2 * own + 3 * other) / 12, at least 150: 0 against 472 gives 1416 / 12 = 118, raised
     * to 150.
     */
    public int pointsForMatch(int ownPoints, int otherPoints) {
        int points = (2 * ownPoints + 3 * otherPoints) / 12;
        if (points < 150) {
            points = 150;
        }

        return points;
    }

    public void checkScoreCap(int score) {
        if (score > 55111) {
            int excess = score - 55111;
            int limit = excess / 2 + random.nextInt() % 55111 / 30;
            if (score - limit > 110222) {
                excess = 110222;
            }
        }

    }

    // player indices ordered by score, highest first
    public int[] sortedOpponents() {
        // Selection by repeated maximum: each pass takes the highest untaken score not above the
        // previous pick; with the >= test, equal scores come out highest index first.
        int length = playerNames.length;
        int previous = Integer.MAX_VALUE;
        int[] order = new int[length];
        boolean[] taken = new boolean[length];

        int i;
        for (i = 0; i < length; ++i) {
            taken[i] = false;
        }

        for (i = 0; i < length; ++i) {
            int best = 0;
            int bestIndex = 0;

            for (int j = 0; j < length; ++j) {
                if (!taken[j] && scores[j] >= best && scores[j] <= previous) {
                    best = scores[j];
                    bestIndex = j;
                }
            }

            order[i] = bestIndex;
            taken[bestIndex] = true;
            previous = scores[bestIndex];
        }

        return order;
    }

    /**
     * Returns 0 for an index not found, the same as the top position.
     */
    public int rankPositionOf(int opponent) {
        int[] order = this.sortedOpponents();

        for (int i = 0; i < order.length; ++i) {
            if (opponent == order[i]) {
                return i;
            }
        }

        return 0;
    }

    /**
     * An opponent is too strong when its rank exceeds the user's by more than one, e.g. 2 against
     * 4; the user in last place may still play the player directly above.
     */
    public boolean isTooStrong(int opponent) {
        int last = playerNames.length - 1;
        return this.rankFromPoints(scores[0]) < this.rankFromPoints(scores[opponent]) - 1 && (this.rankPositionOf(0) != last || this.rankPositionOf(opponent) != last - 1);
    }

    // draws the ball and its shadow when the ball depth lies between the two limits
    public void drawBallShadow(Graphics graphics, int from, int to) {
        int ballY;
        int x;
        if (posDepth[2] < from && posDepth[2] > to) {
            // Perspective: the vertical scale is (170 - 11 * depth / 258) / 1700 and the sideways
            // scale (120 - 5 * depth / 258) / 1200, so depth 0 gives 170 / 1700 and depth 2580
            // gives 60 / 1700. paint calls this four times with depth bands between the players,
            // so nearer figures cover farther ones.
            ballY = posHeight[2] * (170 - 11 * posDepth[2] / 258) / 1700 - images[spriteBase[2]].getHeight();
            // Nothing is drawn when the ball's computed top is at 23 or above; the shadow is drawn
            // at ground height 1190 under the ball.
            if (ballY > 23) {
                x = 58 + posLateral[2] * (120 - 5 * posDepth[2] / 258) / 1200;
                int shadowY = 1190 * (170 - 11 * posDepth[2] / 258) / 1700 - 4;
                graphics.setColor(255, 255, 255);
                graphics.drawImage(images[15], x, shadowY, 20);
                x = 60 - images[spriteBase[2]].getWidth() / 2 + posLateral[2] * (120 - 5 * posDepth[2] / 258) / 1200;
                graphics.drawImage(images[spriteBase[2] + cutBall], x, ballY, 20);
            }
        }

    }

    /**
     * Only sets fields; the dialog appears on the next paint, and the timer starts now.
     */
    public void showMessage(String dialog, String text, int duration) {
        try {
            dialogText = text;
            messageStart = System.currentTimeMillis();
            messageDuration = duration;
            currentDialog = dialog;
        } catch (Exception ex) {
        }

    }

    // a duration of -1 waits until a key dismisses the message
    public void showMessageAndWait(String dialog, String text, int duration) {
        this.showMessage(dialog, text, duration);
        if (duration == -1) {
            dialogDismissed = false;

            while (!dialogDismissed) {
                this.repaintNow();
                Thread.yield();
            }

            currentDialog = null;
        } else {
            while (currentDialog != null) {
                this.repaintNow();
                Thread.yield();
            }
        }

        this.repaintNow();
    }

    /**
     * Once a timed dialog has expired it is cleared and false is returned, so paint falls through
     * to the screen beneath; otherwise the dialog is drawn and true makes paint stop there.
     */
    public boolean paintDialog(Graphics graphics) {
        if (messageDuration != -1 && System.currentTimeMillis() > messageStart + messageDuration) {
            currentDialog = null;
            return false;
        } else {
            int boxTop = 111;
            int lineHeight = 17;
            int boxWidth = 122;
            int boxX = (screenWidth - boxWidth) / 2 - 1;
            graphics.setFont(plainFont);
            // The four options dialogs get a full framed page; the others are boxes over the last
            // frame.
            if (!currentDialog.equals("Reset") && !currentDialog.equals("EnterName") && !currentDialog.equals("Instructions") && !currentDialog.equals("About")) {
                if (currentDialog.equals("StartMatch")) {
                    graphics.setColor(40, 120, 40);
                    graphics.fillRoundRect(boxX - 2, boxTop - 2, boxWidth + 4, lineHeight + 4, 8, 4);
                    graphics.setColor(100, 180, 60);
                    graphics.fillRoundRect(boxX, boxTop, boxWidth, lineHeight * 3 + 5, 8, 4);
                    graphics.setColor(180, 250, 180);
                    graphics.drawRoundRect(boxX, boxTop, boxWidth, lineHeight * 3 + 5, 8, 4);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts.get("game.loading") + " " + texts.get("game.vs"), screenWidth / 2, boxTop + 6, 17);
                    graphics.drawString(playerNames[opponentIndex], screenWidth / 2, boxTop + 26, 17);
                    // One dot per tenth of the duration: 3000 ms gives a dot every 300 ms.
                    int dots = (int) (System.currentTimeMillis() - messageStart) / (messageDuration / 10);

                    for (int i = 0; i < dots; ++i) {
                        graphics.drawImage(images[44], boxX + 20 + i * 10, boxTop + 44, 20);
                    }

                    return true;
                } else if (currentDialog.equals("preMatch")) {
                    // Card with the opponent's portrait, rank dots, name, points, and the stake a
                    // win would bring.
                    boxTop = 69;
                    int height = 102;
                    graphics.setColor(40, 120, 40);
                    graphics.fillRoundRect(boxX - 2, boxTop - 2, boxWidth + 4, height + 4, 8, 4);
                    graphics.setColor(100, 180, 60);
                    graphics.fillRoundRect(boxX, boxTop, boxWidth, height, 8, 4);
                    graphics.setColor(180, 250, 180);
                    graphics.drawRoundRect(boxX, boxTop, boxWidth, height, 8, 4);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts.get("game.champ"), boxX + 45, boxTop + 7, 20);
                    graphics.drawString(texts.get("game.match"), boxX + 14, boxTop + 24, 20);
                    graphics.drawImage(images[82 + portraitIndex[opponentIndex]], boxX + 14, boxTop + 48, 20);

                    int i;
                    for (i = 0; i < this.rankFromPoints(scores[opponentIndex]); ++i) {
                        graphics.drawImage(images[44], boxX + 40 + i * 7, boxTop + 44, 20);
                    }

                    graphics.drawString(playerNames[opponentIndex], boxX + 40, boxTop + 52, 20);
                    String scoreLine = texts.get("game.score") + " " + scores[opponentIndex];
                    String ptsSuffix = " " + texts.get("game.pts");
                    // A score label with its own colon omits the points suffix.
                    if (texts.get("game.score").indexOf(':') != -1) {
                        ptsSuffix = "";
                    }

                    graphics.drawString(scoreLine + ptsSuffix, boxX + 40, boxTop + 64, 20);
                    i = this.pointsForMatch(scores[0], scores[opponentIndex]);
                    graphics.setColor(255, 240, 200);
                    String ptsTail = " " + texts.get("game.pts");
                    graphics.drawString(texts.get("game.winpts") + " " + i + ptsTail, screenWidth / 2, boxTop + 85, 17);
                    graphics.setColor(0, 70, 0);

                    for (i = 0; i < 7; ++i) {
                        graphics.fillRect(boxX + 57 + i, boxTop + 31 - i, 26 - 2 * i, 2 * i + 1);
                    }

                    // frameCounter % 120 folded into 60..0..60 (e.g. 90 gives 30), so the colour
                    // pulses.
                    int flash = Math.abs(Math.abs(frameCounter++ % 120) - 60);
                    graphics.setColor(255, 180 - flash, 180 - flash);
                    graphics.drawString("vs", boxX + 65, boxTop + 25, 20);
                    return true;
                } else if (currentDialog.equals("posMatch")) {
                    boxTop = 65;
                    int height = 112;
                    graphics.setColor(40, 120, 40);
                    graphics.fillRoundRect(boxX - 2, boxTop - 2, boxWidth + 4, height + 4, 8, 4);
                    graphics.setColor(100, 180, 60);
                    graphics.fillRoundRect(boxX, boxTop, boxWidth, height, 8, 4);
                    graphics.setColor(180, 250, 180);
                    graphics.drawRoundRect(boxX, boxTop, boxWidth, height, 8, 4);
                    graphics.setColor(255, 255, 255);
                    // Title text from game.won or game.lost; the English text also adds the word
                    // for match.
                    String title = texts.get("game." + dialogText);
                    if (languageCode.equals("en")) {
                        title = title + "  " + texts.get("game.match");
                    }

                    graphics.drawString(title.toUpperCase(), screenWidth / 2, boxTop + 10, 17);
                    graphics.setColor(255, 240, 200);
                    graphics.drawString(texts.get("game.stats") + ":", screenWidth / 2, boxTop + 28, 17);
                    graphics.setColor(255, 255, 255);
                    graphics.drawImage(images[82 + portraitIndex[0]], boxX + 14, boxTop + 48, 20);

                    int i;
                    for (i = 0; i < this.rankFromPoints(scores[0]); ++i) {
                        graphics.drawImage(images[44], boxX + 40 + i * 7, boxTop + 44, 20);
                    }

                    graphics.drawString(playerNames[0], boxX + 40, boxTop + 52, 20);
                    String statLine = texts.get("game.score") + " " + scores[0] + " " + texts.get("game.pts");
                    if (texts.get("game.score").indexOf(':') != -1) {
                        statLine = texts.get("game.score") + " " + scores[0];
                    }

                    graphics.drawString(statLine, boxX + 40, boxTop + 64, 20);
                    // Eleven steps across the duration, one every 14000 / 11 = 1272 ms for the
                    // 14-second card; the line game.others1..3 changes every third step.
                    int progress = (int) (System.currentTimeMillis() - messageStart) / (messageDuration / 11);
                    i = progress / 3 % 3 + 1;
                    int flash = Math.abs(Math.abs(frameCounter++ % 120) - 60);
                    graphics.setColor(255, 200 - flash / 2, 220 - flash / 2);
                    graphics.drawString(texts.get("game.others" + i), screenWidth / 2, boxTop + 81, 17);

                    for (i = 0; i < progress; ++i) {
                        graphics.drawImage(images[44], boxX + 20 + i * 9, boxTop + 98, 20);
                    }

                    return true;
                } else {
                    if (dialogText != null) {
                        graphics.setColor(40, 120, 40);
                        graphics.fillRoundRect(boxX - 2, boxTop - 2, boxWidth + 4, lineHeight + 4, 8, 4);
                        graphics.setColor(100, 180, 60);
                        graphics.fillRoundRect(boxX, boxTop, boxWidth, lineHeight, 8, 4);
                        graphics.setColor(180, 250, 180);
                        graphics.drawRoundRect(boxX, boxTop, boxWidth, lineHeight, 8, 4);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(dialogText, screenWidth / 2, boxTop + 3, 17);
                    }

                    return true;
                }
            } else {
                boxTop = 70;
                int height = 115;
                graphics.drawImage(images[41], 0, 0, 20);
                graphics.drawImage(images[42], 0, 42, 20);
                graphics.setColor(40, 120, 40);
                graphics.fillRoundRect(boxX - 2, boxTop - 2, boxWidth + 4, height + 4, 8, 4);
                graphics.setColor(100, 180, 60);
                graphics.fillRoundRect(boxX, boxTop, boxWidth, height, 8, 4);
                graphics.setColor(180, 250, 180);
                graphics.drawRoundRect(boxX, boxTop, boxWidth, height, 8, 4);
                graphics.setColor(255, 255, 255);
                if (currentDialog.equals("Reset")) {
                    // With duration -1 the question and its key hints are drawn; after a confirmed
                    // reset the duration is 2000 and the confirmation lines appear instead.
                    String[] lines = texts.wrapText("reset", 0, plainFont, boxWidth);

                    for (int row = 0; row < lines.length; ++row) {
                        graphics.drawString(lines[row], boxX + 14, boxTop + 16 + row * 16, 20);
                    }

                    if (messageDuration < 0) {
                        graphics.drawString(texts.getLine("reset", 1), boxX + 14, boxTop + 72, 20);
                        graphics.drawString(texts.getLine("reset", 2), boxX + 14, boxTop + 90, 20);
                        return true;
                    }

                    if (dialogText.equals("confirm popup")) {
                        String[] confirmLines = texts.wrapText("reset", 3, plainFont, boxWidth);
                        graphics.setColor(255, 240, 200);

                        for (int i = 0; i < confirmLines.length; ++i) {
                            graphics.drawString(confirmLines[i], boxX + 14, boxTop + 76 + i * 18, 20);
                        }

                        return true;
                    }

                    return true;
                } else if (currentDialog.equals("EnterName")) {
                    fontGreen.drawText(graphics, texts.get("options.entername").toUpperCase(), boxX + 14, boxTop + 10, 20);

                    for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < charsPerRow && row * charsPerRow + col < charset.length(); ++col) {
                            fontCream.drawText(graphics, "" + charset.charAt(row * charsPerRow + col), boxX + 14 + 14 * col, boxTop + 34 + 14 * row, 17);
                        }
                    }

                    // Cursor box at the cell's column and row; the finish cell, the last one, gets
                    // a wider box.
                    int cursorX = boxX + 14 + 14 * (nameCursor % charsPerRow);
                    int cursorY = boxTop + 34 + 14 * (nameCursor / charsPerRow);
                    graphics.setColor(255, 100, 100);
                    if (nameCursor < charset.length() - 1) {
                        graphics.drawRect(cursorX - 6, cursorY - 2, 11, 10);
                    } else {
                        graphics.drawRect(cursorX - 8, cursorY - 2, 17, 10);
                    }

                    fontWhite.drawText(graphics, nameInput, boxX + 14, boxTop + 98, 20);
                    // Shows the highlighted character after the typed name as a preview, except
                    // for the finish command.
                    if (charset.charAt(nameCursor) != '%') {
                        fontOrange.drawText(graphics, "" + charset.charAt(nameCursor), boxX + 14 + fontWhite.textWidth(nameInput) + 2, boxTop + 98, 20);
                    }

                    if (popupIndex < 0) {
                        return true;
                    }

                    int popupHeight = 36;
                    boxWidth = 100;
                    int popupY = 95;
                    boxX = (screenWidth - boxWidth) / 2 - 1;
                    graphics.setFont(plainFont);
                    graphics.setColor(130, 180, 80);
                    graphics.fillRoundRect(boxX, popupY + 1, boxWidth, popupHeight, 8, 4);
                    graphics.setColor(230, 255, 230);
                    graphics.drawRoundRect(boxX, popupY + 1, boxWidth, popupHeight, 8, 4);
                    graphics.setColor(200, 255, 130);
                    graphics.fillRect(boxX + 2, popupY + 5 + 15 * popupIndex, boxWidth - 3, 15);
                    graphics.setColor(8, 5, 5);
                    graphics.drawString(texts.get("menus.save"), screenWidth / 2, popupY + 7, 17);
                    graphics.drawString(texts.get("menus.cancel"), screenWidth / 2, popupY + 22, 17);
                    return true;
                } else if (currentDialog.equals("Instructions")) {
                    int textTop = 84;
                    int lineStep = 15;

                    // Draws up to instructionPageSize lines from instructionScroll, stopping at
                    // the end of the text.
                    for (int i = 0; i < instructionPageSize; ++i) {
                        if (instructionScroll + i < instructionLines.length) {
                            graphics.drawString(instructionLines[instructionScroll + i], screenWidth / 2, textTop + 3 + i * lineStep, 17);
                        }
                    }

                    // scroll arrows
                    graphics.setColor(255, 240, 200);
                    if (instructionScroll != 0 && instructionLines.length > instructionPageSize) {
                        graphics.drawLine(screenWidth / 2 - 2, textTop + 8 - 2 - 7, screenWidth / 2 + 3, textTop + 8 - 2 - 7);
                        graphics.drawLine(screenWidth / 2 - 1, textTop + 8 - 3 - 7, screenWidth / 2 + 2, textTop + 8 - 3 - 7);
                        graphics.drawLine(screenWidth / 2, textTop + 8 - 4 - 7, screenWidth / 2 + 1, textTop + 8 - 4 - 7);
                    }

                    if (instructionScroll < instructionLines.length - instructionPageSize) {
                        graphics.drawLine(screenWidth / 2 - 2, textTop + lineStep * instructionPageSize + 2, screenWidth / 2 + 3, textTop + lineStep * instructionPageSize + 2);
                        graphics.drawLine(screenWidth / 2 - 1, textTop + lineStep * instructionPageSize + 3, screenWidth / 2 + 2, textTop + lineStep * instructionPageSize + 3);
                        graphics.drawLine(screenWidth / 2, textTop + lineStep * instructionPageSize + 4, screenWidth / 2 + 1, textTop + lineStep * instructionPageSize + 4);
                    }

                    return true;
                } else if (currentDialog.equals("About")) {
                    int lineStep = 18;
                    int textTop = 70;
                    String[] aboutLines = texts.getLines("about");

                    for (int i = 0; i < aboutLines.length; ++i) {
                        graphics.drawString(aboutLines[i], screenWidth / 2, textTop + 10 + i * lineStep, 17);
                    }

                    return true;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * repaint followed by serviceRepaints paints the frame before returning; the loops that wait
     * for dialogs rely on this to let paintDialog expire them.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Order: nothing before assets; an open dialog instead of everything else; the pause menu over
     * the last frame; otherwise the screen for the state.
     */
    public void paint(Graphics graphics) {
        int state = screenState;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Before assets exist paint only sleeps 100 ms.
        if (state == -10) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }

        } else {
            if (currentDialog != null) {
                if (this.paintDialog(graphics)) {
                    return;
                }
            }

            if (menuOpen) {
                int boxY = 88;
                int boxH = 51;
                int boxW = 100;
                int boxX = (screenWidth - boxW) / 2 - 1;
                if (singleMatch) {
                    boxY = 95;
                    boxH = 36;
                }

                graphics.setFont(plainFont);
                graphics.setColor(130, 180, 80);
                graphics.fillRoundRect(boxX, boxY + 1, boxW, boxH, 8, 4);
                graphics.setColor(230, 255, 230);
                graphics.drawRoundRect(boxX, boxY + 1, boxW, boxH, 8, 4);
                graphics.setColor(200, 255, 130);
                graphics.fillRect(boxX + 2, boxY + 5 + 15 * pauseMenuIndex, boxW - 3, 15);
                graphics.setColor(8, 5, 5);
                graphics.drawString(texts.get("menus.continue"), screenWidth / 2, boxY + 7, 17);
                if (singleMatch) {
                    graphics.drawString(texts.get("menus.title"), screenWidth / 2, boxY + 22, 17);
                } else {
                    graphics.drawString(texts.get("menus.savegame"), screenWidth / 2, boxY + 22, 17);
                    graphics.drawString(texts.get("menus.title"), screenWidth / 2, boxY + 37, 17);
                }

            } else {
                this.translateTo(graphics, 0, 0);
                if (state == -1) {
                    // Each loaded image widens the bar by 120 / loadSteps pixels; for 60 steps
                    // that is 2 pixels, a 120-pixel bar, and a fill of 2 * count + 6.
                    int barSteps = 120 / loadSteps;
                    int barWidth = barSteps * loadSteps;
                    int barHeight = 12;
                    int barY = 148;
                    graphics.drawImage(images[0], screenWidth / 2, 2, 17);
                    int lineY = 129;
                    graphics.setColor(160, 190, 160);
                    graphics.drawLine(5, lineY, screenWidth - 5, lineY);
                    graphics.setColor(200, 220, 200);
                    graphics.drawLine(5, lineY + 1, screenWidth - 5, lineY + 1);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, lineY + 2, screenWidth, screenHeight - (lineY + 2));
                    int shade = Math.abs(Math.abs(frameCounter % 80) - 40);
                    graphics.setColor(15 + shade, 150 - shade, 15 + shade);
                    graphics.drawString(texts.get("game.loading") + " ...", screenWidth / 2, barY, 17);
                    this.drawProgressBar(graphics, (screenWidth - barWidth) / 2, barY + 20, barWidth, barHeight, barSteps * frameCounter + 6);
                } else if (state == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(images[0], screenWidth / 2, 2, 17);
                    graphics.setFont(boldFont);
                    // Arrows beside the highlighted main-menu entry; the continue popup replaces
                    // them when open.
                    if (continueMenuIndex == -1) {
                        int[] arrowY = new int[]{132, 141, 152, 163};
                        graphics.drawImage(images[8], 14, arrowY[mainMenuIndex], 20);
                        graphics.drawImage(images[9], 138, arrowY[mainMenuIndex], 20);
                    } else {
                        int boxTop = 122;
                        int boxH = 51;
                        int boxW = 112;
                        int boxX = (screenWidth - boxW) / 2;
                        int step = 15;
                        graphics.setFont(plainFont);
                        graphics.setColor(130, 180, 80);
                        graphics.fillRoundRect(boxX, boxTop + 1, boxW, boxH, 8, 4);
                        graphics.setColor(230, 255, 230);
                        graphics.drawRoundRect(boxX, boxTop + 1, boxW, boxH, 8, 4);
                        graphics.setColor(200, 255, 130);
                        graphics.fillRect(boxX + 2, boxTop + 5 + step * continueMenuIndex, boxW - 3, 15);
                        graphics.setColor(8, 5, 5);
                        graphics.drawString(texts.get("menus.last"), screenWidth / 2, boxTop + 7, 17);
                        graphics.drawString(texts.get("menus.new"), screenWidth / 2, boxTop + 7 + step, 17);
                        graphics.drawString(texts.get("menus.cancel"), screenWidth / 2, boxTop + 7 + 2 * step, 17);
                    }
                } else if (state == 10) {
                    graphics.drawImage(images[41], 0, 0, 20);
                    graphics.drawImage(images[43], 0, 42, 20);
                    graphics.drawImage(images[10], screenWidth - 12, 84, 20);
                    int listY = 85;
                    int listX = 47;
                    int rowInset = 19;
                    int cellHeight = 24;
                    int rowGap = rowHeight - cellHeight;
                    // Rows are 39 pixels apart; with selectedOpponent 4 on the middle row, row 0
                    // starts at 85 + 39 - 156 = -32, which puts row 4 at 124.
                    int rowsTop = listY + cursorPosition * (cellHeight + rowGap) - (cellHeight + rowGap) * selectedOpponent + menuScroll;
                    // The clip limits drawing to the three visible rows.
                    graphics.setClip(0, listY - 5, screenWidth, visibleRows * rowHeight + 3);
                    graphics.setFont(plainFont);
                    int[] order = this.sortedOpponents();
                    // The frame is grey on the user's own row, red on an opponent too strong to
                    // play, white otherwise.
                    int chosen = order[selectedOpponent];
                    if (chosen == 0) {
                        graphics.setColor(150, 150, 150);
                    } else if (this.isTooStrong(chosen)) {
                        graphics.setColor(255, 20, 20);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }

                    graphics.drawRect(listX - 4, rowsTop + 4 - rowGap / 2 + selectedOpponent * (cellHeight + rowGap) - 1, rowInset + 95, cellHeight + rowGap);
                    String scoreLabel = texts.get("game.score") + " ";
                    String ptsLabel = texts.get("game.pts");
                    if (texts.get("game.score").indexOf(':') != -1) {
                        ptsLabel = "";
                    }

                    graphics.setColor(255, 255, 255);

                    for (int i = 0; i < playerNames.length; ++i) {
                        // Only rows within visibleRows of the selection are drawn; the clip hides
                        // any part outside the window.
                        if (Math.abs(selectedOpponent - i) <= visibleRows) {
                            graphics.drawImage(images[72 + i], listX - 30 + 1, rowsTop + i * (cellHeight + rowGap), 20);
                            graphics.drawRect(listX, rowsTop + 1 + i * (cellHeight + rowGap), rowInset + 1, cellHeight + 1);
                            graphics.drawImage(images[82 + portraitIndex[order[i]]], listX + 1, rowsTop + i * (cellHeight + rowGap) + 2, 20);

                            for (int j = 0; j < this.rankFromPoints(scores[order[i]]); ++j) {
                                graphics.drawImage(images[44], listX + rowInset + 8 + j * 7, rowsTop + i * (cellHeight + rowGap), 20);
                            }

                            graphics.drawString(playerNames[order[i]], listX + rowInset + 8, rowsTop + 8 + i * (cellHeight + rowGap), 20);
                            graphics.drawString(scoreLabel + scores[order[i]] + " " + ptsLabel, listX + rowInset + 8, rowsTop + 20 + i * (cellHeight + rowGap), 20);
                        }
                    }

                    if (popupIndex < 0) {
                        return;
                    }

                    int popupH = 51;
                    int popupW = 100;
                    int boxY = 88;
                    int boxX = (screenWidth - popupW) / 2 - 1;
                    graphics.setFont(plainFont);
                    graphics.setColor(130, 180, 80);
                    graphics.fillRoundRect(boxX, boxY + 1, popupW, popupH, 8, 4);
                    graphics.setColor(230, 255, 230);
                    graphics.drawRoundRect(boxX, boxY + 1, popupW, popupH, 8, 4);
                    graphics.setColor(200, 255, 130);
                    graphics.fillRect(boxX + 2, boxY + 5 + 15 * popupIndex, popupW - 3, 15);
                    graphics.setColor(8, 5, 5);
                    graphics.drawString(texts.get("menus.select"), screenWidth / 2, boxY + 7, 17);
                    graphics.drawString(texts.get("menus.title"), screenWidth / 2, boxY + 22, 17);
                    graphics.drawString(texts.get("menus.cancel"), screenWidth / 2, boxY + 37, 17);
                    return;
                } else if (state == 20) {
                    // Rows 18 pixels apart from y 70; the first three rows get side arrows placed
                    // after their label widths.
                    int topY = 27;
                    int rowY0 = 70;
                    int rowYstep = 18;
                    int[] colors = new int[]{rgb(255, 255, 255), rgb(240, 255, 190)};
                    graphics.setFont(plainFont);
                    graphics.drawImage(images[41], 0, 0, 20);
                    graphics.drawImage(images[42], 0, 42, 20);
                    graphics.drawImage(images[44], 14, rowY0 + 3 + optionsIndex * rowYstep, 20);
                    int[] markRight = new int[]{63, 57, 57, -1, -1, -1, -1};
                    markRight[0] += plainFont.stringWidth(texts.get("options.sound"));
                    markRight[1] += plainFont.stringWidth(texts.get("options.sets"));
                    markRight[2] += plainFont.stringWidth(texts.get("options.games"));
                    int[] markGap = new int[]{20, 14, 14, -1, -1, -1, -1};
                    String soundState = "ON";
                    if (!soundOption) {
                        soundState = "OFF";
                    }

                    String[] labels = new String[7];
                    String gap = "     ";
                    labels[0] = texts.get("options.sound") + gap + soundState;
                    labels[1] = texts.get("options.sets") + gap + setsOption + gap + texts.get("options.sets2");
                    labels[2] = texts.get("options.games") + gap + gamesOption + gap + texts.get("options.games2");
                    labels[3] = texts.get("options.name") + ":  " + playerNames[0];
                    labels[4] = texts.get("options.reset");
                    labels[5] = texts.get("options.instr");
                    labels[6] = texts.get("options.about");

                    for (int i = 0; i < labels.length; ++i) {
                        graphics.setColor(colors[optionsIndex == i ? 0 : 1]);
                        graphics.drawString(labels[i], topY, rowY0 + i * rowYstep, 20);
                        if (i == optionsIndex && markRight[i] > 0) {
                            this.drawSideMarks(graphics, markGap[i], markRight[i], rowY0 + i * rowYstep);
                        }
                    }

                    if (popupIndex < 0) {
                        return;
                    }

                    int popupHeight = 36;
                    int popupWidth = 100;
                    int popupY = 95;
                    int popupX = (screenWidth - popupWidth) / 2 - 1;
                    graphics.setFont(plainFont);
                    graphics.setColor(130, 180, 80);
                    graphics.fillRoundRect(popupX, popupY + 1, popupWidth, popupHeight, 8, 4);
                    graphics.setColor(230, 255, 230);
                    graphics.drawRoundRect(popupX, popupY + 1, popupWidth, popupHeight, 8, 4);
                    graphics.setColor(200, 255, 130);
                    graphics.fillRect(popupX + 2, popupY + 5 + 15 * popupIndex, popupWidth - 3, 15);
                    graphics.setColor(8, 5, 5);
                    graphics.drawString(texts.get("menus.save"), screenWidth / 2, popupY + 7, 17);
                    graphics.drawString(texts.get("menus.title"), screenWidth / 2, popupY + 22, 17);
                    return;
                }

                // The play-again popup replaces the court once a single match has ended.
                if (state == 50 && againMenuIndex >= 0) {
                    int boxY = 95;
                    int boxH = 36;
                    int boxW = 100;
                    int boxX = (screenWidth - boxW) / 2;
                    int step = 15;
                    graphics.setFont(plainFont);
                    graphics.setColor(130, 180, 80);
                    graphics.fillRoundRect(boxX, boxY + 1, boxW, boxH, 8, 4);
                    graphics.setColor(230, 255, 230);
                    graphics.drawRoundRect(boxX, boxY + 1, boxW, boxH, 8, 4);
                    graphics.setColor(200, 255, 130);
                    graphics.fillRect(boxX + 2, boxY + 5 + 15 * againMenuIndex, boxW - 3, 15);
                    graphics.setColor(8, 5, 5);
                    graphics.drawString(texts.get("menus.again"), screenWidth / 2, boxY + 7, 17);
                    graphics.drawString(texts.get("menus.title"), screenWidth / 2, boxY + 22, 17);
                } else if (state >= 50 && state <= 200) {
                    this.translateTo(graphics, 0, 0);
                    graphics.drawImage(images[92], 0, 0, 20);
                    graphics.drawImage(images[82 + portraitIndex[0]], 12, 6, 20);
                    graphics.drawImage(images[82 + portraitIndex[opponentIndex]], 147, 6, 20);
                    // A full redraw also flags the other screen parts.
                    if (redrawFlags[1]) {
                        redrawFlags[2] = true;
                        redrawFlags[3] = true;
                    }

                    if (state != 200) {
                        graphics.setFont(plainFont);
                        graphics.setColor(230, 255, 230);
                        String nameLine = playerNames[0];
                        // A long user name is cut one character at a time until it plus "..." fits
                        // in 65 pixels.
                        if (plainFont.stringWidth(nameLine) > 65) {
                            for (; plainFont.stringWidth(nameLine) + plainFont.stringWidth("...") > 65; nameLine = nameLine.substring(0, nameLine.length() - 1)) {
                            }

                            nameLine = nameLine + "...";
                        }

                        graphics.drawString(nameLine, 37, 8, 20);
                        graphics.drawString(playerNames[opponentIndex], 37, 20, 20);
                        // Set columns are 9 pixels wide and centred in 27: one set starts at 113,
                        // three sets at 104.
                        int scoreX = 104 + (27 - 9 * setsToPlay) / 2;

                        for (int i = 0; i < 2; ++i) {
                            for (int j = 0; j < setsToPlay; ++j) {
                                String setText = "-";
                                // Sets not yet reached show "-"; the current set is drawn
                                // brighter.
                                if (j <= currentSet) {
                                    setText = "" + setScores[i][j];
                                }

                                if (j == currentSet) {
                                    graphics.setColor(235, 255, 225);
                                } else {
                                    graphics.setColor(140, 240, 120);
                                }

                                graphics.drawString(setText, scoreX + 9 * j, 8 + 12 * i, 20);
                            }

                            graphics.setColor(230, 255, 230);
                            String[] gameLabels = new String[]{"0", "15", "30", "40", "A"};
                            if (gameScore[i] == 4) {
                                graphics.setColor(255, 150, 130);
                            }

                            // gameScore 0..4 reads as 0, 15, 30, 40 and A, with advantage in red.
                            graphics.drawString(gameLabels[gameScore[i]], 136, 8 + 12 * i, 17);
                        }
                    }

                    int barW = 19;
                    int barY = 33;
                    graphics.setColor(0);
                    graphics.fillRect(12, barY, barW, 3);
                    graphics.fillRect(147, barY, barW, 3);
                    graphics.setColor(palette[3]);
                    if (stamina[0] > 0) {
                        // Bar width is 19 * stamina / 99, e.g. 50 gives 9 pixels.
                        graphics.fillRect(12, barY, barW * stamina[0] / 99, 3);
                    }

                    if (stamina[1] > 0) {
                        graphics.fillRect(147, barY, barW * stamina[1] / 99, 3);
                    }

                    // The landing mark is shown only for a ball heading toward the user that has
                    // not hit the net.
                    this.translateTo(graphics, viewOffset[0], viewOffset[1]);
                    if (ballDirection < 0 && state == 100 && !netHit) {
                        int markX = 58 + targetLateral * (120 - 5 * targetDepth / 258) / 1200;
                        int markY = 1190 * (170 - 11 * targetDepth / 258) / 1700 - 4;
                        graphics.drawImage(images[13], markX, markY, 20);
                    }

                    // The ball is drawn in four depth bands, interleaved with the two players:
                    // beyond the opponent, opponent to net, net to user, and in front of the user.
                    this.drawBallShadow(graphics, 5000, posDepth[1]);
                    int p1x;
                    int p1y;
                    if (state != 50 && state != 200) {
                        p1x = 60 - images[spriteBase[1]].getWidth() / 2 + posLateral[1] * (120 - 5 * posDepth[1] / 258) / 1200;
                        p1y = 1190 * (170 - 11 * posDepth[1] / 258) / 1700 - images[spriteBase[1]].getHeight();
                        if (playerState[1] == 3) {
                            graphics.drawImage(images[spriteBase[1] + frameIndex[1]], p1x, p1y, 20);
                        } else {
                            // Outside the serve and state 200, frames come through animTable; the
                            // serve pose uses frameIndex directly.
                            graphics.drawImage(images[spriteBase[1] + animTable[shotKind[1]][frameIndex[1]]], p1x, p1y, 20);
                        }
                    } else {
                        p1x = 60 - images[spriteBase[1]].getWidth() / 2 + posLateral[1] * (120 - 5 * posDepth[1] / 258) / 1200;
                        p1y = 1190 * (170 - 11 * posDepth[1] / 258) / 1700 - images[spriteBase[1]].getHeight();
                        graphics.drawImage(images[spriteBase[1] + frameIndex[1]], p1x, p1y, 20);
                    }

                    this.drawBallShadow(graphics, posDepth[1], 1440);
                    this.translateTo(graphics, viewOffset[0], viewOffset[1]);
                    this.drawBallShadow(graphics, 1440, posDepth[0]);
                    int p0x;
                    int p0y;
                    if (state != 50 && state != 200) {
                        p0x = 60 - images[spriteBase[0]].getWidth() / 2 + posLateral[0] * (120 - 5 * posDepth[0] / 258) / 1200;
                        p0y = 1190 * (170 - 11 * posDepth[0] / 258) / 1700 - images[spriteBase[0]].getHeight();
                        if (playerState[0] == 3) {
                            graphics.drawImage(images[spriteBase[0] + frameIndex[0]], p0x, p0y, 20);
                        } else {
                            graphics.drawImage(images[spriteBase[0] + animTable[shotKind[0]][frameIndex[0]]], p0x, p0y, 20);
                        }
                    } else {
                        p0x = 60 - images[spriteBase[0]].getWidth() / 2 + posLateral[0] * (120 - 5 * posDepth[0] / 258) / 1200;
                        p0y = 1190 * (170 - 11 * posDepth[0] / 258) / 1700 - images[spriteBase[0]].getHeight();
                        graphics.drawImage(images[spriteBase[0] + frameIndex[0]], p0x, p0y, 20);
                    }

                    this.drawBallShadow(graphics, posDepth[0], -1000);
                    if (state == 50 || state == 200) {
                        // serve power bar next to the player
                        if (rallyPhase > 5 && serverSide == 0) {
                            graphics.setColor(0);
                            graphics.fillRoundRect(p0x + 22, p0y + 14, 24, 6, 4, 4);
                            if (servePower > 0) {
                                // One 2-pixel segment per two power units, shading redder as power
                                // grows; power 16 shows 8 segments.
                                for (int i = 0; i < servePower; i += 2) {
                                    graphics.setColor(80 + i * 4, 180, 50 + i * 2);
                                    graphics.fillRoundRect(p0x + 23 + i, p0y + 15, 2, 4, 4, 2);
                                }
                            }
                        }
                    }
                }

                if (state == 300) {
                    graphics.setColor(palette[1]);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.translateTo(graphics, viewOffset[0], viewOffset[1]);
                }

            }
        }
    }

    /**
     * Packs three 0..255 channels into the 0xRRGGBB int that Graphics.setColor takes.
     */
    public static int rgb(int r, int g, int b) {
        return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
    }

    // small arrows left and right of the selected option value
    public void drawSideMarks(Graphics graphics, int gap, int x, int y) {
        // Two small triangles built from three vertical lines each: one pointing left, ending gap
        // + 3 before x, and one pointing right, starting at x + 3.
        graphics.drawLine(x - gap - 5, y + 5, x - gap - 5, y + 6);
        graphics.drawLine(x - gap - 4, y + 4, x - gap - 4, y + 7);
        graphics.drawLine(x - gap - 3, y + 3, x - gap - 3, y + 8);
        graphics.drawLine(x + 5, y + 5, x + 5, y + 6);
        graphics.drawLine(x + 4, y + 4, x + 4, y + 7);
        graphics.drawLine(x + 3, y + 3, x + 3, y + 8);
    }

    /**
     * Layers: a light frame, a dark track, then three green bands, brighter toward the centre,
     * each filled pixels wide.
     */
    private void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int filled) {
        int innerHeight = (height - 2) / 2;
        int coreHeight = innerHeight / 3;
        graphics.setColor(200, 200, 200);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y + (height - innerHeight) / 2 + 1, width - 2, innerHeight - 2);
        graphics.setColor(60, 60, 60);
        graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
        graphics.setColor(15, 100, 15);
        graphics.fillRect(x + 2, y + 1, filled, height - 2);
        graphics.setColor(25, 140, 25);
        graphics.fillRect(x + 2, y + (height - innerHeight) / 2 + 1, filled, innerHeight);
        graphics.setColor(40, 200, 40);
        graphics.fillRect(x + 2, y + (height - coreHeight) / 2 + 1, filled, coreHeight);
    }

    /**
     * Shows the loading screen (state -1) while it loads the general images, counting each one for
     * the bar, and ends in the main menu. Image file N goes into slot N + 1.
     */
    private void loadImages() {
        this.loadSteps = imageTotal - 24 - 8;
        this.frameCounter = 0;
        screenState = -1;

        try {
            // n runs 0..67 and skips 44..46; files 7..43 fill slots 8..44 and n from 47 maps to
            // files 71..91 in slots 72..92. Files 21 and 24 are not read: slots 22 and 25 reuse
            // slots 20 and 23.
            for (int n = 0; n < loadSteps + 8; ++n) {
                if (n < 44 || n > 46) {
                    int imageId;
                    if (n < 46) {
                        imageId = n;
                    } else {
                        imageId = n + 24;
                    }

                    if (imageId >= 7) {
                        switch (imageId) {
                            case 21:
                                images[22] = images[20];
                                break;
                            case 24:
                                images[25] = images[23];
                                break;
                            default:
                                images[imageId + 1] = Image.createImage("/" + imageId + ".png");
                                ++this.frameCounter;
                                this.repaintNow();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        System.gc();
        this.showMainMenu();
    }

    /**
     * Loads files 47..70 into slots 48..71 for the match, again one slot up; files 52 and 55 are
     * not read, and slots 53 and 56 reuse slots 51 and 54.
     */
    private void loadOpponentImages() {
        this.loadSteps = 22;
        this.frameCounter = 0;

        try {
            for (int imageId = 47; imageId < 47 + loadSteps + 2; ++imageId) {
                switch (imageId) {
                    case 52:
                        images[53] = images[51];
                        break;
                    case 55:
                        images[56] = images[54];
                        break;
                    default:
                        images[imageId + 1] = Image.createImage("/" + imageId + ".png");
                        ++this.frameCounter;
                        this.repaintNow();
                }
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Graphics.translate is relative, so the current offset is undone first to set an absolute
     * one.
     */
    private void translateTo(Graphics graphics, int x, int y) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    /**
     * Reads the whole resource into memory in 1024-byte chunks, as the Sound constructor takes a
     * byte array.
     */
    private byte[] readResource(String path) throws IOException {
        InputStream input = this.getClass().getResourceAsStream(path);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = -1;

        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        input.close();
        return output.toByteArray();
    }

    /**
     * Plays once; playback errors are ignored so a sound problem never stops the game.
     */
    private void playSound(Sound sound) {
        if (!soundOn) {
            return;
        }

        try {
            sound.play(1);
        } catch (Exception ex) {
        }

    }

    /**
     * Only the two tunes are stopped; the short effects are left to finish.
     */
    public void stopSounds() {
        if (!soundOn) {
            return;
        }

        try {
            startSound.stop();
            wonSound.stop();
        } catch (Exception ex) {
        }

    }

    // returns the held keys; pending soft key presses are turned into releases
    public final int consumeInputBits() {
        int bits = keyState;
        if ((keyState & 2097152) != 0) {
            keyState &= ~2097152;
            this.handleKeyAction(1, 21);
        }

        if ((keyState & 4194304) != 0) {
            keyState &= ~4194304;
            this.handleKeyAction(1, 22);
        }

        return bits;
    }

    /**
     * Forgets all held keys; keys still down register again only on their next press.
     */
    public final void clearInputBits() {
        this.keyState = 0;
    }

    public final void keyPressed(int keyCode) {
        this.dispatchKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        this.dispatchKey(keyCode, false);
    }

    // maps device key codes to key bits and the game's own key numbers
    private void dispatchKey(int keyCode, boolean pressed) {
        // Device codes -5, -6 and -7 are matched first: -5 acts like select, with bit 32 and
        // number 20, while -6 and -7 give numbers 21 and 22 and set no bit.
        switch (keyCode) {
            case -7:
                if (pressed) {
                    this.handleKeyAction(0, 22);
                } else {
                    this.handleKeyAction(1, 22);
                }

                return;
            case -6:
                if (pressed) {
                    this.handleKeyAction(0, 21);
                } else {
                    this.handleKeyAction(1, 21);
                }

                return;
            case -5:
                if (pressed) {
                    // Select shares bit 32 with keypad 5 and FIRE, so all three drive the same
                    // held-key bit.
                    keyState |= 32;
                    this.handleKeyAction(0, 20);
                } else {
                    // -33 is ~32, so the release clears just that bit; each negative constant
                    // below is the complement of its key's bit.
                    keyState &= -33;
                    this.handleKeyAction(1, 20);
                }

                return;
            default:
                // Keypad digits set bit 1 << digit and star sets 1 << 10; pound reports number 35
                // but shares bit 8 with key 3.
                switch (keyCode) {
                    case KEY_POUND:
                        if (pressed) {
                            keyState |= 8;
                            this.handleKeyAction(0, 35);
                        } else {
                            keyState &= -9;
                            this.handleKeyAction(1, 35);
                        }

                        return;
                    case KEY_STAR:
                        if (pressed) {
                            keyState |= 1024;
                            this.handleKeyAction(0, 10);
                        } else {
                            keyState &= -1025;
                            this.handleKeyAction(1, 10);
                        }

                        return;
                    case KEY_NUM0:
                        if (pressed) {
                            keyState |= 1;
                            this.handleKeyAction(0, 0);
                        } else {
                            keyState &= -2;
                            this.handleKeyAction(1, 0);
                        }

                        return;
                    case KEY_NUM1:
                        if (pressed) {
                            keyState |= 2;
                            this.handleKeyAction(0, 1);
                        } else {
                            keyState &= -3;
                            this.handleKeyAction(1, 1);
                        }

                        return;
                    case KEY_NUM2:
                        if (pressed) {
                            keyState |= 4;
                            this.handleKeyAction(0, 2);
                        } else {
                            keyState &= -5;
                            this.handleKeyAction(1, 2);
                        }

                        return;
                    case KEY_NUM3:
                        if (pressed) {
                            keyState |= 8;
                            this.handleKeyAction(0, 3);
                        } else {
                            keyState &= -9;
                            this.handleKeyAction(1, 3);
                        }

                        return;
                    case KEY_NUM4:
                        if (pressed) {
                            keyState |= 16;
                            this.handleKeyAction(0, 4);
                        } else {
                            keyState &= -17;
                            this.handleKeyAction(1, 4);
                        }

                        return;
                    case KEY_NUM5:
                        if (pressed) {
                            keyState |= 32;
                            this.handleKeyAction(0, 5);
                        } else {
                            keyState &= -33;
                            this.handleKeyAction(1, 5);
                        }

                        return;
                    case KEY_NUM6:
                        if (pressed) {
                            keyState |= 64;
                            this.handleKeyAction(0, 6);
                        } else {
                            keyState &= -65;
                            this.handleKeyAction(1, 6);
                        }

                        return;
                    case KEY_NUM7:
                        if (pressed) {
                            keyState |= 128;
                            this.handleKeyAction(0, 7);
                        } else {
                            keyState &= -129;
                            this.handleKeyAction(1, 7);
                        }

                        return;
                    case KEY_NUM8:
                        if (pressed) {
                            keyState |= 256;
                            this.handleKeyAction(0, 8);
                        } else {
                            keyState &= -257;
                            this.handleKeyAction(1, 8);
                        }

                        return;
                    case KEY_NUM9:
                        if (pressed) {
                            keyState |= 512;
                            this.handleKeyAction(0, 9);
                        } else {
                            keyState &= -513;
                            this.handleKeyAction(1, 9);
                        }

                        return;
                    default:
                        // Other codes go through getGameAction: up, left, right and down give
                        // numbers 17, 16, 18 and 19 with bits 1 << 17, 1 << 16, 1 << 18 and 1 <<
                        // 19, FIRE gives 20 and bit 32, and anything else is ignored.
                        int gameAction = 0;

                        try {
                            gameAction = this.getGameAction(keyCode);
                        } catch (Exception ex) {
                        }

                        switch (gameAction) {
                            case UP:
                                if (pressed) {
                                    keyState |= 131072;
                                    this.handleKeyAction(0, 17);
                                } else {
                                    keyState &= -131073;
                                    this.handleKeyAction(1, 17);
                                }
                                return;
                            case LEFT:
                                if (pressed) {
                                    keyState |= 65536;
                                    this.handleKeyAction(0, 16);
                                } else {
                                    keyState &= -65537;
                                    this.handleKeyAction(1, 16);
                                }
                                return;
                            case RIGHT:
                                if (pressed) {
                                    keyState |= 262144;
                                    this.handleKeyAction(0, 18);
                                } else {
                                    keyState &= -262145;
                                    this.handleKeyAction(1, 18);
                                }
                                return;
                            case DOWN:
                                if (pressed) {
                                    keyState |= 524288;
                                    this.handleKeyAction(0, 19);
                                } else {
                                    keyState &= -524289;
                                    this.handleKeyAction(1, 19);
                                }
                                return;
                            case FIRE:
                                if (pressed) {
                                    keyState |= 32;
                                    this.handleKeyAction(0, 20);
                                } else {
                                    keyState &= -33;
                                    this.handleKeyAction(1, 20);
                                }
                                return;
                            default:
                                return;
                        }
                }
        }
    }
}
