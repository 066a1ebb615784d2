import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Doors, warps, the ending, the scene on map 0 (cutscene, camera, fades, options,
 * results) and the experience of option 0.
 */
public class MapTest extends GameTest
{
    @Before
    public void start()
    {
        Game.randomSource = new java.util.Random(7);
        newGame();
    }

    /** Steps until the world is in play again: no switch, fade or popup running. */
    private static void settle()
    {
        for (int i = 0; i < 100 && (game.screen != Game.PLAY || game.busy || game.popup != null); i++)
        {
            game.step();
        }
    }

    /** Holds up from (x, y) until the map is left; returns the fade level seen on arrival. */
    private static int walkUpThroughDoor(int x, int y)
    {
        int map = Game.currentMap;
        place(x, y);
        game.keyPressed(code(Canvas.UP));
        int seen = -1;
        boolean black = false;
        for (int i = 0; i < 80 && Game.currentMap == map; i++)
        {
            game.step();
            // fadeLevel 8 is taken as fully black.
            black |= Game.fadeLevel == 8;
            // Only the last value is kept: the level on the frame the map changed.
            seen = Game.fadeLevel;
        }
        game.keyReleased(code(Canvas.UP));
        assertTrue("faded out before the switch", black);
        settle();
        return seen;
    }

    /** Kills an enemy the way a fight ends: dead flag, lying state. */
    private static void kill(GameActor a)
    {
        a.hp = 0;
        a.setFlag(4, true);
        a.setState((byte) 7);
    }

    @Test
    public void doorsCarryTheHeroToTheSpawnPointOfTheOtherMapAndBack()
    {
        // Level, hp and facing differ from the defaults, so the test can see level and hp carried
        // and facing reset.
        hero().level = 3;
        hero().hp = 77;
        hero().setFlag(1, true);
        // the town's door (930, 131) leads to map 1, entry 0, at (90, 200) facing right
        assertTrue("faded in after the switch", walkUpThroughDoor(930, 160) > 0);
        assertEquals(1, Game.currentMap);
        assertEquals(0, Game.lastMap);
        assertEquals(0, Game.lastEntry);
        assertEquals(90, hero().posX);
        assertEquals(200, hero().baseY);
        // Facing comes from the entry, not from before the door.
        assertFalse(hero().hasFlag(1));
        assertEquals(3, hero().level);
        assertEquals(77, hero().hp);
        // the field's west door (40, 131) leads back to map 0, entry 1, at (880, 200) facing left
        walkUpThroughDoor(40, 160);
        assertEquals(0, Game.currentMap);
        assertEquals(1, Game.lastMap);
        assertEquals(1, Game.lastEntry);
        assertEquals(880, hero().posX);
        assertEquals(200, hero().baseY);
        assertTrue(hero().hasFlag(1));
        assertEquals(3, hero().level);
        assertEquals(77, hero().hp);
        // scene B's op 61 names map 1, entry 1 and op 60 finds the hero came that way
        Game.scriptVars[8] = 1;
        steps(3);
        // Set to 1 only because the hero just came through map 1, entry 1.
        assertEquals(1, Game.scriptVars[10]);
        assertEquals("\u6b22\u8fce\u56de\u5230\u9752\u77f3\u9547", game.popup.lines[0]);
    }

    @Test
    public void aWarpKeepsTheMapAndMovesTheHero()
    {
        // the warp stone (560, 260) warps within map -1, the current one, to (80, 200)
        GameActor before = hero();
        // 30 px left of the stone; walking right reaches it and opens its popup.
        place(530, 260);
        game.keyPressed(code(Canvas.RIGHT));
        for (int i = 0; i < 40 && game.popup == null; i++)
        {
            game.step();
        }
        game.keyReleased(code(Canvas.RIGHT));
        // A warp replaces the hero object, so the loop waits for a new instance.
        for (int i = 0; i < 100 && (hero() == before || game.busy); i++)
        {
            game.step();
        }
        settle();
        assertEquals(0, Game.currentMap);
        assertEquals(0, Game.lastMap);
        assertEquals(80, hero().posX);
        assertEquals(200, hero().baseY);
        // The flag is clear again once the warp is done.
        assertFalse(Game.sameMapWarp);
    }

    @Test
    public void theArenaExitShowsTheEndingAndFireGoesBackToTheTitle()
    {
        loadMap(2);
        // The bosses are in slots 4 to 6.
        for (int i = 4; i <= 6; i++)
        {
            kill(Game.actors[i]);
        }
        // the trigger shows the exit (2) once the bosses are dead
        for (int i = 0; i < 120 && (Game.actors[2].hasFlag(64) || game.popup != null); i++)
        {
            game.step();
        }
        assertFalse(Game.actors[2].hasFlag(64));
        // The exit's place.
        place(440, 104);
        for (int i = 0; i < 100 && game.screen != Game.ENDING; i++)
        {
            game.step();
        }
        assertEquals(Game.ENDING, game.screen);
        // The game is inactive on the ending.
        assertFalse(Game.active);
        tap(code(Canvas.FIRE));
        assertEquals(Game.TITLE, game.screen);
    }

    @Test
    public void theSceneRunsAsACutsceneWithTheCameraHeldAndEndsOnTheResults()
    {
        kill(Game.actors[17]);
        // Actor 17 is of sprite 5, so killCounts[5] shows the kill.
        for (int i = 0; i < 60 && Game.killCounts[5] == 0; i++)
        {
            game.step();
        }
        // Starts scene B.
        Game.scriptVars[8] = 1;
        for (int i = 0; i < 5 && !Game.cutsceneMode; i++)
        {
            game.step();
        }
        // One more step so the scene's first ops have run.
        game.step();
        // a new game did not come from map 1, entry 1
        assertEquals(0, Game.scriptVars[10]);
        assertTrue(Game.inputLocked);
        // "Lv" is the HUD's level label; its absence means the HUD was not drawn.
        assertTrue(shown().indexOf("Lv") < 0);
        // op 55 hid the HUD too; the cutscene alone hides it
        Game.hudVisible = true;
        assertTrue(shown().indexOf("Lv") < 0);
        // Restored so the flag does not carry over.
        Game.hudVisible = false;
        // op 52 mode 1 eases towards the enemy 16 at x 800, then mode 0 locks on it
        int eased = 0;
        for (int i = 0; i < 100 && !Game.cameraLocked; i++)
        {
            // Records the position before each step; the last one is still mid-ease.
            eased = Game.cameraX();
            game.step();
        }
        // Strictly inside the range: the camera eased, it did not jump to 680.
        assertTrue(eased > 100 && eased < 680);
        assertEquals(800 - Game.viewWidth() / 2, Game.cameraX());
        // the hero (frozen by the scene) goes elsewhere and so does the enemy: the camera stays
        place(300, 200);
        Game.actors[16].posX = 860;
        steps(5);
        // 680 = 800 - 240 / 2: the camera stays on the enemy's old x though it moved to 860.
        assertEquals(680, Game.cameraX());
        tap(-6);
        assertNull("no menu in a cutscene", game.popup);
        // fade out and in, then the mode choice: 1 is option 0
        boolean black = false;
        for (int i = 0; i < 100 && game.popup == null; i++)
        {
            game.step();
            black |= Game.fadeLevel == 8;
        }
        assertTrue(black);
        // Down selects the second choice, which sets option 0.
        tap(code(Canvas.DOWN));
        tap(code(Canvas.FIRE));
        for (int i = 0; i < 60 && (game.screen != Game.RESULTS || game.busy); i++)
        {
            game.step();
        }
        assertEquals(Game.RESULTS, game.screen);
        assertTrue(game.hasOption(0));
        assertFalse(Game.doubleDamage);
        assertFalse(Game.tutorialActive);
        assertFalse(Game.cutsceneMode);
        assertSame(hero(), Game.cameraTarget);
        String text = shown();
        // The kill count 1 ends a drawn string, hence the '|'.
        assertTrue(text, text.indexOf("Lv") >= 0 && text.indexOf("\u51fb\u8d25 1|") >= 0);
        tap(code(Canvas.FIRE));
        assertEquals(Game.PLAY, game.screen);
    }

    private static int experienceOfAKill(boolean option0)
    {
        newGame();
        // Each call starts a new game, so the two runs share no experience.
        Game.setOptions(option0, false);
        // every roll gives the middle of its range: the kill's +-3 is 0
        Game.randomSource = new java.util.Random()
        {
            public int nextInt(int n)
            {
                // n / 2 picks the middle of any range.
                return n / 2;
            }
        };
        kill(Game.actors[16]);
        for (int i = 0; i < 60 && Game.killCounts[4] == 0; i++)
        {
            game.step();
        }
        // level L costs L * 100
        return 50 * hero().level * (hero().level - 1) + Game.exp;
    }

    @Test
    public void optionZeroGivesAQuarterOfTheExperience()
    {
        int full = experienceOfAKill(false);
        // 100 * 4 for a level 1 kill; levels 1 to L-1 cost 50 * L * (L - 1), e.g. 300 at level 3.
        assertEquals(400, full);
        // Option 0 gives 100, a quarter.
        assertEquals(full, 4 * experienceOfAKill(true));
    }
}
