/*
 * Tests the chase through the running game and by calling cRunner and cWorld methods directly with
 * reflection. driveLeg opens mission 1's chase at a given leg and skips its intro and fly-over,
 * and the tests then change fields such as timeLimit or resistance from the game thread and wait
 * for the state that follows. everyChaseLegCanBeDrivenWithinItsTime does not run the game at all.
 * It builds its own cWorld, loads each step's legs and uses shortestDrive, a breadth-first search
 * on a 10 px grid, to check that every target can be reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

/**
 * The city chase and the rules it rests on: winning and losing a leg, the fly-over, hits
 * through applyHit, buildings and the camera limits, and legs that can be driven in time.
 */
public class ChaseTest extends GameTest
{
    Object player() throws Exception {
        return e.get("playerRunner");
    }

    /**
     * Reads an int field of the player's cRunner.
     */
    int player(String field) throws Exception {
        return Emulator.num(player(), field);
    }

    int playerPosition(String axis) throws Exception {
        return Emulator.num(Emulator.field(player(), "position"), axis);
    }

    // Loads mission 1's chase at the given leg and skips its intro and fly-over
    void driveLeg(int leg) throws Exception {
        e = Emulator.atMainMenu();
        e.openStep(1, 1, 1);
        if (leg > 0) {
            // As after a won leg: the loader rebuilds the runners for the next one.
            e.onGameThread(() -> {
                e.set("levelIndex", (byte) leg);
                e.call("setState", (byte) 10);
                e.set("stateTicks", (byte) 7);
            });
            e.awaitIntro();
        }
        e.press(Emulator.FIRE);
        e.awaitState(11);
        e.press(Emulator.FIRE);
        e.awaitState(12);
    }

    @Test
    public void legIsWonByDrivingToTheRingAndTheNextLegFollows() throws Exception {
        e = Emulator.atMainMenu();
        e.openStep(1, 1, 1);
        assertTrue(((String[]) e.get("menuLines"))[0].length() > 0);
        Object camera = e.get("camera");
        // startX is kept so the test can check where the skip puts the camera.
        int startX = Emulator.num(camera, "x");
        e.press(Emulator.FIRE);
        e.awaitState(11);
        // The camera flies towards the first waypoint, and confirm skips the rest.
        e.await("the fly-over moving", () -> Emulator.num(camera, "x") > startX);
        e.press(Emulator.FIRE);
        e.awaitState(12);
        assertEquals(0, e.num("elapsedSeconds"));
        // Skipping the fly-over returns the camera to where it stood, and the clock has not
        // started yet.
        assertEquals(startX, Emulator.num(camera, "x"));
        // keyPressed without keyReleased keeps UP held for up to 30 seconds, until the ring is
        // reached.
        e.display().keyPressed(Emulator.UP);
        e.await("the ring reached", () -> e.state() == 13, 30 * Emulator.SECOND);
        e.display().keyReleased(Emulator.UP);
        Object target = e.get("targetPoint");
        // distanceTo rounds down, so this accepts a car less than 20 px from the target.
        assertTrue((Integer) Emulator.invoke(target, "distanceTo", playerPosition("x"), playerPosition("y")) < 20);
        assertEquals(0, player("speed"));
        e.press(Emulator.FIRE);
        // The next leg of this step has two runners: the player and one gang car.
        e.await("leg 2 loaded", () -> e.state() == 10 && e.num("stateTicks") >= 9);
        assertEquals(1, e.num("levelIndex"));
        assertEquals(2, ((Object[]) e.get("runners")).length);
    }

    @Test
    public void runningOutOfTimeOrBeingWreckedLosesAndRetriesTheLeg() throws Exception {
        driveLeg(0);
        e.onGameThread(() -> e.set("timeLimit", 0));
        e.await("the time-out", () -> e.state() == 13);
        // A time limit of 0 ends the leg in its first second, so elapsedSeconds reads 1.
        assertEquals(1, e.num("elapsedSeconds"));
        e.press(Emulator.FIRE);
        e.await("the leg again", () -> e.state() == 10 && e.num("stateTicks") >= 9);
        assertEquals(0, e.num("levelIndex"));
        // A retry puts the player back at the leg's start, x 60.
        assertEquals(60, playerPosition("x"));

        e.press(Emulator.FIRE);
        e.awaitState(11);
        e.press(Emulator.FIRE);
        e.awaitState(12);
        Object wreck = player();
        e.onGameThread(() -> Emulator.put(wreck, "resistance", 0));
        e.awaitState(13);
        // State 13 comes only after the wreck has lasted at least 20 frames.
        assertTrue(Emulator.num(wreck, "wreckFrames") >= 20);
        e.press(Emulator.FIRE);
        e.await("the leg again", () -> e.state() == 10 && e.num("stateTicks") >= 9);
        // A lost leg is repeated, with levelIndex still 0.
        assertEquals(0, e.num("levelIndex"));
    }

    @Test
    public void shotsAndRamsLowerResistanceAndSpeed() throws Exception {
        driveLeg(1);
        Object gang = ((Object[]) e.get("runners"))[1];
        e.onGameThread(() -> {
            // The type-1 car stands on the street 40 px ahead of the player, who faces it and fires.
            Emulator.invoke(Emulator.field(gang, "position"), "set", playerPosition("x"), playerPosition("y") + 40);
            Emulator.put(gang, "speed", (short) 5);
            // update(8) fires: the 10 px steps reach the gang car at 40 px. The hit takes speed
            // from 5 to 3 and uses one round, 30 to 29.
            Emulator.invoke(player(), "update", 8);
            assertEquals(8, Emulator.num(gang, "resistance"));
            assertEquals(3, Emulator.num(gang, "speed"));
            assertEquals(29, player("rounds"));
            // Then it rams the player from 10 px.
            Emulator.invoke(Emulator.field(gang, "position"), "set", playerPosition("x"), playerPosition("y") + 10);
            Emulator.put(player(), "speed", (short) 5);
            // update(-10000) runs a gang car's frame. At under 20 px with reload 0 it rams, and
            // the −3 passed to hitAnyRunner takes the player's speed from 5 to 2.
            Emulator.invoke(gang, "update", -10000);
            assertEquals(7, player("resistance"));
            assertEquals(2, player("speed"));
        });
    }

    @Test
    public void buildingsStopTheCarAndTheCameraKeepsWithinTheMap() throws Exception {
        driveLeg(0);
        // The player starts at x 60, left of the camera's limit, on a street running right.
        Object camera = e.get("camera");
        Object level = e.get("level");
        // At x 60 a centred camera would show past the map's left edge, so it sits at cameraMinX.
        assertEquals(Emulator.num(level, "cameraMinX"), Emulator.num(camera, "x"));
        // Heading 270 points up, across the street.
        e.onGameThread(() -> Emulator.put(player(), "heading", 270));
        e.hold(Emulator.UP, 1500);
        // The street is 40 px wide and the car reaches 6 px around its centre.
        assertEquals(406, playerPosition("y"));
        assertEquals(0, player("speed"));
        assertEquals(Emulator.num(level, "cameraMinX"), Emulator.num(camera, "x"));
    }

    @Test
    public void everyChaseLegCanBeDrivenWithinItsTime() throws Exception {
        e = Emulator.atMainMenu();
        // The game's classes come from another class loader, which makes them a different runtime
        // package, so the package-private constructor needs setAccessible.
        ClassLoader loader = e.game.getClassLoader();
        String[] steps = { "1_1", "2_1", "2_3", "3_1", "3_3", "4_1", "4_3", "5_1" };
        for (String step : steps) {
            java.lang.reflect.Constructor<?> make = loader.loadClass("cWorld").getDeclaredConstructor(int.class, int.class);
            make.setAccessible(true);
            // This builds a world of 10 px tiles with tile value 1 and above solid.
            Object world = make.newInstance(10, 1);
            Emulator.invoke(world, "loadMap", "/res/level_city.bin");
            Emulator.invoke(world, "loadLegs", "/res/mission" + step + ".bin");
            for (Object leg : (Object[]) Emulator.field(world, "legs")) {
                Object start = Emulator.field(leg, "start");
                Object target = Emulator.field(leg, "target");
                int px = shortestDrive(world, Emulator.num(start, "x"), Emulator.num(start, "y"), Emulator.num(target, "x"),
                        Emulator.num(target, "y"));
                // At the player's top speed, 7 px a frame of 80 ms, within the shortest limit, 60 s.
                assertTrue(step + " cannot be driven in time: " + px + " px", px > 0 && px / 7 * 80 < 60 * Emulator.SECOND);
            }
        }
    }

    // Length in px of the shortest drive on 10 px steps that the car fits along, or -1
    static int shortestDrive(Object world, int x, int y, int targetX, int targetY) throws Exception {
        // The search covers a 1040 px square in 10 px cells, 105 per side.
        int size = 1040 / 10 + 1;
        int[] distance = new int[size * size];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] { x, y });
        // Distances start at 1, so 0 can mark an unvisited cell. The returned length therefore
        // counts one step more than was driven.
        distance[y / 10 * size + x / 10] = 1;
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            // Arriving within 20 px on both axes counts as reaching the target.
            if (Math.abs(at[0] - targetX) < 20 && Math.abs(at[1] - targetY) < 20) {
                // Example: a start already within 20 px of the target returns 1 · 10 = 10.
                return distance[at[1] / 10 * size + at[0] / 10] * 10;
            }
            int[][] steps = { { 10, 0 }, { -10, 0 }, { 0, 10 }, { 0, -10 } };
            for (int[] step : steps) {
                int nx = at[0] + step[0];
                int ny = at[1] + step[1];
                // Cells outside the square and cells already visited are skipped.
                if (nx < 0 || ny < 0 || nx >= 1040 || ny >= 1040 || distance[ny / 10 * size + nx / 10] != 0) {
                    continue;
                }
                // These are the same four corners, 6 px out, that cRunner.fits tests.
                if ((Boolean) Emulator.invoke(world, "isSolid", nx - 6, ny - 6) || (Boolean) Emulator.invoke(world, "isSolid", nx + 6, ny + 6)
                        || (Boolean) Emulator.invoke(world, "isSolid", nx - 6, ny + 6) || (Boolean) Emulator.invoke(world, "isSolid", nx + 6, ny - 6)) {
                    continue;
                }
                distance[ny / 10 * size + nx / 10] = distance[at[1] / 10 * size + at[0] / 10] + 1;
                queue.add(new int[] { nx, ny });
            }
        }
        // −1 means the target cannot be reached, which fails the px > 0 check.
        return -1;
    }
}
