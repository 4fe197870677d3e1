/*
 * Plays duel steps in the emulator in two ways. Whole rounds are fought with timed key holds while
 * the test polls cGame's static fields. Single frames run on the game thread: the test sets
 * lastKey and calls tickPlayerState, then tickPhase. The frame-level tests never open a step; they
 * start at the main menu and set every field the duel reads through idle and direct writes. Every
 * test assigns the inherited field e, so GameTest's @After can end that game's loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The duel and the rules it rests on: the player's and the opponent's timers, and the
 * comparison at time-out.
 */
public class DuelTest extends GameTest
{
    /**
     * Opens mission 2, step 2, in mode 0 at its intro and confirms it; the rounds then begin at
     * state 11 and are fought in state 12.
     */
    void startDuel() throws Exception {
        e = Emulator.atMainMenu();
        e.openStep(2, 2, 0);
        e.press(Emulator.FIRE);
    }

    /**
     * Plays a round with keys as a careful player would: dodges each wind-up and attacks only
     * after a strike, while the opponent cannot block.
     */
    void fightRound(boolean dodge) throws Exception {
        // Polls until the state leaves 12. The 60 s limit stops a stuck round, and awaitState(13)
        // then fails with the state it found.
        e.awaitState(12);
        long end = System.currentTimeMillis() + 60 * Emulator.SECOND;
        while (e.state() == 12 && System.currentTimeMillis() < end) {
            int phase = e.num("phase");
            // A move is only tried while playerState is 0 or 1 and the gauge is above 20, so a
            // move is never sent while the player is still busy.
            boolean ready = e.num("playerState") <= 1 && e.num("gauge") > 20;
            if (dodge && phase == 2 && ready) {
                e.hold(Emulator.LEFT, 100);
            } else if (phase <= 1 && ready && e.num("blockTimer") < e.num("blockDelay") - 600) {
                e.hold(Emulator.UP, 100);
            } else {
                // Nothing to do this pass, so a short sleep keeps the loop from spinning on
                // reflection reads.
                Thread.sleep(20);
            }
        }
        e.awaitState(13);
    }

    @Test
    public void twoWonRoundsFinishTheStep() throws Exception {
        startDuel();
        for (int round = 1; round <= 2; round++) {
            e.awaitState(11);
            // One landed hit of 5 finishes this opponent.
            e.onGameThread(() -> e.set("enemyHp", (byte) 5));
            fightRound(true);
            // lastOutcome 0 is a won round, and successCount counts the wins: 1, then 2.
            assertEquals(0, e.num("lastOutcome"));
            assertEquals(round, e.num("successCount"));
            // Confirms the result screen. press first waits for that screen's second frame, so the
            // key is not dropped.
            e.press(Emulator.FIRE);
        }
        // After the second win the game loads the next step. openStep stored stepIndex as 1, and
        // it reads 3 here.
        e.await("the next step", () -> e.state() == 10 && e.num("subState") == 1);
        assertEquals(3, e.num("stepIndex"));
    }

    @Test
    public void twoLostRoundsShowGameOverThenTheMainMenu() throws Exception {
        startDuel();
        for (int round = 1; round <= 2; round++) {
            e.awaitState(11);
            // One strike of 5 takes the player's last points.
            e.onGameThread(() -> e.set("playerHp", (byte) 5));
            fightRound(false);
            // lastOutcome 1 is a lost round.
            assertEquals(1, e.num("lastOutcome"));
            e.press(Emulator.FIRE);
        }
        // After the second loss the game shows state 18 instead of a next step. Confirming it
        // lands on state 1 with subState 0.
        e.awaitState(18);
        e.press(Emulator.FIRE);
        e.awaitState(1);
        assertEquals(0, e.num("subState"));
    }

    @Test
    public void theOpponentWindsUpAfterItsTimeoutByTheClock() throws Exception {
        startDuel();
        e.awaitState(12);
        // The clock starts at the first poll that sees state 12, so it can run up to 20 ms late.
        // The window from 500 ms before to 1000 ms after windUpDelay covers that and the frame
        // timing. For example, a windUpDelay of 3000 passes for any wait from 2501 to 3999 ms.
        long start = System.currentTimeMillis();
        e.await("the wind-up", () -> e.num("phase") == 2);
        long waited = System.currentTimeMillis() - start;
        int timeout = e.num("windUpDelay");
        assertTrue("wound up after " + waited + " ms", waited > timeout - 500 && waited < timeout + 1000);
    }

    // One duel frame of 100 ms, the player's side first as updateDuelRound runs them
    void frame(int key) throws Exception {
        // -10000 is the empty key, as pollKey and clearKeys show in KeysTextsAndSaveTest, so
        // frame(-10000) is a frame with nothing pressed.
        e.set("lastKey", key);
        e.call("tickPlayerState");
        e.call("tickPhase");
    }

    /**
     * Sets a known start: phase level 0, a 100 ms frame, 300 ms into the state, and the given
     * blockTimer. The assertions that follow show the player back at 50 points after it.
     */
    void idle(int blockTimer) throws Exception {
        e.call("resetPhaseLevel", 0);
        e.set("frameDeltaMs", 100L);
        e.set("stateElapsed", 300);
        e.set("blockTimer", blockTimer);
    }

    @Test
    public void attacksLandOnlyWhileTheOpponentCannotBlock() throws Exception {
        // The main menu is enough, since every duel field is set by hand on the game thread.
        e = Emulator.atMainMenu();
        e.onGameThread(() -> {
            idle(10000);
            // 8 is the action mapKeyCode gives for key code 53. It starts an attack: playerState 2
            // and gauge 30.
            frame(8);
            assertEquals(2, e.num("playerState"));
            assertEquals(30, e.num("gauge"));
            // Three empty frames carry the attack to its strike. With blockTimer 10000 the
            // opponent is in phase 4 by then.
            for (int i = 0; i < 3; i++) {
                frame(-10000);
            }
            // A block long available: the strike meets phase 4 and does nothing.
            assertEquals(4, e.num("phase"));
            assertEquals(50, e.num("enemyHp"));

            idle(0);
            for (int i = 0; i < 5; i++) {
                // Key action 1 on the first of five frames. With blockTimer 0 the strike lands for
                // 5, taking enemyHp from 50 to 45, and phase ends at 7.
                frame(i == 0 ? 1 : -10000);
            }
            assertEquals(45, e.num("enemyHp"));
            assertEquals(7, e.num("phase"));
        });
    }

    @Test
    public void theStrikeHitsUnlessThePlayerDodges() throws Exception {
        e = Emulator.atMainMenu();
        e.onGameThread(() -> {
            idle(0);
            // Phase 2 with phaseTime 1500 is the end of the wind-up. One empty frame moves it to
            // phase 3, and the next lands the strike: playerHp goes from 50 to 45 and playerState
            // to 7.
            e.set("phase", (byte) 2);
            e.set("phaseTime", 1500);
            frame(-10000);
            assertEquals(3, e.num("phase"));
            frame(-10000);
            assertEquals(45, e.num("playerHp"));
            assertEquals(7, e.num("playerState"));

            idle(0);
            // 2 is the action for LEFT and makes playerState 5. With phase set back to 3, the
            // strike then misses and playerHp stays 50.
            frame(2);
            assertEquals(5, e.num("playerState"));
            e.set("phase", (byte) 3);
            frame(-10000);
            assertEquals(50, e.num("playerHp"));
        });
    }

    @Test
    public void aWindUpMetByAnAttackTurnsIntoABlockAndExhaustionRests() throws Exception {
        e = Emulator.atMainMenu();
        e.onGameThread(() -> {
            idle(0);
            e.set("phase", (byte) 2);
            // playerState 3 during phase 2 makes tickPhase alone turn the wind-up into phase 4. It
            // restarts windUpTimer at 200 below windUpDelay and blockTimer at blockDelay.
            e.set("playerState", (byte) 3);
            e.call("tickPhase");
            assertEquals(4, e.num("phase"));
            assertEquals(e.num("windUpDelay") - 200, e.num("windUpTimer"));
            assertEquals(e.num("blockDelay"), e.num("blockTimer"));

            // Stamina spent below 0 exhausts the player until it is back above 49.
            idle(0);
            // With gauge -2, the attack key gives playerState 8 instead of 2. Setting gauge to 49
            // before an empty frame returns it to 0.
            e.set("gauge", (byte) -2);
            frame(8);
            assertEquals(8, e.num("playerState"));
            e.set("gauge", (byte) 49);
            frame(-10000);
            assertEquals(0, e.num("playerState"));
        });
    }

    @Test
    public void atTimeOutTheLargerShareWinsAndATieLoses() throws Exception {
        startDuel();
        e.awaitState(12);
        e.onGameThread(() -> {
            // elapsedSeconds 91 makes the round time out. Taking the player's 50 points seen in
            // the strike test, 30 of 50 is 60% against 40 of 70, about 57%, so the player wins.
            e.set("elapsedSeconds", 91);
            e.set("playerHp", (byte) 30);
            e.set("enemyHp", (byte) 40);
            e.set("enemyMaxHp", (byte) 70);
        });
        e.awaitState(13);
        assertEquals(0, e.num("lastOutcome"));
        // Confirming the result starts the second round of the same step, back at state 12.
        e.press(Emulator.FIRE);
        e.awaitState(12);
        e.onGameThread(() -> {
            e.set("elapsedSeconds", 91);
            // 25 of 50 and 35 of 70 are both 50%, a tie, which counts as a loss.
            e.set("playerHp", (byte) 25);
            e.set("enemyHp", (byte) 35);
            e.set("enemyMaxHp", (byte) 70);
        });
        e.awaitState(13);
        assertEquals(1, e.num("lastOutcome"));
    }
}
