import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, makes it current and starts its thread.
 */
public final class GameMidlet extends MIDlet
{
    private Game game;

    protected final void startApp()
    {
        // startApp runs again after every resume from pauseApp, so the game is created, shown and
        // started only on the first call.
        if (game == null)
        {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        // Only clears the flag; the game's own loop is what has to see it and stop.
        game.running = false;
    }
}
