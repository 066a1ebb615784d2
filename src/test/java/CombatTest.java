import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Fights on the maps of a new game: strikes, combos, enemy hits, death, kills and boss effects.
 */
public class CombatTest extends GameTest
{
    /** "sprite owner dx dy" of every spawned actor seen alive, dx and dy from its owner. */
    private final Set<String> seen = new HashSet<String>();

    @Before
    public void start()
    {
        newGame();
        // seed 3 rolls no 1% miss in these strikes
        Game.randomSource = new java.util.Random(3);
    }

    private void frame()
    {
        game.step();
        // Only slots from persistentActorCount on are scanned; flag 64 marks an actor that is no
        // longer live.
        for (int k = Game.persistentActorCount; k < Game.actorCount; k++)
        {
            GameActor a = Game.actors[k];
            if (!a.hasFlag(64) && a.owner != null)
            {
                // Offsets from the owner keep the key the same wherever the pair stands.
                seen.add(a.spriteId + " " + a.owner.typeId + " " + (a.posX - a.owner.posX) + " " + (a.baseY - a.owner.baseY));
            }
        }
    }

    private boolean saw(int sprite, int owner)
    {
        for (String s : seen)
        {
            if (s.startsWith(sprite + " " + owner + " "))
            {
                return true;
            }
        }
        return false;
    }

    /** The newest live damage number shown on the victim, or null. */
    private static GameActor number(GameActor victim)
    {
        GameActor n = null;
        for (int k = Game.persistentActorCount; k < Game.actorCount; k++)
        {
            GameActor a = Game.actors[k];
            // The lowest frameCounter is taken as the newest number.
            if (a.spriteId == 2 && a.owner == victim && !a.hasFlag(64) && (n == null || a.frameCounter < n.frameCounter))
            {
                n = a;
            }
        }
        return n;
    }

    /** Puts the hero 30 px left of the actor on its ground line, facing it. */
    private static void beside(GameActor foe)
    {
        hero().posX = foe.posX - 30;
        hero().baseY = hero().posY = foe.baseY;
        // Flag 1 off faces right, towards the foe 30 px away.
        hero().setFlag(1, false);
    }

    /** Fire, then frames until the foe has lost hp; returns the hp lost. */
    private int strike(GameActor foe)
    {
        int hp = foe.hp;
        tap(code(Canvas.FIRE));
        // At most 12 frames; the assert below fails if no hit landed by then.
        for (int i = 0; i < 12 && foe.hp == hp; i++)
        {
            frame();
        }
        assertTrue(foe.hp < hp);
        return hp - foe.hp;
    }

    @Test
    public void heroStrikeHurtsTheEnemyShowsTheNumberAndCountsTheCombo()
    {
        GameActor foe = Game.actors[16];
        beside(foe);
        int lost = strike(foe);
        // The damage number carries the damage in its hp.
        assertEquals(lost, number(foe).hp);
        assertEquals(15, foe.stateId);
        assertEquals(1, Game.comboCount);
        assertEquals(1, Game.maxCombo);
        assertTrue(Game.comboHud.ticks > 0);
        // Paints once while the combo is up, so its drawing runs.
        game.paint(Image.createImage(240, 320).getGraphics());
        // an attack that hit moves the chain on to its next attack; a critical hit adds a third
        steps(8);
        // A bonus of 1000 makes the hit critical whatever the roll.
        Game.critBonus = 1000;
        lost = strike(foe);
        assertEquals(12, hero().stateId);
        assertTrue(number(foe).hasTarget);
        assertTrue(lost >= 48);
        assertEquals(2, Game.comboCount);
        assertEquals(2, Game.maxCombo);
        // about two seconds without a hit end the combo; the best one stays
        hero().posX = 60;
        int hp = hero().hp;
        // The combo survives 25 steps but not 40: its timeout lies between.
        steps(25);
        assertEquals(2, Game.comboCount);
        steps(15);
        assertEquals(0, Game.comboCount);
        assertEquals(2, Game.maxCombo);
        assertEquals(hp, hero().hp);
    }

    @Test
    public void enemyBesideTheHeroStrikesHimUnlessHeDodges()
    {
        beside(Game.actors[16]);
        int hp = hero().hp;
        // A dodge of 1000 turns every enemy hit into a dodge, shown as a 0.
        Game.baseDodge = 1000;
        for (int i = 0; i < 120 && number(hero()) == null; i++)
        {
            frame();
        }
        assertEquals(0, number(hero()).hp);
        assertEquals(hp, hero().hp);
        Game.baseDodge = 0;
        // A hit on the hero must reset this running combo to 0.
        Game.comboCount = 3;
        for (int i = 0; i < 120 && hero().hp == hp; i++)
        {
            frame();
        }
        assertTrue(hero().hp < hp);
        assertEquals(hp - hero().hp, number(hero()).hp);
        assertEquals(0, Game.comboCount);
    }

    @Test
    public void heroDeathShowsGameOverAndFireReturnsToTheTitle()
    {
        beside(Game.actors[16]);
        Game.baseDodge = 0;
        // Any hit kills.
        hero().hp = 1;
        for (int i = 0; i < 200 && game.screen != Game.GAME_OVER; i++)
        {
            frame();
        }
        assertEquals(Game.GAME_OVER, game.screen);
        assertEquals(0, hero().hp);
        assertTrue(Game.gameOver);
        tap(code(Canvas.FIRE));
        assertEquals(Game.TITLE, game.screen);
    }

    private void kill(GameActor foe)
    {
        beside(foe);
        foe.hp = 1;
        strike(foe);
        // killCounts is per sprite id, so the foe must be the first of its sprite killed here.
        for (int i = 0; i < 120 && Game.killCounts[foe.spriteId] == 0; i++)
        {
            frame();
        }
        assertEquals(1, Game.killCounts[foe.spriteId]);
    }

    @Test
    public void killGivesExperienceAndLevelsUp()
    {
        // level 1 kills level 1: (100 +-3) * 4 experience, past 100 and then 200
        kill(Game.actors[16]);
        assertEquals(3, hero().level);
        // 400 +-12 less 100 for level 2 and 200 for level 3 leaves 88 to 112; level 4 costs 300.
        assertTrue(Game.exp >= 88 && Game.exp <= 112);
        assertEquals(300, Game.expToNext);
        assertEquals(2, Game.skillPoints);
        // Attack rises from the new-game 40 to 44, 2 per level.
        assertEquals(44, Game.baseAttack);
        assertEquals(44, Game.heroAttack);
        assertEquals(7, Game.baseDefense);
        assertEquals(110, Game.baseMaxMp);
        assertEquals(27, Game.baseCrit);
        assertEquals(27, Game.baseDodge);
        assertEquals(14, Game.baseMagic);
        assertEquals(320, hero().maxHp);
        // A level-up fills hp to the new maximum.
        assertEquals(320, hero().hp);
        assertTrue(saw(19, 0));
        steps(30);
        // The dead enemy is gone 30 steps later.
        assertTrue(Game.actors[16].hasFlag(64));
        // more than five levels above the enemy: 1 point
        hero().level = 7;
        // The level is set directly, so the derived stats must be recomputed here.
        Game.recalcHeroStats();
        int exp = Game.exp;
        kill(Game.actors[17]);
        assertEquals(exp + 1, Game.exp);
        assertEquals(7, hero().level);
    }

    /** Sets the actor's attack state and plays it through. */
    private void attack(GameActor boss, int state)
    {
        boss.setState((byte) state);
        // At least one frame runs even if the state ends at once; at most 41 in all.
        frame();
        for (int i = 0; i < 40 && boss.stateId == state; i++)
        {
            frame();
        }
    }

    @Test
    public void boss11AttackStatesSpawnTheirEffects()
    {
        loadMap(1);
        GameActor boss = Game.actors[8];
        assertEquals(11, boss.spriteId);
        Game.baseDodge = 0;
        int hp = hero().hp;
        // Taken before the attack: the rock falls where the hero stands now, relative to the boss.
        String rock = "29 8 " + (hero().posX - boss.posX) + " " + (hero().baseY - boss.baseY);
        // state 12 drops rocks on the hero, which hurt him (effects are on the enemy side)
        attack(boss, 12);
        assertTrue(seen.contains(rock));
        assertTrue(hero().hp < hp);
        attack(boss, 13);
        assertTrue(saw(30, 8));
        attack(boss, 14);
        // Spawned at the boss's x, one px above its ground line.
        assertTrue(seen.contains("31 8 0 -1"));
    }

    @Test
    public void arenaBossesSpawnRingsSparksAndBursts()
    {
        loadMap(2);
        assertTrue(Game.isoMode);
        attack(Game.actors[4], 14);
        assertTrue(saw(37, 4));
        attack(Game.actors[5], 14);
        assertTrue(saw(36, 5));
        // boss 34 (state 12): three rows 60 px apart, 15 px further ahead every 3 frames
        GameActor boss = Game.actors[6];
        // Flag 1 faces left, so ahead is negative; 45 is three advances of 15.
        int ahead = boss.hasFlag(1) ? -45 : 45;
        attack(boss, 12);
        for (int y = -60; y <= 60; y += 60)
        {
            assertTrue(seen.contains("35 6 0 " + y));
            assertTrue(seen.contains("35 6 " + ahead + " " + y));
        }
    }
}
