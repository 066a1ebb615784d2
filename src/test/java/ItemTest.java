/*
 * Drives the game through item, pickup, equipment, shortcut and skill play after a fresh new game.
 * Each action is a raw key tap followed by single frames. Random rolls are pinned, either by a
 * seed or by a Random that always answers one value, so drops, hits and damage come out exact. The
 * helpers chain: strike places the hero and attacks, kill uses it with hp 1 and searches for the
 * pickup, and collect walks the hero onto it. All of them read and change the static state on Game
 * between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ItemTest extends GameTest
{
    @Before
    public void start()
    {
        // The seed is set before newGame so any rolls made while the game starts repeat from run
        // to run.
        Game.randomSource = new Random(7);
        newGame();
    }

    /**
     * Every roll answers v % n. The drop roll: 67 gives paramArr[1], 40 paramArr[0]. With either,
     * no hit misses or is critical and hero damage is heroAttack exactly (v % 9 == 4).
     */
    private static void roll(final int v)
    {
        // Only nextInt(int) is overridden, so every bounded roll returns v % n, which stays in
        // 0..n-1 for a non-negative v. For example, 67 gives 67 for n 100 and 4 for n 9.
        Game.randomSource = new Random()
        {
            public int nextInt(int n)
            {
                return v % n;
            }
        };
    }

    /** The hero strikes the town enemy in slot (hp given) once from its left. */
    private static void strike(int slot, int hp)
    {
        GameActor e = Game.actors[slot];
        e.hp = hp;
        // 25 px left of the enemy on its ground line; clearing flag 1 faces the hero right, toward
        // it.
        hero().posX = e.posX - 25;
        hero().baseY = hero().posY = e.baseY;
        hero().setFlag(1, false);
        tap(code(Canvas.FIRE));
        // Eight frames let the attack started by the tap play out.
        steps(8);
    }

    /** Kills the enemy in slot and returns the pickup (sprite 24) it leaves. */
    private static GameActor kill(int slot)
    {
        strike(slot, 1);
        // Searches up to 60 frames, and only the non-persistent slots, for the first live
        // sprite-24 actor; flag 64 marks an actor as gone.
        for (int i = 0; i < 60; i++)
        {
            game.step();
            for (int k = Game.persistentActorCount; k < Game.actorCount; k++)
            {
                GameActor a = Game.actors[k];
                if (a.spriteId == 24 && !a.hasFlag(64))
                {
                    return a;
                }
            }
        }
        throw new AssertionError("no pickup");
    }

    /** Walks the hero to the pickup until it is gone. */
    private static void collect(GameActor drop)
    {
        for (int i = 0; i < 30 && drop.stateId != 2; i++)
        {
            game.step(); // lands first
        }
        // A pickup at the hero's own x gets RIGHT.
        int key = code(drop.posX < hero().posX ? Canvas.LEFT : Canvas.RIGHT);
        game.keyPressed(key);
        // The key stays held across frames until the pickup is gone or 40 frames pass.
        for (int i = 0; i < 40 && !drop.hasFlag(64); i++)
        {
            game.step();
        }
        game.keyReleased(key);
        game.step();
        assertTrue(drop.hasFlag(64));
        assertTrue(game.toast.ticks > 0);
    }

    /** A skill key, then the frame that plays the state it queued. */
    private static void skillKey()
    {
        // The raw key code goes through tap, and the extra step plays the state the key queued.
        tap(Canvas.KEY_NUM1);
        game.step();
    }

    private static void menuKey(int keyCode, int times)
    {
        for (int i = 0; i < times; i++)
        {
            tap(keyCode);
        }
    }

    @Test
    public void newGameHoldsTheStartingKit()
    {
        // These are parallel arrays, and the inventory must list the items in exactly this order.
        int[] ids = {9, 10, 20, 30, 40, 46, 60, 61};
        int[] counts = {1, 1, 1, 1, 1, 1, 15, 5};
        assertEquals(ids.length, Game.inventory.length);
        for (int i = 0; i < ids.length; i++)
        {
            assertSame(Game.items[ids[i]], Game.inventory[i]);
            assertEquals(counts[i], Game.items[ids[i]].count);
        }
        assertEquals(0, Game.gold);
        assertNull(Game.equippedWeapon());
        assertEquals(40, Game.heroAttack);
    }

    @Test
    public void aKillLeavesPickupsOfItemsAndGold()
    {
        // With roll 67 the drop is item 0, shown by the pickup's state being item 0's sprite id.
        roll(67);
        GameActor drop = kill(16);
        assertEquals(Game.items[0].spriteId, drop.getState());
        collect(drop);
        assertEquals(1, Game.items[0].count);
        assertEquals("\u5f97\u5230" + Game.items[0].name, game.toast.lines[0]);
        // sprite 5's table starts with item 66, gold: 30 + 40 % 71
        roll(40);
        drop = kill(17);
        // A gold pickup plays state 9 rather than an item's sprite id.
        assertEquals(9, drop.getState());
        collect(drop);
        assertEquals(70, Game.gold);
        assertEquals("\u5f97\u523070\u91d1", game.toast.lines[0]);
    }

    @Test
    public void aFullStackRefusesThePickup()
    {
        // At 99 the pickup is refused, so the count stays 99 and the toast names the item.
        Game.items[0].count = 99;
        roll(67);
        collect(kill(16));
        assertEquals(99, Game.items[0].count);
        assertEquals(Game.items[0].name + "\u8fc7\u591a", game.toast.lines[0]);
    }

    @Test
    public void aPotionFromTheMenuHealsAndIsUsedUp()
    {
        // The potion heals 200, so 50 becomes 250 and the stack goes from 15 to 14. Raw key -6
        // opens the menu and -7 closes it.
        hero().hp = 50;
        tap(-6);
        assertEquals(Popup.MENU, game.popup.kind);
        menuKey(code(Canvas.DOWN), 6); // 9, 10, 20, 30, 40, 46, then 60 (hp 200)
        tap(code(Canvas.FIRE));
        assertEquals(250, hero().hp);
        assertEquals(14, Game.items[60].count);
        tap(-7);
        assertNull(game.popup);
    }

    @Test
    public void anEquippedWeaponRaisesAttackAndItsLevelAddsDamage()
    {
        // FIRE on the first row toggles the weapon on and off, moving attack between 40 and 48.
        tap(-6);
        tap(code(Canvas.FIRE)); // item 9, attack 8
        assertSame(Game.items[9], Game.equippedWeapon());
        assertEquals(48, Game.heroAttack);
        tap(code(Canvas.FIRE));
        assertNull(Game.equippedWeapon());
        assertEquals(40, Game.heroAttack);
        tap(code(Canvas.FIRE)); // on again
        tap(-7);
        ((Equipment) Game.items[9]).level = 2;
        roll(67);
        // Roll 67 makes the damage exactly heroAttack 48 plus the 20 that level 2 adds, so 400 -
        // 48 - 20 = 332.
        strike(16, 400);
        assertEquals(400 - 48 - 20, Game.actors[16].hp);
    }

    @Test
    public void starUsesTheShortcutItem()
    {
        tap(-6);
        menuKey(code(Canvas.DOWN), 6);
        // Star on the selected potion row binds item 60 to shortcut slot 0; outside the menu, star
        // uses it.
        tap(Canvas.KEY_STAR);
        assertEquals(60, Game.shortcutItems[0]);
        tap(-7);
        hero().hp = 50;
        tap(Canvas.KEY_POUND); // no item there
        assertEquals(50, hero().hp);
        tap(Canvas.KEY_STAR);
        assertEquals(250, hero().hp);
        assertEquals(14, Game.items[60].count);
    }

    @Test
    public void aSkillKeyPlaysALearnedSkillAndPaysItsMp()
    {
        int mp = hero().mp;
        skillKey(); // not learned
        assertEquals(0, hero().stateId);
        assertEquals(mp, hero().mp);
        // One point: the first FIRE learns skill 0, and the second finds no points left.
        Game.skillPoints = 1;
        tap(-6);
        tap(code(Canvas.RIGHT)); // the skills page
        tap(code(Canvas.FIRE));
        tap(code(Canvas.FIRE)); // no points left
        tap(-7);
        Skill s = Game.skills[0];
        assertEquals(1, s.level);
        assertEquals(0, Game.skillPoints);
        // One mp short, so the key neither changes state nor takes mp.
        hero().mp = s.mp - 1;
        skillKey();
        assertEquals(0, hero().stateId);
        assertEquals(s.mp - 1, hero().mp);
        hero().mp = mp;
        skillKey();
        assertEquals(s.state, hero().stateId);
        assertEquals(mp - s.mp, hero().mp);
        // The effect is the newest actor slot, owned by the hero.
        GameActor effect = Game.actors[Game.actorCount - 1];
        assertEquals(s.sprite, effect.spriteId);
        assertSame(hero(), effect.owner);
        // the healer gives skill 0 key 0 (op 69); skill 4, which held key 0, takes key 1
        steps(30);
        // Six rounds of five frames and FIRE walk the healer's script to its end.
        visit(10);
        for (int i = 0; i < 6; i++)
        {
            steps(5);
            tap(code(Canvas.FIRE));
        }
        assertEquals(2048, s.key);
        Skill last = Game.skills[4];
        assertEquals(128, last.key);
        Game.skillPoints = 1;
        tap(-6);
        tap(code(Canvas.RIGHT));
        // Four downs select the fifth row, skills[4], which the skill key now plays as state 21.
        menuKey(code(Canvas.DOWN), 4);
        tap(code(Canvas.FIRE));
        tap(-7);
        assertEquals(1, last.level);
        mp = hero().mp;
        skillKey();
        assertEquals(21, hero().stateId);
        assertEquals(mp - last.mp, hero().mp);
    }
}
