import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The town's elder, shop, traders, storage, smith and save point (map 0, typeIds 3 to 9), run
 * through their own scripts and popups.
 */
public class QuestTest extends GameTest
{
    private static final int FIRE = Canvas.FIRE;
    /**
     * Raw soft-key code that closes a popup.
     */
    private static final int BACK = -7;

    @Before
    public void start()
    {
        newGame();
    }

    /** Waits for the script's next popup, then presses the game action (or raw key code). */
    private static void key(int action, int times)
    {
        for (int i = 0; i < times; i++)
        {
            // Up to 5 steps for the script to show its popup before each key.
            for (int k = 0; k < 5 && game.popup == null; k++)
            {
                game.step();
            }
            // Negative values are raw key codes and pass as they are; others are mapped from game
            // actions.
            tap(action < 0 ? action : code(action));
        }
    }

    @Test
    public void theEldersQuestIsTakenOnYesAndHandedInForItsReward()
    {
        Quest q = Game.quests[0];
        visit(3);
        key(FIRE, 1); // the elder's story, then "no"
        key(Canvas.DOWN, 1);
        key(FIRE, 1);
        steps(1);
        // "No" leaves the quest unaccepted and nothing current.
        assertTrue(!q.accepted && Game.currentQuest() == null);
        visit(3);
        key(FIRE, 2); // the story, "yes"
        // One step for the script to open the quest popup.
        steps(1);
        assertEquals(Popup.QUEST, game.popup.kind);
        key(FIRE, 1);
        steps(1);
        assertSame(q, Game.currentQuest());
        assertSame(q, Game.findQuest(0));
        assertEquals(0, Game.scriptVars[16]); // op 29 names the current quest
        assertTrue(q.tracked); // op 31
        int gold = Game.gold;
        Game.actors[16].setFlag(4, true); // the field's two enemies are dead
        Game.actors[17].setFlag(4, true);
        visit(3);
        key(FIRE, 3); // talk and quest pages of op 27, then op 19's panel
        steps(1);
        // Handing in adds the reward once.
        assertEquals(gold + q.reward, Game.gold);
        assertTrue(q.completed && q.turnedIn);
        // A turned-in quest is no longer found or current.
        assertNull(Game.findQuest(0));
        assertNull(Game.currentQuest());
        // The elder's stage moves on to 2.
        assertEquals(2, Game.scriptVars[20]);
    }

    @Test
    public void op28ReportsOnlyACompletedQuest()
    {
        Game.scriptVars[20] = 5; // the elder's last stage: "28 2 15" picks his line
        // Accepted but not yet completed.
        Game.acceptQuest(Game.quests[2]);
        visit(3);
        // -1 while the quest is only accepted; its id, 2, once completed.
        assertEquals(-1, Game.scriptVars[15]);
        assertTrue(game.popup.lines[0].startsWith("\u7ade\u6280\u573a"));
        key(FIRE, 1);
        Game.completeQuest(Game.quests[2]);
        visit(3);
        assertEquals(2, Game.scriptVars[15]);
        assertTrue(game.popup.lines[0].startsWith("\u4f60\u662f"));
    }

    @Test
    public void theShopAndTheTradersSwapGoldAndItems()
    {
        Item herb = Game.items[0]; // the shop's first good, 20 gold
        Item bread = Game.items[1]; // the traders' first good, 30 gold
        Game.gold = 100;
        visit(4);
        key(FIRE, 2);
        assertEquals(Popup.SHOP, game.popup.kind);
        // 100 - 20.
        assertEquals(80, Game.gold);
        assertEquals(1, herb.count);
        // A full stack.
        herb.count = 99;
        key(FIRE, 1); // a full stack takes no gold
        assertEquals(80, Game.gold);
        herb.count = 1;
        Game.gold = 19;
        key(FIRE, 1); // too little gold buys nothing
        assertEquals(19, Game.gold);
        assertEquals(1, herb.count);
        key(BACK, 1);
        Game.gold = 100;
        visit(5); // buys at 80 percent
        key(FIRE, 2);
        assertEquals(Popup.TRADE, game.popup.kind);
        // 30 at 80 percent is 24: 100 - 24 = 76.
        assertEquals(76, Game.gold);
        assertEquals(1, bread.count);
        key(BACK, 1);
        visit(6); // sells at 50 percent; the first held good is the bread
        key(FIRE, 2);
        // 50 percent of 30 is 15: 76 + 15 = 91.
        assertEquals(91, Game.gold);
        assertEquals(0, bread.count);
        key(BACK, 1);
        steps(1);
        assertNull(game.popup);
    }

    @Test
    public void theShopScrollsSoItsLastRowShowsWhenSelected()
    {
        visit(4);
        key(FIRE, 1);
        // More downs than goods; the last one must end up on screen.
        key(Canvas.DOWN, 50); // 43 goods, the last one is item 61
        String text = shown();
        // '|' before and a space after: the name starts a drawn string with more text after it.
        assertTrue(text, text.indexOf("|" + Game.items[61].name + " ") >= 0);
    }

    @Test
    public void storageMovesAnItemOutOfTheBagAndBack()
    {
        Item sword = Game.items[9]; // the kit's first item, equipped
        // Using a weapon equips it.
        Game.useItem(sword);
        visit(7);
        key(FIRE, 2);
        assertEquals(Popup.STORAGE, game.popup.kind);
        assertEquals(0, sword.count);
        assertEquals(1, sword.stored);
        assertNull(Game.equippedWeapon()); // a stored weapon is no longer worn
        // Either the bag is empty or its first slot holds something else.
        assertTrue(Game.inventory.length == 0 || Game.inventory[0] != sword);
        key(Canvas.RIGHT, 1); // the box's page
        key(FIRE, 1);
        assertEquals(1, sword.count);
        assertEquals(0, sword.stored);
        assertSame(sword, Game.inventory[0]);
    }

    @Test
    public void theWorkshopTakesGoldAndRaisesTheWeaponsDamage()
    {
        Equipment sword = (Equipment) Game.items[9];
        Game.useItem(sword);
        // 150 - 100 for level 1 leaves 50, short of the 200 for level 2.
        Game.gold = 150;
        visit(8); // no letter quest: straight to the workshop
        key(FIRE, 2);
        assertEquals(Popup.WORKSHOP, game.popup.kind);
        assertEquals(50, Game.gold);
        assertEquals(10, sword.extraDamage());
        key(FIRE, 1); // the next level costs 200
        assertEquals(50, Game.gold);
        assertEquals(10, sword.extraDamage());
    }

    private static void continueFromTitle()
    {
        game.popup = null;
        game.screen = Game.TITLE;
        game.titleChoice = 1;
        tap(code(FIRE));
    }

    @Test
    public void continuingRestoresWhatTheSavePointSaved() throws Exception
    {
        try
        {
            // Deleting throws when no store exists; ignored, so the test starts without a save.
            RecordStore.deleteRecordStore("save");
        }
        catch (Exception e)
        {
        }
        continueFromTitle(); // no save yet: a notice, and the title stays
        assertEquals(Game.TITLE, game.screen);
        // The notice is shown in the dialog popup.
        assertSame(game.dialog, game.popup);
        newGame();
        hero().level = 3;
        hero().hp = 123;
        Game.addItem(0, 4, false);
        Game.acceptQuest(Game.quests[1]);
        Game.acceptQuest(Game.quests[0]);
        // Quest 1 is marked done by hand; the save must keep both flags.
        Game.quests[1].turnedIn = Game.quests[1].completed = true;
        visit(9);
        key(FIRE, 2); // the question, "yes": op 14 saves
        steps(1);
        assertSame(game.dialog, game.popup);
        key(FIRE, 1);
        // A new game and map 1 overwrite the state, so what follows can only come from the save.
        newGame();
        loadMap(1);
        continueFromTitle();
        assertEquals(Game.PLAY, game.screen);
        assertEquals(0, Game.currentMap);
        assertEquals(280, hero().posX);
        assertEquals(260, hero().baseY);
        assertEquals(3, hero().level);
        assertEquals(123, hero().hp);
        assertEquals(4, Game.items[0].count);
        // The kit's sword comes back too.
        assertEquals(1, Game.items[9].count);
        assertSame(Game.quests[0], Game.currentQuest());
        assertTrue(Game.quests[1].turnedIn && Game.quests[1].completed);
        assertTrue(!Game.quests[2].accepted && Game.findQuest(2) == null);
    }
}
