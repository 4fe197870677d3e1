/*
 * JUnit tests that drive the game through Emulator from the main menu into one step's
 * target-shooting round. They move the cursor, fire, and force target states, then read game
 * fields and one screen pixel. They check that a hit needs an out target, an aimed cursor and a
 * charge left, that out targets deal damage, and that a level ends with either the next level, a
 * retry, or the end of the step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Target shooting and the rules it rests on: what a shot hits, shots running out,
 * targets firing back, the end of a level, a retry and the end of the step.
 */
public class ShootingTest extends GameTest
{
    /**
     * Every test starts here, so targets() and the counters always refer to the first level of
     * step 3 once state 12 is reached.
     */
    void startRound() throws Exception {
        e = Emulator.atMainMenu();
        e.openStep(3, 2, 0);
        e.press(Emulator.FIRE);
        e.awaitState(12);
    }

    Object[] targets() throws Exception {
        return (Object[]) e.get("dianas");
    }

    // The middle of a target when it is fully out
    int middle(Object target, String axis) throws Exception {
        // With min at (100, 60), the middle is (120, 100), since the width adds 20 and the height
        // adds 40.
        return Emulator.num(Emulator.field(target, "min"), axis) + (axis.equals("x") ? 20 : 40);
    }

    void endAllTargets() throws Exception {
        // All targets are set to 5 inside one game-thread task, so no frame sees only some of them
        // done before the level can end.
        e.onGameThread(() -> {
            for (Object target : targets()) {
                Emulator.invoke(target, "setState", (byte) 5);
            }
        });
    }

    @Test
    public void aimingAtATargetThatComesOutAndFiringHitsIt() throws Exception {
        startRound();
        Object target = targets()[0];
        e.await("the first target out", () -> Emulator.num(target, "state") == 2, 30 * Emulator.SECOND);
        Object cursor = e.get("cursorPoint");
        // The cursor moves in 50 ms holds until it is within 6 px of the middle, on x first and
        // then on y.
        while (Math.abs(Emulator.num(cursor, "x") - middle(target, "x")) > 6) {
            e.hold(Emulator.num(cursor, "x") < middle(target, "x") ? Emulator.RIGHT : Emulator.LEFT, 50);
        }
        while (Math.abs(Emulator.num(cursor, "y") - middle(target, "y")) > 6) {
            e.hold(Emulator.num(cursor, "y") < middle(target, "y") ? Emulator.DOWN : Emulator.UP, 50);
        }
        e.hold(Emulator.FIRE, 100);
        assertTrue(Emulator.num(target, "state") >= 4);
        assertEquals(1, e.num("successCount"));
        // A round starts with 50 charges, so any shot brings this below 50.
        assertTrue(e.num("dianaCharges") < 50);
        // Once every target is done the level ends, and confirm brings the next one.
        endAllTargets();
        e.awaitState(13);
        e.press(Emulator.FIRE);
        e.awaitState(11);
        assertEquals(1, e.num("levelIndex"));
        // The second level refills to 40 charges, not 50.
        assertEquals(40, e.num("dianaCharges"));
    }

    @Test
    public void aShotHitsOnlyATargetOutOfCoverWhileShotsLast() throws Exception {
        startRound();
        // Running on the game thread keeps targets from changing state between each cursor set and
        // the moveCursor call.
        e.onGameThread(() -> {
            Object target = targets()[0];
            Object cursor = e.get("cursorPoint");
            Emulator.invoke(cursor, "set", middle(target, "x"), middle(target, "y"));
            // Still waiting behind cover.
            e.call("moveCursor", 8);
            assertEquals(0, e.num("successCount"));
            // A shot at a covered target still uses a charge, taking 50 down to 49.
            assertEquals(49, e.num("dianaCharges"));
            Emulator.invoke(target, "setState", (byte) 2);
            // An offset of 30 px on x lies beyond the 20 px half-width, so this shot misses.
            Emulator.invoke(cursor, "set", middle(target, "x") + 30, middle(target, "y"));
            e.call("moveCursor", 8);
            assertEquals(0, e.num("successCount"));
            Emulator.invoke(cursor, "set", middle(target, "x"), middle(target, "y"));
            // At 0 charges nothing counts, and a single charge is enough for the hit.
            e.set("dianaCharges", (byte) 0);
            e.call("moveCursor", 8);
            assertEquals(0, e.num("successCount"));
            e.set("dianaCharges", (byte) 1);
            e.call("moveCursor", 8);
            assertEquals(1, e.num("successCount"));
            assertEquals(4, Emulator.num(target, "state"));
        });
    }

    @Test
    public void anUnhitTargetFiresBackAndNoHealthLeftRetriesTheLevel() throws Exception {
        startRound();
        e.onGameThread(() -> {
            Object target = targets()[0];
            Emulator.invoke(target, "setState", (byte) 2);
            // An update 10 seconds on makes the out target fire, taking 100 hp down to 88.
            assertEquals(1, Emulator.invoke(target, "update", 10000L));
            assertEquals(88, e.num("playerHp"));
            assertEquals(3, Emulator.num(target, "state"));
            // At 4 hp, the second target's shot leaves no health, so the level fails.
            e.set("playerHp", (byte) 4);
            Emulator.invoke(targets()[1], "setState", (byte) 2);
            Emulator.invoke(targets()[1], "update", 10000L);
        });
        e.awaitState(13);
        e.press(Emulator.FIRE);
        // The first level's retry shows its intro again.
        e.awaitIntro();
        assertEquals(0, e.num("levelIndex"));
        assertEquals(100, e.num("playerHp"));
        assertEquals(50, e.num("dianaCharges"));
    }

    @Test
    public void theThirdLevelEndsTheStep() throws Exception {
        startRound();
        for (int level = 0; level < 3; level++) {
            e.awaitState(12);
            endAllTargets();
            e.awaitState(13);
            // The pause lets the result panel draw before its pixel is read.
            Thread.sleep(300);
            // Only the third level's result has the panel with the closing line.
            assertEquals(level == 2, e.pixel(5, 250) == 6489092);
            e.press(Emulator.FIRE);
        }
        e.await("the next step", () -> e.state() == 10 && e.num("subState") == 1);
        assertEquals(3, e.num("stepIndex"));
    }
}
