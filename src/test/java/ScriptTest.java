/*
 * Drives the game's script interpreter only through key taps and single frames, then checks the
 * open popup, the script variables in Game.scriptVars and each actor's script fields. The helpers
 * build on each other: until steps frames until a popup is open or closed, meetGuide walks the
 * hero into the guide to start his script, next and choose answer his dialogs, and sceneA and
 * report start the trigger's scene through variable 6. All state sits in statics of Game, so a
 * test that replays a scene calls newGame again first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Scripts of the town's guide (typeId 2, subroutine 100) and of the trigger of scene A
 * (typeId 14, which walks the messenger 13 and spawns a dummy), run by the actors as they step.
 */
public class ScriptTest extends GameTest
{
    @Before
    public void start()
    {
        // Each test starts from a new game, so variables and actors set by an earlier test cannot
        // leak in.
        newGame();
    }

    private static Popup popup()
    {
        return game.activePopup();
    }

    /**
     * Stops early once whether a popup is open matches popupOpen, and runs no frame at all if it
     * already matches. It never fails at max, so callers assert on the popup afterwards.
     */
    private static void until(boolean popupOpen, int max)
    {
        for (int i = 0; i < max && (popup() != null) != popupOpen; i++)
        {
            game.step();
        }
    }

    /** Walks up to the guide's row, then right into his box, until his first dialog shows. */
    private static GameActor meetGuide()
    {
        game.keyPressed(code(Canvas.UP));
        // Climbs until baseY is 150 or less, capped at 30 frames, which puts the hero on the
        // guide's row.
        for (int i = 0; i < 30 && hero().baseY > 150; i++)
        {
            game.step();
        }
        // UP is let go before RIGHT is pressed, so the hero then walks straight right.
        game.keyReleased(code(Canvas.UP));
        game.keyPressed(code(Canvas.RIGHT));
        until(true, 40);
        game.keyReleased(code(Canvas.RIGHT));
        return Game.actors[2];
    }

    /** Answers the open dialog with fire; the script goes on when its actor next steps. */
    private static void next()
    {
        tap(code(Canvas.FIRE));
        game.step();
    }

    /** From the guide's talk: fire through talk and tip, picks choice n, steps to its branch. */
    private static void choose(int n)
    {
        // The two answers pass the talk and the tip, and the assert below checks that the choices
        // are now showing.
        next();
        next();
        assertEquals(Popup.CHOICES, popup().kind);
        // Each DOWN moves the selection by one from index 0, so choose(3) taps three times and
        // stores 3, as the next test shows.
        for (int i = 0; i < n; i++)
        {
            tap(code(Canvas.DOWN));
        }
        tap(code(Canvas.FIRE));
        game.step();
    }

    /** Starts scene A by its variable and steps until the messenger's cast dialog shows. */
    private static void sceneA()
    {
        // Variable 6 is the one the trigger's script waits on. The guide's yes branch sets it too.
        Game.scriptVars[6] = 1;
        until(true, 60);
        assertEquals(Popup.CAST, popup().kind);
    }

    @Test
    public void walkingIntoTheGuideStartsHisScriptAndHisMessageHoldsUntilFire()
    {
        GameActor guide = Game.actors[2];
        steps(5);
        assertFalse(guide.scripting);
        assertNull(popup());
        meetGuide();
        assertTrue(guide.scripting);
        assertEquals(Popup.TALK, popup().kind);
        int x = hero().posX;
        next();
        // right was let go under the talk: the hero stops instead of walking on
        assertEquals(x, hero().posX);
        Popup tip = popup();
        assertEquals(Popup.MESSAGE, tip.kind);
        // The step and frame counter are recorded to show that neither moves while the message
        // stays open.
        int at = guide.scriptStep;
        int frames = guide.frameCounter;
        steps(40);
        assertEquals(tip, popup());
        assertEquals(at, guide.scriptStep);
        assertEquals(frames, guide.frameCounter); // the world waits under the popup
        next();
        assertEquals(Popup.CHOICES, popup().kind);
        assertEquals(at + 1, guide.scriptStep);
    }

    @Test
    public void aChoiceStoresItsIndexAndTheConditionsJumpToItsBranch()
    {
        meetGuide();
        choose(3);
        assertEquals(3, Game.scriptVars[2]);
        assertEquals(Popup.MESSAGE, popup().kind);
        assertEquals("\u4e00\u8def\u987a\u98ce\uff01", popup().lines[0]);
        // Starts over, so the second talk begins from the guide's first dialog.
        newGame();
        meetGuide();
        choose(2);
        assertEquals(2, Game.scriptVars[2]);
        assertEquals(Popup.PROMPT, popup().kind);
    }

    @Test
    public void aPromptStoresOneForYesAndZeroForNo()
    {
        meetGuide();
        choose(1);
        assertEquals(Popup.PROMPT, popup().kind);
        // The prompt stores its answer when fire is tapped, before any frame runs, so the check
        // comes before step.
        tap(code(Canvas.FIRE));
        assertEquals(1, Game.scriptVars[3]);
        game.step();
        assertEquals("\u8bf7\u770b\u90a3\u8fb9\u3002", popup().lines[0]);
        assertEquals(1, Game.scriptVars[6]);
        newGame();
        GameActor guide = meetGuide();
        choose(1);
        tap(code(Canvas.DOWN));
        tap(code(Canvas.FIRE));
        assertEquals(0, Game.scriptVars[3]);
        // With no, the guide's script ends within three frames and opens no popup.
        steps(3);
        assertNull(popup());
        assertEquals(0, Game.scriptVars[6]);
        assertFalse(guide.scripting);
    }

    @Test
    public void aWalkWithTheWaitFlagHoldsTheScriptUntilTheWalkerArrives()
    {
        GameActor messenger = Game.actors[13];
        GameActor trigger = Game.actors[14];
        Game.scriptVars[6] = 1;
        game.step();
        assertTrue(messenger.moving);
        assertTrue(trigger.waiting);
        int at = trigger.scriptStep;
        // The loop is capped at 60 frames. While the messenger walks, the trigger must not advance
        // and no popup may open.
        for (int i = 0; i < 60 && messenger.moving; i++)
        {
            assertNull(popup());
            assertEquals(at, trigger.scriptStep);
            game.step();
        }
        assertEquals(160, messenger.posX);
        assertEquals(210, messenger.baseY);
        assertEquals(Popup.CAST, popup().kind);
        assertTrue(trigger.scriptStep > at);
    }

    @Test
    public void opsSpawnStoreTheNewestAndQueueAStateOnIt()
    {
        sceneA();
        int before = Game.actorCount;
        tap(code(Canvas.FIRE));
        game.step();
        assertEquals(before + 1, Game.actorCount);
        // The spawn op stores the newest actor's index, actorCount - 1, in variable 1, and the
        // asserts then read that actor back through it.
        assertEquals(Game.actorCount - 1, Game.scriptVars[1]);
        GameActor dummy = Game.actors[Game.scriptVars[1]];
        assertEquals(4, dummy.spriteId);
        assertEquals(210, dummy.baseY);
        assertEquals(15, dummy.stateId);
    }

    /** Runs scene A up to its report, with enemies 16 and 17 dead as asked and maybe one more alive. */
    private static void report(boolean dead16, boolean dead17, boolean another)
    {
        newGame();
        Game.actors[16].setFlag(4, dead16);
        Game.actors[17].setFlag(4, dead17);
        if (another)
        {
            // A fifth-sprite enemy with 50 hp, still alive, spawned at 600, 250 away from the
            // scene.
            GameActor e = Game.spawnActor(5, 0, true, null);
            e.posX = 600;
            e.posY = e.baseY = 250;
            e.hp = 50;
        }
        sceneA();
        // Fire passes the cast dialog, then up to 20 frames reach the report message.
        tap(code(Canvas.FIRE));
        until(true, 20);
    }

    @Test
    public void allDeadChecksReportOneOnlyWhenTheListedOrAllEnemiesAreDead()
    {
        // The three cases are traced as follows. With only 16 dead, both checks give 0. With 16
        // and 17 dead, both give 1. With a live extra enemy as well, variable 13, the check on the
        // listed enemies, stays 1, while variable 14, the check on all enemies, drops to 0.
        report(true, false, false);
        assertEquals(0, Game.scriptVars[13]);
        assertEquals(0, Game.scriptVars[14]);
        assertEquals("\u4e1c\u8fb9\u7684\u602a\u7269\u8fd8\u5728\uff0c\u8bf7\u5c0f\u5fc3\u3002", popup().lines[0]);
        report(true, true, false);
        assertEquals(1, Game.scriptVars[13]);
        assertEquals(1, Game.scriptVars[14]);
        assertEquals("\u602a\u7269\u90fd\u88ab\u6d88\u706d\u4e86\uff01", popup().lines[0]);
        report(true, true, true);
        assertEquals(1, Game.scriptVars[13]);
        assertEquals(0, Game.scriptVars[14]);
    }

    @Test
    public void aCallRunsTheSubroutineAndReturnsPastTheCall()
    {
        GameActor guide = meetGuide();
        choose(0);
        until(true, 30);
        // Inside the call, the actor runs subroutine 100 and holds one saved entry on stateStack
        // for the return.
        assertEquals(100, Game.scriptIds[guide.scriptIndex]);
        assertEquals(1, guide.stateStack.size());
        assertEquals(3, Game.scriptVars[4]);
        assertEquals("\u9752\u77f3\u9547", popup().title);
        next();
        assertEquals(Popup.BANNER, popup().kind);
        // The banner closes without a key, and the extra frames show the subroutine still holding
        // before fire.
        until(false, 40);
        steps(10);
        assertEquals(100, Game.scriptIds[guide.scriptIndex]);
        tap(code(Canvas.FIRE));
        // Fire returns to script 2 and empties the stack. Variable 4, set in the subroutine, keeps
        // its value after the return.
        assertEquals(2, Game.scriptIds[guide.scriptIndex]);
        assertEquals(0, guide.stateStack.size());
        steps(20);
        assertFalse(guide.scripting);
        assertNull(popup());
        assertEquals(3, Game.scriptVars[4]);
    }
}
