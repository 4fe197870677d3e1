/*
 * Each test assigns e; the @After method ends that game after the test.
 */
import org.junit.After;

/**
 * A test that plays one game in MicroEmulator and ends it afterwards.
 */
abstract class GameTest
{
    Emulator e;

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
    }
}
