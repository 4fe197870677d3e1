/*
 * Plays the campaign through key presses, reads the game's fields through the Emulator helpers,
 * and checks what was saved in the "Mafia2Ab" record store. The helpers build on one another: play
 * picks an entry from the main menu, readStoryToTheEnd scrolls the story text and confirms it, and
 * winLeg puts the player's car on the target so a leg is won without driving. Every test starts
 * from Emulator.atMainMenu() or from a store carried over from an earlier start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The campaign, the story text, mission complete and the ending, the
 * mission list, and the save game across two starts.
 */
public class CampaignTest extends GameTest
{
    // Play, then campaign (0) or missions (1)
    void play(int entry) throws Exception {
        e.press(Emulator.FIRE);
        e.awaitState(2);
        // From state 2, pressing right moves the choice to the missions entry before it is
        // confirmed.
        if (entry == 1) {
            e.press(Emulator.RIGHT);
        }
        e.press(Emulator.FIRE);
    }

    void readStoryToTheEnd() throws Exception {
        // The test waits until stateTicks is above 1 so that the key presses reach the text screen
        // after it has opened.
        e.await("the story text", () -> e.state() == 12 && e.num("subState") == 4 && e.num("stateTicks") > 1);
        // The test presses down until the game reports the scroll at its end, since confirm is
        // ignored before that.
        while (!(Boolean) e.get("scrollAtEnd")) {
            e.press(Emulator.DOWN);
        }
        Thread.sleep(300);
        e.press(Emulator.FIRE);
    }

    /**
     * Skips the fly-over and puts the player's car on the target, which wins the leg.
     */
    void winLeg() throws Exception {
        // The test waits at least 10 ticks into the intro before pressing confirm.
        e.await("a chase intro", () -> e.state() == 10 && e.num("subState") == 1 && e.num("stateTicks") >= 10);
        e.press(Emulator.FIRE);
        e.awaitState(11);
        e.press(Emulator.FIRE);
        e.awaitState(12);
        e.onGameThread(() -> {
            Object target = e.get("targetPoint");
            Object position = Emulator.field(e.get("playerRunner"), "position");
            // The car is placed exactly on targetPoint, so the next chase frame ends the leg with
            // state 13.
            Emulator.invoke(position, "set", Emulator.num(target, "x"), Emulator.num(target, "y"));
        });
        e.awaitState(13);
        e.press(Emulator.FIRE);
    }

    /**
     * In this test, mission 1 takes three won legs.
     */
    void winMissionOne() throws Exception {
        for (int leg = 0; leg < 3; leg++) {
            winLeg();
        }
    }

    String record(int id) throws Exception {
        // false fails the test when the store is missing, instead of creating an empty one.
        RecordStore store = RecordStore.openRecordStore("Mafia2Ab", false);
        try {
            // The record is read back as text in the platform's default charset. The store is
            // closed even when getRecord throws.
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void newCampaignShowsTheIntroductionThenTheChoiceAndLoadsMissionOne() throws Exception {
        e = Emulator.atMainMenu();
        play(0);
        e.awaitState(4);
        e.press(Emulator.FIRE);
        // The first confirm in state 4 leaves the state unchanged; only the second one moves on.
        assertEquals(4, e.state());
        e.press(Emulator.FIRE);
        e.awaitState(5);
        e.press(Emulator.FIRE);
        e.awaitState(10);
        e.await("mission 1's story", () -> e.num("subState") == 4);
        assertEquals(1, e.num("currentMission"));
        // Sound, five missions, choice and next mission were saved on the way.
        RecordStore store = RecordStore.openRecordStore("Mafia2Ab", false);
        assertEquals(8, store.getNumRecords());
        store.closeRecordStore();
        // Record 7 holds "0" and record 8 holds "1", the mission that comes next.
        assertEquals("0", record(7));
        assertEquals("1", record(8));
    }

    @Test
    public void storyTextTakesConfirmOnlyOnceItsEndIsReached() throws Exception {
        e = Emulator.atMainMenu();
        e.loadStep(1, 0, 1);
        e.await("the story text", () -> e.state() == 12 && e.num("subState") == 4 && e.num("stateTicks") > 1);
        // top is the bar offset with the text unscrolled. Scrolling down lowers it.
        int top = e.num("barOffset");
        e.press(Emulator.FIRE);
        // A confirm before the end of the text leaves state 12 and sub-state 4 unchanged.
        assertEquals(12, e.state());
        assertEquals(4, e.num("subState"));
        e.press(Emulator.DOWN);
        e.await("the text scrolled", () -> e.num("barOffset") < top);
        // Up brings it back to the top, and never past it.
        e.press(Emulator.UP);
        e.await("the text back at the top", () -> e.num("barOffset") == top);
        readStoryToTheEnd();
        e.await("the first chase", () -> e.num("subState") == 1);
        assertEquals(1, e.num("stepIndex"));
    }

    @Test
    public void missionCompleteGoesOnAndTheLastMissionEndsInTheEnding() throws Exception {
        e = Emulator.atMainMenu();
        e.loadStep(1, 1, 1);
        winMissionOne();
        e.awaitState(14);
        // Index 0 of missionStatus is mission 1, set to 1 once it is won.
        assertEquals(1, ((byte[]) e.get("missionStatus"))[0]);
        e.press(Emulator.FIRE);
        e.awaitState(10);
        assertEquals(2, e.num("currentMission"));
        e.await("mission 2's story", () -> e.num("subState") == 4);

        // This step of mission 5 ends the mission straight from its story, with no chase in
        // between.
        e.loadStep(5, 3, 1);
        readStoryToTheEnd();
        e.awaitState(14);
        e.press(Emulator.FIRE);
        e.awaitState(16);
        e.await("the ending saved", () -> e.num("stateTicks") > 4);
        // After the fifth mission, record 8 holds "6", one past the last mission.
        assertEquals("6", record(8));
        e.press(Emulator.FIRE);
        e.awaitState(8);
    }

    @Test
    public void missionListRunsOnlyUnlockedMissionsAndReturnsToTheList() throws Exception {
        e = Emulator.atMainMenu();
        // Mission 1 as a save from an earlier game would have it.
        e.onGameThread(() -> ((byte[]) e.get("missionStatus"))[0] = 1);
        play(1);
        e.awaitState(6);
        e.press(Emulator.RIGHT);
        e.press(Emulator.FIRE);
        // Right then confirm leaves the list unchanged; left then confirm starts mission 1.
        assertEquals(6, e.state());
        e.press(Emulator.LEFT);
        e.press(Emulator.FIRE);
        e.awaitState(5);
        e.press(Emulator.FIRE);
        e.awaitState(10);
        assertEquals(1, e.num("currentMission"));
        readStoryToTheEnd();
        winMissionOne();
        // A mission started from the list returns to the list, state 6, rather than going on to
        // the next mission.
        e.awaitState(6);
    }

    @Test
    public void progressIsSavedAndContinuedAtTheNextStart() throws Exception {
        e = Emulator.atMainMenu();
        e.loadStep(1, 1, 1);
        winMissionOne();
        e.awaitState(14);
        e.press(Emulator.FIRE);
        e.await("mission 2 saved", () -> e.state() == 10 && e.num("stateTicks") > 4);
        // The record store outlives the stopped emulator and is handed to the next start, as a
        // phone keeps it.
        org.microemu.RecordStoreManager store = e.store();
        e.stop();

        e = Emulator.start(store);
        e.awaitSoundPrompt();
        assertEquals(1, ((byte[]) e.get("missionStatus"))[0]);
        // One saved mission was loaded, and missionStatus[0] shows it as won.
        assertEquals(1, e.num("loadedCount"));
        e.press(Emulator.FIRE);
        e.awaitState(1);
        play(0);
        e.awaitState(3);
        // The prompt starts on continue.
        e.press(Emulator.FIRE);
        e.awaitState(10);
        assertEquals(2, e.num("currentMission"));
        // selectedMode 1 means continue was chosen, so mission 2 starts instead of a new campaign.
        assertTrue(e.num("selectedMode") == 1);
    }
}
