/*
 * Each test starts its own game and drives it only with press and hold, checking screenState,
 * menuCursor and other cGame fields after each key. The states seen are 1 for the main menu, 2, 9,
 * 7, 8 and 17 for its five entries, 15 for pause, 12 for the duel in play and -1 for the ended
 * loop. press waits for an empty queue before each key, so each assertion reads the game after it
 * took that key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The start, the main menu, options, help, about, exit and pause, played with keys.
 */
public class MenuTest extends GameTest
{
    // Play reads the key held down, not the queue, so a pause key is held over two frames.
    void duelInPlay() throws Exception {
        // Needs a game already at the main menu.
        e.openStep(2, 2, 0);
        e.press(Emulator.FIRE);
        e.awaitState(12);
    }

    @Test
    public void startAsksForSoundAndOpensTheMainMenu() throws Exception {
        e = Emulator.start(null);
        e.awaitSoundPrompt();
        // The prompt starts on no; left picks yes.
        assertEquals(1, e.num("menuCursor"));
        e.press(Emulator.LEFT);
        assertEquals(0, e.num("menuCursor"));
        e.press(Emulator.FIRE);
        e.awaitState(1);
        // Yes sets soundFlags[0].
        assertTrue(((boolean[]) e.get("soundFlags"))[0]);
    }

    @Test
    public void mainMenuCyclesOpensEachEntryAndHidesWhenIdle() throws Exception {
        e = Emulator.atMainMenu();
        // Left from entry 0 wraps to 4, and right from 4 back to 0, so the five entries form a
        // ring.
        e.press(Emulator.LEFT);
        assertEquals(4, e.num("menuCursor"));
        e.press(Emulator.RIGHT);
        assertEquals(0, e.num("menuCursor"));
        int[] opens = { 2, 9, 7, 8, 17 };
        // Entry i is reached with i presses of right. The loop relies on the right soft key
        // returning to the menu with the cursor back at 0.
        for (int entry = 0; entry < 5; entry++) {
            for (int i = 0; i < entry; i++) {
                e.press(Emulator.RIGHT);
            }
            e.press(Emulator.LEFT_SOFT);
            e.awaitState(opens[entry]);
            e.press(Emulator.RIGHT_SOFT);
            e.awaitState(1);
        }
        // Back opens the exit prompt, and so does 3.
        e.press(Emulator.RIGHT_SOFT);
        e.awaitState(17);
        e.press(Emulator.RIGHT_SOFT);
        e.awaitState(1);
        e.press(51);
        e.awaitState(17);
        e.press(Emulator.RIGHT_SOFT);
        e.awaitState(1);
        // With no key for 80 frames the menu counts as idle; the 15 s limit covers those frames.
        e.await("the idle menu", () -> e.num("stateTicks") >= 80, 15 * Emulator.SECOND);
        e.press(Emulator.RIGHT);
        assertTrue(e.num("stateTicks") < 80);
        // The key that wakes the menu does nothing else.
        assertEquals(0, e.num("menuCursor"));
    }

    @Test
    public void optionsToggleSoundAtOnceAndGoBack() throws Exception {
        e = Emulator.atMainMenu();
        e.press(Emulator.RIGHT);
        e.press(Emulator.FIRE);
        e.awaitState(9);
        boolean[] sound = (boolean[]) e.get("soundFlags");
        // Sound starts off, because atMainMenu answered no.
        assertFalse(sound[0]);
        e.press(Emulator.FIRE);
        assertTrue(sound[0]);
        e.press(Emulator.FIRE);
        assertFalse(sound[0]);
        // The second entry goes back to the screen it came from.
        e.press(Emulator.DOWN);
        assertEquals(1, e.num("menuCursor"));
        e.press(Emulator.FIRE);
        e.awaitState(1);
    }

    @Test
    public void helpPagesReturnToTheMainMenuOrToPause() throws Exception {
        e = Emulator.atMainMenu();
        e.press(Emulator.RIGHT);
        e.press(Emulator.RIGHT);
        e.press(Emulator.FIRE);
        e.awaitState(7);
        // menuItems holds one entry more than there are pages. Each FIRE but the last turns a
        // page, and the last one leaves help.
        int pages = ((java.util.Vector<?>) e.get("menuItems")).size() - 1;
        for (int page = 1; page < pages; page++) {
            e.press(Emulator.FIRE);
            assertEquals(7, e.state());
            assertEquals(page, e.num("menuCursor"));
        }
        e.press(Emulator.FIRE);
        e.awaitState(1);

        duelInPlay();
        e.hold(Emulator.LEFT_SOFT, 200);
        e.awaitState(15);
        // Entry 1 is skipped: right goes from resume to help.
        e.press(Emulator.RIGHT);
        assertEquals(2, e.num("menuCursor"));
        e.press(Emulator.FIRE);
        e.awaitState(7);
        // From pause, the same number of FIREs pages through help and returns to state 15, not to
        // the main menu.
        for (int page = 0; page < pages; page++) {
            e.press(Emulator.FIRE);
        }
        e.awaitState(15);
    }

    @Test
    public void aboutPagesEndAtTheMainMenu() throws Exception {
        e = Emulator.atMainMenu();
        // Two lefts from 0 reach entry 3, which has two pages.
        e.press(Emulator.LEFT);
        e.press(Emulator.LEFT);
        e.press(Emulator.FIRE);
        e.awaitState(8);
        e.press(Emulator.FIRE);
        assertEquals(8, e.state());
        e.press(Emulator.FIRE);
        e.awaitState(1);
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        e = Emulator.atMainMenu();
        e.press(Emulator.LEFT);
        e.press(Emulator.FIRE);
        e.awaitState(17);
        // No returns to the menu.
        e.press(Emulator.RIGHT);
        e.press(Emulator.FIRE);
        e.awaitState(1);
        e.press(Emulator.RIGHT_SOFT);
        e.awaitState(17);
        // Left picks yes. Confirming ends the loop and then the MIDlet, whose destroyed field is
        // declared in MIDlet and so is read through the Field overload.
        e.press(Emulator.LEFT);
        e.press(Emulator.FIRE);
        e.awaitState(-1);
        e.await("the MIDlet destroyed",
                () -> (Boolean) Emulator.field(e.midlet, MIDlet.class.getDeclaredField("destroyed")));
    }

    @Test
    public void pauseOnTheSoftKeyOrWhenHiddenResumesOrLeaves() throws Exception {
        e = Emulator.atMainMenu();
        duelInPlay();
        e.hold(Emulator.LEFT_SOFT, 200);
        e.awaitState(15);
        e.press(Emulator.FIRE);
        e.awaitState(12);
        // Another screen taking the display hides the game, which pauses it.
        Display display = Display.getDisplay(e.midlet);
        javax.microedition.lcdui.Displayable game = display.getCurrent();
        // Showing a Form hides the game's screen, and the game pauses on its own. The game's
        // screen is shown again before any key is pressed.
        display.setCurrent(new Form("other"));
        e.awaitState(15);
        display.setCurrent(game);
        // Two lefts from resume reach entry 4, which leaves for the main menu with subState 0.
        e.press(Emulator.LEFT);
        e.press(Emulator.LEFT);
        assertEquals(4, e.num("menuCursor"));
        e.press(Emulator.FIRE);
        e.awaitState(1);
        assertEquals(0, e.num("subState"));
    }
}
