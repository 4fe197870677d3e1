/*
 * Starts the game once per MIDlet instance: startApp builds a single cGame canvas, switches it to
 * full screen, makes it the current displayable and runs it on a new thread. pauseApp does
 * nothing, so that thread is left running during a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one game canvas, full screen, makes it current and runs the canvas's
 * loop on a thread of its own. cGame.run calls destroyApp when the loop ends.
 */
public class Mafia2 extends MIDlet
{
    cGame game;

    protected void startApp() {
        // The host calls startApp again after a pause, so the canvas and its thread are made once.
        if (game != null) {
            return;
        }
        game = new cGame(this);
        game.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
