/*
 * Runs a whole phone game on one Canvas. run() repaints on its own thread about every 80 ms, and
 * paint() calls updateGameplay, a state machine on screenState in which stateTicks counts frames
 * since the last setState, so loaders do one step per frame. Menus read string lists from Texts,
 * and the loader state 10 saves progress to a record store before updateMenu picks the mission
 * step. subState then routes each frame to the city chase, the duel, the target shooting or the
 * scrolling text sub-game. Key presses go into a four-slot queue read by pollKey; during play
 * (state 12) lastKey also holds the key being held down. Sub-games re-enter the loader at a later
 * tick to reload only what changed, and free their images through releaseSubGame before leaving.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Also registered as the PlayerListener of every sound player, so playerUpdate can clear soundLock
 * when sound 9 or 10 ends.
 */
public class cGame extends Canvas implements Runnable, PlayerListener
{
    /**
     * Set by the constructor; run() calls destroyApp on it once screenState becomes -1.
     */
    static Mafia2 midlet;
    /**
     * The single instance, passed to addPlayerListener in playSound because the sound methods are
     * static.
     */
    static cGame instance;
    /**
     * Current screen. -1 stops the run loop; 10 is the mission loader, 11 the pre-play intro, 12
     * play (seconds are counted and keys mirrored in lastKey), 13 the result and 15 the pause
     * menu. Changed through setState, except when exiting.
     */
    static byte screenState;
    /**
     * State that was current before the last setState; returnToPreviousState goes back to it.
     */
    static byte previousState;
    /**
     * Sub-game chosen by updateMenu: 1 city chase, 2 duel, 3 target shooting, 4 scrolling text; 0
     * once a sub-game has been freed. paint, the loader and the pause menu all dispatch on it.
     */
    static byte subState;
    /**
     * Seeded in the constructor; randomInt needs it set.
     */
    static Random random = null;
    static RecordStore recordStore = null;
    /**
     * One entry: soundFlags[0] turns every effect on or off and is written as record 1.
     */
    static boolean[] soundFlags;
    /**
     * One entry per mission: -1 until the mission has been finished once, then 1. Stored as
     * records 2 to 6; the replay list only lets entries other than -1 be picked.
     */
    static byte[] missionStatus;
    /**
     * Number of missions read back from the store with a status other than -1.
     */
    static byte loadedCount;
    /**
     * Key last returned by pollKey, -10000 for none. In state 12 keyPressed also writes it and
     * keyReleased clears it, so play code reads it as the key being held.
     */
    static int lastKey;
    /**
     * Queue of pending key codes in arrival order; keyCount is the index of the newest entry, -1
     * when empty and at most 3.
     */
    static int[] keyBuffer;
    static int keyCount;
    /**
     * Strings of the current screen, loaded at its tick 1 with loadTextList(screenState); setState
     * empties and drops it.
     */
    static Vector menuItems;
    /**
     * List loaded by the mission loader and kept across sub-games and pauses: success and failure
     * labels, pause menu entries, mission names and the result time text.
     */
    static Vector hudTexts = null;
    /**
     * Pixel widths of the 49 glyphs of the normal bitmap font, indexed by glyphIndex (0 to 48);
     * glyphOffset sums the widths before a glyph to find it in the strip.
     */
    static byte[] normalCharWidths = { 6, 5, 6, 5, 5, 4, 6, 5, 4, 5, 6, 4, 6, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 6, 6, 6, 6, 5, 5, 4, 4, 4,
            4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 6 };
    /**
     * The same 49 slots for the bold strip, drawn as font 3.
     */
    static byte[] boldCharWidths = { 9, 8, 9, 9, 9, 8, 9, 10, 7, 8, 9, 8, 12, 10, 10, 9, 8, 9, 9, 7, 9, 9, 9, 13, 10, 9, 7, 7, 7, 5,
            5, 5, 5, 7, 8, 7, 8, 7, 7, 8, 7, 7, 8, 5, 7, 7, 7, 5, 8 };
    /**
     * 33 slots, one per /res/im<index>.png; null until ensureImage loads it and again after
     * releaseImage. drawSprite skips null slots.
     */
    static Image[] images;
    /**
     * World point shown at the screen center (120,160); toScreen subtracts it, and moveCamera
     * keeps it inside the level's camera limits.
     */
    static Point2D camera = new Point2D();
    static Point2D cameraPrevious = new Point2D();
    /**
     * Flips between 0 and 1 every frame; used to blink the target ring, the off-screen arrow and
     * the result time.
     */
    static byte frameToggle = 0;
    static boolean repaintEnabled = true;
    static Player player;
    /**
     * Index the current player was created for; playing the same index again restarts that player
     * instead of loading a new one.
     */
    static byte currentSound = -1;
    /**
     * Set by setState and input handlers; each screen's draw block runs only while it is true and
     * then clears it, so idle screens are not repainted.
     */
    static boolean needsRedraw = true;
    /**
     * Frames since the last setState. updateGameplay raises it by one per frame up to 10, and
     * loaders treat 1 to 9 as successive steps. States 1 and 16 keep counting past 10 on their
     * own.
     */
    static int stateTicks = 0;
    /**
     * Highlighted entry of the current menu; setState resets it to 0.
     */
    static byte menuCursor = 0;
    /**
     * 1 in the campaign, 0 when replaying a finished mission; decides where updateMenu goes after
     * a mission's last step.
     */
    static byte selectedMode;
    /**
     * Choice index stored as record 7, -1 for none; a value other than -1 makes the game-mode menu
     * offer the continue prompt.
     */
    static byte savedChoice;
    /**
     * Mission stored as record 8; the continue prompt caps it at 5.
     */
    static byte savedLevel;
    /**
     * Choice picked on screen 5; its sheet 2 icon is drawn in the HUD strips and result screens.
     */
    static byte selectedIndex;
    static byte currentMission;
    /**
     * Step within currentMission, advanced by updateMenu(true); -1 before the first step of a
     * mission.
     */
    static byte stepIndex = -1;
    /**
     * Name of the current mission, cut from the loader's name list at tick 2 and drawn on the
     * loading screens.
     */
    static String missionName = "";
    /**
     * Seconds left in the countdown before a duel or shooting round, lowered each time tickMs
     * wraps to 0.
     */
    static byte countdown;
    /**
     * Whole seconds of play, raised by run() once per second only while screenState is 12.
     */
    static int elapsedSeconds;
    /**
     * 36 entries, one per 10 degrees, filled by loadCoefficients and read by getCos; sinTable does
     * the same for getSin.
     */
    static FloatInt[] cosTable;
    static FloatInt[] sinTable;
    /**
     * Text shown for locked entries on screens 5 and 6; kept in its own field because setState
     * drops menuItems.
     */
    static String hintText;
    static int screenWidth;
    static int screenHeight;
    /**
     * Thickness in pixels of the black frame drawBorders paints on the left and right and at the
     * top and bottom.
     */
    static int hudOffsetX;
    static int hudOffsetY;
    /**
     * Intro lines for the current step, set by updateMenu(true): the chase shows
     * menuLines[levelIndex], the duel and shooting rounds show menuLines[0] on their ready screen.
     */
    static String[] menuLines;
    /**
     * Milliseconds counted by run() toward the next second; reset to 0 at each second, which the
     * countdown states read as their clock tick.
     */
    static int tickMs = 0;
    static int frameCount = 0;
    static byte cachedFontHeight = -1;
    /**
     * Screen positions of the images drawn by drawHudTop, drawHudBottom and drawHudSide; -1 until
     * the image size is first known, then cached.
     */
    static short barPosY = -1;
    static short barPosX = -1;
    static short leftBarY = -1;
    static short leftBarX = -1;
    static short rightBarY = -1;
    static short rightBarX = -1;
    /**
     * 1 while sound 9 or 10 plays; playSoundEffect starts nothing else until playerUpdate clears
     * it.
     */
    static byte soundLock = 0;
    /**
     * Loading bar: progressX is the filled width, progressStep the width added per draw and
     * progressWidth the full width (220); -1 means not set up yet.
     */
    static int progressX = 0;
    static int progressStep = -1;
    static int progressWidth = -1;
    /**
     * Off-screen 240x320 image and its Graphics, created for the chase round; paint copies
     * frameImage to the screen before drawing the cars over it.
     */
    static Graphics gameGraphics = null;
    static Image frameImage;
    static Graphics backGraphics = null;
    static Image backImage;
    /**
     * City map of the chase round, null outside it; its camera limits bound moveCamera and
     * isAtCameraCorner.
     */
    static cWorld level = null;
    /**
     * runners[0], the car the player steers.
     */
    static cRunner playerRunner = null;
    /**
     * Cars of the current chase leg: slot 0 is the player, then the rammers, then the gunmen.
     */
    static cRunner[] runners;
    /**
     * Seconds allowed for the chase leg; the leg fails once elapsedSeconds goes past it.
     */
    static int timeLimit;
    /**
     * Shared counter: the waypoint index during the chase fly-over, and the number of targets in
     * the shooting round.
     */
    static byte dianaCount;
    /**
     * Height of the HUD strip at the top of the duel and shooting screens. -1 until ensureImage
     * computes it from the background image, never below 32; figures are clipped below it.
     */
    static int hudHeight = -1;
    static int backgroundImageId;
    /**
     * Length of the last frame in ms, work plus sleep; the duel and shooting timers advance by it.
     */
    static long frameDeltaMs;
    /**
     * Current part of the sub-game, counted from 0: chase leg, duel round or shooting level.
     */
    static byte levelIndex;
    /**
     * Result of the last duel round: 0 win, 1 loss, -1 none yet.
     */
    static byte lastOutcome;
    /**
     * Duel rounds won and lost in the current match; two of either ends it.
     */
    static byte successCount;
    static byte failCount;
    /**
     * Player's duel state: 0 and 1 idle frames, 2 wind-up, 3 strike, 5 and 6 side steps, 7 hurt, 8
     * waiting for the gauge to refill, 9 down, 10 round lost.
     */
    static byte playerState;
    static int stateElapsed;
    /**
     * Player hit points out of playerMaxHp, used by both the duel and the shooting round.
     */
    static byte playerHp;
    static byte playerMaxHp;
    /**
     * Duel: stamina from 0 to 50, refilled by one per frame and spent by moves. Shooting: set to 1
     * by a shot so the next scene draws a flash, then reset to 0.
     */
    static byte gauge;
    /**
     * Duel: damage of the player's strike (5). Shooting: frames left on the hit marker, set to 20
     * by hitPlayer and lowered once per scene.
     */
    static byte cooldown;
    static int levelImageId;
    /**
     * Opponent's duel phase: 0 and 1 idle frames, 2 wind-up, 3 strike, 4 block, 7 hurt, 9 down, 10
     * beaten.
     */
    static byte phase;
    /**
     * Milliseconds in the current phase; windUpTimer counts toward the next attack and blockTimer
     * toward the next allowed block.
     */
    static int phaseTime;
    static int windUpTimer;
    static int blockTimer;
    static byte enemyHp;
    static byte enemyMaxHp;
    static byte enemyDamage;
    /**
     * Duel timings in ms set by resetPhaseLevel: how long each opponent phase lasts and how long
     * it waits between moves.
     */
    static short swapDelay;
    static short windUpDelay;
    static short windUpTimeout;
    static short strikeTimeout;
    static short hurtTimeout;
    static short blockTimeout;
    static short fallTimeout;
    static short downTimeout;
    static short blockDelay;
    /**
     * Used as 0/1 flags: when either is 1, drawHudTopBar repaints the duel strip; redrawHud also
     * drives the shooting strip, and the chase and pause code set redrawScene.
     */
    public static byte redrawScene;
    public static byte redrawHud;
    /**
     * Shots left in the shooting level; firing with none left does nothing.
     */
    static byte dianaCharges = 0;
    static Diana[] dianas;
    /**
     * Chase: the point to reach. Shooting: where the player was last hit, put back to (-1,-1) once
     * the first marker frame is drawn.
     */
    static Point2D targetPoint;
    static Point2D cursorPoint;
    /**
     * Where the hit marker keeps being drawn while cooldown runs down.
     */
    static Point2D lastHitPoint;
    /**
     * Frames since the last key on the scrolling text screen; past 8 a held up or down key scrolls
     * again.
     */
    static byte keyHoldTicks = 0;
    /**
     * Index of the block of /res/texts.bin the scrolling text screen shows.
     */
    static short textIndex = 0;
    /**
     * y of the first text line. 174 is the top of the text window; scrolling toward the end lowers
     * it to 283 - maxBarOffset, 283 being the window bottom.
     */
    static short barOffset = 0;
    /**
     * Height of the whole text, measured as it is drawn on the first frame.
     */
    static short maxBarOffset = -1;
    /**
     * Lines one key press scrolls: the window height 109 divided by the line height plus 1.
     */
    static byte scrollStep = -1;
    /**
     * Pixels of a line cut by the window top, set by drawText; the next idle frame moves the text
     * up by that much.
     */
    static byte pendingScroll = 0;
    /**
     * Lines still to scroll, one per frame; positive moves the text down, negative up.
     */
    static byte scrollVelocity = 0;
    /**
     * True once the text has been scrolled to its end; only then does confirm leave the screen.
     */
    static boolean scrollAtEnd;
    /**
     * The text as parts of the form dy%text&, built by prepareTextStep and redrawn by
     * updateMenuText.
     */
    static String menuBody = "";
    /**
     * Parts of the scrolling screen to repaint this frame: the text area, the frame image over it
     * and the scroll thumb.
     */
    static boolean dirtyBar;
    static boolean dirtyText;
    static boolean dirtyCursor;
    /**
     * Number of blocks in /res/texts.bin and their absolute byte offsets, from loadTexts.
     */
    static int textCount;
    static int[] textOffsets;
    static byte lineHeight = -1;
    /**
     * Parsed block from parseTextBlocks; only needed while menuBody is built.
     */
    static String[][] textBlocks;

    /**
     * Seeds the shared Random from the hash of the current time and publishes this object and the
     * midlet as statics; an exception leaves them unset without any report.
     */
    public cGame(Mafia2 midlet) {
        try {
            Calendar calendar = Calendar.getInstance();
            random = new Random(calendar.getTime().hashCode());
            cGame.midlet = midlet;
            instance = this;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Advances the step of the current mission and picks the sub-game for it
    static final void updateMenu(boolean advance) throws Exception {
        // advance is true from the loader at tick 4 and moves to the next step, setting subState
        // and menuLines for it; false comes when a sub-game finishes and sends play to the loader
        // for the next step, or records the mission as done.
        if (advance) {
            try {
                menuLines = null;
            } catch (Exception e) {}
            // From -1 the first call lands on step 0.
            stepIndex++;
        }
        // Missions 1 to 5 map to cases 0 to 4; any other currentMission does nothing.
        switch (currentMission - 1) {
            case 0:
                // Mission 1: step 0 scrolling text, step 1 chase. After the chase the mission is
                // recorded and play goes to the mission list (selectedMode 0, replay) or to result
                // screen 14 (campaign).
                switch (stepIndex) {
                    case 0:
                        if (advance) {
                            // Step 0 always shows text block currentMission - 1.
                            textIndex = (byte) (currentMission - 1);
                            subState = 4;
                            return;
                        }
                        // Text finished: back to the loader, whose tick 4 calls this again with
                        // advance true for the next step.
                        setState((byte) 10);
                        return;
                    case 1:
                        if (advance) {
                            menuLines = new String[3];
                            menuLines[0] = new String(Texts.lines[2], "UTF-8");
                            menuLines[1] = new String(Texts.lines[3], "UTF-8");
                            menuLines[2] = new String(Texts.lines[4], "UTF-8");
                            subState = 1;
                            return;
                        }
                        // Resetting to -1 lets the next mission start at step 0.
                        stepIndex = -1;
                        missionStatus[currentMission - 1] = 1;
                        if (selectedMode == 0) {
                            setState((byte) 6);
                            return;
                        }
                        setState((byte) 14);
                        return;
                    // Reached only if stepIndex went past the last step: moves on to the next
                    // mission without changing state.
                    default:
                        currentMission++;
                        stepIndex = -1;
                        return;
                }
            case 1:
                // Mission 2: text, chase, duel, chase. Missions 3 and 4 follow the same pattern
                // with target shooting (3) or a duel (4) as step 2.
                switch (stepIndex) {
                    case 0:
                        if (advance) {
                            textIndex = (byte) (currentMission - 1);
                            subState = 4;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 1:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[5], "UTF-8");
                            subState = 1;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 2:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[6], "UTF-8");
                            subState = 2;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 3:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[7], "UTF-8");
                            subState = 1;
                            return;
                        }
                        missionStatus[currentMission - 1] = 1;
                        stepIndex = -1;
                        if (selectedMode == 0) {
                            setState((byte) 6);
                            return;
                        }
                        setState((byte) 14);
                        return;
                    default:
                        currentMission++;
                        stepIndex = -1;
                        return;
                }
            case 2:
                switch (stepIndex) {
                    case 0:
                        if (advance) {
                            textIndex = (byte) (currentMission - 1);
                            subState = 4;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 1:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[8], "UTF-8");
                            subState = 1;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 2:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[9], "UTF-8");
                            subState = 3;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 3:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[10], "UTF-8");
                            subState = 1;
                            return;
                        }
                        missionStatus[currentMission - 1] = 1;
                        stepIndex = -1;
                        if (selectedMode == 0) {
                            setState((byte) 6);
                            return;
                        }
                        setState((byte) 14);
                        return;
                    default:
                        currentMission++;
                        stepIndex = -1;
                        return;
                }
            case 3:
                switch (stepIndex) {
                    case 0:
                        if (advance) {
                            textIndex = (byte) (currentMission - 1);
                            subState = 4;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 1:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[11], "UTF-8");
                            subState = 1;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 2:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[12], "UTF-8");
                            subState = 2;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 3:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[13], "UTF-8");
                            subState = 1;
                            return;
                        }
                        missionStatus[currentMission - 1] = 1;
                        stepIndex = -1;
                        if (selectedMode == 0) {
                            setState((byte) 6);
                            return;
                        }
                        setState((byte) 14);
                        return;
                    default:
                        currentMission++;
                        stepIndex = -1;
                        return;
                }
            case 4:
                // Mission 5: text, chase, target shooting, then a closing text block numbered
                // currentMission (5) instead of a chase.
                switch (stepIndex) {
                    case 0:
                        if (advance) {
                            textIndex = (byte) (currentMission - 1);
                            subState = 4;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 1:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[14], "UTF-8");
                            subState = 1;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 2:
                        if (advance) {
                            menuLines = new String[1];
                            menuLines[0] = new String(Texts.lines[15], "UTF-8");
                            subState = 3;
                            return;
                        }
                        setState((byte) 10);
                        return;
                    case 3:
                        if (advance) {
                            textIndex = currentMission;
                            subState = 4;
                            return;
                        }
                        missionStatus[currentMission - 1] = 1;
                        stepIndex = -1;
                        if (selectedMode == 0) {
                            setState((byte) 6);
                            return;
                        }
                        setState((byte) 14);
                        return;
                    default:
                        currentMission++;
                        stepIndex = -1;
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Resets the key queue and reads the canvas size; called once at the start of run().
     */
    final void initScreen() {
        keyBuffer = new int[4];
        keyCount = -1;
        screenWidth = getWidth();
        screenHeight = getHeight();
        hudOffsetX = 12;
        hudOffsetY = 12;
    }

    /**
     * Frame loop on its own thread: asks for a repaint (paint runs all game logic), sleeps so a
     * frame lasts about 80 ms, and counts whole seconds until screenState becomes -1.
     */
    public final void run() {
        initScreen();
        while (screenState != -1) {
            long frameStart = System.currentTimeMillis();
            if (repaintEnabled) {
                repaint();
            }
            frameToggle++;
            if (frameToggle > 1) {
                frameToggle = 0;
            }
            long frameEnd;
            long sleepMs;
            frameDeltaMs = sleepMs = (frameEnd = System.currentTimeMillis()) - frameStart;
            // Work under 80 ms is topped up to 80 ms: for example 30 ms of work sleeps 50 ms, and
            // frameDeltaMs becomes 80.
            if (sleepMs < 80L) {
                sleepMs = 80L - sleepMs;
            }
            frameDeltaMs = sleepMs + frameEnd - frameStart;
            try {
                if (sleepMs > 0L) {
                    Thread.sleep(sleepMs);
                }
            } catch (Exception e) {}
            // With 80 ms frames tickMs reaches 1040 on the 13th frame; it is then reset to 0
            // without carrying the 40 ms over, so a counted second is about 13 frames.
            tickMs += sleepMs + frameEnd - frameStart;
            if (tickMs < 1000) {
                frameCount++;
                continue;
            }
            tickMs = 0;
            frameCount = 0;
            // Only play time counts, so the chase limit and the duel and shooting clocks stop
            // during menus, pauses and loading.
            if (screenState == 12) {
                elapsedSeconds++;
            }
        }
        // screenState -1 is set only by the exit prompt; the midlet is then asked to shut down.
        try {
            midlet.destroyApp(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns 0 to bound - 1: the shifts clear the sign bit so the remainder is never negative,
     * e.g. nextInt -5 becomes 2147483643. bound must be positive; 0 throws ArithmeticException.
     */
    static final int randomInt(int bound) {
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * Converts a world point to screen pixels on a new Point2D, putting the camera at the screen
     * center: with the camera at (500,300), the point (530,280) maps to (150,140).
     */
    static final Point2D toScreen(Point2D point) {
        Point2D result = new Point2D(point);
        int cameraX = camera.x;
        int cameraY = camera.y;
        result.x -= cameraX;
        result.y -= cameraY;
        result.x += 120;
        result.y += 160;
        return result;
    }

    /**
     * x is held in [level.cameraMinX, level.cameraMaxX] and y in [level.cameraMinY,
     * level.cameraMaxY]. The tests use the requested values, so a request outside the range sets
     * the camera exactly on the limit.
     */
    static final void moveCamera(int x, int y) {
        cameraPrevious.set(camera);
        camera.set(x, y);
        if (x < level.cameraMinX) {
            camera.x = level.cameraMinX;
        }
        if (y < level.cameraMinY) {
            camera.y = level.cameraMinY;
        }
        if (x > level.cameraMaxX) {
            camera.x = level.cameraMaxX;
        }
        if (y > level.cameraMaxY) {
            camera.y = level.cameraMaxY;
        }
    }

    /**
     * True when (x,y) sits on one of the four corners of the camera limits; the chase fly-over
     * uses it to give up on a waypoint the clamped camera cannot reach.
     */
    static final boolean isAtCameraCorner(int x, int y) {
        if (x == level.cameraMinX && y == level.cameraMinY) {
            return true;
        }
        if (x == level.cameraMinX && y == level.cameraMaxY) {
            return true;
        }
        if (x == level.cameraMaxX && y == level.cameraMinY) {
            return true;
        }
        if (x == level.cameraMaxX && y == level.cameraMaxY) {
            return true;
        }
        return false;
    }

    /**
     * Sets defaults (sound off, every mission -1, no saved choice, level 1), then overwrites them
     * from the record store. A failed read keeps what was read before the failure, so on a first
     * run with no records all defaults stay.
     */
    static final void initSaveSystem() {
        try {
            soundFlags = new boolean[1];
            for (int i = 0; i < 1; i++) {
                soundFlags[i] = false;
            }
            loadedCount = 0;
            missionStatus = new byte[5];
            for (int i = 0; i < 5; i++) {
                missionStatus[i] = -1;
            }
            savedChoice = -1;
            savedLevel = 1;
            openRecordStore();
            try {
                readRecords();
            } catch (Exception e) {}
            closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the save store, creating it when missing; a failure is swallowed and recordStore keeps
     * its old value.
     */
    static final void openRecordStore() throws Exception {
        try {
            recordStore = RecordStore.openRecordStore("Mafia2Ab", true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void closeRecordStore() throws Exception {
        try {
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes the save store whenever the device lists any store; a missing store throws inside
     * the try and is ignored. saveRecord deletes before writing so record ids restart at 1.
     */
    static final void deleteRecordStore() throws Exception {
        try {
            if (RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("Mafia2Ab");
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Writes the save game in steps: 1 sound flag, 2 mission status, 3 progress
    static final void saveRecord(int step) throws Exception {
        // Steps must run as 1, 2, 3: step 1 recreates the store so the next record ids are 1, 2
        // and so on, and step 3 closes it. Ids end up 1 sound, 2 to 6 missions, 7 savedChoice, 8
        // savedLevel, the layout readRecords expects. Other steps write nothing.
        switch (step) {
            case 0:
                return;
            case 1:
                deleteRecordStore();
                openRecordStore();
                for (int i = 0; i < 1; i++) {
                    // The sound flag is stored as the text 1 or 0.
                    byte[] bytes = String.valueOf(!soundFlags[i] ? 0 : 1).getBytes();
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
                break;
            case 2:
                for (int i = 0; i < 5; i++) {
                    // Values are decimal text, so a mission not yet finished is stored as -1.
                    byte[] bytes = String.valueOf(missionStatus[i]).getBytes();
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
                break;
            case 3:
                {
                    byte[] choiceBytes = String.valueOf(savedChoice).getBytes();
                    recordStore.addRecord(choiceBytes, 0, choiceBytes.length);
                    byte[] levelBytes = String.valueOf(savedLevel).getBytes();
                    recordStore.addRecord(levelBytes, 0, levelBytes.length);
                    closeRecordStore();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads the records in the id order saveRecord writes them. Each is parsed as a decimal number
     * from a 400-byte buffer; a missing record or unparsable text throws and stops reading, which
     * initSaveSystem ignores.
     */
    static final void readRecords() throws Exception {
        byte[] buffer = new byte[400];
        for (int i = 1; i <= 1; i++) {
            int length = recordStore.getRecord(i, buffer, 0);
            // Only the text 1 turns sound on.
            if (Integer.parseInt(new String(buffer, 0, length)) == 1) {
                soundFlags[i - 1] = true;
            } else {
                soundFlags[i - 1] = false;
            }
        }
        for (int i = 2; i < 7; i++) {
            int length = recordStore.getRecord(i, buffer, 0);
            String value = new String(buffer, 0, length);
            missionStatus[i - 2] = (byte) Integer.parseInt(value);
            // loadedCount counts missions finished at least once.
            if (missionStatus[i - 2] != -1) {
                loadedCount++;
            }
        }
        int choiceLength = recordStore.getRecord(7, buffer, 0);
        savedChoice = (byte) Integer.parseInt(new String(buffer, 0, choiceLength));
        int levelLength = recordStore.getRecord(8, buffer, 0);
        savedLevel = (byte) Integer.parseInt(new String(buffer, 0, levelLength));
    }

    /**
     * Takes the oldest queued key, stores it in lastKey and shifts the rest down; returns -10000
     * when the queue is empty. E.g. with keyCount 2 and keys a, b, c queued, it returns a and
     * leaves b, c with keyCount 1.
     */
    public static final int pollKey() {
        if (keyCount < 0) {
            return -10000;
        }
        lastKey = keyBuffer[0];
        for (int i = 0; i < keyCount; i++) {
            keyBuffer[i] = keyBuffer[i + 1];
        }
        keyCount--;
        return lastKey;
    }

    /**
     * Empties the queue and lastKey; called on state changes so keys pressed on one screen do not
     * act on the next.
     */
    public static final void clearKeys() {
        for (int i = 0; i < 4; i++) {
            keyBuffer[i] = -1;
        }
        lastKey = -10000;
        keyCount = -1;
    }

    /**
     * Maps the keypad digits 2, 4, 5, 6 and 8 to the MIDP game-action codes UP, LEFT, FIRE, RIGHT
     * and DOWN, so the rest of the code sees one code per direction. Other digits keep their
     * character code, e.g. 3 stays 51, which the menus treat as back.
     */
    public static final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 50:
                return 1;
            case 52:
                return 2;
            case 53:
                return 8;
            case 54:
                return 5;
            case 56:
                return 6;
            default:
                return keyCode;
        }
    }

    /**
     * Normalizes the key code and queues it: negative and low codes go through getGameAction,
     * digit keys through mapKeyCode.
     */
    public final void keyPressed(int keyCode) {
        try {
            if (keyCode < 48) {
                switch (keyCode) {
                    // Codes 22 and -22 become -7 when they have no game action, otherwise their
                    // action; 21 and -21 likewise become -6. -7 and -6 pass unchanged and serve as
                    // the two soft keys throughout the menus.
                    case -22:
                    case 22:
                        if (getGameAction(keyCode) == 0) {
                            keyCode = -7;
                            break;
                        }
                        keyCode = getGameAction(keyCode);
                        break;
                    case -21:
                    case 21:
                        if (getGameAction(keyCode) == 0) {
                            keyCode = -6;
                            break;
                        }
                        keyCode = getGameAction(keyCode);
                        break;
                    case -7:
                    case -6:
                        break;
                    // A -4 reported as FIRE is taken as -7 and a -1 reported as FIRE as -6;
                    // otherwise the game action is used.
                    case -4:
                        if (getGameAction(keyCode) == 8) {
                            keyCode = -7;
                            break;
                        }
                        keyCode = getGameAction(keyCode);
                        break;
                    case -1:
                        if (getGameAction(keyCode) == 8) {
                            keyCode = -6;
                            break;
                        }
                        keyCode = getGameAction(keyCode);
                        break;
                    default:
                        keyCode = getGameAction(keyCode);
                        break;
                }
            } else {
                keyCode = mapKeyCode(keyCode);
            }
            // The queue holds four keys; a fifth press before any has been read is dropped.
            if (keyCount < 3) {
                keyCount++;
                keyBuffer[keyCount] = keyCode;
            }
            // During play the newest key is also the held key, read directly by the sub-games.
            if (screenState == 12) {
                lastKey = keyCode;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Releasing any key clears the held key during play, so a move key stops acting once it is let
     * go.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 12) {
            lastKey = -10000;
        }
    }

    /**
     * Reads a big-endian 32-bit int from four bytes: bytes 0, 0, 1, 4 give 260.
     */
    static final int readInt(InputStream stream) throws IOException {
        return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
    }

    /**
     * Decodes the UTF-8 strings of Texts.lists[index] into a new Vector. Screens pass screenState
     * as index, so each state uses the list with its own number.
     */
    static final Vector loadTextList(int index) throws Exception {
        Vector vector = new Vector();
        for (int i = 0; i < Texts.lists[index].length; i++) {
            vector.addElement(new String(Texts.lists[index][i], "UTF-8"));
        }
        return vector;
    }

    // Index of a character in the bitmap font strips
    static final int glyphIndex(char c) {
        int index;
        switch (c) {
            // Digits 1 to 9 map to 33 to 41 and 0 to 42; space takes the last slot, 48.
            case ' ':
                index = 48;
                break;
            case '!':
                index = 47;
                break;
            case ',':
                index = 29;
                break;
            case '-':
                index = 43;
                break;
            case '.':
                index = 31;
                break;
            case '0':
                index = 42;
                break;
            case '1':
                index = 33;
                break;
            case '2':
                index = 34;
                break;
            case '3':
                index = 35;
                break;
            case '4':
                index = 36;
                break;
            case '5':
                index = 37;
                break;
            case '6':
                index = 38;
                break;
            case '7':
                index = 39;
                break;
            case '8':
                index = 40;
                break;
            case '9':
                index = 41;
                break;
            case ':':
                index = 32;
                break;
            case ';':
                index = 30;
                break;
            case '<':
                index = 27;
                break;
            case '>':
                index = 28;
                break;
            case '?':
                index = 45;
                break;
            case '\u00a1':
                index = 46;
                break;
            case '\u00bf':
                index = 44;
                break;
            case '\u00d1':
                index = 14;
                break;
            // Uppercase letters count from A = 0; from O on they are shifted by one to leave slot
            // 14 for Ñ, so N gives 13 and O gives 15. Only uppercase letters and the listed
            // characters land in 0 to 48, the range of the width tables.
            default:
                if ((index = c - 65) > 13) {
                    index++;
                }
                break;
        }
        return index;
    }

    /**
     * Width in pixels of c in bitmap font 3 (bold) or 4 (normal); any other font number gives 0.
     */
    static final int glyphWidth(char c, int font) {
        switch (font) {
            case 3:
                return boldCharWidths[glyphIndex(c)];
            case 4:
                return normalCharWidths[glyphIndex(c)];
            default:
                return 0;
        }
    }

    /**
     * x offset of c inside the font strip: the sum of all widths before its index. E.g. C (index
     * 2) in font 4 starts at 6 + 5 = 11.
     */
    static final int glyphOffset(char c, int font) {
        int offset = 0;
        int index = glyphIndex(c);
        switch (font) {
            case 3:
                for (int i = 0; i < index; i++) {
                    offset += boldCharWidths[i];
                }
                break;
            case 4:
                for (int i = 0; i < index; i++) {
                    offset += normalCharWidths[i];
                }
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * Sum of the bitmap glyph widths; e.g. AB in font 4 is 6 + 5 = 11 px.
     */
    static final int textWidth(String s, int font) {
        int width = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            width += glyphWidth(s.charAt(i), font);
        }
        return width;
    }

    /**
     * Width of s in the small plain system font, with spacing added after every character.
     */
    static final int measureText(String s, int spacing) {
        int width = 0;
        int length = s.length();
        Font font = Font.getFont(0, 0, 8);
        for (int i = 0; i < length; i++) {
            width += font.charWidth(s.charAt(i)) + spacing;
        }
        return width;
    }

    // Draws one line with the system font or the bitmap font; returns the aligned x
    static final int drawText(Graphics graphics, String s, int x, int y, int font, int align, boolean systemFont) {
        int offset = 0;
        int glyphFont = 4;
        int rowHeight = 5;
        // font 0 selects the bold strip (font 3, rows 8 px high); fonts 1 and 2 the normal strip
        // (font 4, rows 5 px high).
        switch (font) {
            case 0:
                glyphFont = 3;
                rowHeight = 8;
                break;
            case 1:
            case 2:
                glyphFont = 4;
                rowHeight = 5;
                break;
            default:
                break;
        }
        // On the scrolling text screen only lines near the window from 174 to 283 are drawn; the
        // others return at once.
        if (subState == 4 && screenState == 12) {
            if (y < 174 - rowHeight || y > 283 + rowHeight) {
                return x;
            }
            // A line starting above the window top but reaching into it records how much of it
            // shows. Font 2 with the system font counts 5 + 3 - 2 = 6 px, so a line at y 170 gives
            // 2; updateMenuText then moves the text up 2 px so the line leaves the window whole.
            if (174 > y && 174 < y + (rowHeight + 3 - (systemFont ? 2 : 0)) && scrollVelocity == 0) {
                pendingScroll = (byte) (y + (rowHeight + 3 - (systemFont ? 2 : 0)) - 174);
            }
        }
        if (systemFont) {
            int width = measureText(s, 0);
            graphics.setFont(Font.getFont(0, 0, 8));
            // align 1 centers on x, 2 right-aligns to x, anything else starts at x; the returned x
            // is the left edge actually used.
            switch (align) {
                case 1:
                    x -= width >> 1;
                    break;
                case 2:
                    x -= width;
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, 240, 320);
            // Outside play, system font text gets a one-pixel black outline by drawing it four
            // times offset, then white on top; anchor 20 is TOP | LEFT.
            if (screenState != 12) {
                graphics.setColor(0);
                graphics.drawString(s, x - 1, y, 20);
                graphics.drawString(s, x + 1, y, 20);
                graphics.drawString(s, x, y - 1, 20);
                graphics.drawString(s, x, y + 1, 20);
                graphics.setColor(16777215);
                graphics.drawString(s, x, y, 20);
            } else {
                graphics.setColor(16777215);
                graphics.drawString(s, x, y, 20);
            }
            return x;
        }
        int width = textWidth(s, glyphFont);
        switch (align) {
            case 1:
                x -= width >> 1;
                break;
            case 2:
                x -= width;
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
        int length = s.length();
        // Glyphs are drawn one at a time from the strip, each clipped to its own width, advancing
        // x by that width.
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            int charWidth = glyphWidth(ch, glyphFont);
            drawTiledSprite(graphics, glyphFont, x + offset, y, glyphIndex(ch), charWidth, glyphOffset(ch, glyphFont));
            offset += charWidth;
        }
        return x;
    }

    // Draws text wrapped to maxWidth; returns the y below the last line
    static final short drawWrappedText(Graphics graphics, String s, int x, int y, int maxWidth, int font, int align,
            boolean systemFont) {
        int index = 0;
        String line = "";
        String previousLine = "";
        int glyphFont = 4;
        int rowHeight = 8;
        // Line height: 8 px for the bold font, 5 for the normal one, or the real height of the
        // system font. Lines are spaced by that height plus 3 px, or plus 1 with the system font.
        switch (font) {
            case 0:
                glyphFont = 3;
                rowHeight = 8;
                break;
            case 1:
            case 2:
                glyphFont = 4;
                rowHeight = 5;
                break;
            default:
                break;
        }
        if (systemFont) {
            if (systemFont) {
                rowHeight = Font.getFont(0, 0, 8).getHeight();
            } else {
                if (cachedFontHeight == -1) {
                    cachedFontHeight = (byte) Font.getFont(0, 0, 8).getHeight();
                }
                rowHeight = cachedFontHeight;
            }
        }
        // The break width is 8 px narrower except on the scrolling text screen.
        int limit = maxWidth;
        if (subState != 4 || screenState != 12) {
            limit -= 8;
        }
        // align 1 centers every line on x 120 whatever x was passed.
        switch (align) {
            case 1:
                x = 120;
                break;
            default:
                break;
        }
        Font fontFace = Font.getFont(0, 0, 8);
        int lineWidth = 0;
        // Walks s one character at a time, building line and its width; previousLine is line as it
        // stood before its last space. s must not be empty: charAt(0) on an empty string throws.
        while (true) {
            char ch = s.charAt(index++);
            // Last character: it is appended and the rest flushed, splitting once more at the last
            // space if the line is over the limit.
            if (index >= s.length()) {
                if (lineWidth > limit) {
                    if (previousLine.length() > 0) {
                        drawText(graphics, previousLine, x, y, font, align, systemFont);
                        y += rowHeight + (3 - (systemFont ? 2 : 0));
                        drawText(graphics, line.substring(previousLine.length() + 1) + ch + " ", x, y, font, align,
                                systemFont);
                    } else {
                        String lastLine;
                        if ((lastLine = line + ch).lastIndexOf(32) != -1) {
                            drawText(graphics, lastLine.substring(0, lastLine.lastIndexOf(32)), x, y, font, align,
                                    systemFont);
                            y += rowHeight + (3 - (systemFont ? 2 : 0));
                            drawText(graphics, lastLine.substring(lastLine.lastIndexOf(32) + 1, lastLine.length()), x, y,
                                    font, align, systemFont);
                        } else {
                            drawText(graphics, lastLine, x, y, font, align, systemFont);
                        }
                    }
                } else {
                    drawText(graphics, line + ch, x, y, font, align, systemFont);
                }
                return (short) (y + (rowHeight + (3 - (systemFont ? 2 : 0))));
            }
            // Width is only checked at spaces, so the word that crosses the limit moves to the
            // next line. E.g. font 2, where A and space are 6 px, limit 20: AAA AAA AAA reaches 42
            // px at the second space, so AAA is drawn and line restarts as the second AAA plus a
            // space.
            if (ch == ' ') {
                if (lineWidth > limit) {
                    if (previousLine.length() > 0) {
                        drawText(graphics, previousLine, x, y, font, align, systemFont);
                        y += rowHeight + (3 - (systemFont ? 2 : 0));
                        line = line.substring(previousLine.length() + 1) + " ";
                        if (!systemFont) {
                            lineWidth = textWidth(line, glyphFont);
                        } else {
                            lineWidth = measureText(line, 0);
                        }
                        previousLine = "";
                        continue;
                    }
                    // With no earlier break point, the text before the last space inside line is
                    // drawn instead; a single over-long word is drawn as it is.
                    if (line.lastIndexOf(32) != -1) {
                        drawText(graphics, line.substring(0, line.lastIndexOf(32)), x, y, font, align, systemFont);
                        y += rowHeight + (3 - (systemFont ? 2 : 0));
                        line = line.substring(line.lastIndexOf(32) + 1, line.length()) + " ";
                        if (!systemFont) {
                            lineWidth = textWidth(line, glyphFont);
                        } else {
                            lineWidth = measureText(line, 0);
                        }
                        previousLine = "";
                        continue;
                    }
                    drawText(graphics, line, x, y, font, align, systemFont);
                    y += rowHeight + (3 - (systemFont ? 2 : 0));
                    line = "";
                    lineWidth = 0;
                    previousLine = "";
                    continue;
                }
                previousLine = line;
                line = line + " ";
                if (!systemFont) {
                    lineWidth += glyphWidth(' ', glyphFont);
                    continue;
                }
                lineWidth += fontFace.charWidth(' ');
                continue;
            }
            line = line + ch;
            if (!systemFont) {
                lineWidth += glyphWidth(ch, glyphFont);
                continue;
            }
            lineWidth += fontFace.charWidth(ch);
        }
    }

    /**
     * Creates the 33 empty image slots; must run before any ensureImage or drawSprite.
     */
    static final void initImages() throws Exception {
        images = new Image[33];
        for (int i = 0; i < 33; i++) {
            images[i] = null;
        }
    }

    /**
     * Loads /res/im<index>.png; if that fails, image 12 falls back to 11 and 17 to 16, and any
     * other slot stays null.
     */
    static final void loadImage(int index) throws Exception {
        try {
            images[index] = Image.createImage("/res/im" + index + ".png");
            if (images[index] != null) {
                return;
            }
        } catch (Exception e) {}
        int fallback = -1;
        switch (index) {
            case 12:
                fallback = 11;
                break;
            case 17:
                fallback = 16;
                break;
            default:
                break;
        }
        if (fallback != -1) {
            try {
                images[index] = Image.createImage("/res/im" + fallback + ".png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Loads an image only when its slot is empty. Loading the backgrounds 11/12 or 16/17 also sets
     * hudHeight while it is -1: the space above a bottom-anchored 11/12 (280 px tall gives 40) or
     * above a centered 16/17 (240 px tall gives 160 - 120 = 40); results under 32 become 32.
     */
    static final void ensureImage(int index) throws Exception {
        if (images[index] == null) {
            switch (index) {
                case 11:
                case 12:
                    loadImage(index);
                    if (hudHeight == -1) {
                        hudHeight = 320 - images[index].getHeight();
                    }
                    if (hudHeight < 32) {
                        hudHeight = 32;
                        return;
                    }
                    break;
                case 16:
                case 17:
                    loadImage(index);
                    if (hudHeight == -1) {
                        hudHeight = 160 - images[index].getHeight() / 2;
                    }
                    if (hudHeight < 32) {
                        hudHeight = 32;
                        return;
                    }
                    break;
                default:
                    loadImage(index);
                    break;
            }
        }
    }

    /**
     * Drops a loaded image and asks for garbage collection; does nothing on an empty slot.
     */
    static final void releaseImage(int index) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
    }

    /**
     * Draws a frame of sprite sheet index by clipping to one cell and offsetting the whole image
     * so that cell lands on the target; the clip is cut to the screen (and below hudHeight for
     * duel figures) and reset to the full screen at the end.
     */
    static final void drawSprite(Graphics graphics, int index, int x, int y, int frame) {
        if (images[index] == null) {
            return;
        }
        switch (index) {
            // Full-screen pictures are centered on the screen; x and y are not used for them.
            case 0:
            case 1:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(images[index], 120 - images[index].getWidth() / 2, 160 - images[index].getHeight() / 2, 0);
                break;
            // Sheet 2: 32x32 cells in columns of four; frame / 4 is the column and frame % 4 the
            // row, so frame 6 draws the image at (x - 32, y - 64).
            case 2:
                {
                    int clipX = x;
                    int clipW = 32;
                    int clipY = y;
                    int clipH = 32;
                    if (x < 0) {
                        clipX = 0;
                        clipW = 32 + x;
                    }
                    if (y < 0) {
                        clipY = 0;
                        clipH = 32 + y;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int column = frame >> 2;
                    int row = frame % 4;
                    graphics.drawImage(images[index], x - column * 32, y - row * 32, 0);
                    break;
                }
            // Sheets 5 to 9: 20x20 cells centered on (x, y), also four per column.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                {
                    int left = x - 10;
                    int top = y - 10;
                    int clipX = left;
                    int clipW = 20;
                    int clipY = top;
                    int clipH = 20;
                    if (left < 0) {
                        clipX = 0;
                        clipW = 20 + left;
                    }
                    if (top < 0) {
                        clipY = 0;
                        clipH = 20 + top;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int column = frame >> 2;
                    int row = frame % 4;
                    graphics.drawImage(images[index], left - column * 20, top - row * 20, 0);
                    break;
                }
            // Sheet 10: 16x16 cells, ten per column.
            case 10:
                {
                    int clipX = x;
                    int clipW = 16;
                    int clipY = y;
                    int clipH = 16;
                    if (x < 0) {
                        clipX = 0;
                        clipW = 16 + x;
                    }
                    if (y < 0) {
                        clipY = 0;
                        clipH = 16 + y;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    byte column = (byte) (frame / 10);
                    byte row = (byte) (frame % 10);
                    graphics.drawImage(images[index], x - column * 16, y - row * 16, 0);
                    break;
                }
            // Duel backgrounds sit centered at the bottom of the screen, clipped below the HUD
            // strip.
            case 11:
            case 12:
                graphics.setClip(0, hudHeight, 240, 320);
                graphics.drawImage(images[index], 120 - (images[index].getWidth() >> 1), 320 - images[index].getHeight(), 0);
                break;
            // Sheet 13: 50x100 cells centered on (x, y); frames 0 to 3 form the first row and 4 to
            // 7 the second.
            case 13:
                {
                    int left = x - 25;
                    int top = y - 50;
                    int clipX = left;
                    int clipW = 50;
                    int clipY = top;
                    int clipH = 100;
                    if (left < 0) {
                        clipX = 0;
                        clipW = 50 + left;
                    }
                    if (top < 0) {
                        clipY = 0;
                        clipH = 100 + top;
                    }
                    if (clipY < hudHeight) {
                        clipH -= hudHeight - clipY;
                        clipY = hudHeight;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int row = frame >> 2;
                    int column = frame;
                    if (row == 1) {
                        column -= 4;
                    }
                    graphics.drawImage(images[index], left - column * 50, top - row * 100, 0);
                    break;
                }
            // Sheets 14 and 15: 60x120 cells laid out like sheet 13; frame 6 gets a 120 px wide
            // clip.
            case 14:
            case 15:
                {
                    int left = x - 30;
                    int top = y - 60;
                    int clipX = left;
                    int clipW;
                    if (frame != 6) {
                        clipW = 60;
                    } else {
                        clipW = 120;
                    }
                    int clipY = top;
                    int clipH = 120;
                    if (left < 0) {
                        clipX = 0;
                        clipW = 60 + left;
                    }
                    if (top < 0) {
                        clipY = 0;
                        clipH = 120 + top;
                    }
                    if (clipY < hudHeight) {
                        clipH -= hudHeight - clipY;
                        clipY = hudHeight;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int row = frame >> 2;
                    int column = frame;
                    if (row == 1) {
                        column -= 4;
                    }
                    graphics.drawImage(images[index], left - column * 60, top - row * 120, 0);
                    break;
                }
            // Shooting backgrounds are centered on the screen and clipped below the HUD strip.
            case 16:
            case 17:
                graphics.setClip(0, hudHeight, 240, 320);
                graphics.drawImage(images[index], 120 - (images[index].getWidth() >> 1), 160 - (images[index].getHeight() >> 1),
                        0);
                break;
            // Sheet 20: 11x11 cells, three per column.
            case 20:
                {
                    int clipX = x;
                    int clipW = 11;
                    int clipY = y;
                    int clipH = 11;
                    if (x < 0) {
                        clipX = 0;
                        clipW = 11 + x;
                    }
                    if (y < 0) {
                        clipY = 0;
                        clipH = 11 + y;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int column = frame / 3;
                    int row = frame % 3;
                    graphics.drawImage(images[index], x - column * 11, y - row * 11, 0);
                    break;
                }
            // Whole images drawn with their top-left corner at (x, y).
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(images[index], x, y, 0);
                break;
            case 26:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(images[index], x, y, 0);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a frame of the 40x80 vertical strips 18 or 19 at position, limited to the box from min
     * to max as well as to the screen and the area below hudHeight; the strip is moved up frame *
     * 80 px to show the wanted cell.
     */
    static final void drawClippedSprite(Graphics graphics, int index, Point2D position, Point2D min, Point2D max, int frame) {
        switch (index) {
            case 18:
                {
                    int clipX = position.x;
                    int clipW = 40;
                    int clipY = position.y;
                    int clipH = 80;
                    // A box edge crossing the cell shrinks the clip to the part inside the box,
                    // e.g. position.x 90 with min.x 100 leaves 30 px starting at x 100.
                    if (clipX < min.x) {
                        clipX = min.x;
                        clipW = Math.abs(position.x + 40 - min.x);
                    }
                    if (clipX + clipW > max.x) {
                        clipW = Math.abs(position.x - max.x);
                    }
                    if (clipY < min.y) {
                        clipY = min.y;
                        clipH = Math.abs(position.y + 80 - min.y);
                    }
                    if (clipY + clipH > max.y) {
                        clipH = Math.abs(position.y - max.y);
                    }
                    if (clipX < 0) {
                        clipX = 0;
                    }
                    if (clipY < hudHeight) {
                        clipH -= hudHeight - clipY;
                        clipY = hudHeight;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    graphics.drawImage(images[index], position.x, position.y - frame * 80, 0);
                    break;
                }
            case 19:
                {
                    int clipX = position.x;
                    int clipW = 40;
                    int clipY = position.y;
                    int clipH = 80;
                    if (clipX < min.x) {
                        clipX = min.x;
                        clipW = Math.abs(position.x + 40 - min.x);
                    }
                    if (clipX + clipW > max.x) {
                        clipW = Math.abs(position.x - max.x);
                    }
                    if (clipY < min.y) {
                        clipY = min.y;
                        clipH = Math.abs(position.y + 80 - min.y);
                    }
                    if (clipY + clipH > max.y) {
                        clipH = Math.abs(position.y - max.y);
                    }
                    if (clipX < 0) {
                        clipX = 0;
                    }
                    if (clipY < hudHeight) {
                        clipH -= hudHeight - clipY;
                        clipY = hudHeight;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    graphics.drawImage(images[index], position.x, position.y - frame * 80, 0);
                    break;
                }
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    // Draws one glyph of the bitmap font strip
    static final void drawTiledSprite(Graphics graphics, int font, int x, int y, int glyph, int width, int offset) {
        switch (font) {
            // Bold strip: one row 8 px high; the glyph is found by shifting the strip left by its
            // summed-width offset.
            case 3:
                {
                    int clipX = x;
                    int clipW = width;
                    int clipY = y;
                    int clipH = 8;
                    if (x < 0) {
                        clipX = 0;
                        clipW = width + x;
                    }
                    if (y < 0) {
                        clipY = 0;
                        clipH = 8 + y;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    graphics.drawImage(images[font], x - offset, y, 0);
                    break;
                }
            // Normal strip: a grid of 6x5 px cells, 25 per column, picked by glyph index; glyph 30
            // is column 1, row 5, so the strip is drawn at (x - 6, y - 25).
            case 4:
                {
                    int clipX = x;
                    int clipW = width;
                    int clipY = y;
                    int clipH = 5;
                    if (x < 0) {
                        clipX = 0;
                        clipW = width + x;
                    }
                    if (y < 0) {
                        clipY = 0;
                        clipH = 5 + y;
                    }
                    if (clipX + clipW > 240) {
                        clipW = 240 - clipX;
                    }
                    if (clipY + clipH > 320) {
                        clipH = 320 - clipY;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int column = glyph / 25;
                    int row = glyph % 25;
                    graphics.drawImage(images[font], x - column * 6, y - row * 5, 0);
                    break;
                }
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the sheet 2 icon of a mission index: 0 uses frame 3, 1 frame 1, 3 frame 2, and 2 and 4
     * both frame 15.
     */
    static final void drawSpriteAligned(Graphics graphics, int x, int y, int icon) {
        int frame = -1;
        switch (icon) {
            case 0:
                frame = 3;
                break;
            case 1:
                frame = 1;
                break;
            case 2:
            case 4:
                frame = 15;
                break;
            case 3:
                frame = 2;
                break;
            default:
                break;
        }
        drawSprite(graphics, 2, x, y, frame);
    }

    /**
     * Paints a black frame: width px at the left and right edges and height px at the top and
     * bottom of the 240x320 screen.
     */
    static final void drawBorders(Graphics graphics, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 320);
        graphics.fillRect(0, 0, 240, height);
        graphics.fillRect(240 - width, 0, width, 320);
        graphics.fillRect(0, 320 - height, 240, height);
    }

    /**
     * Fills a box in the panel color with a white outline; the argument order is y, height, x,
     * width.
     */
    static final void drawPanel(Graphics graphics, int y, int height, int x, int width) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6489092);
        graphics.fillRect(x, y, width, height - 1);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws image 26 at the bottom-left corner, 1 px in, computing its position on the first call
     * the image exists. If it is not loaded, getHeight throws, the draw is skipped and the
     * position stays -1 for a later try.
     */
    static final void drawHudTop(Graphics graphics) {
        try {
            if (barPosY == -1 && barPosX == -1) {
                barPosY = (short) (320 - images[26].getHeight() - 1);
                barPosX = 1;
            }
            drawSprite(graphics, 26, barPosX, barPosY, -1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same as drawHudTop for image 24 at the bottom-left corner.
     */
    static final void drawHudBottom(Graphics graphics) {
        try {
            if (leftBarY == -1 && leftBarX == -1) {
                leftBarY = (short) (320 - images[24].getHeight() - 1);
                leftBarX = 1;
            }
            drawSprite(graphics, 24, leftBarX, leftBarY, -1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same for image 25, placed at the bottom-right corner.
     */
    static final void drawHudSide(Graphics graphics) {
        try {
            if (rightBarY == -1 && rightBarX == -1) {
                rightBarY = (short) (320 - images[25].getHeight() - 1);
                rightBarX = (short) (240 - images[25].getWidth() - 1);
            }
            drawSprite(graphics, 25, rightBarX, rightBarY, -1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * When the canvas is hidden during play, the game switches to the pause menu and drops queued
     * keys; resuming from that menu sets the redraw flag the sub-game needs.
     */
    public final void hideNotify() {
        try {
            if (screenState != 12) {
                return;
            }
            needsRedraw = true;
            redrawScene = 0;
            setState((byte) 15);
            clearKeys();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears the screen to black and, on the first two screens, draws the title picture once it is
     * loaded.
     */
    static final void drawBackground(Graphics graphics) {
        if (images != null && images[1] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (screenState == 1 || screenState == 0) {
                drawSprite(graphics, 1, 0, 0, 0);
            }
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Called for each repaint: updateGameplay runs the state logic and most drawing, then this
     * adds overlays. The chase (subState 1) composes its scene here; other screens only add the
     * corner images. Exceptions are printed and the rest of the frame is skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            if (subState != 1) {
                updateGameplay(graphics, repaintEnabled);
                switch (screenState) {
                    case 0:
                        // On the startup screen the image 24 overlay appears only after the
                        // loading ticks.
                        if (stateTicks > 7) {
                            drawHudBottom(graphics);
                        }
                        break;
                    case 10:
                    case 11:
                        break;
                    case 12:
                        if (subState != 4) {
                            drawHudTop(graphics);
                            break;
                        }
                        // On the scrolling text screen image 24 appears only once the end has been
                        // reached.
                        if (scrollAtEnd) {
                            drawHudBottom(graphics);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                        drawHudBottom(graphics);
                        break;
                    default:
                        drawHudBottom(graphics);
                        drawHudSide(graphics);
                        break;
                }
            } else {
                updateGameplay(graphics, repaintEnabled);
                switch (screenState) {
                    case 10:
                        // Chase loader: ticks 5 to 8 repeat the loading screen; from tick 9 the
                        // map, cars and intro text of the leg are shown until confirm.
                        if (needsRedraw) {
                            needsRedraw = false;
                            if (stateTicks < 9) {
                                if (stateTicks > 4) {
                                    drawLoadingBar(graphics, 8, 0, true);
                                    drawTextBar(graphics, currentMission + ":" + missionName, 5, 64, 2, -1, false);
                                    drawSpriteAligned(graphics, 207, 54, currentMission - 1);
                                }
                                break;
                            }
                            level.redrawAll = 1;
                            level.draw();
                            graphics.drawImage(frameImage, 0, 0, 0);
                            for (int i = 0; i < runners.length; i++) {
                                runners[i].draw(graphics);
                            }
                            drawTextBar(graphics, new String(Texts.labels[0], "UTF-8"), 115, 64, 2, 1, false);
                            // The intro text is menuLines[levelIndex], so a leg whose index is
                            // past the array or whose line is empty shows none.
                            if (menuLines != null && levelIndex < menuLines.length && !menuLines[levelIndex].equals("")) {
                                graphics.setColor(6489092);
                                graphics.fillRect(0, 196, 240, 320);
                                graphics.setColor(16777215);
                                graphics.drawRect(0, 196, 239, 320);
                                drawWrappedText(graphics, menuLines[levelIndex], 20, 224, 240, 2, 1, false);
                            }
                        }
                        break;
                    case 11:
                    case 12:
                        {
                            // Fly-over and play: the off-screen map image is copied first, then
                            // every car is drawn on top and the black frame added.
                            graphics.drawImage(frameImage, 0, 0, 0);
                            for (int i = 0; i < runners.length; i++) {
                                runners[i].draw(graphics);
                            }
                            drawBorders(graphics, hudOffsetX, hudOffsetY);
                            graphics.setColor(6489092);
                            // Three bars on the left light at playerRunner.resistance above 0, 4 and
                            // 7. The bars on the right use playerRunner.rounds above 0, 10 and 20.
                            if (playerRunner.resistance > 0) {
                                graphics.fillRect(2, 44, 8, 10);
                            }
                            if (playerRunner.resistance > 4) {
                                graphics.fillRect(2, 32, 8, 10);
                            }
                            if (playerRunner.resistance > 7) {
                                graphics.fillRect(2, 20, 8, 10);
                            }
                            drawText(graphics, "R", 2, 10, 2, -1, false);
                            graphics.setColor(6489092);
                            if (playerRunner.rounds > 0) {
                                graphics.fillRect(230, 44, 8, 10);
                            }
                            if (playerRunner.rounds > 10) {
                                graphics.fillRect(230, 32, 8, 10);
                            }
                            if (playerRunner.rounds > 20) {
                                graphics.fillRect(230, 20, 8, 10);
                            }
                            drawText(graphics, "M", 230, 10, 2, -1, false);
                            Point2D screen;
                            // A red ring blinks between radius 20 and 30 around the target while
                            // it is on screen.
                            if ((screen = toScreen(targetPoint)).x < 240 && screen.x > 0 && screen.y < 320 && screen.y > 0) {
                                graphics.setColor(16711680);
                                if (frameToggle == 0) {
                                    graphics.drawArc(screen.x - 20, screen.y - 20, 40, 40, 0, 360);
                                } else {
                                    graphics.drawArc(screen.x - 30, screen.y - 30, 60, 60, 0, 360);
                                }
                            }
                            if (screenState == 12) {
                                // Seconds left, timeLimit - elapsedSeconds, at the top center.
                                drawText(graphics, String.valueOf(timeLimit - elapsedSeconds), 120, 7, 2, 1, false);
                                if (frameToggle == 0) {
                                    // On alternate frames an arrow at the screen edge points
                                    // toward the target; results 1 to 4 of offScreenEdge select
                                    // top, bottom, left and right.
                                    switch (Point2D.offScreenEdge(playerRunner.position, targetPoint)) {
                                        case 1:
                                            drawSprite(graphics, 2, 136, 4, 5);
                                            break;
                                        case 2:
                                            drawSprite(graphics, 2, 104, 288, 4);
                                            break;
                                        case 3:
                                            drawSprite(graphics, 2, 0, 144, 7);
                                            break;
                                        case 4:
                                            drawSprite(graphics, 2, 208, 144, 6);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                drawTextBar(graphics, new String(Texts.labels[0], "UTF-8"), 115, 224, 2, 1, false);
                            }
                            drawHudTop(graphics);
                            break;
                        }
                    case 13:
                        graphics.drawImage(frameImage, 0, 0, 0);
                        for (int i = 0; i < runners.length; i++) {
                            runners[i].draw(graphics);
                        }
                        drawBorders(graphics, hudOffsetX, hudOffsetY);
                        // Result: a wreck (20 wreck frames at no resistance) or a passed time
                        // limit shows the failure text, ending within 20 px of the target the
                        // success text.
                        if (playerRunner.resistance <= 0 && playerRunner.wreckFrames >= 20 || timeLimit < elapsedSeconds) {
                            drawTextBar(graphics, (String) hudTexts.elementAt(2), 120, 32, 0, 1, false);
                        }
                        if (targetPoint.distanceTo(playerRunner.position.x, playerRunner.position.y) < 20) {
                            drawTextBar(graphics, (String) hudTexts.elementAt(1), 120, 32, 0, 1, false);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 217, 240, 30);
                        drawSprite(graphics, 2, 104, 216, selectedIndex);
                        // Unless the leg failed, the time taken blinks at the bottom.
                        if ((playerRunner.resistance > 0 || playerRunner.wreckFrames < 20) && timeLimit >= elapsedSeconds) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 283, 240, 15);
                            if (frameToggle == 0) {
                                drawText(graphics, hudTexts.elementAt(11) + " " + elapsedSeconds + " " + hudTexts.elementAt(0),
                                        120, 288, 0, 1, false);
                            }
                        }
                        drawHudBottom(graphics);
                        break;
                    case 14:
                    case 15:
                    case 16:
                        drawHudBottom(graphics);
                        break;
                    default:
                        drawHudBottom(graphics);
                        drawHudSide(graphics);
                        break;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Creates and prefetches an AMR player for /res/s<index>.amr that plays once, with this canvas
     * as its listener; it is not started here.
     */
    static final void playSound(int index) throws Exception {
        player = Manager.createPlayer("m".getClass().getResourceAsStream("/res/s" + index + ".amr"), "audio/amr");
        player.setLoopCount(1);
        player.prefetch();
        player.addPlayerListener(instance);
    }

    /**
     * Stops, closes and drops the current player, if there is one.
     */
    static final void stopSound(int index) throws Exception {
        if (player != null) {
            player.stop();
            player.close();
            player = null;
            System.gc();
        }
    }

    // Sounds 9 and 10 block other sounds until they finish
    static final void playSoundEffect(int index, int loops) {
        try {
            // Nothing plays while sound is off or a locking sound is still playing.
            if (soundFlags[0] && soundLock == 0) {
                if (index == 10 || index == 9) {
                    soundLock = 1;
                }
                // A new index replaces the player; the same index stops and restarts the already
                // prefetched player.
                if (currentSound != index) {
                    stopSound(-1);
                    playSound(index);
                } else {
                    player.stop();
                }
                player.start();
                currentSound = (byte) index;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears soundLock when the locking sound 9 or 10 stops or reaches its end, letting other
     * effects play again.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if ((event == "stopped" || event == "endOfMedia") && (currentSound == 10 || currentSound == 9)) {
            soundLock = 0;
        }
    }

    /**
     * Switches screen: remembers the old state for returnToPreviousState, restarts stateTicks at 0
     * (the next updateGameplay makes it 1), forces a redraw and drops the menu list and cursor, so
     * each screen loads its own list at tick 1. Callers that set stateTicks right after this skip
     * ahead in the new state's steps.
     */
    static final void setState(byte state) {
        needsRedraw = true;
        previousState = screenState;
        screenState = state;
        stateTicks = 0;
        if (menuItems != null) {
            menuItems.removeAllElements();
            menuItems = null;
        }
        menuCursor = 0;
    }

    /**
     * Goes back one screen only: the state being left becomes previousState, so two calls in a row
     * swap between the same two screens.
     */
    static final void returnToPreviousState() {
        setState(previousState);
    }

    /**
     * Marks the loading bar as not set up, so the next drawLoadingBar starts it empty.
     */
    static final void resetProgressBar() {
        progressX = 0;
        progressStep = -1;
        progressWidth = -1;
    }

    /**
     * Each call draws the bar one step further. On first use the 220 px width is split into steps,
     * e.g. 8 steps of 27 px; re-entering the loader at tick 7 sets progressX to 6 * 27 = 162 so
     * the bar resumes there.
     */
    static final void drawLoadingBar(Graphics graphics, int steps, int unused, boolean clear) throws Exception {
        if (progressWidth == -1 && progressStep == -1 || progressWidth < 0) {
            progressX = 0;
            progressWidth = 220;
            progressStep = progressWidth / steps;
        }
        if (clear) {
            drawBackground(graphics);
        }
        String s = new String(Texts.labels[1], "UTF-8");
        // On the very first startup frame the label uses the system font.
        if (screenState == 0 && stateTicks == 1) {
            graphics.setColor(16777215);
            graphics.drawString(s, 100, 280, 20);
        } else {
            drawText(graphics, s, 120, 280, 0, 1, false);
        }
        graphics.setColor(16711680);
        graphics.drawRect(10, 300, 220, 10);
        progressX += progressStep;
        // The fill starts 2 px inside the outline and is 3 px shorter than progressX.
        graphics.fillRect(12, 303, progressX - 3, 5);
    }

    /**
     * Checks requirement numbers parsed from a choice entry: an empty list, or -1 met before any
     * failing number, means satisfied. For each other number n, the missionStatus entries from n *
     * 6 to n * 6 + 5 must all differ from -1.
     */
    static final boolean isStageComplete(Vector vector) {
        Enumeration enumeration = vector.elements();
        while (enumeration.hasMoreElements()) {
            int stage;
            if ((stage = ((Integer) enumeration.nextElement()).intValue()) == -1) {
                return true;
            }
            int start = stage * 6;
            int end = (stage + 1) * 6;
            int missing = 0;
            for (int i = start; i < end; i++) {
                if (missionStatus[i] == -1) {
                    missing = 1;
                }
            }
            if (missing != 0) {
                return false;
            }
        }
        return true;
    }

    // Reads 36 fixed-point values from a text table resource
    static final void loadCoefficients(int table, String path) {
        InputStream stream = null;
        try {
            stream = path.getClass().getResourceAsStream(path);
            // Each entry takes 15 bytes: a sign character, 2 skipped, one whole digit, 3 skipped,
            // five fraction digits, 3 skipped. Sign -, whole 0 and fraction 50000 store
            // FloatInt(0, -50000).
            for (int i = 0; i < 36; i++) {
                String sign = String.valueOf((char) stream.read());
                stream.read();
                stream.read();
                int whole = Integer.parseInt(String.valueOf((char) stream.read()));
                stream.read();
                stream.read();
                stream.read();
                int fraction = Integer.parseInt("" + (char) stream.read() + (char) stream.read() + (char) stream.read()
                        + (char) stream.read() + (char) stream.read());
                stream.read();
                stream.read();
                stream.read();
                // The sign applies to both the whole and the fraction part.
                if (sign.equals("-")) {
                    whole = -whole;
                    fraction = -fraction;
                }
                if (table == 0) {
                    cosTable[i] = new FloatInt(whole, fraction);
                } else {
                    sinTable[i] = new FloatInt(whole, fraction);
                }
            }
            return;
        } catch (Exception e) {
            // Any failure stops reading and leaves later entries null; the stream is closed in
            // finally, where a null stream's failure is ignored.
            return;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Looks up the 10-degree entry for an angle from 0 to 359, rounding down: 45 reads entry 4 (40
     * degrees), 359 reads entry 35.
     */
    static final FloatInt getSin(int angle) {
        return sinTable[angle / 10];
    }

    static final FloatInt getCos(int angle) {
        return cosTable[angle / 10];
    }

    /**
     * Frees the menu and overlay images and hudTexts before exit.
     */
    static final void releaseMenuImages() {
        releaseImage(3);
        releaseImage(4);
        releaseImage(1);
        releaseImage(23);
        releaseImage(24);
        releaseImage(25);
        releaseImage(26);
        try {
            hudTexts = null;
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Frees whatever the running sub-game loaded, picked by subState; callers then clear subState
     * or reload.
     */
    static final void releaseSubGame() {
        switch (subState) {
            case 1:
                releaseLevel();
                return;
            case 2:
                releaseDuelRound();
                return;
            case 3:
                releaseShootingRound();
                return;
            case 4:
                releaseScrollImages();
                break;
            default:
                break;
        }
    }

    // Vertical offset that centers a font line in a bar of the given height
    static final short textLineWidth(int font, int height) {
        // Odd remainders round up: the bold font in a 22 px bar gives (22 - 8) / 2 = 7, the normal
        // font (22 - 5) / 2 = 8 plus 1 = 9.
        short offset = -1;
        switch (font) {
            case 0:
                offset = (short) ((height - 8) / 2);
                if ((height - 8) % 2 == 1) {
                    offset++;
                }
                break;
            case 1:
            case 2:
                offset = (short) ((height - 5) / 2);
                if ((height - 5) % 2 == 1) {
                    offset++;
                }
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * Draws a 22 px bar at y (image 23, or a box in the panel color when it is missing), optional
     * arrows, and s placed at 0, 120 or 240 by align. Returns the top offset of text in the bar so
     * callers can draw their own labels; an empty s draws only the bar.
     */
    static final short drawTextBar(Graphics graphics, String s, int x, int y, int font, int align, boolean arrows) {
        int barColor = 6489092;
        graphics.setClip(0, 0, 240, 320);
        if (images[23] != null) {
            drawSprite(graphics, 23, 0, y, 0);
        } else {
            graphics.setColor(barColor);
            graphics.fillRect(0, y, 240, 22);
            graphics.setColor(16777215);
            graphics.drawRect(0, y, 239, 22);
        }
        short offset = textLineWidth(font, 22);
        // Arrows use sheet 2 frames 7 and 6, or the characters < and > before sheet 2 is loaded.
        if (arrows) {
            if (images[2] != null) {
                drawSprite(graphics, 2, 0, y - 5, 7);
                drawSprite(graphics, 2, 208, y - 5, 6);
            } else {
                drawText(graphics, "<", 4, y + offset, font, -1, false);
                drawText(graphics, ">", 230, y + offset, font, -1, false);
            }
        }
        if (s.length() > 0) {
            switch (align) {
                case 0:
                    {
                        drawText(graphics, s, 0, y + offset, font, align, false);
                        break;
                    }
                case 1:
                    {
                        drawText(graphics, s, 120, y + offset, font, align, false);
                        break;
                    }
                case 2:
                    {
                        drawText(graphics, s, 240, y + offset, font, align, false);
                        break;
                    }
                default:
                    {
                        drawText(graphics, s, 0, y + offset, font, align, false);
                        break;
                    }
            }
        }
        return offset;
    }

    // Main state machine for menus and loading; called from paint
    public static final void updateGameplay(Graphics graphics, boolean draw) throws Exception {
        // stateTicks stops at 10 here, so per-tick steps 1 to 9 run once and later frames take the
        // default branches.
        if (stateTicks < 10) {
            stateTicks++;
        }
        switch (screenState) {
            // Startup: one loading step per frame so the bar can advance between them.
            case 0:
                switch (stateTicks) {
                    case 1:
                        needsRedraw = true;
                        // Tick 1 creates the slots and loads the bold font strip; tick 2 reads the
                        // text table and the overlay and bar images; tick 3 the normal font.
                        initImages();
                        ensureImage(3);
                        break;
                    case 2:
                        needsRedraw = true;
                        loadTexts();
                        ensureImage(24);
                        ensureImage(25);
                        ensureImage(26);
                        ensureImage(23);
                        break;
                    case 3:
                        ensureImage(4);
                        stateElapsed = 0;
                        needsRedraw = true;
                        break;
                    case 4:
                        needsRedraw = true;
                        break;
                    // Tick 5 shows the splash; tick 6 holds it 2 s, then loads the title and sheet
                    // 2 and reads the save.
                    case 5:
                        ensureImage(0);
                        needsRedraw = true;
                        break;
                    case 6:
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {}
                        releaseImage(0);
                        ensureImage(1);
                        ensureImage(2);
                        menuItems = loadTextList(screenState);
                        // Element 1 is kept as the locked hint and the first two are removed, so
                        // menuItems holds the question and the two answers drawn below.
                        hintText = new String((String) menuItems.elementAt(1));
                        menuItems.removeElementAt(0);
                        menuItems.removeElementAt(0);
                        initSaveSystem();
                        needsRedraw = true;
                        break;
                    case 7:
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {}
                        // Tick 7 holds the title 2 s and moves the cursor to answer 1 (sound off)
                        // as the default.
                        menuCursor = 1;
                        releaseImage(28);
                        releaseImage(30);
                        releaseImage(31);
                        releaseImage(32);
                        releaseImage(0);
                        needsRedraw = true;
                        break;
                    default:
                        // From tick 8 on, confirm with cursor 0 turns sound on and cursor 1 off;
                        // left and right move the cursor.
                        switch (pollKey()) {
                            case -6:
                            case 8:
                                if (menuCursor == 0) {
                                    soundFlags[0] = true;
                                } else {
                                    soundFlags[0] = false;
                                }
                                setState((byte) 1);
                                return;
                            case 2:
                                menuCursor = 0;
                                needsRedraw = true;
                                break;
                            case 5:
                                menuCursor = 1;
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                // Ticks 1 to 4 draw the loading bar in four steps.
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    switch (stateTicks) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            drawLoadingBar(graphics, 4, 0, true);
                            return;
                        case 5:
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 240, 320);
                            drawSprite(graphics, 0, 0, 0, 0);
                            return;
                        case 6:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawSprite(graphics, 1, -1, -1, 0);
                            return;
                        default:
                            {
                                drawBackground(graphics);
                                drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 145, 2, 1, true);
                                if (menuCursor == 0) {
                                    graphics.setColor(6489092);
                                    graphics.fillRect(91, 174, 31, 20);
                                    drawText(graphics, (String) menuItems.elementAt(1), 100, 180, menuCursor == 0 ? 0 : 2, -1,
                                            false);
                                } else {
                                    drawText(graphics, (String) menuItems.elementAt(1), 100, 180, menuCursor == 0 ? 0 : 2, -1,
                                            false);
                                }
                                if (menuCursor == 1) {
                                    graphics.setColor(6489092);
                                    graphics.fillRect(132, 174, 32, 20);
                                    drawText(graphics, (String) menuItems.elementAt(2), 140, 180, menuCursor == 1 ? 0 : 2, -1,
                                            false);
                                    return;
                                }
                                drawText(graphics, (String) menuItems.elementAt(2), 140, 180, menuCursor == 1 ? 0 : 2, -1,
                                        false);
                                return;
                            }
                    }
                }
                break;
            // Main menu. Entries lead to: 0 game mode (2), 1 sound option (9), 2 paged help (7), 3
            // paged text (8), 4 exit prompt (17); back or key 3 also opens the exit prompt.
            case 1:
                if (stateTicks == 1) {
                    // menuItems is null right after setState, so the list and the sound are set up
                    // once per visit.
                    if (menuItems == null) {
                        playSoundEffect(0, 1);
                        ensureImage(1);
                        menuItems = loadTextList(screenState);
                        menuCursor = 0;
                        stepIndex = -1;
                        needsRedraw = true;
                    }
                } else {
                    // stateTicks keeps counting past 10 here: 70 frames after the menu opens or
                    // after waking it, the menu bar hides and only the picture stays, replaying
                    // sound 0 at tick 160; any key then returns to tick 10. Moving the cursor does
                    // not restart the count.
                    if (stateTicks >= 10) {
                        stateTicks++;
                    }
                    if (stateTicks >= 80) {
                        needsRedraw = true;
                        if (stateTicks == 160) {
                            playSoundEffect(0, 1);
                        }
                        if (pollKey() != -10000) {
                            stateTicks = 10;
                        }
                    } else {
                        switch (pollKey()) {
                            case -7:
                            case 51:
                                setState((byte) 17);
                                return;
                            case -6:
                            case 8:
                                playSoundEffect(2, 1);
                                switch (menuCursor) {
                                    case 0:
                                        setState((byte) 2);
                                        return;
                                    case 1:
                                        setState((byte) 9);
                                        return;
                                    case 2:
                                        setState((byte) 7);
                                        return;
                                    case 3:
                                        setState((byte) 8);
                                        return;
                                    case 4:
                                        setState((byte) 17);
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            // Up wraps from the first entry to the last; down wraps back to the
                            // first.
                            case 2:
                                playSoundEffect(1, 1);
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = (byte) (menuItems.size() - 1);
                                }
                                needsRedraw = true;
                                break;
                            case 5:
                                playSoundEffect(1, 1);
                                menuCursor++;
                                if (menuCursor >= menuItems.size()) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawSprite(graphics, 1, -1, -1, 0);
                    if (stateTicks < 80) {
                        drawTextBar(graphics, (String) menuItems.elementAt(menuCursor), 120, 227, 0, 1, true);
                        return;
                    }
                }
                break;
            // Game mode: cursor 0 is the campaign (selectedMode 1), going to the continue prompt
            // when a choice was saved or to the intro pages otherwise; cursor 1 replays a finished
            // mission (selectedMode 0) from the mission list.
            case 2:
                if (stateTicks == 1) {
                    if (menuItems == null) {
                        menuItems = loadTextList(screenState);
                        menuCursor = 0;
                        needsRedraw = true;
                    }
                } else {
                    switch (pollKey()) {
                        case -7:
                            setState((byte) 1);
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            switch (menuCursor) {
                                case 0:
                                    selectedMode = 1;
                                    if (savedChoice != -1) {
                                        setState((byte) 3);
                                        return;
                                    }
                                    setState((byte) 4);
                                    return;
                                case 1:
                                    selectedMode = 0;
                                    setState((byte) 6);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            playSoundEffect(1, 1);
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = (byte) (menuItems.size() - 1);
                            }
                            needsRedraw = true;
                            break;
                        case 5:
                            playSoundEffect(1, 1);
                            menuCursor++;
                            if (menuCursor >= menuItems.size()) {
                                menuCursor = 0;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawSprite(graphics, 1, -1, -1, 0);
                    drawTextBar(graphics, (String) menuItems.elementAt(menuCursor), 120, 227, 0, 1, true);
                    return;
                }
                break;
            // Continue prompt, with continue (cursor 1) as the default. Continue loads the saved
            // choice and mission, capping savedLevel at 5 because finishing the campaign saves 6;
            // new game clears the saved values and shows the intro pages.
            case 3:
                if (stateTicks == 1) {
                    if (menuItems == null) {
                        menuItems = loadTextList(screenState);
                        menuCursor = 1;
                        needsRedraw = true;
                    }
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            returnToPreviousState();
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            if (menuCursor == 0) {
                                loadedCount = 0;
                                savedChoice = -1;
                                savedLevel = 1;
                                setState((byte) 4);
                                return;
                            }
                            selectedIndex = savedChoice;
                            if (savedLevel > 5) {
                                savedLevel = 5;
                            }
                            currentMission = savedLevel;
                            setState((byte) 10);
                            return;
                        case 1:
                        case 2:
                            playSoundEffect(1, 1);
                            menuCursor = 0;
                            needsRedraw = true;
                            break;
                        case 5:
                        case 6:
                            playSoundEffect(1, 1);
                            menuCursor = 1;
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 2, 1, true);
                    if (menuCursor == 0) {
                        drawTextBar(graphics, (String) menuItems.elementAt(1), 120, 96, menuCursor == 0 ? 0 : 2, 1, false);
                    } else {
                        short offset = textLineWidth(0, 22);
                        drawText(graphics, (String) menuItems.elementAt(1), 120, 96 + offset, menuCursor == 0 ? 0 : 2, 1,
                                false);
                    }
                    if (menuCursor == 1) {
                        drawTextBar(graphics, (String) menuItems.elementAt(2), 120, 192, menuCursor == 1 ? 0 : 2, 1, false);
                        return;
                    }
                    short offset = textLineWidth(0, 22);
                    drawText(graphics, (String) menuItems.elementAt(2), 120, 192 + offset, menuCursor == 1 ? 0 : 2, 1, false);
                    return;
                }
                break;
            // Intro pages: each confirm shows the next of elements 1 to size - 1; with 4 elements
            // the pages are 1, 2 and 3, and the third confirm opens choice screen 5.
            case 4:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            setState((byte) 1);
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            menuCursor++;
                            if (menuCursor >= menuItems.size() - 1) {
                                selectedMode = 1;
                                setState((byte) 5);
                                return;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, false);
                    drawPanel(graphics, 68, 240, 0, 240);
                    drawWrappedText(graphics, (String) menuItems.elementAt(menuCursor + 1), 20, 96, 240, 2, 1, false);
                    return;
                }
                break;
            // Choice screen: entries read requirements:title:field:description, the requirements a
            // list of numbers each ending with a comma. A choice is taken only when
            // isStageComplete accepts its requirements.
            case 5:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            returnToPreviousState();
                            return;
                        case -6:
                        case 8:
                            {
                                String entry = (String) menuItems.elementAt(menuCursor + 1);
                                String requirements = entry.substring(0, entry.indexOf(":"));
                                Vector vector = new Vector();
                                // Parsing stops when no further comma is found
                                try {
                                    while (!vector.equals("")) {
                                        vector.addElement(new Integer(Integer.parseInt(requirements.substring(0,
                                                requirements.indexOf(",")))));
                                        requirements = requirements.substring(requirements.indexOf(",") + 1,
                                                requirements.length());
                                    }
                                } catch (Exception e) {}
                                // Campaign mode saves the choice and starts at mission 1; replay
                                // mode keeps the mission picked on screen 6.
                                if (isStageComplete(vector)) {
                                    playSoundEffect(2, 1);
                                    selectedIndex = menuCursor;
                                    if (selectedMode == 1) {
                                        savedChoice = selectedIndex;
                                        savedLevel = 1;
                                        currentMission = savedLevel;
                                    }
                                    setState((byte) 10);
                                    return;
                                }
                                break;
                            }
                        case 2:
                            playSoundEffect(1, 1);
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 0;
                            }
                            needsRedraw = true;
                            break;
                        case 5:
                            playSoundEffect(1, 1);
                            menuCursor++;
                            // With these bounds the cursor stays on entry 0.
                            if (menuCursor >= 1) {
                                menuCursor = 0;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawPanel(graphics, 68, 240, 0, 240);
                    String entry = (String) menuItems.elementAt(menuCursor + 1);
                    String requirements = entry.substring(0, entry.indexOf(":"));
                    String rest = entry.substring(entry.indexOf(":") + 1, entry.length());
                    String title = rest.substring(0, rest.indexOf(":"));
                    String rest2 = rest.substring(rest.indexOf(":") + 1, rest.length());
                    rest2.substring(0, rest2.indexOf(":"));
                    String rest3 = rest2.substring(rest2.indexOf(":") + 1, rest2.length());
                    String description = rest3.substring(0, rest3.length());
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, false);
                    drawText(graphics, title, 10, 96, 0, -1, false);
                    drawSprite(graphics, 2, 207, 96, menuCursor);
                    Vector vector = new Vector();
                    try {
                        while (!vector.equals("")) {
                            vector.addElement(new Integer(Integer.parseInt(requirements.substring(0,
                                    requirements.indexOf(",")))));
                            requirements = requirements.substring(requirements.indexOf(",") + 1, requirements.length());
                        }
                    } catch (Exception e) {}
                    if (isStageComplete(vector)) {
                        drawWrappedText(graphics, description, 20, 192, 240, 2, 1, false);
                        return;
                    }
                    drawText(graphics, hintText, 120, 224, 0, 1, false);
                    return;
                }
                break;
            // Mission list for replay: five entries from element 3 on, each
            // title:subtitle:description. Only missions with a status other than -1 can be picked;
            // they restart at step 0 after the choice screen.
            case 6:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            setState((byte) 1);
                            return;
                        case -6:
                        case 8:
                            if (missionStatus[menuCursor] != -1) {
                                playSoundEffect(2, 1);
                                currentMission = (byte) (menuCursor + 1);
                                stepIndex = -1;
                                selectedMode = 0;
                                setState((byte) 5);
                                return;
                            }
                            break;
                        case 2:
                            playSoundEffect(1, 1);
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 4;
                            }
                            needsRedraw = true;
                            break;
                        case 5:
                            playSoundEffect(1, 1);
                            menuCursor++;
                            if (menuCursor >= 5) {
                                menuCursor = 0;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawPanel(graphics, 68, 240, 0, 240);
                    String entry = (String) menuItems.elementAt(menuCursor + 3);
                    String title = entry.substring(0, entry.indexOf(":"));
                    String rest = entry.substring(entry.indexOf(":") + 1, entry.length());
                    String subtitle = rest.substring(0, rest.indexOf(":"));
                    String rest2 = rest.substring(rest.indexOf(":") + 1, rest.length());
                    String description = rest2.substring(0, rest2.length());
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 2, 1, true);
                    drawText(graphics, title, 5, 96, 0, -1, false);
                    drawText(graphics, subtitle, 5, 128, 0, -1, false);
                    drawSpriteAligned(graphics, 206, 96, menuCursor);
                    // Locked missions show the hint instead of the description.
                    if (missionStatus[menuCursor] == -1) {
                        drawText(graphics, hintText, 120, 224, 0, 1, false);
                        return;
                    }
                    drawWrappedText(graphics, description, 20, 192, 240, 2, 1, false);
                    return;
                }
                break;
            // Paged help: each page is plain wrapped text or a run of parts; after the last page
            // it returns to the screen it came from, such as the pause menu.
            case 7:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            returnToPreviousState();
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            menuCursor++;
                            if (menuCursor >= menuItems.size() - 1) {
                                returnToPreviousState();
                                return;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, false);
                    drawPanel(graphics, 68, 240, 0, 240);
                    String page = (String) menuItems.elementAt(menuCursor + 1);
                    if (page.indexOf("&") == -1) {
                        drawWrappedText(graphics, page, 20, 96, 240, 2, 1, false);
                        return;
                    }
                    // Each part reads "dy%x$text&"; x == -1 wraps the text
                    int top = 96;
                    int partEnd;
                    // Parts stack down from y 96: dy is added first, a wrapped part continues from
                    // the y drawWrappedText returns, and a single line adds 8 px. The part
                    // 10%-1$Hi& wraps Hi starting at y 106.
                    for (; (partEnd = page.indexOf("&")) != -1; page = page.substring(partEnd + 1, page.length())) {
                        top += Integer.parseInt(page.substring(0, page.indexOf("%")));
                        int partX;
                        if ((partX = Integer.parseInt(page.substring(page.indexOf("%") + 1, page.indexOf("$")))) == -1) {
                            top = drawWrappedText(graphics, page.substring(page.indexOf("$") + 1, partEnd), 20, top, 240, 2, 1,
                                    false);
                        } else {
                            drawText(graphics, page.substring(page.indexOf("$") + 1, partEnd), partX, top, 2, -1, false);
                            top += 8;
                        }
                    }
                }
                break;
            // Paged text that ends in the main menu; also shown after the campaign ending.
            case 8:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            setState((byte) 1);
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            menuCursor++;
                            if (menuCursor >= menuItems.size() - 1) {
                                setState((byte) 1);
                                return;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, false);
                    drawPanel(graphics, 68, 240, 0, 240);
                    drawWrappedText(graphics, (String) menuItems.elementAt(menuCursor + 1), 20, 96, 240, 2, 1, false);
                }
                return;
            // Sound option: cursor 0 toggles sound, cursor 1 returns. The flag reaches the store
            // only at the next loader save.
            case 9:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            returnToPreviousState();
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            needsRedraw = true;
                            switch (menuCursor) {
                                case 0:
                                    soundFlags[0] = !soundFlags[0];
                                    return;
                                case 1:
                                    returnToPreviousState();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 1:
                        case 2:
                            playSoundEffect(1, 1);
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 1;
                            }
                            needsRedraw = true;
                            break;
                        case 5:
                        case 6:
                            playSoundEffect(1, 1);
                            menuCursor++;
                            if (menuCursor > 1) {
                                menuCursor = 0;
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    graphics.setColor(6489092);
                    drawPanel(graphics, 68, 240, 0, 240);
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, true);
                    if (menuCursor == 0) {
                        // The selected row gets a bar behind it; drawTextBar with empty text
                        // returns the offset for its label.
                        short offset = drawTextBar(graphics, "", 10, 96, 0, 1, false);
                        drawText(graphics, (String) menuItems.elementAt(3), 10, 96 + offset, menuCursor == 0 ? 0 : 2, -1, false);
                        drawText(graphics, (String) menuItems.elementAt(soundFlags[0] ? 1 : 2), 200, 96 + offset,
                                menuCursor == 0 ? 0 : 2, -1, false);
                    } else {
                        short offset = textLineWidth(0, 22);
                        drawText(graphics, (String) menuItems.elementAt(3), 10, 96 + offset, menuCursor == 0 ? 0 : 2, -1, false);
                        drawText(graphics, (String) menuItems.elementAt(soundFlags[0] ? 1 : 2), 200, 96 + offset,
                                menuCursor == 0 ? 0 : 2, -1, false);
                    }
                    if (menuCursor == 1) {
                        short offset = drawTextBar(graphics, "", 10, 192, 0, 1, false);
                        drawText(graphics, (String) menuItems.elementAt(4), 10, 192 + offset, menuCursor == 1 ? 0 : 2, -1,
                                false);
                        return;
                    }
                    short offset = textLineWidth(0, 22);
                    drawText(graphics, (String) menuItems.elementAt(4), 10, 192 + offset, menuCursor == 1 ? 0 : 2, -1, false);
                    return;
                }
                break;
            // Mission loader. Ticks 1 to 4 are shared; from tick 5 the sub-game chosen by
            // updateMenu loads and takes over drawing.
            case 10:
                switch (stateTicks) {
                    case 1:
                        resetProgressBar();
                        needsRedraw = true;
                        break;
                    case 2:
                        {
                            releaseImage(1);
                            if (hudTexts == null) {
                                hudTexts = loadTextList(screenState);
                            }
                            // setState leaves menuCursor at 0, so element 10 is read. It lists
                            // numbered names such as 1:A:2:B:3:C; the name runs from n: to :n+1:,
                            // so mission 2 gives B.
                            String names = (String) hudTexts.elementAt(menuCursor + 10);
                            String prefix = currentMission + ":";
                            missionName = names.substring(names.indexOf(prefix) + prefix.length(),
                                    names.indexOf(":" + (currentMission + 1) + ":"));
                            break;
                        }
                    case 3:
                        // The save runs before updateMenu advances; savedLevel is the mission, not
                        // the step, so a continue restarts that mission from its beginning.
                        saveRecord(1);
                        saveRecord(2);
                        needsRedraw = true;
                        break;
                    case 4:
                        saveRecord(3);
                        saveRecord(4);
                        // Only after saving does updateMenu(true) pick the next step and its
                        // subState.
                        updateMenu(true);
                        needsRedraw = true;
                        break;
                    default:
                        // Tick 5 onward belongs to the sub-game, which draws its own loading
                        // screen, so this state's draw below is skipped.
                        switch (subState) {
                            case 1:
                                updateRound(graphics, draw);
                                return;
                            case 2:
                                updateDuelRound(graphics, draw);
                                return;
                            case 3:
                                updateDianaRound(graphics, draw);
                                return;
                            case 4:
                                updateMenuText(graphics, draw);
                                break;
                            default:
                                break;
                        }
                        return;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawLoadingBar(graphics, 8, 0, true);
                    if (stateTicks > 1) {
                        drawTextBar(graphics, currentMission + ":" + missionName, 5, 64, 2, -1, false);
                        drawSpriteAligned(graphics, 207, 54, currentMission - 1);
                        return;
                    }
                }
                break;
            // Intro, play and result screens are run entirely by the sub-game.
            case 11:
            case 12:
            case 13:
                switch (subState) {
                    case 1:
                        updateRound(graphics, draw);
                        break;
                    case 2:
                        updateDuelRound(graphics, draw);
                        break;
                    case 3:
                        updateDianaRound(graphics, draw);
                        break;
                    case 4:
                        updateMenuText(graphics, draw);
                        break;
                    default:
                        break;
                }
                return;
            // Campaign mission complete: confirm saves the choice, moves to the next mission and
            // loads it, or after mission 5 shows the ending. Element 2 + (currentMission - 1) / 2
            // picks one text for missions 1-2, one for 3-4 and one for 5.
            case 14:
                switch (stateTicks) {
                    case 1:
                        needsRedraw = true;
                        break;
                    case 2:
                        menuItems = loadTextList(screenState);
                        needsRedraw = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case 8:
                                playSoundEffect(2, 1);
                                savedChoice = selectedIndex;
                                currentMission++;
                                stepIndex = -1;
                                savedLevel = currentMission;
                                if (currentMission > 5) {
                                    setState((byte) 16);
                                    return;
                                }
                                setState((byte) 10);
                                return;
                            default:
                                break;
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    graphics.setColor(6489092);
                    drawPanel(graphics, 68, 240, 0, 240);
                    if (stateTicks > 1) {
                        drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, false);
                        drawText(graphics, menuItems.elementAt(1) + " " + menuItems.elementAt(2 + (currentMission - 1) / 2),
                                120, 192, 2, 1, false);
                        drawSprite(graphics, 2, 104, 128, selectedIndex);
                        return;
                    }
                }
                break;
            // Pause menu with labels hudTexts[menuCursor + 4]. The cursor skips entry 1 in both
            // directions, so the entries reached are resume, help, sound, quit to menu and exit.
            case 15:
                switch (pollKey()) {
                    case -6:
                    case 8:
                        playSoundEffect(2, 1);
                        switch (menuCursor) {
                            case 0:
                                needsRedraw = true;
                                // Resume sets the full-redraw flag of the sub-game that was
                                // running before returning to play.
                                switch (subState) {
                                    case 1:
                                        level.redrawAll = 1;
                                        break;
                                    case 2:
                                        redrawScene = 1;
                                        break;
                                    case 3:
                                        redrawHud = 1;
                                        break;
                                    default:
                                        break;
                                }
                                clearKeys();
                                setState((byte) 12);
                                return;
                            case 1:
                                releaseSubGame();
                                setState((byte) 10);
                                return;
                            // Help and sound come back here through returnToPreviousState, since
                            // the pause menu is their previous state.
                            case 2:
                                setState((byte) 7);
                                return;
                            case 3:
                                setState((byte) 9);
                                return;
                            // Quit frees the sub-game and clears subState so paint stops drawing
                            // it.
                            case 4:
                                releaseSubGame();
                                setState((byte) 1);
                                subState = 0;
                                return;
                            case 5:
                                setState((byte) 17);
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        needsRedraw = true;
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                        if (menuCursor == 1) {
                            menuCursor = 0;
                        }
                        playSoundEffect(1, 1);
                        break;
                    case 5:
                        needsRedraw = true;
                        menuCursor++;
                        if (menuCursor >= 6) {
                            menuCursor = 0;
                        }
                        if (menuCursor == 1) {
                            menuCursor = 2;
                        }
                        playSoundEffect(1, 1);
                        break;
                    default:
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawTextBar(graphics, (String) hudTexts.elementAt(menuCursor + 4), 120, 163, 0, 1, true);
                    return;
                }
                break;
            // Campaign ending: counts ticks past 10 like the main menu, saves at ticks 3 and 4,
            // then waits for confirm and shows screen 8.
            case 16:
                if (stateTicks >= 10) {
                    stateTicks++;
                }
                switch (stateTicks) {
                    case 1:
                        menuItems = loadTextList(screenState);
                        resetProgressBar();
                        needsRedraw = true;
                        break;
                    case 2:
                        needsRedraw = true;
                        break;
                    case 3:
                        saveRecord(1);
                        saveRecord(2);
                        needsRedraw = true;
                        break;
                    case 4:
                        saveRecord(3);
                        saveRecord(4);
                        needsRedraw = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case 8:
                                setState((byte) 8);
                                return;
                            default:
                                break;
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    switch (stateTicks) {
                        case 1:
                        case 2:
                        case 3:
                            drawLoadingBar(graphics, 4, 0, true);
                            return;
                        default:
                            {
                                drawBackground(graphics);
                                drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 0, 0, 1, false);
                                graphics.setColor(6489092);
                                graphics.fillRect(2, 100, 236, 216);
                                drawWrappedText(graphics, (String) menuItems.elementAt(1), 20, 128, 240, 2, 1, false);
                                return;
                            }
                    }
                }
                break;
            // Exit prompt. Yes frees resources and sets screenState to -1 directly, which ends the
            // run loop; no returns to the previous screen.
            case 17:
                if (stateTicks == 1) {
                    menuItems = loadTextList(screenState);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -7:
                        case 51:
                            returnToPreviousState();
                            return;
                        case -6:
                        case 8:
                            playSoundEffect(2, 1);
                            if (menuCursor == 0) {
                                releaseMenuImages();
                                releaseSubGame();
                                subState = 0;
                                screenState = -1;
                                return;
                            }
                            returnToPreviousState();
                            return;
                        case 2:
                            playSoundEffect(1, 1);
                            menuCursor = 0;
                            needsRedraw = true;
                            break;
                        case 5:
                            playSoundEffect(1, 1);
                            menuCursor = 1;
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawBackground(graphics);
                    drawTextBar(graphics, (String) menuItems.elementAt(0), 120, 140, 0, 1, true);
                    if (menuCursor == 0) {
                        graphics.setColor(6489092);
                        graphics.fillRect(91, 174, 31, 20);
                        drawText(graphics, (String) menuItems.elementAt(1), 100, 180, menuCursor == 0 ? 0 : 2, -1, false);
                    } else {
                        drawText(graphics, (String) menuItems.elementAt(1), 100, 180, menuCursor == 0 ? 0 : 2, -1, false);
                    }
                    if (menuCursor == 1) {
                        graphics.setColor(6489092);
                        graphics.fillRect(132, 174, 32, 20);
                        drawText(graphics, (String) menuItems.elementAt(2), 140, 180, menuCursor == 1 ? 0 : 2, -1, false);
                        return;
                    }
                    drawText(graphics, (String) menuItems.elementAt(2), 140, 180, menuCursor == 1 ? 0 : 2, -1, false);
                    return;
                }
                break;
            // Game over picture after a lost duel match; confirm goes back to the main menu.
            case 18:
                if (stateTicks == 1) {
                    releaseSubGame();
                    System.gc();
                    ensureImage(27);
                    needsRedraw = true;
                } else {
                    switch (pollKey()) {
                        case -6:
                        case 8:
                            releaseImage(27);
                            setState((byte) 1);
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    drawSprite(graphics, 27, 0, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a runner closer than radius is affected. runner.speed stays within 0..runner.topSpeed,
     * while runner.resistance is changed without a limit. Returns true on a hit.
     */
    static final boolean applyHit(cRunner runner, Point2D point, int radius, int speedDelta, int resistanceDelta) {
        // Sound 10 plays when a type 1 runner's resistance becomes exactly 0, otherwise sound 6
        // when the hit runner is the player; e.g. speedDelta -3 on a runner at speed 2 leaves
        // speed 0.
        if (runner.position.distanceTo(point.x, point.y) < radius) {
            runner.speed += speedDelta;
            runner.resistance += resistanceDelta;
            if (runner.speed < 0) {
                runner.speed = 0;
            }
            if (runner.speed > runner.topSpeed) {
                runner.speed = (short) runner.topSpeed;
            }
            if (runner.resistance == 0 && runner.type == 1) {
                playSoundEffect(10, 1);
            } else if (playerRunner.index == runner.index) {
                playSoundEffect(6, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Stops at the first runner hit. skipIndex excludes one runner, and runners with resistance at 0 or
     * below are passed over.
     */
    static final boolean hitAnyRunner(int skipIndex, Point2D point, int radius, int speedDelta, int resistanceDelta) {
        for (int i = 0; i < runners.length; i++) {
            cRunner runner;
            if (skipIndex != i && (runner = runners[i]).resistance > 0 && applyHit(runner, point, radius, speedDelta, resistanceDelta)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees each runner and drops the array; a null slot throws inside its try and is passed over.
     */
    static final void releaseRunners() {
        for (int i = 0; i < runners.length; i++) {
            try {
                runners[i].free();
                runners[i] = null;
            } catch (Exception e) {}
        }
        try {
            runners = null;
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Frees everything the chase loaded: off-screen images, map, cars, car sheets 5 to 10, trig
     * tables and target, and puts levelIndex back to 0.
     */
    static final void releaseLevel() {
        try {
            frameImage = null;
        } catch (Exception e) {}
        try {
            gameGraphics = null;
        } catch (Exception e) {}
        try {
            backImage = null;
        } catch (Exception e) {}
        try {
            backGraphics = null;
        } catch (Exception e) {}
        try {
            level.free();
        } catch (Exception e) {}
        try {
            level = null;
        } catch (Exception e) {}
        releaseRunners();
        releaseImage(5);
        releaseImage(6);
        releaseImage(7);
        releaseImage(8);
        releaseImage(9);
        releaseImage(10);
        try {
            cosTable = null;
        } catch (Exception e) {}
        try {
            sinTable = null;
        } catch (Exception e) {}
        levelIndex = 0;
        try {
            targetPoint = null;
        } catch (Exception e) {}
        System.gc();
    }

    // City chase round
    static final void updateRound(Graphics graphics, boolean draw) throws Exception {
        switch (screenState) {
            // Loader ticks 5 to 9 build the chase; from tick 9 it waits for confirm to start the
            // fly-over.
            case 10:
                switch (stateTicks) {
                    case 5:
                        // Two full-screen off-screen images; frameImage starts black.
                        frameImage = Image.createImage(240, 320);
                        gameGraphics = frameImage.getGraphics();
                        backImage = Image.createImage(240, 320);
                        backGraphics = backImage.getGraphics();
                        gameGraphics.setColor(0);
                        gameGraphics.fillRect(0, 0, 240, 320);
                        needsRedraw = true;
                        return;
                    case 6:
                        ensureImage(5);
                        ensureImage(10);
                        cosTable = new FloatInt[36];
                        sinTable = new FloatInt[36];
                        loadCoefficients(0, "/res/cos.txt");
                        loadCoefficients(1, "/res/sin.txt");
                        needsRedraw = true;
                        return;
                    case 7:
                        // Map first, then the legs of this mission step from
                        // /res/mission<m>_<step>.bin; sheets 8/9 and 6/7 load only if some leg has
                        // gunmen or rammers.
                        level = new cWorld(10, 1);
                        level.loadMap("/res/level_city.bin");
                        level.loadLegs("/res/mission" + currentMission + "_" + stepIndex + ".bin");
                        for (int i = 0; i < level.legs.length; i++) {
                            if (level.legs[i].gunmen.length > 0) {
                                ensureImage(8);
                                ensureImage(9);
                            }
                            if (level.legs[i].rammers.length > 0) {
                                ensureImage(6);
                                ensureImage(7);
                            }
                        }
                        // Re-entry after a leg skips to tick 8, so the steps above run once per
                        // mission step.
                        levelIndex = 0;
                        needsRedraw = true;
                        return;
                    case 8:
                        {
                            // Slot 0 is the player, followed by level.legs[levelIndex].rammers and then
                            // .gunmen, so the array size is the sum plus one.
                            runners = new cRunner[level.legs[levelIndex].rammers.length + level.legs[levelIndex].gunmen.length + 1];
                            int runnerIndex = 0;
                            // Start heading and seconds allowed default to 270 and 60. Mission 1
                            // varies them by leg, the others by step: mission 3 step 1 starts at
                            // heading 90 with 90 s.
                            int heading = 270;
                            timeLimit = 60;
                            switch (currentMission) {
                                case 1:
                                    switch (levelIndex) {
                                        case 0:
                                            heading = 0;
                                            timeLimit = 90;
                                            break;
                                        case 1:
                                            heading = 90;
                                            timeLimit = 120;
                                            break;
                                        default:
                                            heading = 270;
                                            timeLimit = 120;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (stepIndex) {
                                        case 1:
                                            heading = 0;
                                            timeLimit = 90;
                                            break;
                                        case 3:
                                            heading = 270;
                                            timeLimit = 90;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (stepIndex) {
                                        case 1:
                                            heading = 90;
                                            timeLimit = 90;
                                            break;
                                        case 3:
                                            heading = 0;
                                            timeLimit = 90;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (stepIndex) {
                                        case 1:
                                            heading = 90;
                                            timeLimit = 90;
                                            break;
                                        case 3:
                                            heading = 270;
                                            timeLimit = 90;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (stepIndex) {
                                        case 1:
                                            heading = 180;
                                            timeLimit = 90;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The player car gets type 0, rammers type 1 and gunmen type 2, each
                            // numbered by its slot; the camera starts on the player.
                            runners[0] = new cRunner(0, (byte) 0, level.legs[levelIndex].start, heading, (byte) 8, (byte) 7);
                            runnerIndex++;
                            playerRunner = runners[0];
                            moveCamera(playerRunner.position.x, playerRunner.position.y);
                            for (int i = 0; i < level.legs[levelIndex].rammers.length; i++) {
                                runners[runnerIndex] = new cRunner(runnerIndex, (byte) 1, level.legs[levelIndex].rammers[i], 0, (byte) 9,
                                        (byte) 8);
                                runnerIndex++;
                            }
                            for (int i = 0; i < level.legs[levelIndex].gunmen.length; i++) {
                                runners[runnerIndex] = new cRunner(runnerIndex, (byte) 2, level.legs[levelIndex].gunmen[i], 0, (byte) 7,
                                        (byte) 5);
                                runnerIndex++;
                            }
                            targetPoint = level.legs[levelIndex].target;
                            needsRedraw = true;
                            return;
                        }
                    case 9:
                        needsRedraw = true;
                        return;
                    default:
                        // Ticks above 8 wait for confirm; dianaCount starts at 0 as the first
                        // fly-over waypoint.
                        if (stateTicks > 8) {
                            switch (pollKey()) {
                                case -6:
                                case 8:
                                    level.redrawAll = 1;
                                    dianaCount = 0;
                                    redrawScene = 0;
                                    setState((byte) 11);
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                }
            case 11:
                {
                    // Camera fly-over along the waypoints before the chase starts
                    int waypointX = level.legs[levelIndex].waypoints[dianaCount].x;
                    int waypointY = level.legs[levelIndex].waypoints[dianaCount].y;
                    int direction = -1;
                    // Later tests win, so horizontal moves take priority over vertical ones; -1
                    // means the camera is on the waypoint or blocked by the limits.
                    if (camera.y < waypointY && camera.y < level.cameraMaxY) {
                        direction = 2;
                    }
                    if (camera.y > waypointY && camera.y > level.cameraMinY) {
                        direction = 1;
                    }
                    if (camera.x > waypointX && camera.x > level.cameraMinX) {
                        direction = 4;
                    }
                    if (camera.x < waypointX && camera.x < level.cameraMaxX) {
                        direction = 3;
                    }
                    // Clamps the camera to the level limits, then steps it 5 px toward the
                    // waypoint.
                    moveCamera(camera.x, camera.y);
                    camera.move(direction, 5);
                    // Within 10 px each axis snaps onto the waypoint.
                    if (Math.abs(camera.y - waypointY) < 10) {
                        camera.y = waypointY;
                    }
                    if (Math.abs(camera.x - waypointX) < 10) {
                        camera.x = waypointX;
                    }
                    // A waypoint counts as done when reached, when the camera sits on a limit
                    // corner, or when no direction applies.
                    if (camera.distanceTo(waypointX, waypointY) < 10 || isAtCameraCorner(camera.x, camera.y) || direction == -1) {
                        dianaCount++;
                    }
                    lastKey = pollKey();
                    // Confirm skips the fly-over; either way play starts with the camera on the
                    // player and the clock at 0.
                    if (lastKey == 8 || lastKey == -6 || dianaCount >= level.legs[levelIndex].waypoints.length) {
                        moveCamera(playerRunner.position.x, playerRunner.position.y);
                        level.redrawAll = 1;
                        clearKeys();
                        elapsedSeconds = 0;
                        setState((byte) 12);
                        playSoundEffect(5, 1);
                    }
                    // Keeps the waypoint index inside the array.
                    dianaCount %= level.legs[levelIndex].waypoints.length;
                    level.draw();
                    redrawScene = 1;
                    return;
                }
            case 12:
                // lastKey -6 opens the pause menu.
                if (lastKey == -6) {
                    needsRedraw = true;
                    redrawScene = 0;
                    setState((byte) 15);
                    clearKeys();
                    return;
                }
                // The player car gets the held key; the other cars get -10000, meaning no key.
                playerRunner.update(lastKey);
                for (int i = 1; i < runners.length; i++) {
                    runners[i].update(-10000);
                }
                // End checks run in order: wreck, time out, target reached. Arriving on the frame
                // the time runs out counts as a failure; timeLimit < elapsedSeconds still lets the
                // last full second play.
                if (playerRunner.resistance <= 0 && playerRunner.wreckFrames >= 20) {
                    playerRunner.speed = 0;
                    level.redrawAll = 1;
                    setState((byte) 13);
                    playSoundEffect(4, 1);
                    return;
                }
                if (timeLimit < elapsedSeconds) {
                    playerRunner.speed = 0;
                    level.redrawAll = 1;
                    setState((byte) 13);
                    playSoundEffect(4, 1);
                    return;
                }
                if (targetPoint.distanceTo(playerRunner.position.x, playerRunner.position.y) < 20) {
                    playerRunner.speed = 0;
                    level.redrawAll = 1;
                    setState((byte) 13);
                    playSoundEffect(3, 1);
                    return;
                }
                level.draw();
                redrawScene = 1;
                return;
            case 13:
                switch (stateTicks) {
                    case 1:
                        needsRedraw = true;
                        // Keys queued during play were never read: none of them confirms here.
                        clearKeys();
                        break;
                    default:
                        lastKey = pollKey();
                        if (lastKey != 8 && lastKey != -6) {
                            break;
                        }
                        playSoundEffect(2, 1);
                        // Success needs resistance above 0 and time left; reaching the target then
                        // moves to the next leg or, after the last leg, ends the step through
                        // updateMenu(false).
                        if (playerRunner.resistance > 0 && timeLimit >= elapsedSeconds) {
                            if (targetPoint.distanceTo(playerRunner.position.x, playerRunner.position.y) < 20) {
                                // Next leg: the loader re-enters at tick 8 (stateTicks 7 plus the
                                // next increment), keeping map and images and rebuilding the cars
                                // for the new levelIndex.
                                levelIndex++;
                                if (levelIndex < level.legs.length) {
                                    releaseRunners();
                                    setState((byte) 10);
                                    progressX = 6 * (progressWidth / 8);
                                    stateTicks = 7;
                                    return;
                                }
                                updateMenu(false);
                                releaseLevel();
                                // subState 0 keeps paint from drawing the freed map and cars.
                                subState = 0;
                            }
                            return;
                        }
                        // Failure retries the same leg the same way, with levelIndex unchanged.
                        releaseRunners();
                        setState((byte) 10);
                        progressX = 6 * (progressWidth / 8);
                        stateTicks = 7;
                        return;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    level.redrawAll = 1;
                    level.draw();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes the player's duel state and restarts its timer.
     */
    static final void setPlayerState(byte state) {
        stateElapsed = 0;
        playerState = state;
    }

    // Player side of the duel
    static final void tickPlayerState() {
        // Runs once per play frame before tickPhase; stateElapsed counts ms in the current state
        // and the gauge refills by 1 per frame up to 50.
        stateElapsed += frameDeltaMs;
        if (gauge < 50) {
            gauge++;
        }
        switch (playerState) {
            case 0:
            case 1:
                // An empty gauge forces state 8 until it refills past 49. A wind-up at gauge 15
                // leaves -5; the next refill gives -4, still below 0, so the player waits about 54
                // frames.
                if (gauge < 0) {
                    setPlayerState((byte) 8);
                    return;
                }
                // Moves need more than 200 ms in the current state: left steps aside to state 5
                // and right to 6 for 5 gauge each; up or fire winds up a strike (state 2) for 20.
                if (lastKey == 2 && stateElapsed > 200) {
                    gauge -= 5;
                    setPlayerState((byte) 5);
                    return;
                }
                if (lastKey == 5 && stateElapsed > 200) {
                    gauge -= 5;
                    setPlayerState((byte) 6);
                    return;
                }
                if (lastKey != 1 && lastKey != 8 || stateElapsed <= 200) {
                    // Idle swaps between frames 0 and 1 every 500 ms.
                    if (stateElapsed > 500) {
                        playerState = (byte) ((playerState + 1) % 2);
                        stateElapsed = 0;
                        return;
                    }
                    break;
                }
                gauge -= 20;
                setPlayerState((byte) 2);
                return;
            case 2:
                if (stateElapsed > 200) {
                    setPlayerState((byte) 3);
                    return;
                }
                break;
            case 3:
                // The strike lasts 300 ms. It lands once, on a frame the opponent is idle: enemyHp
                // drops by cooldown and the opponent goes to phase 7, which ends further hits from
                // this strike.
                if (stateElapsed > 300) {
                    setPlayerState((byte) 0);
                    return;
                }
                if (phase != 0 && phase != 1) {
                    break;
                }
                enemyHp -= cooldown;
                redrawHud = 1;
                playSoundEffect(8, 1);
                setPhase((byte) 7);
                return;
            case 5:
            case 6:
                // A side step lasts 1500 ms.
                if (stateElapsed > 1500) {
                    setPlayerState((byte) 0);
                    return;
                }
                break;
            case 7:
                // Hurt lasts 1000 ms, then down (9) if out of hit points, else idle; down becomes
                // state 10, the lost round, after another 1000 ms.
                if (stateElapsed > 1000 && playerHp <= 0) {
                    setPlayerState((byte) 9);
                    return;
                }
                if (stateElapsed > 1000 && playerHp > 0) {
                    setPlayerState((byte) 0);
                    return;
                }
                break;
            case 8:
                if (gauge > 49) {
                    setPlayerState((byte) 0);
                    return;
                }
                break;
            case 9:
                if (stateElapsed > 1000) {
                    setPlayerState((byte) 10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes the opponent phase and restarts phaseTime; the timer changes below depend on the
     * phase being left.
     */
    static final void setPhase(byte newPhase) {
        // Leaving the strike (3) resets both opponent timers, so the next attack waits the full
        // windUpDelay.
        if (phase == 3 && newPhase != phase) {
            windUpTimer = 0;
            blockTimer = 0;
        }
        // A wind-up (2) that does not become a strike is retried 200 ms later, and blockTimer is
        // set so a block is available at once.
        if (phase == 2 && newPhase != 3) {
            windUpTimer = windUpDelay - 200;
            blockTimer = blockDelay;
        }
        phaseTime = 0;
        phase = newPhase;
    }

    // Opponent side of the duel
    static final void tickPhase() {
        phaseTime += frameDeltaMs;
        windUpTimer += frameDeltaMs;
        blockTimer += frameDeltaMs;
        switch (phase) {
            case 0:
            case 1:
                // An idle opponent starts a wind-up after windUpDelay ms. While the player is
                // striking, it blocks once blockTimer passes blockDelay.
                if (windUpTimer > windUpDelay) {
                    phaseTime = 0;
                    setPhase((byte) 2);
                    return;
                }
                if (playerState == 3 && blockTimer > blockDelay) {
                    setPhase((byte) 4);
                    return;
                }
                // Idle frames alternate every swapDelay ms.
                if (phaseTime > swapDelay) {
                    phase = (byte) ((phase + 1) % 2);
                    phaseTime = 0;
                    return;
                }
                break;
            case 2:
                // A player strike during the wind-up makes the opponent block, which also cancels
                // this wind-up.
                if (playerState == 3) {
                    setPhase((byte) 4);
                    return;
                }
                // Otherwise the wind-up becomes a strike after windUpTimeout, the time the player
                // has to step aside.
                if (phaseTime > windUpTimeout) {
                    setPhase((byte) 3);
                    return;
                }
                break;
            case 3:
                // A strike lasts strikeTimeout ms.
                if (phaseTime > strikeTimeout) {
                    setPhase((byte) 0);
                    return;
                }
                // The strike hits unless the player is dodging (5 or 6), hurt or down. Each hit
                // costs enemyDamage points.
                if (playerState != 0 && playerState != 1 && playerState != 2 && playerState != 8) {
                    break;
                }
                playerHp -= enemyDamage;
                redrawHud = 1;
                playSoundEffect(8, 1);
                setPlayerState((byte) 7);
                return;
            case 4:
                // A block lasts blockTimeout ms.
                if (phaseTime > blockTimeout) {
                    setPhase((byte) 0);
                    return;
                }
                break;
            case 7:
                // An opponent at 0 hit points goes down (9), and phase 10 after downTimeout ends
                // the round as a win.
                if (phaseTime > fallTimeout && enemyHp <= 0) {
                    setPhase((byte) 9);
                    return;
                }
                if (phaseTime > hurtTimeout && enemyHp > 0) {
                    setPhase((byte) 0);
                    return;
                }
                break;
            case 9:
                if (phaseTime > downTimeout) {
                    setPhase((byte) 10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a duel round: player 50 hit points and full gauge, strike damage 5, block ready at
     * once (blockTimer 10000), opponent values by difficulty 0 to 3. At difficulty 0 the opponent
     * has 50 hit points, so ten landed strikes win, and first winds up after 5 s; at difficulty 3
     * it has 100 and winds up every 3 s. Other values leave the opponent fields as they were.
     */
    static final void resetPhaseLevel(int difficulty) {
        playerState = 0;
        stateElapsed = 0;
        playerHp = 50;
        gauge = 50;
        cooldown = 5;
        blockTimer = 10000;
        phase = 0;
        phaseTime = 0;
        windUpTimer = 0;
        hurtTimeout = 500;
        blockTimeout = 500;
        strikeTimeout = 1000;
        fallTimeout = 1000;
        downTimeout = 1000;
        switch (difficulty) {
            case 0:
                enemyHp = 50;
                enemyDamage = 5;
                swapDelay = 1000;
                windUpDelay = 5000;
                windUpTimeout = 1400;
                blockDelay = 2500;
                break;
            case 1:
                enemyHp = 70;
                enemyDamage = 8;
                swapDelay = 800;
                windUpDelay = 5000;
                windUpTimeout = 1000;
                blockDelay = 2000;
                break;
            case 2:
                enemyHp = 90;
                enemyDamage = 12;
                swapDelay = 600;
                windUpDelay = 4000;
                windUpTimeout = 800;
                blockDelay = 1600;
                break;
            case 3:
                enemyHp = 100;
                enemyDamage = 16;
                swapDelay = 500;
                windUpDelay = 3000;
                windUpTimeout = 500;
                blockDelay = 2000;
                break;
            default:
                break;
        }
        playerMaxHp = playerHp;
        enemyMaxHp = enemyHp;
    }

    /**
     * Frees the duel images and zeroes every duel field, including hudHeight back to -1 so the
     * next background recomputes it.
     */
    static final void releaseDuelRound() {
        releaseImage(backgroundImageId);
        releaseImage(13);
        releaseImage(levelImageId);
        levelImageId = 0;
        phase = 0;
        phaseTime = 0;
        windUpTimer = 0;
        blockTimer = 0;
        enemyHp = 0;
        enemyMaxHp = 0;
        enemyDamage = 0;
        hudHeight = -1;
        backgroundImageId = 0;
        frameDeltaMs = 0L;
        levelIndex = 0;
        lastOutcome = 0;
        successCount = 0;
        failCount = 0;
        playerState = 0;
        stateElapsed = 0;
        playerHp = 0;
        playerMaxHp = 0;
        gauge = 0;
        cooldown = 0;
    }

    /**
     * Repaints the top strip only when redrawScene or redrawHud is set: the player's icon and
     * health bar on the left, the opponent's icon and bar on the right. Bars scale to 78 px: 25 of
     * 50 hit points fill 25 * 78 / 50 - 3 = 36 px; at 0 the width is negative and nothing is
     * filled.
     */
    static final void drawHudTopBar(Graphics graphics) {
        if (redrawScene == 1 || redrawHud == 1) {
            redrawHud = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, hudHeight);
            drawSprite(graphics, 2, 2, (hudHeight >> 1) - 16, selectedIndex);
            if (levelImageId == 14) {
                drawSprite(graphics, 2, 122, (hudHeight >> 1) - 16, 1);
            } else {
                drawSprite(graphics, 2, 122, (hudHeight >> 1) - 16, 2);
            }
            graphics.setColor(16711680);
            graphics.drawRect(36, 2, 78, hudHeight - 4);
            graphics.fillRect(38, 4, playerHp * 78 / playerMaxHp - 3, hudHeight - 7);
            graphics.setColor(16711680);
            graphics.drawRect(158, 2, 78, hudHeight - 4);
            graphics.fillRect(160, 4, enemyHp * 78 / enemyMaxHp - 3, hudHeight - 7);
        }
        redrawScene = 0;
    }

    /**
     * Draws a whole duel frame: HUD strip, background, clock (90 - elapsedSeconds during play),
     * the opponent figure for its phase and then the player figure for its state, so the player is
     * drawn in front. Side steps shift the player to x 100 or 140.
     */
    static final void drawHud(Graphics graphics) {
        drawHudTopBar(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, hudHeight, 240, 320 - hudHeight);
        drawSprite(graphics, backgroundImageId, 0, 0, 0);
        if (screenState == 12) {
            graphics.setColor(0);
            graphics.fillRect(110, hudHeight, 20, 10);
            drawText(graphics, String.valueOf(90 - elapsedSeconds), 120, hudHeight + 2, 2, 1, false);
        }
        switch (phase) {
            case 0:
                drawSprite(graphics, levelImageId, 120, 210, 0);
                break;
            case 1:
                drawSprite(graphics, levelImageId, 120, 210, 1);
                break;
            case 2:
                drawSprite(graphics, levelImageId, 120, 210, 2);
                break;
            case 3:
                drawSprite(graphics, levelImageId, 120, 215, 3);
                break;
            case 4:
                drawSprite(graphics, levelImageId, 120, 210, 5);
                break;
            case 7:
                drawSprite(graphics, levelImageId, 120, 205, 4);
                break;
            case 9:
            case 10:
                drawSprite(graphics, levelImageId, 120, 200, 6);
                break;
            default:
                break;
        }
        switch (playerState) {
            case 0:
                drawSprite(graphics, 13, 120, 230, 0);
                return;
            case 1:
                drawSprite(graphics, 13, 120, 230, 1);
                return;
            case 2:
                drawSprite(graphics, 13, 120, 230, 0);
                return;
            case 3:
                drawSprite(graphics, 13, 120, 220, 5);
                return;
            case 5:
                drawSprite(graphics, 13, 100, 230, 2);
                return;
            case 6:
                drawSprite(graphics, 13, 140, 230, 3);
                return;
            case 7:
                drawSprite(graphics, 13, 120, 240, 4);
                return;
            case 8:
                drawSprite(graphics, 13, 120, 234, 6);
                return;
            case 9:
            case 10:
                drawSprite(graphics, 13, 120, 236, 7);
                break;
            default:
                break;
        }
    }

    // Duel round
    static final void updateDuelRound(Graphics graphics, boolean draw) throws Exception {
        switch (screenState) {
            case 10:
                switch (stateTicks) {
                    case 5:
                        needsRedraw = true;
                        break;
                    // Mission 2 uses background 11 and opponent 14, other missions 12 and 15.
                    // Round, outcome and win/loss counts reset here, once per match.
                    case 6:
                        if (currentMission == 2) {
                            backgroundImageId = 11;
                            levelImageId = 14;
                        } else {
                            backgroundImageId = 12;
                            levelImageId = 15;
                        }
                        ensureImage(backgroundImageId);
                        ensureImage(13);
                        ensureImage(levelImageId);
                        levelIndex = 0;
                        lastOutcome = -1;
                        successCount = 0;
                        failCount = 0;
                        redrawScene = 1;
                        needsRedraw = true;
                        break;
                    case 7:
                        needsRedraw = true;
                        break;
                    // Round difficulty: mission 2 rounds 1 to 3 use 0, 1, 1; mission 4 uses 2, 3,
                    // 3.
                    case 8:
                        switch (currentMission) {
                            case 2:
                                switch (levelIndex) {
                                    case 0:
                                        resetPhaseLevel(0);
                                        break;
                                    case 1:
                                        resetPhaseLevel(1);
                                        break;
                                    case 2:
                                        resetPhaseLevel(1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (levelIndex) {
                                    case 0:
                                        resetPhaseLevel(2);
                                        break;
                                    case 1:
                                        resetPhaseLevel(3);
                                        break;
                                    case 2:
                                        resetPhaseLevel(3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        needsRedraw = true;
                        break;
                    case 9:
                        needsRedraw = true;
                        break;
                    default:
                        // Later rounds go straight to the countdown; the first waits for confirm
                        // over the intro text.
                        if (levelIndex > 0) {
                            clearKeys();
                            elapsedSeconds = 0;
                            setState((byte) 11);
                            return;
                        }
                        if (stateTicks > 8) {
                            switch (pollKey()) {
                                case -6:
                                case 8:
                                    clearKeys();
                                    elapsedSeconds = 0;
                                    redrawScene = 1;
                                    setState((byte) 11);
                                    return;
                                default:
                                    break;
                            }
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    if (stateTicks < 9) {
                        drawLoadingBar(graphics, 8, 0, true);
                        drawTextBar(graphics, currentMission + ":" + missionName, 5, 64, 2, -1, false);
                        drawSpriteAligned(graphics, 207, 54, currentMission - 1);
                        return;
                    }
                    drawHud(graphics);
                    if (levelIndex == 0) {
                        drawTextBar(graphics, new String(Texts.labels[0], "UTF-8"), 115, 64, 2, 1, false);
                        if (menuLines != null && !menuLines[0].equals("")) {
                            graphics.setColor(6489092);
                            graphics.fillRect(0, 196, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawRect(0, 196, 239, 320);
                            drawWrappedText(graphics, menuLines[0], 20, 224, 240, 2, 1, false);
                            return;
                        }
                    }
                }
                break;
            case 11:
                switch (stateTicks) {
                    case 1:
                        menuItems = new Vector();
                        menuItems.addElement(new String(Texts.labels[4], "UTF-8"));
                        menuItems.addElement(new String(Texts.labels[5], "UTF-8"));
                        countdown = 5;
                        needsRedraw = true;
                        break;
                    default:
                        // countdown starts at 5 and drops each time tickMs wraps, about once a
                        // second; the round label shows at 3 and 2, the second label at 1, and
                        // play starts at 0.
                        if (tickMs == 0) {
                            countdown--;
                            needsRedraw = true;
                        }
                        if (countdown == 0) {
                            redrawScene = 1;
                            playSoundEffect(7, 1);
                            setState((byte) 12);
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    redrawScene = 1;
                    drawHud(graphics);
                    if (countdown > 1 && countdown < 4) {
                        drawTextBar(graphics, menuItems.elementAt(0) + " " + (levelIndex + 1), 120, 96, 0, 1, false);
                    }
                    if (countdown == 1) {
                        drawTextBar(graphics, (String) menuItems.elementAt(1), 120, 96, 0, 1, false);
                        return;
                    }
                }
                break;
            case 12:
                if (lastKey == -6) {
                    needsRedraw = true;
                    setState((byte) 15);
                    clearKeys();
                    return;
                }
                // The order matters. tickPhase sees playerState 3 on the same frame tickPlayerState
                // enters it, so the opponent can block (phase 4) before the hit is applied on the
                // following frame. Swapping these two calls changes which side wins that race.
                tickPlayerState();
                tickPhase();
                // After 90 s the round goes to whoever keeps the larger share of hit points, in
                // thousandths: 30 of 50 (600) beats 40 of 70 (571); a tie is a loss.
                if (elapsedSeconds > 90) {
                    if (playerHp * 1000 / playerMaxHp > enemyHp * 1000 / enemyMaxHp) {
                        lastOutcome = 0;
                        successCount++;
                        if (successCount == 2) {
                            playSoundEffect(3, 1);
                        } else {
                            playSoundEffect(7, 1);
                        }
                    } else {
                        lastOutcome = 1;
                        failCount++;
                        if (failCount == 2) {
                            playSoundEffect(4, 1);
                        } else {
                            playSoundEffect(7, 1);
                        }
                    }
                    setState((byte) 13);
                    return;
                }
                // Until one side is finished the frame is only drawn; phase 10 wins the round,
                // player state 10 loses it.
                if (playerState != 10 && phase != 10) {
                    drawHud(graphics);
                    return;
                }
                if (phase == 10) {
                    lastOutcome = 0;
                    successCount++;
                    // The second win or loss plays the match result sound, other rounds the round
                    // sound.
                    if (successCount == 2) {
                        playSoundEffect(3, 1);
                    } else {
                        playSoundEffect(7, 1);
                    }
                } else {
                    lastOutcome = 1;
                    failCount++;
                    if (failCount == 2) {
                        playSoundEffect(4, 1);
                    } else {
                        playSoundEffect(7, 1);
                    }
                }
                setState((byte) 13);
                return;
            case 13:
                switch (stateTicks) {
                    case 1:
                        needsRedraw = true;
                        // Keys queued during play were never read: none of them confirms here.
                        clearKeys();
                        break;
                    default:
                        lastKey = pollKey();
                        if (lastKey != 8 && lastKey != -6) {
                            break;
                        }
                        playSoundEffect(2, 1);
                        // Two wins finish the step; two losses go to game over.
                        if (levelIndex > 0 && successCount == 2) {
                            updateMenu(false);
                            releaseDuelRound();
                            subState = 0;
                            return;
                        }
                        if (failCount == 2) {
                            setState((byte) 18);
                            return;
                        }
                        // Otherwise the next round: the loader re-enters at tick 7 (stateTicks 6
                        // plus the next increment), skipping tick 6 so the match counters stay,
                        // and tick 8 resets the round with its difficulty.
                        levelIndex++;
                        setState((byte) 10);
                        if (failCount == 2) {
                            stateTicks = 5;
                        } else {
                            stateTicks = 6;
                        }
                        // The bar resumes at that tick, e.g. 6 * 27 = 162 px.
                        progressX = stateTicks * (progressWidth / 8);
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    redrawScene = 1;
                    drawHud(graphics);
                    drawBorders(graphics, hudOffsetX, hudOffsetY);
                    // A lost round shows the failure label, plus a closing text on the second
                    // loss; a won round the success label, plus another text on the second win.
                    if (lastOutcome == 1) {
                        drawTextBar(graphics, (String) hudTexts.elementAt(2), 120, 0, 0, 1, false);
                        if (failCount == 2) {
                            graphics.setColor(6489092);
                            graphics.fillRect(0, 196, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawRect(0, 196, 239, 320);
                            drawWrappedText(graphics, new String(Texts.lines[1], "UTF-8"), 20, 224, 240, 2, 1, false);
                        }
                    }
                    if (lastOutcome == 0) {
                        drawTextBar(graphics, (String) hudTexts.elementAt(1), 120, 0, 0, 1, false);
                        if (levelIndex > 0 && successCount == 2) {
                            graphics.setColor(6489092);
                            graphics.fillRect(0, 196, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawRect(0, 196, 239, 320);
                            drawWrappedText(graphics, new String(Texts.lines[0], "UTF-8"), 20, 224, 240, 2, 1, false);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a shooting level: cursor centered, player at 100 hit points, score 0, and count
     * targets in random slots out of five. Target i gets delay interval * (i + 1): 6 targets at
     * 9000 get 9000, 18000 up to 54000 ms, each staying up for duration. Slot positions differ
     * between mission 3 and the others.
     */
    static final void spawnDianas(int count, int interval, int duration) {
        try {
            dianas = null;
        } catch (Exception e) {}
        System.gc();
        cursorPoint.set(120, 160);
        playerHp = 100;
        playerMaxHp = playerHp;
        successCount = 0;
        cooldown = 0;
        Point2D center = new Point2D(120, 160);
        dianaCount = (byte) count;
        dianas = new Diana[dianaCount];
        long delay = interval;
        for (int i = 0; i < dianaCount; i++) {
            dianas[i] = new Diana(i);
            switch (randomInt(currentMission == 3 ? 5 : 5)) {
                case 0:
                    {
                        Point2D position = new Point2D(center.x + (currentMission == 3 ? -120 : -90),
                                center.y + (currentMission == 3 ? -50 : -47));
                        dianas[i].setUp(levelImageId, 40, 80, currentMission == 3 ? 3 : 3, position, duration, delay);
                        break;
                    }
                case 1:
                    {
                        Point2D position = new Point2D(center.x + (currentMission == 3 ? -57 : -105),
                                center.y + (currentMission == 3 ? -65 : 0));
                        dianas[i].setUp(levelImageId, 40, 80, currentMission == 3 ? 1 : 1, position, duration, delay);
                        break;
                    }
                case 2:
                    {
                        Point2D position = new Point2D(center.x + (currentMission == 3 ? 14 : -8),
                                center.y + (currentMission == 3 ? -46 : -55));
                        dianas[i].setUp(levelImageId, 40, 80, currentMission == 3 ? 1 : 1, position, duration, delay);
                        break;
                    }
                case 3:
                    {
                        Point2D position = new Point2D(center.x + (currentMission == 3 ? 79 : 66),
                                center.y + (currentMission == 3 ? -71 : -15));
                        dianas[i].setUp(levelImageId, 40, 80, currentMission == 3 ? 1 : 4, position, duration, delay);
                        break;
                    }
                default:
                    {
                        Point2D position = new Point2D(center.x + (currentMission == 3 ? 87 : 85),
                                center.y + (currentMission == 3 ? 35 : -7));
                        dianas[i].setUp(levelImageId, 40, 80, currentMission == 3 ? 4 : 1, position, duration, delay);
                        break;
                    }
            }
            delay += interval;
        }
    }

    /**
     * Acts on the held key every play frame: moves the crosshair 11 px, kept at least 16 px inside
     * the background and below the HUD. Fire spends a charge, flashes and hits the first target in
     * state 1 to 3 under the crosshair, setting it to state 4 and adding a point. As the held key
     * repeats, holding fire shoots every frame.
     */
    static final void moveCursor(int key) {
        switch (key) {
            case 1:
                if (cursorPoint.y - 16 > hudHeight) {
                    cursorPoint.y -= 11;
                    return;
                }
                break;
            case 2:
                if (cursorPoint.x - 16 > 120 - (images[backgroundImageId].getWidth() >> 1)) {
                    cursorPoint.x -= 11;
                    return;
                }
                break;
            case 5:
                if (cursorPoint.x + 16 < 120 + (images[backgroundImageId].getWidth() >> 1)) {
                    cursorPoint.x += 11;
                    return;
                }
                break;
            case 6:
                if (cursorPoint.y + 16 < 160 + (images[backgroundImageId].getHeight() >> 1)) {
                    cursorPoint.y += 11;
                    return;
                }
                break;
            case 8:
                if (dianaCharges > 0) {
                    dianaCharges--;
                    gauge = 1;
                    playSoundEffect(9, 1);
                    for (int i = 0; i < dianaCount; i++) {
                        Diana diana;
                        byte state;
                        if (((state = (diana = dianas[i]).state) == 1 || state == 2 || state == 3) && diana.contains(cursorPoint)) {
                            diana.setState((byte) 4);
                            successCount++;
                            redrawHud = 1;
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the shooting images and puts hudHeight back to -1 for the next background.
     */
    static final void releaseShootingRound() {
        releaseImage(backgroundImageId);
        releaseImage(levelImageId);
        System.gc();
        hudHeight = -1;
    }

    /**
     * A target's shot: 12 hit points lost and a marker at (x, y) for 20 frames. From 100, the
     * ninth hit ends the level (100 - 9 * 12 = -8).
     */
    static final void hitPlayer(int x, int y) {
        playerHp -= 12;
        redrawHud = 1;
        targetPoint.set(x, y);
        lastHitPoint.set(x, y);
        cooldown = 20;
        playSoundEffect(9, 1);
    }

    /**
     * Repaints the strip only when redrawHud is set: the player's icon and a 202 px health bar,
     * where 50 of 100 hit points fill 98 px.
     */
    static final void drawShootingHudBar(Graphics graphics) {
        if (redrawHud == 1) {
            redrawHud = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, hudHeight);
            drawSprite(graphics, 2, 2, 2, selectedIndex);
            graphics.setColor(16711680);
            graphics.drawRect(36, 2, 202, hudHeight - 4);
            graphics.fillRect(38, 4, playerHp * 202 / playerMaxHp - 3, hudHeight - 7);
        }
    }

    /**
     * Draws the whole shooting frame. The first marker frame (cooldown 20) uses sheet frame 12 at
     * the hit and clears targetPoint; later frames use frame 14 at lastHitPoint until cooldown
     * reaches 0. Then the crosshair (frame 15), a one-frame flash while gauge is set, and the
     * clock.
     */
    static final void drawShootingScene(Graphics graphics) {
        drawShootingHudBar(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, hudHeight, 240, 320 - hudHeight);
        drawSprite(graphics, backgroundImageId, 0, 0, 0);
        for (int i = 0; i < dianaCount; i++) {
            dianas[i].draw(graphics);
        }
        if (targetPoint.x != -1 && cooldown == 20) {
            drawSprite(graphics, 2, targetPoint.x - 16 - (currentMission == 5 ? 7 : 0),
                    targetPoint.y - 16 - (currentMission == 3 ? 20 : 0), 12);
            targetPoint.set(-1, -1);
        } else if (cooldown > 0) {
            drawSprite(graphics, 2, lastHitPoint.x - 16 - (currentMission == 5 ? 7 : 0),
                    lastHitPoint.y - 16 - (currentMission == 3 ? 20 : 0), 14);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        drawSprite(graphics, 2, cursorPoint.x - 16, cursorPoint.y - 16, 15);
        if (gauge > 0) {
            gauge = 0;
            drawSprite(graphics, 2, cursorPoint.x - 16, cursorPoint.y - 16, 12);
        }
        if (screenState == 12) {
            graphics.setColor(0);
            graphics.fillRect(110, hudHeight, 20, 10);
            drawText(graphics, String.valueOf(90 - elapsedSeconds), 120, hudHeight + 2, 2, 1, false);
        }
        // The score (points * 10) at the bottom right and the charges at the bottom left sit 8 px
        // above the background's bottom edge, on black boxes sized with the bold font width.
        short top = (short) (160 - (images[backgroundImageId].getHeight() >> 1));
        short bottom = (short) (top + (images[backgroundImageId].getHeight() - 8));
        String scoreLabel = null;
        try {
            scoreLabel = new String(Texts.labels[13], "UTF-8");
        } catch (Exception e) {}
        String score = scoreLabel + " " + successCount * 10;
        short scoreWidth = (short) textWidth(score, 3);
        graphics.setColor(0);
        graphics.fillRect(240 - scoreWidth - 2, bottom - 3, scoreWidth + 2, 11);
        drawText(graphics, score, 240 - scoreWidth, bottom - 2, 0, -1, false);
        String shotsLabel = null;
        try {
            shotsLabel = new String(Texts.labels[12], "UTF-8");
        } catch (Exception e) {}
        String shots = shotsLabel + " " + dianaCharges;
        short shotsWidth = (short) textWidth(shots, 3);
        graphics.setColor(0);
        graphics.fillRect(0, bottom - 3, shotsWidth + 2, 11);
        drawText(graphics, shots, 1, bottom - 2, 0, -1, false);
    }

    // Target shooting round
    static final void updateDianaRound(Graphics graphics, boolean draw) throws Exception {
        switch (screenState) {
            case 10:
                switch (stateTicks) {
                    case 5:
                        needsRedraw = true;
                        break;
                    // Mission 3 uses background 16 and targets 18, others 17 and 19; cursor and
                    // markers are created here once per step.
                    case 6:
                        if (currentMission == 3) {
                            backgroundImageId = 16;
                            levelImageId = 18;
                        } else {
                            backgroundImageId = 17;
                            levelImageId = 19;
                        }
                        ensureImage(backgroundImageId);
                        ensureImage(levelImageId);
                        levelIndex = 0;
                        cursorPoint = new Point2D();
                        targetPoint = new Point2D(-1, -1);
                        lastHitPoint = new Point2D(-1, -1);
                        cooldown = 0;
                        needsRedraw = true;
                        break;
                    case 7:
                        needsRedraw = true;
                        redrawHud = 1;
                        break;
                    // Across levels, charges drop 50, 40, 30 while targets increase and come
                    // faster; mission 3 level 3 has 10 targets every 3 s, each up for 4 s.
                    case 8:
                        if (currentMission == 3) {
                            switch (levelIndex) {
                                case 0:
                                    dianaCharges = 50;
                                    spawnDianas(6, 9000, 8000);
                                    break;
                                case 1:
                                    dianaCharges = 40;
                                    spawnDianas(8, 5000, 6000);
                                    break;
                                case 2:
                                    dianaCharges = 30;
                                    spawnDianas(10, 3000, 4000);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (levelIndex) {
                                case 0:
                                    dianaCharges = 50;
                                    spawnDianas(10, 7000, 8000);
                                    break;
                                case 1:
                                    dianaCharges = 40;
                                    spawnDianas(15, 3500, 5000);
                                    break;
                                case 2:
                                    dianaCharges = 30;
                                    spawnDianas(20, 3000, 5000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        redrawHud = 1;
                        needsRedraw = true;
                        break;
                    case 9:
                        redrawHud = 1;
                        needsRedraw = true;
                        break;
                    default:
                        if (stateTicks > 8) {
                            // Only the first level waits for confirm over the intro text.
                            if (levelIndex == 0) {
                                switch (pollKey()) {
                                    case -6:
                                    case 8:
                                        clearKeys();
                                        elapsedSeconds = 0;
                                        redrawHud = 1;
                                        setState((byte) 11);
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            }
                            clearKeys();
                            elapsedSeconds = 0;
                            redrawHud = 1;
                            setState((byte) 11);
                            return;
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    if (stateTicks < 9) {
                        drawLoadingBar(graphics, 8, 0, true);
                        drawTextBar(graphics, currentMission + ":" + missionName, 5, 64, 2, -1, false);
                        drawSpriteAligned(graphics, 207, 54, currentMission - 1);
                        return;
                    }
                    drawShootingScene(graphics);
                    if (levelIndex == 0) {
                        drawTextBar(graphics, new String(Texts.labels[0], "UTF-8"), 115, 64, 2, 1, false);
                        if (menuLines != null && !menuLines[0].equals("")) {
                            graphics.setColor(6489092);
                            graphics.fillRect(0, 196, 240, 320);
                            graphics.setColor(16777215);
                            graphics.drawRect(0, 196, 239, 320);
                            drawWrappedText(graphics, menuLines[0], 20, 224, 240, 2, 1, false);
                            return;
                        }
                    }
                }
                break;
            case 11:
                switch (stateTicks) {
                    case 1:
                        menuItems = new Vector();
                        menuItems.addElement(new String(Texts.labels[8], "UTF-8"));
                        menuItems.addElement(new String(Texts.labels[9], "UTF-8"));
                        countdown = 5;
                        needsRedraw = true;
                        break;
                    default:
                        if (tickMs == 0) {
                            countdown--;
                            needsRedraw = true;
                        }
                        if (countdown == 0) {
                            redrawHud = 1;
                            playSoundEffect(7, 1);
                            setState((byte) 12);
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    redrawHud = 1;
                    drawShootingScene(graphics);
                    if (countdown > 1 && countdown < 4) {
                        drawTextBar(graphics, menuItems.elementAt(0) + " " + (levelIndex + 1), 120, 96, 0, 1, false);
                    }
                    if (countdown == 1) {
                        drawTextBar(graphics, (String) menuItems.elementAt(1), 120, 96, 0, 1, false);
                        return;
                    }
                }
                break;
            case 12:
                {
                    if (lastKey == -6) {
                        needsRedraw = true;
                        setState((byte) 15);
                        clearKeys();
                        return;
                    }
                    moveCursor(lastKey);
                    // Sums what each target's update returns; a total of 0 ends the level as
                    // passed, before hit points are checked.
                    int active = 0;
                    for (int i = 0; i < dianaCount; i++) {
                        active += dianas[i].update(frameDeltaMs);
                    }
                    if (active == 0) {
                        setState((byte) 13);
                        if (levelIndex > 1) {
                            playSoundEffect(3, 1);
                            return;
                        }
                        playSoundEffect(7, 1);
                        return;
                    }
                    // Out of hit points fails the level.
                    if (playerHp <= 0) {
                        setState((byte) 13);
                        playSoundEffect(4, 1);
                        return;
                    }
                    drawShootingScene(graphics);
                    return;
                }
            case 13:
                switch (stateTicks) {
                    case 1:
                        needsRedraw = true;
                        // Keys queued during play were never read: none of them confirms here.
                        clearKeys();
                        break;
                    default:
                        lastKey = pollKey();
                        if (lastKey != 8 && lastKey != -6) {
                            break;
                        }
                        playSoundEffect(2, 1);
                        // A failed level reloads at tick 8, where spawnDianas refills hit points.
                        // After the third level (levelIndex 2) the step ends; otherwise the next
                        // level loads the same way.
                        if (playerHp <= 0) {
                            setState((byte) 10);
                            progressX = 6 * (progressWidth / 8);
                            // A retry and the next level both re-enter the loader at tick 8.
                            // spawnDianas then runs again for the current levelIndex and refills
                            // playerHp to 100.
                            stateTicks = 7;
                            return;
                        }
                        if (levelIndex > 1) {
                            updateMenu(false);
                            releaseShootingRound();
                            subState = 0;
                            return;
                        }
                        if (playerHp <= 0) {
                            setState((byte) 18);
                            return;
                        }
                        levelIndex++;
                        setState((byte) 10);
                        progressX = 6 * (progressWidth / 8);
                        stateTicks = 7;
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    redrawHud = 1;
                    drawShootingScene(graphics);
                    drawBorders(graphics, hudOffsetX, hudOffsetY);
                    if (playerHp <= 0) {
                        drawTextBar(graphics, (String) hudTexts.elementAt(2), 120, 0, 0, 1, false);
                        graphics.setColor(6489092);
                        graphics.fillRect(0, 196, 240, 320);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, 196, 239, 320);
                        drawWrappedText(graphics, new String(Texts.lines[1], "UTF-8"), 20, 224, 240, 2, 1, false);
                        return;
                    }
                    drawTextBar(graphics, (String) hudTexts.elementAt(1), 120, 0, 0, 1, false);
                    if (levelIndex > 1) {
                        graphics.setColor(6489092);
                        graphics.fillRect(0, 196, 240, 320);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, 196, 239, 320);
                        drawWrappedText(graphics, new String(Texts.lines[0], "UTF-8"), 20, 224, 240, 2, 1, false);
                        return;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 283, 240, 15);
                    // Between levels the result shows hits out of targets.
                    drawText(graphics, successCount + " " + new String(Texts.labels[10], "UTF-8") + " " + dianaCount, 120, 288,
                            0, 1, false);
                    graphics.setColor(0);
                    graphics.fillRect(0, 217, 240, 30);
                    drawSprite(graphics, 2, 104, 216, selectedIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the scrolling text images.
     */
    static final void releaseScrollImages() {
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
    }

    // Reads the offset table of /res/texts.bin
    static final void loadTexts() throws Exception {
        // File layout: block count, then one offset per block counted from the end of that table.
        // Adding count * 4 + 4 makes them file offsets: with 3 blocks, offset 0 becomes 16.
        InputStream stream = "/res/texts.bin".getClass().getResourceAsStream("/res/texts.bin");
        textCount = readInt(stream);
        textOffsets = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            textOffsets[i] = readInt(stream) + textCount * 4 + 4;
        }
        stream.close();
    }

    /**
     * Reads block index as UTF-8 from a fresh stream, from its offset up to the next block's, so
     * index must be below textCount - 1.
     */
    static final String readTextBlock(int index) throws Exception {
        InputStream stream = "/res/texts.bin".getClass().getResourceAsStream("/res/texts.bin");
        stream.skip(textOffsets[index]);
        byte[] bytes = new byte[textOffsets[index + 1] - textOffsets[index]];
        stream.read(bytes);
        stream.close();
        return new String(bytes, "UTF-8");
    }

    // Splits a block on '#' into title, optional id, '&' separated lines and ',' separated values
    static final String[][] parseTextBlocks(String s) {
        // Fields, lines and values each end with their separator; a loop stops when the text is
        // used up, or when no separator remains and substring throws, dropping the remainder. One
        // field gives [[title]]; four give title, id (empty when -1), lines and values; other
        // counts return null. T#-1#a&b&#1,2,# gives [[T], [], [a, b], [1, 2]].
        Vector vector = new Vector();
        try {
            for (; !s.equals(""); s = s.substring(s.indexOf("#") + "#".length(), s.length())) {
                vector.addElement(new String(s.substring(0, s.indexOf("#"))));
            }
        } catch (Exception e) {}
        String[][] blocks = null;
        if (vector.size() == 1) {
            blocks = new String[1][1];
            blocks[0][0] = new String((String) vector.elementAt(0));
        } else if (vector.size() == 4) {
            blocks = new String[4][];
            blocks[0] = new String[1];
            blocks[0][0] = new String((String) vector.elementAt(0));
            String id;
            if (Integer.parseInt(id = (String) vector.elementAt(1)) == -1) {
                blocks[1] = new String[0];
            } else {
                blocks[1] = new String[1];
                blocks[1][0] = new String(id);
            }
            String lines = (String) vector.elementAt(2);
            Vector lineVector = new Vector();
            try {
                for (; !lines.equals(""); lines = lines.substring(lines.indexOf("&") + "&".length(), lines.length())) {
                    lineVector.addElement(new String(lines.substring(0, lines.indexOf("&"))));
                }
            } catch (Exception e) {}
            blocks[2] = new String[lineVector.size()];
            for (int i = 0; i < lineVector.size(); i++) {
                blocks[2][i] = new String((String) lineVector.elementAt(i));
            }
            String values = (String) vector.elementAt(3);
            Vector valueVector = new Vector();
            try {
                for (; !values.equals(""); values = values.substring(values.indexOf(",") + ",".length(), values.length())) {
                    valueVector.addElement(new String(values.substring(0, values.indexOf(","))));
                }
            } catch (Exception e) {}
            blocks[3] = new String[valueVector.size()];
            for (int i = 0; i < valueVector.size(); i++) {
                blocks[3][i] = new String((String) valueVector.elementAt(i));
            }
        }
        return blocks;
    }

    // One loading step of the scrolling text screen; returns true when done
    static final boolean prepareTextStep(int step) throws Exception {
        // Called with stateTicks - 4, so loader ticks 5 to 9 run steps 1 to 5: images, parsing
        // block textIndex, building menuBody, a redraw, then done. Lines without their own dy get
        // 0%, so every part reads dy%text&.
        switch (step) {
            case 1:
                needsRedraw = true;
                ensureImage(20);
                ensureImage(22);
                ensureImage(21);
                break;
            case 2:
                textBlocks = parseTextBlocks(readTextBlock(textIndex));
                System.gc();
                break;
            case 3:
                needsRedraw = true;
                menuBody = null;
                System.gc();
                menuBody = "";
                for (int i = 0; i < textBlocks[2].length; i++) {
                    String line;
                    if ((line = textBlocks[2][i]).indexOf("%") == -1) {
                        line = "0%" + line;
                    }
                    menuBody = menuBody + line + "&";
                }
                break;
            case 4:
                needsRedraw = true;
                break;
            default:
                textBlocks = null;
                System.gc();
                return true;
        }
        return false;
    }

    // Scrolling story text screen
    static final void updateMenuText(Graphics graphics, boolean draw) throws Exception {
        switch (screenState) {
            case 10:
                // At tick 9 step 5 returns true, play state 12 starts and lineHeight takes the
                // small system font height.
                switch (stateTicks) {
                    case 5:
                        {
                            prepareTextStep(stateTicks - 4);
                            break;
                        }
                    default:
                        if (prepareTextStep(stateTicks - 4)) {
                            setState((byte) 12);
                            lineHeight = (byte) Font.getFont(0, 0, 8).getHeight();
                        }
                        break;
                }
                if (draw && needsRedraw) {
                    needsRedraw = false;
                    switch (stateTicks) {
                        case 1:
                            drawLoadingBar(graphics, 8, 0, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 12:
                switch (stateTicks) {
                    // First play frame: text at the window top and scrollStep lines per press,
                    // e.g. 14 px lines give 109 / 15 = 7.
                    case 1:
                        clearKeys();
                        keyHoldTicks = 0;
                        menuCursor = 0;
                        barOffset = 174;
                        scrollAtEnd = false;
                        scrollStep = (byte) (109 / (lineHeight + 1));
                        dirtyBar = true;
                        dirtyText = true;
                        dirtyCursor = true;
                        break;
                    default:
                        {
                            keyHoldTicks++;
                            int key;
                            if ((key = pollKey()) != -10000) {
                                keyHoldTicks = 0;
                            }
                            // A held up/down key keeps scrolling
                            if (keyHoldTicks > 8 && scrollVelocity == 0
                                    && (lastKey == 50 || lastKey == 1 || lastKey == 56 || lastKey == 6)) {
                                key = lastKey;
                            }
                            // Confirm, fire or key 5 leaves only once the end has been reached.
                            switch (key) {
                                case -6:
                                case 8:
                                case 53:
                                    if (scrollAtEnd) {
                                        playSoundEffect(2, 1);
                                        updateMenu(false);
                                        releaseScrollImages();
                                        subState = 0;
                                    }
                                    return;
                                // Up shows earlier text and down later text, scrollStep lines
                                // each, one per frame; a pending scroll is dropped.
                                case 1:
                                case 50:
                                    playSoundEffect(1, 1);
                                    scrollVelocity = scrollStep;
                                    pendingScroll = 0;
                                    break;
                                case 6:
                                case 56:
                                    playSoundEffect(1, 1);
                                    scrollVelocity = (byte) -scrollStep;
                                    pendingScroll = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (scrollVelocity != 0) {
                                if (scrollVelocity < 0) {
                                    scrollVelocity++;
                                    // Text moving up stops at 283 - maxBarOffset, which marks the
                                    // end as reached; moving down stops at 174.
                                    barOffset -= 1 * (lineHeight + 1);
                                    if (barOffset < 283 - maxBarOffset) {
                                        barOffset = (short) (283 - maxBarOffset);
                                        scrollAtEnd = true;
                                    }
                                } else {
                                    scrollVelocity--;
                                    barOffset += 1 * (lineHeight + 1);
                                    if (barOffset > 174) {
                                        barOffset = 174;
                                    }
                                }
                                dirtyBar = true;
                                dirtyText = true;
                                break;
                            }
                            // With no scroll running, a line left cut by the window top is pushed
                            // fully out.
                            if (pendingScroll > 0) {
                                barOffset -= pendingScroll;
                                pendingScroll = 0;
                                dirtyBar = true;
                                dirtyText = true;
                            }
                            break;
                        }
                }
                // Redraw: each part's dy is added to the running y, and drawWrappedText returns
                // where the next part starts, in the system font 201 px wide. On tick 1 the final
                // y gives maxBarOffset.
                if (dirtyText) {
                    drawBackground(graphics);
                    dirtyBar = true;
                    short lineTop = barOffset;
                    String body = new String(menuBody);
                    int partEnd;
                    for (; (partEnd = body.indexOf("&")) != -1; body = body.substring(partEnd + 1, body.length())) {
                        int lineY = lineTop + Integer.parseInt(body.substring(0, body.indexOf("%")));
                        lineTop = drawWrappedText(graphics, body.substring(body.indexOf("%") + 1, partEnd), 16, lineY, 201, 2,
                                -1, true);
                    }
                    if (stateTicks == 1) {
                        maxBarOffset = (short) (lineTop - 174);
                    }
                }
                if (dirtyBar) {
                    dirtyCursor = true;
                    drawSprite(graphics, 21, 0, 0, -1);
                }
                if (dirtyCursor) {
                    dirtyCursor = false;
                    int thumbY;
                    // Thumb offset from 0 to 106 px below y 172, in proportion to the distance
                    // scrolled: with maxBarOffset 327, barOffset 65 gives -(106 * -109 / 218) =
                    // 53.
                    if ((thumbY = -(106 * (barOffset - 174) / (maxBarOffset - 109))) > 106) {
                        thumbY = 95;
                    }
                    drawSprite(graphics, 20, 226, 172 + thumbY, 0);
                    // At the end a centered image 22 and a marker at its left appear at the
                    // bottom.
                    if (scrollAtEnd) {
                        int buttonX = 120 - (images[22].getWidth() >> 1);
                        drawSprite(graphics, 22, buttonX, 309, -1);
                        drawSprite(graphics, 20, buttonX - 11 - 3, 308, 0);
                    }
                }
                dirtyText = false;
                dirtyBar = false;
                break;
            default:
                break;
        }
    }
}
