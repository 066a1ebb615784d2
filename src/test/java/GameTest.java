import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
        // Booted once per JVM; later test classes reuse the running Game.
        if (Game.getInstance() == null)
        {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
            // Waits at most 400 * 25 ms, 10 s, for Game and its thread to exist.
            for (int i = 0; i < 400 && (Game.getInstance() == null || Game.getInstance().thread == null); i++)
            {
                Thread.sleep(25);
            }
        }
        game = Game.getInstance();
        // With the loop stopped, only step() moves frames, so each test controls timing; join
        // waits up to 5 s.
        game.running = false;
        game.thread.join(5000);
        // A seeded Random keeps every roll the same from run to run.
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
        // Press and release both come before the one step that sees them.
        game.keyReleased(keyCode);
        game.step();
    }

    /** Starts a new game from the title and steps until the town is in play. */
    protected static void newGame()
    {
        // Clears any popup and forces the title, so this works from whatever screen a test left.
        game.popup = null;
        game.screen = Game.TITLE;
        game.titleChoice = 0;
        tap(code(Canvas.FIRE));
        // Up to 60 frames until play is on and no switch or fade is busy.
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

    /** Every string drawn on the screen. */
    protected static String shown()
    {
        final StringBuffer text = new StringBuffer();
        java.io.PrintStream err = System.err;
        // the bare Graphics reports every other call on System.err
        System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
        try
        {
            game.paint(new Graphics()
            {
                public void drawString(String s, int x, int y, int anchor)
                {
                    if (y >= 0 && y < 320) // on the 240x320 screen the game draws for
                    {
                        text.append(s).append('|');
                    }
                }
            });
        }
        finally
        {
            System.setErr(err);
        }
        return text.toString();
    }

    /** Takes the hero out of reach, then into person typeId's box, which starts its script. */
    protected static void visit(int typeId)
    {
        // A step out of reach first, so entering the box counts as a new entry.
        place(60, 200);
        steps(1);
        GameActor a = Game.actors[typeId];
        // baseY, since place sets posY and baseY alike.
        place(a.posX, a.baseY);
        steps(1);
    }

    protected static void place(int x, int y)
    {
        hero().posX = x;
        hero().baseY = y;
        hero().posY = y;
    }

    protected static GameActor hero()
    {
        return GameActor.player;
    }
}
