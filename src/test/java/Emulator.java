/*
 * Boots the game's MIDlet in a headless MicroEmulator on a daemon thread and waits for it to
 * appear. It then reads and writes cGame's static fields and calls its methods by reflection. Keys
 * go through the display's keyPressed and keyReleased, with sleeps that let the game's frames take
 * them. onGameThread queues a step with callSerially and waits for it, so changes land between
 * frames. await polls a condition every 20 ms and reports screenState and subState if it times
 * out; most helpers build on it. stop ends the game loop so the next start finds none running.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator without a display, as the README starts it but with an
 * in-memory record store, and plays it with key presses. cGame is reached through the class that
 * MicroEmulator's MIDlet class loader made, since that is the one the game runs in.
 */
class Emulator
{
    /**
     * Key codes of the emulated device, passed unchanged to press and hold.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int SECOND = 1000;
    final MIDlet midlet;
    final Class<?> game;

    private Emulator(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // A cGame loaded by the test's own class loader would be a separate class with its own
        // statics, which the running game never touches.
        game = midlet.getClass().getClassLoader().loadClass("cGame");
    }

    /**
     * Starts a new emulator; a non-null store takes the place of its empty one, as a device keeps
     * its records between two starts.
     */
    static Emulator start(RecordStoreManager store) throws Exception {
        // Clearing the current MIDlet first stops the loop below from returning one left over from
        // an earlier start.
        System.setProperty("java.awt.headless", "true");
        MIDletBridge.setCurrentMIDlet(null);
        Thread thread = new Thread(() -> Headless.main(
                new String[] { "--device", "org/microemu/device/large/device.xml", "Mafia2" }));
        // Daemon, so the emulator's main thread never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20 * SECOND;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Compared by class name, since the class comes from the emulator's loader.
            if (midlet != null && midlet.getClass().getName().equals("Mafia2")) {
                if (store != null) {
                    ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
                }
                return new Emulator(midlet);
            }
            Thread.sleep(20);
        }
        // Twenty seconds without the MIDlet fails the test.
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * Starts the game and answers the sound prompt with no, which leaves it at the main menu.
     */
    static Emulator atMainMenu() throws Exception {
        Emulator emulator = start(null);
        // FIRE answers the prompt, whose cursor starts on no.
        emulator.awaitSoundPrompt();
        emulator.press(FIRE);
        emulator.awaitState(1);
        return emulator;
    }

    RecordStoreManager store() {
        return MIDletBridge.getRecordStoreManager();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses and releases a key. The game drops a key while four are queued, and a result screen
     * drops the keys that came before its first frame, so a press first waits (up to a second) for
     * the queue to empty and the screen's first frame to pass.
     */
    void press(int key) throws Exception {
        long end = System.currentTimeMillis() + SECOND;
        // keyCount is -1 when the queue is empty and 3 when four keys are queued. stateTicks below
        // 2 means the screen's first frame may not have passed. After one second the key is
        // pressed anyway.
        while ((num("keyCount") >= 0 || num("stateTicks") < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        display().keyPressed(key);
        Thread.sleep(60);
        display().keyReleased(key);
        // Two frames, so that the game takes the key before the next one comes.
        Thread.sleep(200);
    }

    /**
     * Unlike press, hold does not wait for the queue. It is for play, where the key must stay down
     * across frames.
     */
    void hold(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * Static fields only: with a null target, an instance field throws.
     */
    Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Reads byte, short, int and long fields alike through Number; boolean or array fields fail
     * the cast.
     */
    int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /**
     * Looks only at fields declared on the object's own runtime class. The Field overload below
     * reaches inherited fields, such as MIDlet's destroyed, and statics of other classes when
     * given a null object.
     */
    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static Object field(Object object, Field f) throws Exception {
        f.setAccessible(true);
        return f.get(object);
    }

    static void put(Object object, String name, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
    }

    static int num(Object object, String name) throws Exception {
        return ((Number) field(object, name)).intValue();
    }

    /**
     * Field.set does not narrow, so the boxed value must match the field: a byte field needs
     * (byte) 5, and a plain 5 fails. That is why callers cast.
     */
    void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The colour (0xRRGGBB) of a pixel of the device's screen as the game last painted it.
     */
    int pixel(int x, int y) throws Exception {
        // Reaches the display image through Common's private emulatorContext. The mask drops the
        // alpha byte that getRGB returns.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Object screen = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                .getDisplayImage();
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xffffff;
    }

    int state() throws Exception {
        return num("screenState");
    }

    /**
     * Calls a static method of cGame by name and arguments.
     */
    Object call(String name, Object... arguments) throws Exception {
        return invoke(game, null, name, arguments);
    }

    /**
     * Calls a method of one of the game's objects by name and arguments.
     */
    static Object invoke(Object target, String name, Object... arguments) throws Exception {
        return invoke(target.getClass(), target, name, arguments);
    }

    /**
     * Searches only methods declared on type itself and takes the first whose name and arguments
     * fit. With same-arity overloads that both fit, getDeclaredMethods' order, which Java does not
     * fix, decides. An exception thrown by the method arrives wrapped in
     * InvocationTargetException.
     */
    static Object invoke(Class<?> type, Object target, String name, Object... arguments) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), arguments)) {
                method.setAccessible(true);
                return method.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A primitive parameter fits when the lower-cased name of the argument's boxed class starts
     * with the first three letters of the primitive: Integer fits int, Character fits char,
     * Boolean fits boolean. There is no widening, so a Byte does not fit an int, and null fits
     * only reference parameters.
     */
    static boolean fits(Class<?>[] parameters, Object[] arguments) {
        if (parameters.length != arguments.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i];
            Object argument = arguments[i];
            boolean fits = type.isPrimitive() ? argument != null && argument.getClass().getSimpleName().toLowerCase()
                    .startsWith(type.getName().substring(0, 3)) : argument == null || type.isInstance(argument);
            if (!fits) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a step on the thread that paints, between two frames, as the game's own steps run.
     */
    void onGameThread(Step step) throws Exception {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        // The step runs on the display's serial thread. Anything it throws is caught there and
        // rethrown below on the caller's thread, so a failed assertion inside a step fails the
        // test.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            // Waits up to 5 s, waking every 100 ms. done is written under the same lock, and
            // notifyAll ends the wait early.
            long end = System.currentTimeMillis() + 5 * SECOND;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        // Exceptions and Errors such as AssertionError are rethrown with their own type, so JUnit
        // reports the original failure.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /**
     * Leaves the current screen for loading state 10 at the given mission step, as the mission
     * list and the campaign do, without playing the steps before it.
     */
    void loadStep(int mission, int step, int mode) throws Exception {
        // stepIndex is stored one below the step. The fields and setState(10) are set in one
        // game-thread step, so the next frame sees them together.
        onGameThread(() -> {
            set("currentMission", (byte) mission);
            set("stepIndex", (byte) (step - 1));
            set("selectedMode", (byte) mode);
            set("selectedIndex", (byte) 0);
            call("setState", (byte) 10);
        });
    }

    // Waits for the start's sound prompt, after the loading and the splash screens
    void awaitSoundPrompt() throws Exception {
        // Waits ten frames into state 0, not just for its first frame.
        await("the sound prompt", () -> state() == 0 && num("stateTicks") >= 10);
    }

    /**
     * Waits at a loaded mission step's intro, where the game waits for confirm.
     */
    void awaitIntro() throws Exception {
        await("the step's intro", () -> state() == 10 && num("stateTicks") >= 10);
    }

    // Loads a chase, duel or shooting step and waits at its intro
    void openStep(int mission, int step, int mode) throws Exception {
        loadStep(mission, step, mode);
        awaitIntro();
    }

    interface Step
    {
        void run() throws Exception;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    void await(String what, Condition condition) throws Exception {
        await(what, condition, 20 * SECOND);
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once,
     * even with a zero timeout.
     */
    void await(String what, Condition condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + state() + ", subState "
                        + num("subState") + ")");
            }
            Thread.sleep(20);
        }
    }

    void awaitState(int state) throws Exception {
        await("screenState " + state, () -> state() == state);
    }

    /**
     * Ends the game loop, as the exit prompt does, so that the next test starts a fresh game.
     */
    void stop() throws Exception {
        // screenState -1 is the end that exitEndsTheLoopAndTheMidlet waits for. The 200 ms sleep
        // gives the loop time to see it.
        if (state() != -1) {
            onGameThread(() -> set("screenState", (byte) -1));
        }
        Thread.sleep(200);
    }
}
