import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Boots GameMidlet once in MicroEmulator's Headless mode, stops the game thread and lets the
 * tests step frames with the loop's own one-frame method.
 */
public abstract class GameTest
{
    protected static Game game;

    @BeforeClass
    public static void boot() throws Exception
    {
        if (Game.getInstance() == null)
        {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
            for (int i = 0; i < 400 && (Game.getInstance() == null || Game.getInstance().thread == null); i++)
            {
                Thread.sleep(25);
            }
        }
        game = Game.getInstance();
        game.running = false;
        game.thread.join(5000);
        Game.randomSource = new java.util.Random(7);
    }

    protected static void steps(int n)
    {
        for (int i = 0; i < n; i++)
        {
            game.step();
        }
    }

    protected static int code(int action)
    {
        return game.getKeyCode(action);
    }

    /** Presses and releases a key within one frame. */
    protected static void tap(int keyCode)
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.step();
    }

    /** Starts a new game from the title and steps until the town is in play. */
    protected static void newGame()
    {
        game.popup = null;
        game.screen = Game.TITLE;
        game.titleChoice = 0;
        tap(code(Canvas.FIRE));
        for (int i = 0; i < 60 && (game.screen != Game.PLAY || game.busy); i++)
        {
            game.step();
        }
    }

    protected static void loadMap(int id)
    {
        Game.nextMap = id;
        Game.mapChanged = true;
        game.setScreen(Game.MAP_CHANGE, 0, null);
    }

    protected static GameActor hero()
    {
        return GameActor.player;
    }
}
