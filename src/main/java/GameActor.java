/*
 * Runs one game entity per frame, whether the hero, an enemy, a projectile or effect, a pickup, a
 * damage number or a script host, on top of its sprite's action data. update drives each frame in
 * order: a scripted walk step, the animation tick, the actor's script, the pending state switch, a
 * per-sprite updater picked by spriteId, and finally frameCounter++. State changes are queued with
 * setState or queueState and take effect in applyNextState, which turns one row of actionTable
 * into a sprite action through setStance (frames) and applyAction (velocities). checkCollisions
 * marks a victim with hasTarget and target, and the victim's own updater then applies damage and
 * picks a reaction state. Scripts are arrays of short ops run by runScript, paused by waiting and
 * nested through stateStack. The static player reference is shared by every actor for AI, pickups,
 * damage and level-ups.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameActor
{
    public int posX;
    /**
     * posX and baseY are the ground point used for movement, tiles, AI and ranges, while posY is
     * where the sprite is drawn. It is smaller than baseY while airborne, and the movement code
     * snaps it back to baseY once it reaches it while falling.
     */
    public int posY;
    public int baseY;
    /**
     * Supplies actionData, animation and the body and attack edges. Nearly every method
     * dereferences it, so readFromStream or spawn must set it before update or draw runs.
     */
    public SpriteData sprite;
    /**
     * When not -1, drawFrame draws this frame instead of frameState[0]. setStance puts it back to
     * -1 whenever a stance restarts.
     */
    private byte cachedFrame = -1;
    /**
     * sprite.frameIndex and sprite.animate work on this array in place. getState reads index 1
     * (the sprite action, not stateId) and getFrame reads index 2.
     */
    private int[] frameState = new int[4]; // current frame, stance, frame counter, stance counter
    /**
     * While true, drawFrame and drawScaled draw nothing and boxesTouch reports no overlap, so the
     * actor can neither hit nor be hit.
     */
    private boolean hidden;

    /**
     * Holds the result of sprite.animate from the last updateAnim and is cleared by setStance. The
     * updaters treat it as the signal to move from the current stance to the next one.
     */
    public boolean ready;
    /**
     * Image ids copied from the sprite definition by setFrameSet. Damage numbers draw their digit
     * strip from frameIds[0].
     */
    public short[] frameIds;
    /**
     * While true, insideBox and boxesTouch both return false, which disables touch triggers and
     * box overlaps for this actor.
     */
    private boolean noBounds;

    /**
     * Passed to sprite.animate on each tick. applyNextState sets it from column 4 of the new row
     * (1 means true), and setStance sets it from its last argument.
     */
    private boolean keepFrame = true;
    /**
     * Set on the attacker by checkCollisions when one of its attack boxes lands. updateLaunch
     * stops on it, and updateCombat clears it once the stance is ready.
     */
    public boolean hitLanded;
    /**
     * Set with target on the victim by checkCollisions. The victim's updater consumes both on the
     * same frame and then clears them.
     */
    public boolean hasTarget;

    /**
     * Raised when a defeated enemy is hit again and lowered by the airborne kind 3 reaction.
     * States 7, 15 and 16 reset it once it reaches 8, and the hero's state 7 zeroes it.
     */
    public byte hitCount;
    /**
     * checkCollisions sets this on the boss just hit and clears it on every other actor in
     * Game.bossList, so at most one listed boss holds it.
     */
    public boolean blocked;
    /**
     * Set by setStance so the next updateAnim skips one animate call. The first frame of a new
     * stance is therefore shown once before it advances.
     */
    public boolean dirty;
    public boolean moving; // walking towards a script-given target

    private short targetId = -1; // actor whose script waits for the walk to end
    /**
     * Sprite action started on the first step of a scripted walk, set by script op 40.
     */
    private byte pendingKind;
    /**
     * Divisor of the remaining distance in a scripted walk. With 0 the division throws, update
     * catches the exception, and the actor stays where it is.
     */
    public byte speed;
    private short targetX;
    private short targetY;
    /**
     * The hero actor, set by initPlayer. Enemy AI, pickups, damage routing, level-ups and scripts
     * all read it.
     */
    public static GameActor player;
    /**
     * checkCollisions adds each victim to the attacker's list, unless the attacker is summoned,
     * and returns early for a victim already listed. Updaters that clear the list every few frames
     * let one long attack hit the same actor several times.
     */
    public ObjectList hitList = new ObjectList(); // actors already hit by the current attack
    /**
     * The spawning actor. It is passed to Game.spawnActor, used by setLevel for boss-owned stats,
     * skipped by solid-body blocking, and checked so the hero is not hurt by its own projectiles.
     */
    public GameActor owner;
    public GameActor target;
    /**
     * A frozen actor takes no hp loss, skips AI decisions, and on death gives no drop or
     * experience. Script ops 32 and 33 set and clear it.
     */
    public boolean frozen = false;
    /**
     * Direction bits combined in dirFlags and returned by directionTo. XOR with 0xf reverses both
     * axes at once.
     */
    public static byte FLAG_UP = 1;
    public static byte FLAG_DOWN = 2;
    public static byte FLAG_LEFT = 4;
    public static byte FLAG_RIGHT = 8;
    public int spriteId;
    /**
     * Bit 1 faces left, bit 4 marks a defeated actor, and bit 8 makes update skip the per-sprite
     * logic. With bit 64 set, update returns at once, and with bit 16 or 64 set, draw is skipped.
     * Bit 0x100 marks a boss. The default 68 sets 4 and 64, so an actor stays inert until onInit
     * or resetToIdle clears them.
     */
    public int flags = 68; // bitmask
    /**
     * While above zero, checkCollisions ignores every hit on this actor. updatePlayer counts it
     * down by one per frame and sets it to 10 after the hero gets up.
     */
    public byte cooldown;
    /**
     * Spawn point. Enemy AI measures its chase range and its walk home from homeX and homeY, and
     * copyPosition copies all three fields.
     */
    public short homeX; // spawn position
    public short homeBaseY;
    public short homeY;
    public short typeId;
    /**
     * Current FLAG bits for movement. applyAction negates dx when FLAG_LEFT is set and dy when
     * FLAG_UP is set, and solid-body blocking reads it to decide which axis to stop.
     */
    public int dirFlags;
    /**
     * Set from the stream record unless the stored byte is 10.
     */
    public byte facing = 1;
    /**
     * Enemies store the length of a walk here through startCharge and count it down in attack
     * phase 6. In a scripted walk, 0 means the walk has not started yet.
     */
    public short timer;
    /**
     * Incremented at the end of every update. applyNextState and many updaters reset it, so
     * updaters see 0 on the first frame of a state.
     */
    public short frameCounter;
    /**
     * The next combo state for the hero, from 11 to 14. The attack key enters it through setState,
     * and it wraps back to 11 after 14 or when the combo window closes.
     */
    public byte animState;
    /**
     * Extra shorts from the actor record. onEnterScene uses element 0 as an enemy's level, and
     * spawn fills four -1 values.
     */
    private short[] frameIndexes;
    /**
     * Scratch arrays reused by getBoxA and getBoxB, so each call overwrites the array that the
     * previous call returned.
     */
    private short[] boxScratchA = new short[4];
    private short[] boxScratchB = new short[4];
    /**
     * Solid-body box offsets. Outside iso mode each unit is 4 px around the ground point, so -1,
     * -1, 1, 1 gives an 8 by 8 px box. In iso mode the offsets are added to tile coordinates
     * instead.
     */
    public short[] offsetBox = new short[4];
    public short[] worldBox = new short[4];
    /**
     * Touch box relative to (posX, baseY). getHitBox adds the position and writes the result into
     * attackBox, which insideBox then tests.
     */
    public short[] hitBox = new short[4];
    public short[] attackBox = new short[4];
    /**
     * Per-frame ground velocity. moveAndCollide adds dx to posX and dy to baseY when each axis is
     * free.
     */
    public short dx;
    public short dy;
    /**
     * Vertical velocity of posY, with accel added to it each frame. A positive vy means falling,
     * and landing is detected when posY reaches baseY with vy above zero.
     */
    public short vy;
    /**
     * Added to dx on every move, so dx itself grows by ax each frame. applyAction resets it to 0.
     */
    public short ax;
    public short accel;
    /**
     * Extra ground push that only enters the tile and bound test for the next baseY. A blocked
     * vertical move clears it.
     */
    public short pushY;

    /*
    * Action state data, five bytes per state:
    *
    * 0 - sprite action
    * 1 - hit reaction
    * 2 - attack flag
    * 3 - attack range
    * 4 - loop flag / sound
    */
    public byte[] actionTable;

    /**
     * Row of actionTable for the current logical state. It selects the reaction, attack and loop
     * columns and the branch of the per-sprite switch.
     */
    public byte stateId;
    public byte prevState;

    /**
     * Per-frame hero dx for each combo step, with rows indexed by animState - 11 and columns by
     * getFrame. Every entry is zero, so the hero stands still during the first six frames of each
     * step.
     */
    public static final byte[][] attackTable = {
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0}};

    /**
     * Same layout as paramTableA: entries 0 to 3 are the item ids pickDrop returns, entries 4 and
     * 5 bound the random-item filter, and entries 6 and 7 bound the gold amount.
     */
    public static final short[] paramTableI = {66, 59, 59, 59, 20, 30, 100, 1000};
    public static final short[] paramTableJ = {66, 52, 52, 52, 0, 10, 100, 1000};
    public static final short[] paramTableK = {66, 55, 55, 55, 15, 25, 100, 1000};
    /**
     * The hero's table, installed by initPlayer, with 22 rows so states 0 to 21 exist. Rows 0 to 2
     * loop (column 4 is 1). Combo rows 11 to 14 give victims reaction kinds 0, 0, 1 and 2, and
     * rows 17 to 21 give kinds 3, 1, 2, 3 and 1.
     */
    public static byte[] moveTable = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            0, -1, -1, -1, -1,
            0, -1, -1, -1, -1,
            3, 0, -1, -1, -1,
            4, 0, -1, -1, -1,
            5, 1, -1, -1, -1,
            6, 2, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            19, 3, -1, -1, -1,
            7, 1, -1, -1, -1,
            17, 2, -1, -1, -1,
            16, 3, -1, -1, -1,
            15, 1, -1, -1, -1};
    /**
     * A single row with sprite action 0 and reaction kind 1, and -1 in every other column.
     */
    public static byte[] effectTable = {0, 1, -1, -1, -1};
    /**
     * An enemy table with 20 rows, so pickAttack keeps the four choices 11 to 14. Column 3 of an
     * attack row is its reach in tens of pixels: row 11 here reaches 50 px.
     */
    public static final byte[] actionTableA = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 5, -1,
            3, 0, -1, 5, -1,
            4, 0, -1, 5, -1,
            6, 2, -1, 5, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    /**
     * Worked drop odds: 60% item 66, 10% item 0, 4% item 10, 4% item 20, 1% a random item filtered
     * between 0 and 10, and 21% nothing. A gold drop pays 30 to 100.
     */
    public static final short[] paramTableA = {66, 0, 10, 20, 0, 10, 30, 100};

    public static final byte[] actionTableB = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 5, -1,
            3, 1, -1, 5, -1,
            4, 0, -1, 5, -1,
            6, 2, -1, 5, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableB = {66, 11, 21, 1, 0, 10, 30, 100};

    public static final byte[] actionTableC = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 8, -1,
            3, 0, -1, 5, -1,
            4, 0, -1, 8, -1,
            6, 0, -1, 6, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableC = {66, 3, 16, 24, 15, 20, 1, 100};

    public static final byte[] actionTableD = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 8, -1,
            3, 0, -1, 10, -1,
            4, 0, -1, 13, -1,
            6, 2, -1, 10, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableD = {66, 17, 27, 37, 20, 30, 30, 200};

    public static final byte[] actionTableE = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 6, -1,
            3, 0, -1, 7, -1,
            4, 0, -1, 6, -1,
            6, 2, -1, 7, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableE = {66, 12, 22, 32, 5, 10, 30, 200};

    public static byte[] actionTableF = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 8, -1,
            3, 0, -1, 6, -1,
            4, 0, -1, 6, -1,
            6, 0, -1, 6, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableF = {66, 45, 50, 4, 20, 30, 30, 200};

    public static byte[] actionTableG = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            5, 0, -1, 8, -1,
            3, 0, -1, 6, -1,
            4, 0, -1, 6, -1,
            6, 0, -1, 6, -1,
            7, -1, -1, -1, -1,
            8, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableG = {66, 2, 31, 22, 10, 15, 30, 200};

    /**
     * Rows 15 and 16 have no sprite action, so updateCombat treats an actor using this table as
     * one that never flinches. Attack rows 12 to 14 have column 2 set to 1, which counts them as
     * attacks in checkCollisions and gives them a square reach in updateAiDecision.
     */
    public static byte[] actionTableH = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            3, 0, -1, 10, -1,
            5, 0, 1, 20, -1,
            4, 0, 1, 25, -1,
            6, 0, 1, 20, -1,
            -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    /**
     * Matches actionTableH except rows 12 and 13, whose victims react with kinds 3 and 2.
     */
    public static byte[] actionTableI = {
            0, -1, -1, -1, 1,
            1, -1, -1, -1, 1,
            2, -1, -1, -1, 1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1,
            11, -1, -1, -1, -1,
            12, -1, -1, -1, -1,
            13, -1, -1, -1, -1,
            14, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            15, -1, -1, -1, -1,
            3, 0, -1, 10, -1,
            5, 3, 1, 20, -1,
            4, 2, 1, 25, -1,
            6, 0, 1, 20, -1,
            -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            9, -1, -1, -1, -1,
            10, -1, -1, -1, -1};

    public static final short[] paramTableH = {66, 56, 56, 56, 30, 35, 100, 1000};

    /**
     * The state waiting for applyNextState, or -1 when none is queued. Field order makes it start
     * at 0, so the first applyNextState puts a new actor into state 0.
     */
    public byte queuedState = stateId;
    public boolean queuedFlag;
    /**
     * The attack row chosen by pickAttack. retreat only acts once it is no longer -1, that is,
     * after the first attack choice.
     */
    public byte attackChoice = -1;
    /**
     * Enemy AI phase: 0 idle, 1 short wait before choosing, 2 approach or strike, 3 and 4 wait for
     * the attack to end, 5 walk home, 6 count timer down.
     */
    public byte attackPhase;
    public int level = 1;
    public int hp = 0;
    public int maxHp = 1;
    public int mp = 0;
    public int maxMp = 1;
    /**
     * Base damage this actor deals to the hero, set by setLevel. applyDamage spreads it by 10%
     * either way.
     */
    public int damageBase = 0;
    /**
     * Index into Game.scripts. It stays at its previous value when onEnterScene finds no script id
     * matching typeId.
     */
    public int scriptIndex = -1;
    public int scriptStep = -1;
    public boolean scripting = false;
    public boolean waiting;
    /**
     * Each entry is an int pair {script index, step to resume}, pushed by the call op 10 and
     * popped by popScript.
     */
    public Stack stateStack = new Stack();
    /**
     * Frame count for the wait op 0, reset to 0 when the wait ends.
     */
    public short counter;
    /**
     * Makes touch scripts fire once per entry: the script starts when the hero enters the hit box
     * and can start again only after the hero has left it.
     */
    public boolean wasInRange;
    /**
     * A summoned attacker adds no victims to its hitList, so the same victim can register against
     * it again without a list clear.
     */
    public boolean summoned = false;
    /**
     * While true, checkCollisions counts this actor's attack box as a hit whatever its state row
     * says. setState clears it.
     */
    public boolean attacking = false;
    public short[] paramArr;
    /**
     * Drop weights over 100 slots: entries 0 to 59 pick slot 0, 60 to 69 slot 1, 70 to 73 slot 2,
     * 74 to 77 slot 3, 78 slot 4, and 79 to 99 hold -1 (no drop).
     */
    public static final byte[] probTable = {60, 10, 4, 4, 1};
    /**
     * Built once on first use by pickDrop and then shared by every actor.
     */
    public static byte[] randomTable;

    /**
     * Loads sprite i and builds frameIds as a short copy of the definition's image ids.
     * Game.loadSprite is called before Game.spriteDefs[i] is read.
     */
    public final void setFrameSet(int i)
    {
        Game.loadSprite(i);
        SpriteData data = Game.spriteDefs[i];
        frameIds = new short[data.imageIds.length];
        for (int i1 = 0; i1 < data.imageIds.length; i1++)
        {
            if (frameIds == null)
            {
                Game.imageRefCounts[data.imageIds[i1]]++;
            }
            frameIds[i1] = (short) data.imageIds[i1];
        }
    }

    /**
     * Reads one actor record in this exact order: an ignored short, sprite byte, stance byte,
     * flags int, facing byte (10 keeps the default), a byte holding twice the frame-index count,
     * x, ground y, four box shorts stored in Game.actorBoxes at id*4, then the frame indexes.
     */
    public final void readFromStream(DataInputStream stream, short id)
            throws Exception
    {
        typeId = id;
        stream.readShort();
        spriteId = stream.readUnsignedByte();
        // Records for sprite 12 take Game.heroSpriteId instead, so the hero record uses whichever
        // hero sprite is set.
        if (spriteId == 12 && Game.heroSpriteId != spriteId)
        {
            spriteId = Game.heroSpriteId;
        }
        sprite = Game.loadSprite(spriteId);
        setFrameSet(spriteId);
        int stance = stream.readUnsignedByte();
        flags = stream.readInt();
        // Boss bit 0x100 adds the actor to Game.bossList, and setLevel later reads the same bit
        // for boss stats.
        if ((flags & 0x100) != 0)
        {
            Game.bossList.add(this);
        }
        byte dir = stream.readByte();
        if (dir != 10)
        {
            facing = dir;
        }
        // The stored byte is twice the count, so a stored 6 reads three frame indexes.
        int i = stream.readByte() >> 1;
        posX = stream.readShort();
        homeX = (short) posX;
        baseY = stream.readShort();
        homeBaseY = (short) baseY;
        // The actor starts on its ground line, and home copies that spot for the AI.
        posY = baseY;
        homeY = (short) posY;
        Game.actorBoxes[id * 4] = stream.readShort();
        Game.actorBoxes[id * 4 + 1] = stream.readShort();
        Game.actorBoxes[id * 4 + 2] = stream.readShort();
        Game.actorBoxes[id * 4 + 3] = stream.readShort();
        frameIndexes = new short[i];
        for (int i1 = 0; i1 < i; i1++)
        {
            frameIndexes[i1] = stream.readShort();
        }

        // id << 2 equals id * 4, so the four shorts just stored become this actor's touch box.
        System.arraycopy(Game.actorBoxes, id << 2, hitBox, 0, 4);
        // interrupt is true, so the stance restarts even when it equals the current frameState[1].
        setStance(stance, true, true);

        // Solid sprites (flag 2) get a 0, 0, 1, 1 body box, which outside iso mode is 4 by 4 px
        // below and right of the ground point.
        if ((sprite.flags & 2) != 0)
        {
            offsetBox[0] = 0;
            offsetBox[1] = 0;
            offsetBox[2] = 1;
            offsetBox[3] = 1;
        }
        // setLevel(1) refills hp; a plain enemy gets 150 * 3 = 450.
        stateId = 0;
        setLevel(1);
    }

    /**
     * Sets up this actor for a sprite created at run time and returns this, so a call can chain on
     * a new GameActor. The -1 touch box shrinks to the single point one pixel up and left of the
     * ground point.
     */
    public final GameActor spawn(int id, int spriteIndex, int stance)
    {
        typeId = (short) id;
        spriteId = spriteIndex;
        sprite = Game.loadSprite(spriteIndex);
        setFrameSet(spriteIndex);
        frameIndexes = new short[]{-1, -1, -1, -1};
        hitBox = new short[]{-1, -1, -1, -1};
        setStance(stance, true, true);
        if ((sprite.flags & 2) != 0)
        {
            offsetBox[0] = 0;
            offsetBox[1] = 0;
            offsetBox[2] = 1;
            offsetBox[3] = 1;
        }
        prevState = 0;
        stateId = 0;
        setLevel(1);
        return this;
    }

    public final void reset()
    {
        // Actors with a typeId below Game.persistentActorCount keep all their data and only become
        // inert: 20 sets flags 4 and 16. Every other actor is wiped for reuse with flags 84 (4, 16
        // and 64). Both assignments bypass setFlag, so Game.refreshActors is not called.
        if (typeId < Game.persistentActorCount && typeId >= 0)
        {
            flags = 20;
            return;
        }
        actionTable = null;
        stateId = prevState = 0;
        target = null;
        hasTarget = hitLanded = false;
        for (int i = 0; i < hitBox.length; i++)
        {
            attackBox[i] = hitBox[i] = 0;
            worldBox[i] = offsetBox[i] = 0;
        }
        typeId = 0;
        timer = 0;
        frameCounter = 0;
        spriteId = 0;
        pushY = accel = ax = 0;
        dirFlags = 0;
        flags = 84;
        owner = null;
        facing = 1;
        homeX = homeBaseY = 0;
        homeY = 0;
        frameIndexes = null;
        animState = 0;
        ready = false;
        clearFrame();
        sprite = null;
        frameIds = null;
        keepFrame = true;
        noBounds = false;
        baseY = posX = 0;
        posY = 0;
        dy = dx = 0;
        vy = 0;
    }

    /**
     * True when any bit of the mask is set, so hasFlag(80) is true when either 16 or 64 is set.
     */
    public final boolean hasFlag(int i)
    {
        if ((flags & i) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Touching bit 0x10 or 0x40, alone or inside a wider mask, makes Game.refreshActors run.
     * setFlag(84, false) clears 4, 16 and 64 and refreshes.
     */
    public final void setFlag(int i, boolean flag)
    {
        if (flag)
        {
            flags = flags | i;
        } else
        {
            flags &= ~i;
        }
        if ((i & 0x10) != 0 || (i & 0x40) != 0)
        {
            Game.refreshActors();
        }
    }

    /**
     * Column i1 of row i in actionTable, five bytes per row. It throws if actionTable is null.
     */
    private int actionParam(int i, int i1)
    {
        return actionTable[i * 5 + i1];
    }

    /**
     * Returns the FLAG bits pointing from this actor toward other. Ties go left and up, so two
     * actors on the same spot give LEFT | UP.
     */
    private byte directionTo(GameActor other)
    {
        byte dir = 0;
        if (posX >= other.posX)
        {
            dir = FLAG_LEFT;
        } else if (posX < other.posX)
        {
            dir = FLAG_RIGHT;
        }
        if (baseY >= other.baseY)
        {
            dir |= FLAG_UP;
        } else if (baseY < other.baseY)
        {
            dir |= FLAG_DOWN;
        }
        return dir;
    }

    private void initPlayer()
    {
        // The combo restarts at state 11 and the body box is 8 by 8 px around the ground point.
        animState = 11;
        setState((byte) 0);
        actionTable = moveTable;
        offsetBox[0] = -1;
        offsetBox[1] = -1;
        offsetBox[2] = 1;
        offsetBox[3] = 1;
        Game.comboCount = 0;
        // On a map change, same-map warp or save load the stats carry over: from the saved values,
        // or from the previous hero, which player still points to until it is reassigned below.
        // Any other entry starts a new game with starting items and full hp and mp.
        if (Game.mapChanged || Game.sameMapWarp || Game.loadingSave)
        {
            // A spawnX of -1 means no spawn point was given, so the position from the actor record
            // stays.
            if (Game.spawnX != -1)
            {
                posX = Game.spawnX;
                baseY = Game.spawnY;
                posY = baseY;
            }
            if (Game.loadingSave)
            {
                level = Game.savedLevel;
                hp = Game.savedHp;
                mp = Game.savedMp;
                maxMp = Game.savedMaxMp;
                maxHp = Game.savedMaxHp;
            } else
            {
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                maxMp = player.maxMp;
                maxHp = player.maxHp;
            }
            setFlag(1, Game.heroFacingLeft);
            if (Game.mapChanged)
            {
                // The best combo only resets when the map really changes, not on a warp within the
                // same map.
                Game.maxCombo = 0;
            }
            player = this;
        } else
        {
            player = this;
            Game.resetHeroStats();
            Game.resetSkills();
            Game.resetInventory();
            Game.addItem(9, 1, true);
            Game.addItem(10, 1, true);
            Game.addItem(20, 1, true);
            Game.addItem(30, 1, true);
            Game.addItem(40, 1, true);
            Game.addItem(46, 1, true);
            Game.addItem(60, 15, true);
            Game.addItem(61, 5, true);
            Game.refreshInventory();
            level = 1;
            Game.recalcHeroStats();
            resetHp();
            resetMp();
        }
        // The warp flags and spawn point are consumed here, so a later initPlayer starts a new
        // game unless a new warp sets them again.
        Game.sameMapWarp = false;
        Game.mapChanged = false;
        Game.spawnX = -1;
        Game.spawnY = -1;
    }

    /**
     * With flag false, an open popup blocks input. A defeated hero (flag 4) or a frozen one
     * ignores input either way. Key masks 1, 2, 4 and 8 steer left, right, up and down in the
     * dirFlags they set.
     */
    public final void handleInput(boolean flag)
    {
        if ((!flag && Game.getInstance().activePopup() != null) || hasFlag(4))
        {
            return;
        }
        if (frozen)
        {
            return;
        }
        // Left and right exclude each other, with left winning. Flag 1 is set before
        // applyAction(1) so its dx comes out negative when facing left.
        if (Game.isKeyHeld(1))
        {
            dirFlags = dirFlags & ~FLAG_RIGHT;
            dirFlags |= FLAG_LEFT;
            setFlag(1, true);
            applyAction(1);
            setStance(1, false, true);
        } else if (Game.isKeyHeld(2))
        {
            dirFlags = dirFlags & ~FLAG_LEFT;
            dirFlags |= FLAG_RIGHT;
            setFlag(1, false);
            setStance(1, false, true);
            applyAction(1);
        }
        // applyAction(2) takes its dy from sprite action 2 and negates it while FLAG_UP is set.
        if (Game.isKeyHeld(4))
        {
            dirFlags = dirFlags & ~FLAG_DOWN;
            dirFlags |= FLAG_UP;
            applyAction(2);
            setStance(1, false, true);
        } else if (Game.isKeyHeld(8))
        {
            dirFlags = dirFlags & ~FLAG_UP;
            dirFlags |= FLAG_DOWN;
            applyAction(2);
            setStance(1, false, true);
        }
        // Releasing a direction stops that axis. When the other axis is already still, dirFlags
        // clears and idle is queued.
        if (Game.isKeyReleased(4))
        {
            dirFlags = dirFlags & ~FLAG_UP;
            dy = 0;
            if (dx == 0)
            {
                dirFlags = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(8))
        {
            dirFlags = dirFlags & ~FLAG_DOWN;
            dy = 0;
            if (dx == 0)
            {
                dirFlags = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(1))
        {
            dirFlags = dirFlags & ~FLAG_LEFT;
            dx = 0;
            if (dy == 0)
            {
                dirFlags = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(2))
        {
            dirFlags = dirFlags & ~FLAG_RIGHT;
            dx = 0;
            if (dy == 0)
            {
                dirFlags = 0;
                queueState((byte) 0, true);
            }
        }
        // Holding mask 16 enters the current combo state unless input is locked. When it is not
        // held, useItem checks the skill and item keys instead.
        if (Game.isKeyHeld(16))
        {
            if (!Game.inputLocked)
            {
                setState(animState);
                return;
            }
        } else
        {
            useItem();
        }
    }

    /**
     * Only the first pressed key among the checked masks acts each frame because every branch
     * returns. Masks 128 to 2048 pass to Game.useSkill, and 4096 and 8192 use shortcut slots 0 and
     * 1, but only when the slot holds an index above 0.
     */
    private void useItem()
    {
        if (frozen)
        {
            return;
        }
        if (Game.inputLocked)
        {
            return;
        }
        if (Game.isKeyPressed(128))
        {
            Game.useSkill(128);
            return;
        }
        if (Game.isKeyPressed(256))
        {
            Game.useSkill(256);
            return;
        }
        if (Game.isKeyPressed(512))
        {
            Game.useSkill(512);
            return;
        }
        if (Game.isKeyPressed(1024))
        {
            Game.useSkill(1024);
            return;
        }
        if (Game.isKeyPressed(2048))
        {
            Game.useSkill(2048);
            return;
        }
        if (Game.isKeyPressed(4096))
        {
            Game.clearKeys();
            if (Game.shortcutItems[0] > 0)
            {
                Game.useItem(Game.items[Game.shortcutItems[0]]);
            }
            return;
        }
        if (Game.isKeyPressed(8192))
        {
            Game.clearKeys();
            if (Game.shortcutItems[1] > 0)
            {
                Game.useItem(Game.items[Game.shortcutItems[1]]);
            }
        }
    }

    /**
     * Busy means in state 13 or having hit at least one actor in the current state. updatePlayer
     * uses this to keep the combo window open and to advance combo steps.
     */
    private boolean isBusy()
    {
        if (stateId == 13)
        {
            return true;
        }
        if (hitList.size > 0)
        {
            return true;
        }
        return false;
    }

    private void updatePlayer()
    {
        // Collisions run first so a hit from this frame is handled before input and movement.
        checkCollisions();
        if (isBusy())
        {
            // Each busy frame reopens the combo window. After 20 frames without a hit the window
            // closes and the next attack starts from state 11 again.
            Game.comboTicks = 0;
            Game.comboOpen = true;
        }
        if (Game.comboOpen)
        {
            Game.comboTicks++;
            if (Game.comboTicks > 20)
            {
                Game.comboOpen = false;
                animState = 11;
            }
        }
        Game.updateCombo();
        if (hasTarget)
        {
            // Skipped when the attacker is the hero's own projectile.
            if (target.owner != this)
            {
                animState = 11;
                if (target.actionTable != null)
                {
                    // The reaction kind is column 1 of the attacker's current row. Kind 3 throws
                    // the hero into state 5 with dx zeroed, 2 into state 3, 1 into state 16, and
                    // any other kind into 15. An airborne hero always goes to 3.
                    byte hitKind = target.actionTable[target.stateId * 5 + 1];
                    // The hero turns to face the attacker and is pushed away from it: an attacker
                    // facing left pushes the hero right.
                    dirFlags = target.hasFlag(1) ? FLAG_RIGHT : FLAG_LEFT;
                    setFlag(1, !target.hasFlag(1));
                    boolean airborne = stateId == 5 || stateId == 3 || stateId == 4;
                    if (!airborne)
                    {
                        if (hitKind == 3)
                        {
                            setState((byte) 5);
                            dx = 0;
                        } else if (hitKind == 2)
                        {
                            setState((byte) 3);
                        } else if (hitKind == 1)
                        {
                            setState((byte) 16);
                        } else
                        {
                            setState((byte) 15);
                        }
                    } else
                    {
                        setState((byte) 3);
                    }
                } else if (target.spriteId == 31 || target.spriteId == 18 || target.spriteId == 30 || target.spriteId == 29 || target.spriteId == 35 || target.spriteId == 36 || target.spriteId == 37)
                {
                    setState((byte) 16);
                } else
                {
                    setState((byte) 3);
                }
                // target is the attacker and this actor the victim, matching applyDamage(attacker,
                // victim).
                applyDamage(target, this);
                Game.comboCount = 0;
                frameCounter = 0;
                timer = 0;
                checkDeath();
                if (hasFlag(4))
                {
                    // A defeated hero falls into state 3 whatever reaction was queued above.
                    setState((byte) 3);
                }
            }
            hasTarget = false;
            target = null;
            // Applying now lets the reaction start on this frame instead of waiting for the next
            // update.
            applyNextState();
        }
        // Called every frame, so experience that reached the threshold from any source raises the
        // level here.
        levelUp();
        if (cooldown > 0)
        {
            cooldown--;
        }
        switch (stateId)
        {
            case 0:
                handleInput(true);
                break;

            case 1:
            case 2:
                handleInput(true);
                break;

            case 3:
                // Falling states 3 to 5 wait to land: 3 and 5 lead to 4, and 4 leads to 7 (getting
                // up). Landing needs posY at baseY with vy positive for state 3, or zero or
                // positive for 4 and 5.
                if (posY >= baseY && vy > 0)
                {
                    posY = baseY;
                    setState((byte) 4);
                }
                break;

            case 4:
                if (posY >= baseY && vy >= 0)
                {
                    posY = baseY;
                    setState((byte) 7);
                }
                break;

            case 5:
                if (posY >= baseY && vy >= 0)
                {
                    posY = baseY;
                    setState((byte) 4);
                }
                break;

            case 6:
                if (ready)
                {
                    setState((byte) 0);
                }
                break;

            case 7:
                // While getting up the hero is either sent to 8 if defeated, or given 10 frames of
                // hit immunity and state 6 once the stance ends.
                hitCount = 0;
                if (ready)
                {
                    if (hasFlag(4))
                    {
                        setState((byte) 8);
                        break;
                    }
                    cooldown = 10;
                    setState((byte) 6);
                }
                break;

            case 8:
                if (ready)
                {
                    Game.gameOver = true;
                }
                break;

            case 13:
                // The hit list clears on frames 0, 3, 6 and so on, so state 13 can strike the same
                // actor every third frame; it then shares the combo code below.
                if (frameCounter % 3 == 0)
                {
                    hitList.clear();
                }
                // fall through

            case 11:
            case 12:
            case 14:
                if (getFrame() < attackTable[animState - 11].length)
                {
                    dx = attackTable[animState - 11][getFrame()];
                    if (hasFlag(1))
                    {
                        dx = (short) -dx;
                    }
                }
                // After a hit the combo advances 11, 12, 13, 14 and wraps back to 11 once the
                // stance ends. While the sprite action is past 1, a skill or item key can cancel
                // into another state, which adds 2 to the attack score.
                if (isBusy())
                {
                    if (ready)
                    {
                        if (animState + 1 > 14)
                        {
                            animState = 11;
                        } else
                        {
                            animState++;
                        }
                        setState((byte) 0);
                        handleInput(true);
                    } else if (getState() > 1)
                    {
                        useItem();
                        if (queuedState != stateId)
                        {
                            Game.attackScore += 2;
                        }
                    }
                } else
                {
                    // A combo step that hit nothing resets the combo to 11 when it ends.
                    if (ready)
                    {
                        animState = 11;
                        setState((byte) 0);
                        handleInput(true);
                    }
                    useItem();
                }
                break;

            case 15:
            case 16:
                if (ready)
                {
                    setState((byte) 0);
                }
                break;

            case 17:
            {
                if (frameCounter == 0)
                {
                    Game.attackScore++;
                }
                // Per-frame forward push for state 17: frames 3 and 4 move 2 px and 1 px, mirrored
                // when facing left.
                byte[] pushes = {0, 0, 0, 2, 1};
                if (getFrame() < pushes.length)
                {
                    dx = pushes[getFrame()];
                    if (hasFlag(1))
                    {
                        dx = (short) -dx;
                    }
                }
                if (ready)
                {
                    animState = 11;
                    setState((byte) 0);
                }
                break;
            }

            case 18:
                if (ready)
                {
                    setState((byte) 0);
                }
                break;

            case 19:
                hitList.clear();
                if (ready)
                {
                    animState = 11;
                    setState((byte) 0);
                }
                break;

            case 20:
                // On the second frame of state 20, one actor of kind 20... kind 28 is spawned,
                // owned by the hero and set to the hero's level.
                if (frameCounter == 1)
                {
                    Game.spawnActor(28, 0, true, this).setLevel(level);
                    Game.attackScore++;
                }
                if (ready)
                {
                    animState = 11;
                    setState((byte) 0);
                }
                break;

            case 21:
                if (frameCounter == 0)
                {
                    Game.attackScore++;
                    attacking = true;
                }
                // Every frame of state 21 scatters an actor of kind 41 within 120 px horizontally
                // and 60 px vertically of the hero. attacking stays true until the stance ends.
                spawnTagged(this, posX + Game.random(-120, 120), baseY + Game.random(-60, 60), 41);
                if (frameCounter % 3 == 0)
                {
                    hitList.clear();
                }
                if (ready)
                {
                    attacking = false;
                    animState = 11;
                    setState((byte) 0);
                }
                break;

            default:
                if (ready)
                {
                    setState((byte) 0);
                }
                break;
        }
        // Movement runs after the state logic so the dx and dy set above apply on the same frame.
        moveAndCollide();
    }

    /**
     * Spawns an actor of kind 30 owned by source, at source's level but placed on the hero.
     */
    private static void spawnGuard(GameActor source)
    {
        GameActor spawned = Game.spawnActor(30, 0, true, source);
        spawned.setLevel(source.level);
        spawned.copyPosition(player);
    }

    /**
     * Plays stances 0, 1 and 2 in turn, each starting when the previous one reports ready, then
     * retires.
     */
    private void updateGuard()
    {
        if (getState() == 0)
        {
            if (ready)
            {
                setActionState(1, true);
                return;
            }
        } else if (getState() == 1)
        {
            if (ready)
            {
                setActionState(2, true);
                return;
            }
        } else if (ready)
        {
            retire();
        }
    }

    /**
     * Stance 0 flies until something was hit or posY sits on the ground, then stance 1 plays where
     * it stopped and the actor retires when it ends. It integrates its own motion with no tile or
     * bound checks.
     */
    private void updateLaunch()
    {
        if (frameCounter % 3 == 0)
        {
            hitList.clear();
        }
        if (getState() == 0)
        {
            if (hitLanded || posY == baseY)
            {
                setStance(getState() + 1, true, true);
                vy = accel = 0;
                dx = 0;
            }
        } else if (ready)
        {
            retire();
        }
        posX += (dx += ax);
        posY += (vy += accel) + dy;
        baseY += dy;
        if (posY >= baseY && vy > 0)
        {
            posY = baseY;
        }
    }

    /**
     * Enemy reaction: the attacker's reaction kind chooses the next state, and updateEnemyState
     * then runs the state logic and AI.
     */
    private void updateCombat()
    {
        checkCollisions();
        if (hitLanded && ready)
        {
            hitLanded = false;
        }
        if (hasTarget)
        {
            // An attacker without a table reacts as kind 1.
            byte hitKind = 1;
            if (target.actionTable != null)
            {
                hitKind = target.actionTable[target.stateId * 5 + 1];
            }
            // Tables whose rows 15 or 16 have no sprite action (actionTableH and actionTableI)
            // never flinch on the ground. They only fall, into state 3 or 5, when the hit catches
            // them airborne, or for kind 3 when their state-5 action has a non-zero vy.
            boolean noFlinch = actionParam(15, 0) == -1 || actionParam(16, 0) == -1;
            dirFlags = target.hasFlag(1) ? FLAG_RIGHT : FLAG_LEFT;
            // The enemy turns to face its attacker.
            setFlag(1, target.posX < posX);
            applyDamage(target, this);
            checkDeath();
            // Already in states 3 to 5, or off the ground.
            boolean airborne = stateId == 5 || stateId == 3 || stateId == 4 || posY != baseY;
            // A defeated enemy is knocked airborne again by every hit and counts the hits.
            if (hasFlag(4))
            {
                hitCount++;
                setState((byte) 3);
            } else
            if (hitKind == 2)
            {
                if (noFlinch)
                {
                    if (airborne)
                    {
                        setState((byte) 3);
                    }
                } else
                if (airborne)
                {
                    setState((byte) 3);
                } else
                if (getActionData(actionParam(3, 0))[2] == 0)
                {
                    setState((byte) 16);
                } else
                {
                    setState((byte) 3);
                }
            } else
            if (hitKind == 3)
            {
                if (noFlinch)
                {
                    if (airborne)
                    {
                        if (hitCount > 0)
                        {
                            hitCount--;
                        }
                        setState((byte) 5);
                    } else
                    if (getActionData(actionParam(5, 0))[2] != 0)
                    {
                        setState((byte) 5);
                    }
                } else
                if (getActionData(actionParam(5, 0))[2] == 0)
                {
                    setState((byte) 16);
                } else
                {
                    setState((byte) 5);
                }
            } else
            if (hitKind == 0)
            {
                if (noFlinch)
                {
                    if (airborne)
                    {
                        setState((byte) 3);
                    }
                } else
                if (airborne)
                {
                    setState((byte) 3);
                } else
                {
                    setState((byte) 15);
                }
            } else
            if (hitKind == 1)
            {
                if (noFlinch)
                {
                    if (airborne)
                    {
                        setState((byte) 3);
                    }
                } else
                if (airborne)
                {
                    setState((byte) 3);
                } else
                {
                    setState((byte) 16);
                }
            } else
            if (hitKind == 4)
            {
                if (noFlinch)
                {
                    if (airborne)
                    {
                        setState((byte) 3);
                    }
                } else
                {
                    // Kind 4 slides the enemy in state 17, with ax of 3 in the direction dx
                    // already points; updateEnemyState bounces the slide off the screen edges.
                    setState((byte) 17);
                    if (dx < 0)
                    {
                        ax = -3;
                    } else
                    {
                        ax = 3;
                    }
                }
            } else
            if (noFlinch)
            {
                if (airborne)
                {
                    setState((byte) 3);
                }
            } else
            if (airborne)
            {
                setState((byte) 3);
            } else
            {
                setState((byte) 15);
            }
            hasTarget = false;
            target = null;
            // The reaction starts on this frame so the enemy AI below already sees the new state.
            applyNextState();
        }
        updateEnemyState();
    }

    /**
     * Same marking as a defeat: flag 4 and a fall into state 3.
     */
    public final void requestWait()
    {
        setFlag(4, true);
        setState((byte) 3);
    }

    public final void resetToIdle()
    {
        moving = false;
        setState((byte) 0);
        // Clears flags 4, 16 and 64 in one call and triggers Game.refreshActors.
        setFlag(84, false);
        resetHp();
        resetMp();
    }

    /**
     * Hit spark of kind 21 owned by source; onInit then runs faceTarget to pick its stance.
     */
    private static GameActor spawnHitEffect(GameActor source, int x, int y, int base)
    {
        GameActor spawned = Game.spawnActor(21, 7, false, source);
        spawned.posX = x;
        spawned.posY = y;
        spawned.baseY = base;
        spawned.onInit();
        return spawned;
    }

    /**
     * owner is the actor that was hit, and owner.target is still its attacker because applyDamage
     * runs before the victim clears target. Each hero state from 11 to 14 and 21 to 19 ... maps to
     * its own spark stance, and every other attacker gets stance 7.
     */
    private void faceTarget()
    {
        // The spark faces away from its owner's facing.
        dirFlags |= owner.hasFlag(1) ? FLAG_LEFT : FLAG_RIGHT;
        setFlag(1, !owner.hasFlag(1));
        if (owner.target != null)
        {
            byte targetState = owner.target.stateId;
            if (owner.target == player)
            {
                if (targetState == 11)
                {
                    setActionState(0, true);
                    return;
                }
                if (targetState == 12)
                {
                    setActionState(1, true);
                    return;
                }
                if (targetState == 13)
                {
                    setActionState(2, true);
                    return;
                }
                if (targetState == 14)
                {
                    setActionState(3, true);
                    return;
                }
                if (targetState == 20)
                {
                    setActionState(4, true);
                    return;
                }
                if (targetState == 19)
                {
                    setActionState(5, true);
                    return;
                }
                if (targetState == 21)
                {
                    setActionState(6, true);
                    return;
                }
                setActionState(7, true);
                return;
            }
            setActionState(7, true);
        }
    }

    private void updateHitEffect()
    {
        if (ready)
        {
            retire();
        }
    }

    // shows the damage number next to the hit actor
    private static GameActor spawnDamageNumber(GameActor source, int amount, boolean critical)
    {
        // The amount is stored in hp and the critical flag in hasTarget, and draw reads both.
        GameActor spawned = Game.spawnActor(2, 0, false, source);
        spawned.hp = amount;
        spawned.hasTarget = critical;
        spawned.onInit();
        int i = spawned.owner.getBodyEdge(0, false);
        int i1 = spawned.owner.getBodyEdge(2, false);
        if (i < 0)
        {
            i = -i;
        }
        if (i1 < 0)
        {
            i1 = -i1;
        }
        // On actors whose body edge reaches more than 80 px on both sides (sprite flag 4 only),
        // the number appears 30 px in front of the hero instead of on the actor's own origin.
        if (i <= 80 && i1 <= 80 || (spawned.owner.sprite.flags & 4) == 0)
        {
            spawned.copyPosition(spawned.owner);
        } else
        {
            spawned.copyPosition(player);
            if (player.hasFlag(1))
            {
                spawned.posX -= 30;
            } else
            {
                spawned.posX += 30;
            }
        }
        spawned.dirFlags |= spawned.owner.hasFlag(1) ? FLAG_LEFT : FLAG_RIGHT;
        spawned.setFlag(1, spawned.owner.hasFlag(1));
        // The number is drawn 36 px above the victim's ground line: the base moves 10 px down and
        // posY sits 46 px above that.
        spawned.baseY += 10;
        spawned.posY = spawned.baseY - 46;
        // Restarts the current stance so the number's animation begins from its first frame.
        spawned.setActionState(spawned.getState(), true);
        spawnHitEffect(spawned.owner, spawned.posX, spawned.posY, spawned.baseY);
        return spawned;
    }

    /**
     * Shows stance 0 for two frames, then stance 1 for six frames, then retires. frameCounter is
     * zeroed at the switch so the second count starts fresh.
     */
    private void updateDamageNumber()
    {
        switch (getState())
        {
            case 0:
                if (frameCounter == 2)
                {
                    setActionState(1, true);
                    frameCounter = 0;
                }
                break;

            case 1:
                if (frameCounter == 6)
                {
                    retire();
                    frameCounter = 0;
                }
                break;

            default:
                break;
        }
        moveAndCollide();
    }

    /**
     * Sets spawn and entry, then the transition: 4, or 5 with fadeOut, plus bit 2 with fadeIn.
     * Map ids 5 and above go to the ending screen with the game inactive. The current map or a
     * negative id warps within it using warpMode = entryId. Any other id loads a new map.
     */
    private static void changeMap(boolean fadeOut, boolean fadeIn, short mapId, short entryId, int x, int y, boolean faceLeft)
    {
        Game.spawnX = x;
        Game.spawnY = y;
        Game.nextEntry = entryId;
        Game.nextMap = mapId;
        Game.heroFacingLeft = faceLeft;
        Game.clearKeys();
        // Bit 4 is always set, fadeOut adds bit 1 and fadeIn adds bit 2, so both together give 7.
        int transition = 4;
        if (fadeOut)
        {
            transition = 5;
        }
        if (fadeIn)
        {
            transition |= 2;
        }
        if (mapId >= 5)
        {
            Game.setActive(false);
            Game.getInstance().setScreen(Game.ENDING, transition, null);
            return;
        }
        if (Game.currentMap == mapId || mapId < 0)
        {
            Game.warpMode = entryId;
            Game.sameMapWarp = true;
            Game.getInstance().setScreen(Game.MAP_CHANGE, transition, null);
        } else
        {
            Game.mapChanged = true;
            Game.getInstance().setScreen(Game.MAP_CHANGE, transition, null);
        }
    }

    /**
     * Switches only when the queued row has a sprite action; otherwise the state stays queued and
     * is retried every frame. Clearing hitList lets the new state hit again. Column 4 equal to
     * 1 sets keepFrame.
     */
    private void applyNextState()
    {
        if (queuedState < 0 || actionTable == null)
        {
            return;
        }
        byte action = actionTable[queuedState * 5 + 0];
        if (action >= 0)
        {
            frameCounter = 0;
            // prevState keeps the old state. chase reads it to spot an enemy coming out of state
            // 6.
            prevState = stateId;
            stateId = queuedState;
            setActionState(action, queuedFlag);
            hitList.clear();
            keepFrame = actionTable[queuedState * 5 + 4] == 1;
            queuedState = -1;
        }
    }

    /**
     * Invalid requests are dropped silently. A later call in the same frame overwrites an earlier
     * one, so only the last queued state is applied.
     */
    private void queueState(byte state, boolean flag)
    {
        if (state < 0 || actionTable == null)
        {
            return;
        } else
        {
            queuedState = state;
            queuedFlag = flag;
            return;
        }
    }

    public final void setState(byte state)
    {
        // Any attack still running loses its attacking override when a new state is requested.
        attacking = false;
        queueState(state, true);
    }

    /**
     * With flag true the stance restarts and its velocities are applied. With flag false the
     * stance keeps running when it is already i.
     */
    public final void setActionState(int i, boolean flag)
    {
        setStance(i, flag, true);
        if (flag || getState() != i)
        {
            applyAction(i);
        }
    }

    /**
     * Each sprite action has five bytes: a mask, then dx, dy, vy and accel. Mask bits 1, 2, 4 and
     * 8 choose which of them to load. For example, mask 5 with dx 6 and vy -12 while facing left
     * gives dx -6 and vy -12, and leaves dy as it was.
     */
    private void applyAction(int i)
    {
        byte[] data = sprite.actionData;
        byte mask = data[0 + i * 5];
        if ((mask & 1) != 0)
        {
            dx = data[1 + i * 5];
            if ((dirFlags & FLAG_LEFT) != 0 || hasFlag(1))
            {
                dx = (short) -dx;
            }
        }
        if ((mask & 2) != 0)
        {
            dy = data[2 + i * 5];
        }
        if ((mask & 4) != 0)
        {
            vy = data[3 + i * 5];
        }
        if ((mask & 8) != 0)
        {
            accel = data[4 + i * 5];
        }
        // dy from the data points down, so it is negated while moving up.
        if ((dirFlags & FLAG_UP) != 0 && (mask & 2) != 0)
        {
            dy = (short) -dy;
        }
        // Clearing ax stops any slide acceleration left from a previous state.
        ax = 0;
    }

    /**
     * Returns a fresh copy of the dx, dy, vy and accel bytes for action i, so callers can change
     * the result without touching sprite data.
     */
    private byte[] getActionData(int i)
    {
        byte[] data = sprite.actionData;
        byte[] result = new byte[4];
        result[0] = data[1 + i * 5];
        result[1] = data[2 + i * 5];
        result[2] = data[3 + i * 5];
        result[3] = data[4 + i * 5];
        return result;
    }

    /**
     * Runs on the possible victim and scans every active actor for one whose attack box covers
     * this actor's body box. It records at most one hit per frame: the first match returns.
     */
    private void checkCollisions()
    {
        for (int i = 0; i < Game.activeActorCount; i++)
        {
            GameActor other = Game.activeActors[i];
            boolean flag = (sprite.flags & 4) != 0;
            boolean flag2 = (other.sprite.flags & 4) != 0;
            // A hit needs all of these: no cooldown, a hittable sprite (flag 8), opposite sides
            // (exactly one of the two sprites has flag 4), ground points within 240 px
            // horizontally and 320 px vertically, and an overlap of the attack box with the body
            // box.
            if (other != this && cooldown <= 0 && (sprite.flags & 8) != 0 && (flag ^ flag2)
                    && rectOverlap(other.posX, other.baseY, posX, baseY, 240, 320)
                    && overlaps(other.getBoxA(other.hasFlag(1)), getBoxB(hasFlag(1))))
            {
                // An attacker that already hit this actor in its current state stops the whole
                // scan, not just this pair.
                if (other.hitList.indexOf(this) != -1)
                {
                    return;
                }
                // The overlap counts when the attacker's row marks an attack (column 2 equals 1),
                // when the two ground lines are within 12 px, or when the attacker has attacking
                // set. A victim already holding a target ignores further hits this frame.
                if ((other.actionTable != null && other.actionParam(other.stateId, 2) == 1 || closeEnough(other) || other.attacking) && !hasTarget)
                {
                    hasTarget = true;
                    target = other;
                    if (!other.summoned)
                    {
                        other.hitList.add(this);
                    }
                    if (Game.bossList.indexOf(this) != -1)
                    {
                        for (int k = 0; k < Game.bossList.size; k++)
                        {
                            ((GameActor) Game.bossList.elementAt(k)).blocked = false;
                        }
                        blocked = true;
                    }
                    // Hits by the hero or its projectiles raise the combo count and the best
                    // combo.
                    if (other == player || other.owner == player)
                    {
                        Game.comboIdleTicks = 0;
                        Game.comboCount++;
                        Game.comboHud.show(2, true);
                        if (Game.comboCount > Game.maxCombo)
                        {
                            Game.maxCombo = Game.comboCount;
                        }
                    }
                    other.hitLanded = true;
                    return;
                }
            }
        }
    }

    private void goIdle()
    {
        frameCounter = 0;
        attackPhase = 0;
    }

    /**
     * An enemy that just left state 6 attacks at once. Otherwise phase 1 waits until frameCounter
     * reaches 10 before choosing.
     */
    private void chase()
    {
        if (prevState == 6)
        {
            frameCounter = 8;
            pickAttack();
            return;
        }
        frameCounter = 0;
        attackPhase = 1;
    }

    private void retreat()
    {
        if (attackChoice != -1)
        {
            frameCounter = 0;
            attackPhase = 5;
        }
    }

    /**
     * Draws from rows 11 to 14, or also 20 when the table has more than 20 rows, where a choice of
     * 20 is redrawn among the first four 30% of the time. It repeats up to 42 times until a row
     * has a sprite action; if none does, the last draw stays in attackChoice.
     */
    private void pickAttack()
    {
        attackPhase = 2;
        frameCounter = 0;
        attackChoice = 11;
        byte[] choices = {11, 12, 13, 14};
        if (actionTable.length / 5 > 20)
        {
            choices = new byte[]{11, 12, 13, 14, 20};
        }
        int tries = 0;
        do
        {
            attackChoice = choices[Game.random(0, choices.length - 1)];
            if (attackChoice == 20 && Game.random(0, 99) < 30)
            {
                attackChoice = choices[Game.random(0, 3)];
            }
            if (actionParam(attackChoice, 0) != -1)
            {
                return;
            }
        } while (tries++ <= 40);
    }

    /**
     * Queues the chosen attack and applies it at once, then phase 3 waits for the enemy to return
     * to state 0.
     */
    private void performAttack()
    {
        queueState(attackChoice, true);
        attackPhase = 3;
        applyNextState();
    }

    /**
     * Phase 6 then counts timer down before the enemy becomes idle again.
     */
    private void resetAttack()
    {
        frameCounter = 0;
        attackPhase = 6;
    }

    /**
     * True when this actor is within 16 px of its spawn point on both axes. It compares baseY with
     * homeY.
     */
    private boolean isNearSpawn()
    {
        int i = posX - homeX;
        int j = baseY - homeY;
        if (i < 0)
        {
            i = -i;
        }
        if (j < 0)
        {
            j = -j;
        }
        return j < 16 && i < 16;
    }

    private void updateAiDecision()
    {
        // Decisions are only made while idle or walking, so hit reactions and attacks run to their
        // end.
        if (stateId == 0 || stateId == 1 || stateId == 2)
        {
            if (attackPhase == 0)
            {
                // The hero counts as near when within 220 px horizontally and 320 px vertically of
                // the spawn point, not of the enemy itself.
                if (rectOverlap(homeX, homeY, player.posX, player.baseY, 220, 320))
                {
                    chase();
                } else
                if (!isNearSpawn())
                {
                    retreat();
                }
            } else
            if (attackPhase == 1)
            {
                if (frameCounter >= 10)
                {
                    pickAttack();
                }
            } else
            if (attackPhase == 2)
            {
                int distX = player.posX - posX;
                if (distX < 0)
                {
                    distX = -distX;
                }
                // Reach comes from column 3 in tens of pixels, so 5 means 50 px. Attacks with
                // column 2 set to 1 reach as far vertically as horizontally, and all others reach
                // only 12 px.
                int rangeX = actionParam(attackChoice, 3) * 10;
                int rangeY = actionParam(attackChoice, 2) == 1 ? rangeX : 12;
                int roll = Game.random(0, 99);
                if (inRange(player, rangeX, rangeY))
                {
                    // In reach: 80% of the time the enemy attacks, or, when within 30 by 12 px,
                    // steps back for 8 steps one time in five. The other 20% of the time it walks
                    // distX divided by its walk speed steps toward the hero, reversed 30% of the
                    // time.
                    if (roll < 80)
                    {
                        int roll2 = Game.random(0, 99);
                        if (inRange(player, 30, 12) && roll2 < 20)
                        {
                            dirFlags = directionTo(player);
                            dirFlags = dirFlags ^ 0xf;
                            startCharge(8);
                            frameCounter = 0;
                        } else
                        {
                            performAttack();
                        }
                    } else
                    {
                        dirFlags = directionTo(player);
                        byte[] walk = getActionData(actionParam(1, 0));
                        // An action with no horizontal speed counts as 4 px per step, so the
                        // division cannot be by zero.
                        walk[0] = walk[0] == 0 ? (byte) 4 : walk[0];
                        if (Game.random(0, 99) < 30)
                        {
                            dirFlags = dirFlags ^ 0xf;
                        }
                        startCharge(distX / walk[0]);
                        resetAttack();
                    }
                } else
                {
                    int roll2 = Game.random(0, 99);
                    // Out of reach but very close: the enemy shuffles 4 steps, away one time in
                    // five. Otherwise, for rolls below 90 it walks toward the hero, and for the
                    // rest it goes idle.
                    if (inRange(player, 30, 12) && roll2 < 20)
                    {
                        if (Game.random(0, 99) < 20)
                        {
                            dirFlags = dirFlags ^ 0xf;
                            startCharge(4);
                        } else
                        {
                            startCharge(4);
                        }
                    } else
                    if (roll2 < 90)
                    {
                        dirFlags = directionTo(player);
                        byte walkSpeed = getActionData(actionParam(1, 0))[0];
                        byte step = walkSpeed == 0 ? (byte) 4 : walkSpeed;
                        // Worked example: 120 px away with a walk speed of 6 gives 20 steps.
                        // Beyond 40 px horizontally that is split by a roll of 2 to 6, so a roll
                        // of 4 walks 5 steps before phase 6.
                        int steps = Game.distance(player.posX, player.baseY, posX, baseY) / step;
                        if (Game.random(0, 99) < 30)
                        {
                            dirFlags = dirFlags ^ (FLAG_UP | FLAG_DOWN);
                        }
                        if (distX < 40)
                        {
                            startCharge(steps);
                        } else
                        {
                            startCharge(steps / Game.random(2, 6));
                        }
                        resetAttack();
                    } else
                    {
                        goIdle();
                    }
                }
            } else
            if (attackPhase == 3)
            {
                if (stateId == 0)
                {
                    goIdle();
                }
            } else
            if (attackPhase == 4)
            {
                if (stateId == 0)
                {
                    goIdle();
                }
            } else
            if (attackPhase == 5)
            {
                // While walking home the enemy steps by its walk speed and snaps to zero on each
                // axis once within one step of home, so it stops instead of jittering around the
                // spawn point.
                if (rectOverlap(homeX, homeY, player.posX, player.baseY, 220, 320))
                {
                    goIdle();
                } else
                if (!isNearSpawn())
                {
                    if (stateId != 1)
                    {
                        setState((byte) 1);
                    }
                    // getActionData is read with the current stance index as the action, while the
                    // vertical step comes from the action of row 2.
                    byte[] walk = getActionData(getState());
                    byte stepY = getActionData(actionParam(2, 0))[1];
                    if (posX > homeX + walk[0])
                    {
                        dx = (short) -walk[0];
                    } else
                    if (posX < homeX - walk[0])
                    {
                        dx = walk[0];
                    } else
                    {
                        dx = 0;
                    }
                    if (baseY - stepY > homeY)
                    {
                        dy = (short) -stepY;
                    } else
                    if (baseY + stepY < homeY)
                    {
                        dy = stepY;
                    } else
                    {
                        dy = 0;
                    }
                } else
                {
                    setState((byte) 0);
                    timer = 0;
                    goIdle();
                }
            } else
            if (attackPhase == 6)
            {
                // When the count runs out with the hero within 10 px on both axes, the timer goes
                // back to 0 and the wait continues one frame at a time.
                timer--;
                if (timer <= 0)
                {
                    if (inRange(player, 10, 10))
                    {
                        timer++;
                    } else
                    {
                        setState((byte) 0);
                        timer = 0;
                        goIdle();
                    }
                }
            }
        }
        // Enemies whose walk action has no horizontal speed never move on their own, whatever the
        // AI chose.
        if (getActionData(actionParam(1, 0))[0] == 0)
        {
            dy = 0;
            dx = 0;
        }
    }

    /**
     * Starts a walk of dist frames in state 1, always diagonal at 6 px horizontally and 1 px
     * vertically along dirFlags. An axis that would enter a blocked tile or a bound is reversed
     * before the first step.
     */
    private void startCharge(int dist)
    {
        timer = (short) dist;
        setState((byte) 1);
        if ((dirFlags & FLAG_LEFT) != 0)
        {
            dx = -6;
            if ((dirFlags & FLAG_DOWN) != 0)
            {
                dy = 1;
            } else
            {
                dy = -1;
            }
        } else
        {
            dx = 6;
            if ((dirFlags & FLAG_DOWN) != 0)
            {
                dy = 1;
            } else
            {
                dy = -1;
            }
        }
        if (tileCost(posX + dx, baseY) == -1 || isLeftOfBound(posX + dx) || isRightOfBound(posX + dx))
        {
            dirFlags = dirFlags ^ (FLAG_LEFT | FLAG_RIGHT);
            dx = (short) -dx;
        }
        if (tileCost(posX, baseY + dy) == -1 || isAboveBound(baseY + dy) || isBelowBound(baseY + dy))
        {
            dirFlags = dirFlags ^ (FLAG_UP | FLAG_DOWN);
            dy = (short) -dy;
        }
    }

    private void updateEnemyState()
    {
        // Frozen enemies skip new AI decisions but still finish their current state.
        if (!frozen)
        {
            updateAiDecision();
        }
        switch (stateId)
        {
            case 0:
                // Idle and walking enemies keep facing the hero.
                if (posX >= player.posX)
                {
                    setFlag(1, true);
                } else
                if (posX < player.posX)
                {
                    setFlag(1, false);
                }
                break;

            case 1:
            case 2:
                if (posX >= player.posX)
                {
                    setFlag(1, true);
                } else
                if (posX < player.posX)
                {
                    setFlag(1, false);
                }
                break;

            case 3:
                // States 3 to 5 end on landing, or at once when the state's action has no vy and
                // so never leaves the ground. States 4 and 5 play a sound and go to 7.
                if (posY >= baseY && vy > 0 || getActionData(actionParam(stateId, 0))[2] == 0)
                {
                    posY = baseY;
                    setState((byte) 4);
                }
                break;

            case 4:
                if (posY >= baseY && vy > 0 || getActionData(actionParam(stateId, 0))[2] == 0)
                {
                    posY = baseY;
                    timer = 0;
                    frameCounter = 0;
                    Game.playSound(2, Game.hitSound);
                    setState((byte) 7);
                }
                break;

            case 5:
                if (posY >= baseY && vy > 0 || getActionData(actionParam(stateId, 0))[2] == 0)
                {
                    posY = baseY;
                    timer = 0;
                    frameCounter = 0;
                    Game.playSound(2, Game.hitSound);
                    setState((byte) 7);
                }
                break;

            case 6:
                if (ready)
                {
                    setState((byte) 0);
                    // Bosses (flag 256) choose their next attack straight out of state 6 without
                    // the idle wait.
                    if (hasFlag(256))
                    {
                        pickAttack();
                    }
                }
                break;

            case 7:
                if (ready)
                {
                    if (hitCount >= 8)
                    {
                        hitCount = 0;
                    }
                    // A defeated enemy moves on to state 8. Unless frozen, it drops loot, gives
                    // the hero experience and is added to the kill count for its sprite.
                    if (hasFlag(4))
                    {
                        setState((byte) 8);
                        if (!frozen)
                        {
                            dropItem(this);
                            // Runs on the player, so levelUp raises the player's level and not
                            // this enemy's.
                            player.addExperience(killExperience());
                            Game.killCounts[spriteId]++;
                        }
                        break;
                    }
                    if (posX >= player.posX)
                    {
                        setFlag(1, true);
                    } else
                    if (posX < player.posX)
                    {
                        setFlag(1, false);
                    }
                    setState((byte) 6);
                }
                break;

            case 8:
                if (ready)
                {
                    // When the defeat stance ends, flag 64 stops updates and, with draw's 80
                    // check, hides the actor.
                    setFlag(64, true);
                }
                break;

            case 9:
            case 10:
                if (ready)
                {
                    setState((byte) 0);
                }
                break;

            case 11:
            case 12:
            case 13:
            case 14:
            {
                // Column 4 of an attack row packs a sound cue: the high nibble is the frame and
                // the low nibble the sound. For example, 35 (0x23) plays sound 3 on frame 2;
                // values of 15 or less play nothing.
                byte sound = actionTable[stateId * 5 + 4];
                if (sound > 15 && frameCounter == (sound >> 4 & 0xf))
                {
                    Game.playSound(sound & 0xf, Game.hitSound);
                }
                // Per-sprite extras keyed on the current stance: summons and projectiles for
                // sprites 11, 34, 33 and 32, and hit-list clears that let their long attacks land
                // repeatedly.
                if (spriteId == 11)
                {
                    if (stateId == 11)
                    {
                        hitList.clear();
                    } else
                    if (getState() == 6)
                    {
                        if (ready)
                        {
                            spawnSmoke(this);
                        }
                    } else
                    if (getState() == 4)
                    {
                        if (frameCounter == 1)
                        {
                            spawnGuard(this);
                        }
                    } else
                    if (getState() == 5 && frameCounter % 6 == 0)
                    {
                        spawnFalling(this, player.posX, player.baseY);
                    }
                } else
                if (spriteId == 34)
                {
                    if (stateId != 11)
                    {
                        if (getState() == 6)
                        {
                            if (frameCounter % 3 == 0)
                            {
                                hitList.clear();
                            }
                        } else
                        if (getState() == 4)
                        {
                            attacking = true;
                            if (frameCounter % 3 == 0)
                            {
                                hitList.clear();
                            }
                        } else
                        if (getState() == 5)
                        {
                            attacking = true;
                            if (frameCounter % 3 == 0)
                            {
                                if (hasFlag(1))
                                {
                                    spawnBurst(this, posX - frameCounter * 15, baseY - 60);
                                    spawnBurst(this, posX - frameCounter * 15, baseY);
                                    spawnBurst(this, posX - frameCounter * 15, baseY + 60);
                                } else
                                {
                                    spawnBurst(this, posX + frameCounter * 15, baseY - 60);
                                    spawnBurst(this, posX + frameCounter * 15, baseY);
                                    spawnBurst(this, posX + frameCounter * 15, baseY + 60);
                                }
                            }
                        }
                    }
                } else
                if (spriteId == 33)
                {
                    if (stateId == 11)
                    {
                        if (frameCounter % 3 == 0)
                        {
                            hitList.clear();
                        }
                    } else
                    if (getState() == 6 && frameCounter % 12 == 0)
                    {
                        spawnSpark(this, player.posX, player.baseY);
                    }
                } else
                if (spriteId == 32)
                {
                    if (getState() == 4)
                    {
                        if (frameCounter % 3 == 0)
                        {
                            hitList.clear();
                        }
                    } else
                    if (getState() == 6 && frameCounter % 6 == 0)
                    {
                        spawnRing(this, posX, baseY + Game.random(-100, 0));
                    }
                }
                if (frameCounter == 1 && spriteId == 9 && stateId == 13)
                {
                    Game.playSound(1, Game.hitSound);
                }
                // An attack ends when the enemy lands from a jump, or when its stance ends with
                // the enemy on the ground.
                if (posY >= baseY && vy > 0)
                {
                    posY = baseY;
                    setState((byte) 0);
                    timer = 0;
                    break;
                }
                if (ready && posY == baseY)
                {
                    setState((byte) 0);
                    timer = 0;
                }
                break;
            }

            case 15:
            case 16:
                timer = 0;
                frameCounter = 0;
                if (hitCount >= 8)
                {
                    hitCount = 0;
                }
                if (ready)
                {
                    setState((byte) 0);
                }
                break;

            case 17:
                // The slide stays in state 17 while more than 20 px inside both edges of a 240 px
                // view. Reaching an edge bounces the enemy back up with vy -10, reverses dx and
                // sets ax to 2 in the new direction.
                if (posX - 20 > Game.cameraX() && posX + 20 < Game.cameraX() + 240)
                {
                    if (posY >= baseY && vy > 0)
                    {
                        posY = baseY;
                        Game.playSound(2, Game.hitSound);
                        setState((byte) 19);
                    }
                    break;
                }
                Game.playSound(1, Game.bounceSound);
                setState((byte) 18);
                vy = -10;
                dx = (short) -dx;
                if (dx < 0)
                {
                    ax = -2;
                    break;
                }
                ax = 2;
                break;

            case 18:
                if (posY >= baseY && vy > 0)
                {
                    posY = baseY;
                    ax = 0;
                    setState((byte) 19);
                }
                break;

            case 19:
                if (posY >= baseY && vy > 0)
                {
                    posY = baseY;
                    ax = 0;
                    setState((byte) 7);
                }
                break;

            case 20:
                // When the wind-up ends the enemy fixes the hero's current ground point as its
                // leap target.
                if (ready)
                {
                    setState((byte) 21);
                    setFlag(1, player.posX < posX);
                    targetX = (short) player.posX;
                    targetY = (short) player.baseY;
                }
                break;

            case 21:
            {
                // Step count is the distance divided by 8, or 14 for bosses. For example, 80 px at
                // 8 gives 10 steps, so dx becomes a tenth of the remaining gap. accel grows by one
                // each falling frame, so the descent speeds up.
                int i = Math.abs(targetX - posX + dx);
                int k = Math.abs(targetY - baseY + dy);
                int k1 = 8;
                if (hasFlag(256))
                {
                    k1 = 14;
                }
                int steps = MathUtil.distance(i, k) / k1;
                if (vy > 0)
                {
                    accel++;
                }
                if (posY >= baseY && vy > 0)
                {
                    posY = baseY;
                    Game.playSound(1, Game.hitSound);
                    setState((byte) 22);
                    break;
                }
                if (steps > 0)
                {
                    dx = (short) ((targetX - posX) / steps);
                    dy = (short) ((targetY - baseY) / steps);
                    // A component that would enter a blocked tile is dropped for this frame.
                    int costY = tileCost(posX, baseY + dy);
                    int costX = tileCost(posX + dx, baseY);
                    if (costY == -1)
                    {
                        dy = 0;
                    }
                    if (costX == -1)
                    {
                        dx = 0;
                    }
                }
                break;
            }

            case 22:
                if (ready)
                {
                    posY = baseY;
                    setState((byte) 0);
                    Game.playSound(1, Game.hitSound);
                }
                break;

            default:
                if (ready)
                {
                    setState((byte) 0);
                }
                break;
        }
        // Runs last so the velocities chosen by the AI and the state code move the enemy this
        // frame.
        moveAndCollide();
    }

    /**
     * Sets the defeat flag 4 once hp reaches 0. updatePlayer and updateCombat check that flag
     * afterwards.
     */
    private void checkDeath()
    {
        if (hp <= 0)
        {
            setFlag(4, true);
        }
    }

    private void resetHp()
    {
        hp = maxHp;
    }

    private void resetMp()
    {
        mp = maxMp;
    }

    /**
     * Raises hp and caps it at maxHp.
     */
    public final void healBy(int i)
    {
        hp += i;
        if (hp >= maxHp)
        {
            hp = maxHp;
        }
    }

    /**
     * Lowers hp, never below 0, so checkDeath sees exactly 0 on a lethal hit.
     */
    private void damageBy(int i)
    {
        hp -= i;
        if (hp < 0)
        {
            hp = 0;
        }
    }

    public final void addMana(int i)
    {
        mp += i;
        if (mp >= maxMp)
        {
            mp = maxMp;
        }
    }

    /**
     * An enemy more than five levels below the hero gives 1 point. Otherwise the reward is
     * expToNext / level plus or minus 3, multiplied by 4 unless option 0 is on. With expToNext 100
     * and level 2 that is 47 to 53, or 188 to 212 with the multiplier.
     */
    private int killExperience()
    {
        if (player.level > level + 5)
        {
            return 1;
        }
        int i = Game.expToNext / level + Game.random(-3, 3);
        if (Game.getInstance().hasOption(0))
        {
            return i;
        }

        return i * 4;
    }

    private void addExperience(int amount)
    {
        Game.exp += amount;
        // Whether any level was gained is decided before the loop, so one level-up effect shows
        // however many levels are gained.
        boolean leveled = Game.exp >= Game.expToNext;
        int oldMaxHp = player.maxHp;
        int oldMaxMp = player.maxMp;
        // Each levelUp call subtracts expToNext, so this loop ends as long as expToNext stays
        // positive.
        while (levelUp()) { }
        if (leveled)
        {
            GameActor spawned = Game.spawnActor(19, 0, false, player);
            spawned.onEnterScene();
            spawned.onInit();
            // hp and mp keep their share of the old maximum and gain 20% of the new one, capped at
            // the maximum. For example, 60 of 100 hp with a new maximum of 110 gives 66 + 22 = 88.
            int share = player.hp * 100 / oldMaxHp;
            player.hp = player.maxHp * share / 100 + ((player.maxHp * 20) / 100);
            if (player.hp > player.maxHp)
            {
                player.hp = player.maxHp;
            }
            share = player.mp * 100 / oldMaxMp;
            player.mp = player.maxMp * share / 100 + ((player.maxMp * 20) / 100);
            if (player.mp > player.maxMp)
            {
                player.mp = player.maxMp;
            }
        }
    }

    /**
     * Consumes one threshold's worth of experience and keeps the remainder. Skill points stop
     * growing at six per skill.
     */
    private boolean levelUp()
    {
        if (Game.exp >= Game.expToNext)
        {
            level++;
            int i = Game.exp - Game.expToNext;
            // Each level raises the base stats in Game, and recalcHeroStats derives the hero's
            // totals from them.
            Game.baseAttack += 2;
            Game.baseDefense++;
            Game.baseMaxHp += 10;
            Game.baseMaxMp += 5;
            Game.baseCrit++;
            Game.baseDodge++;
            Game.baseMagic += 2;
            if (Game.skillPoints < Game.skills.length * 6)
            {
                Game.skillPoints++;
            }
            Game.recalcHeroStats();
            Game.exp = i <= 0 ? 0 : i;
            return true;
        }
        return false;
    }

    /**
     * Level sets the enemy's hp pool and its damageBase, then refills hp. A normal enemy at level 3
     * gets 150*7 = 1050 hp and damageBase 51. With flag 0x100 it gets 300*7 = 2100 hp and
     * damageBase 12. One owned by a flag 0x100 actor gets 200*13 = 2600 hp and damageBase 12. The
     * player's stats come from Game instead.
     */
    private void setLevel(int newLevel)
    {
        level = newLevel;
        if (this == player)
        {
            Game.recalcHeroStats();
        } else
        if (owner != null && (owner.flags & 0x100) != 0)
        {
            maxHp = 200 * (newLevel * 4 + 1);
            maxMp = 1000;
            damageBase = newLevel * 4;
        } else
        if ((flags & 0x100) != 0)
        {
            maxHp = 300 * (newLevel * 2 + 1);
            maxMp = 1000;
            damageBase = newLevel * 4;
        } else
        {
            maxHp = 150 * (newLevel * 2 + 1);
            maxMp = 1000;
            damageBase = newLevel * 17;
        }
        resetHp();
    }

    /**
     * attacker is the actor whose attack box landed and victim is the one hit; callers pass
     * (target, this). Hero damage uses Game's hero stats, while enemy damage uses the attacker's
     * damageBase.
     */
    private static void applyDamage(GameActor attacker, GameActor victim)
    {
        // The hero's hits use hero stats with a 1% miss chance, a critical chance in tenths of a
        // percent that adds a third, doubling under doubleDamage, and then weapon bonus damage.
        // For example, heroAttack 90 rolls 81 to 99, a critical 90 becomes 120, and with
        // doubleDamage 240.
        if (victim != player)
        {
            int damage = Game.heroAttack + Game.random(-Game.heroAttack / 10, Game.heroAttack / 10);
            boolean missed = Game.random(0, 99) < 1;
            int critChance = Game.baseCrit + Game.critBonus + Game.equipmentStats()[4];
            boolean critical = false;
            if (missed)
            {
                damage = 0;
                critical = false;
            } else
            if (Game.random(0, 999) < critChance)
            {
                critical = true;
                damage += damage / 3;
            }
            if (Game.doubleDamage)
            {
                damage *= 2;
            }
            Equipment weapon;
            if (!missed && (weapon = Game.equippedWeapon()) != null)
            {
                damage += weapon.extraDamage();
            }
            // Frozen victims lose no hp but still show the number.
            if (!victim.frozen)
            {
                victim.damageBy(damage);
            }
            spawnDamageNumber(victim, damage, critical);
            return;
        }
        // Enemy damage is damageBase ±10%. A normal level 3 enemy has damageBase 51 and deals
        // roughly 46 to 56.
        int damage = attacker.damageBase + Game.random(-attacker.damageBase / 10, attacker.damageBase / 10);
        // Dodge chance is counted in tenths of a percent; a dodge zeroes the damage and cancels
        // the critical.
        int dodgeChance = Game.baseDodge + Game.dodgeBonus + Game.equipmentStats()[5];
        boolean critical = Game.random(0, 99) < 1;
        if (Game.random(0, 999) < dodgeChance)
        {
            damage = 0;
            critical = false;
        } else
        if (critical)
        {
            damage += damage / 3;
        }
        // doubleDamage halves what the hero takes, the mirror of doubling the hero's own damage.
        if (Game.doubleDamage)
        {
            damage /= 2;
        }
        // While warpMode is 3 the hero loses no hp.
        if (!victim.frozen && Game.warpMode != 3)
        {
            victim.damageBy(damage);
        }
        spawnDamageNumber(victim, damage, critical);
    }

    /**
     * Left and right bounds keep a 10 px margin, while the top and bottom bounds have none.
     */
    private static boolean isLeftOfBound(int i)
    {
        if (i < Game.boundLeft + 10)
        {
            return true;
        }
        return false;
    }

    private static boolean isRightOfBound(int i)
    {
        if (i > Game.boundRight - 10)
        {
            return true;
        }
        return false;
    }

    private static boolean isAboveBound(int i)
    {
        if (i < Game.boundTop)
        {
            return true;
        }
        return false;
    }

    private static boolean isBelowBound(int i)
    {
        if (i > Game.boundBottom)
        {
            return true;
        }
        return false;
    }

    /**
     * Moves one frame with blocking. Each axis may be stopped by the map bounds, by a solid
     * actor's body box, or by a blocked tile, and the stopped axis keeps its old value.
     */
    private void moveAndCollide()
    {
        int oldX = posX;
        int oldBaseY = baseY;
        int nextX = posX + dx + ax;
        int nextBaseY = baseY + dy + pushY;
        boolean moveX = true;
        boolean moveY = true;
        // This clamp uses the current position, not the next one, and also stops all horizontal
        // motion.
        if (posX < 10)
        {
            posX = 10;
            ax = 0;
            dx = 0;
        } else
        if (posX > Game.mapWidth - 10)
        {
            posX = Game.mapWidth - 10;
            ax = 0;
            dx = 0;
        }
        // Only the hero is held inside the left and right bounds, while every actor is held inside
        // the top and bottom.
        if (isLeftOfBound(nextX) && this == player)
        {
            posX = Game.boundLeft + 10;
            moveX = false;
        } else
        if (isRightOfBound(nextX) && this == player)
        {
            posX = Game.boundRight - 10;
            moveX = false;
        }
        if (isAboveBound(nextBaseY))
        {
            baseY = Game.boundTop + 1;
            moveY = false;
        } else
        if (isBelowBound(nextBaseY))
        {
            baseY = Game.boundBottom - 1;
            moveY = false;
        }
        // solid actors test the target position against the others and then restore their own
        if ((sprite.flags & 2) != 0)
        {
            posX = nextX;
            baseY = nextBaseY;
            for (int i = 0; i < Game.activeActorCount; i++)
            {
                GameActor other = Game.activeActors[i];
                if (other != this && other.typeId > -1 && owner != other && !hasFlag(8) && overlaps(getWorldBox(), other.getWorldBox()) && !hasFlag(16) && !hasFlag(4))
                {
                    // A purely horizontal move into another body stops X. Any move with a vertical
                    // part stops Y instead and lets X continue.
                    if ((dirFlags & FLAG_UP) == 0 && (dirFlags & FLAG_DOWN) == 0)
                    {
                        if ((dirFlags & FLAG_LEFT) != 0 || (dirFlags & FLAG_RIGHT) != 0)
                        {
                            moveX = false;
                        }
                    } else
                    {
                        moveY = false;
                    }
                }
            }

            posX = oldX;
            baseY = oldBaseY;
        }
        int costY = tileCost(posX, nextBaseY);
        int costX = tileCost(nextX, baseY);
        // A blocked vertical tile also clears dy and pushY. A blocked horizontal tile only stops X
        // and leaves dx in place.
        if (costY == -1 && (dy != 0 || pushY != 0))
        {
            pushY = 0;
            dy = 0;
            moveY = false;
        }
        if (costX == -1 && (dx != 0 || ax != 0))
        {
            moveX = false;
        }
        if (moveX)
        {
            // dx itself absorbs ax here, so a slide keeps accelerating each frame.
            posX += dx += ax;
        }
        // posY still follows vy when Y is blocked, so a jump keeps rising and falling while the
        // ground line stays put.
        posY += (vy += accel) + (moveY ? dy : 0);
        if (moveY)
        {
            baseY += dy;
        }
        if (posY >= baseY && vy > 0)
        {
            posY = baseY;
        }
    }

    /**
     * Finds this actor's script by typeId, then installs the action and parameter tables;
     * frameIndexes[0] is the enemy's level. Sprites 32 to 34 take paramTableI to K as paramArr,
     * which pickDrop reads with the same layout.
     */
    public final void onEnterScene()
    {
        wasInRange = false;
        frozen = false;
        scriptStep = 0;
        // First matching script id wins.
        for (int i = 0; i < Game.scriptIds.length; i++)
        {
            if (Game.scriptIds[i] == typeId)
            {
                scriptIndex = i;
                break;
            }
        }

        switch (spriteId)
        {
            // Damage numbers, hit sparks and pickups (sprites 2, 21 and 24) need no table.
            case 2:
                return;

            case 4:
                actionTable = actionTableA;
                paramArr = paramTableA;
                setLevel(frameIndexes[0]);
                return;

            case 5:
                actionTable = actionTableB;
                paramArr = paramTableB;
                setLevel(frameIndexes[0]);
                return;

            case 6:
                actionTable = actionTableC;
                paramArr = paramTableC;
                setLevel(frameIndexes[0]);
                return;

            case 7:
                actionTable = actionTableD;
                paramArr = paramTableD;
                setLevel(frameIndexes[0]);
                return;

            case 8:
                actionTable = actionTableE;
                paramArr = paramTableE;
                setLevel(frameIndexes[0]);
                return;

            case 9:
                actionTable = actionTableF;
                paramArr = paramTableF;
                setLevel(frameIndexes[0]);
                return;

            case 10:
                actionTable = actionTableG;
                paramArr = paramTableG;
                setLevel(frameIndexes[0]);
                return;

            case 11:
                actionTable = actionTableH;
                paramArr = paramTableH;
                setLevel(frameIndexes[0]);
                return;

            case 12:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                initPlayer();
                return;

            case 21:
                return;

            case 24:
                return;

            case 32:
                actionTable = actionTableH;
                paramArr = paramTableI;
                setLevel(frameIndexes[0]);
                return;

            case 33:
                actionTable = actionTableI;
                paramArr = paramTableK;
                setLevel(frameIndexes[0]);
                break;

            case 34:
                actionTable = actionTableH;
                paramArr = paramTableJ;
                setLevel(frameIndexes[0]);
                return;

            default:
                break;
        }
    }

    /**
     * Clears flags 4, 8, 16 and 64 (92), which makes a spawned actor live and visible and triggers
     * Game.refreshActors.
     */
    public final void onInit()
    {
        setFlag(92, false);
        switch (spriteId)
        {
            case 2:
                return;

            case 11:
                return;

            case 19:
                // The level-up effect starts on the hero.
                posX = player.posX;
                posY = player.posY;
                baseY = posY;
                break;

            case 21:
                faceTarget();
                return;

            case 24:
                return;

            default:
                break;
        }
    }

    public final void update()
    {
        if (Game.gameOver || hasFlag(64))
        {
            return;
        }
        // A scripted walk moves the actor straight to its target at speed per frame and releases
        // the waiting script on arrival. From 20 px at speed 4 the divisor runs 5, 4, 3, 2, 1 and
        // the actor lands exactly on the target.
        if (moving)
        {
            int i = Math.abs(targetX - posX);
            int j = Math.abs(targetY - baseY);
            if (i <= 0 && j <= 0)
            {
                moving = false;
                setState((byte) 0);
                if (targetId != -1)
                {
                    Game.actors[targetId].advanceScript();
                    targetId = -1;
                }
            } else
            {
                // The first step starts the walk action and faces the target.
                if (timer == 0)
                {
                    setActionState(pendingKind, true);
                    dirFlags = targetX - posX < 0 ? FLAG_LEFT : FLAG_RIGHT;
                    setFlag(1, dirFlags == FLAG_LEFT);
                    timer = 1;
                }
                int k = 0;
                try
                {
                    k = MathUtil.distance(i, j) / speed;
                }
                catch (Exception ignored)
                {
                }
                if (k > 0)
                {
                    posX += (targetX - posX) / k;
                    baseY += (targetY - baseY) / k;
                    posY = baseY;
                }
            }
            // Walking overrides normal velocities so the per-sprite movement does not add drift.
            dy = dx = 0;
            // Inert (flag 8) or frozen walkers skip the per-sprite updater but still run their
            // script and animation.
            if (hasFlag(8) || frozen)
            {
                runScriptStep();
                frameCounter++;
                updateAnim();
                return;
            }
        }
        updateAnim();
        // Flag 8 actors animate but run no script or state logic.
        if (hasFlag(8))
        {
            return;
        }
        runScriptStep();
        // The switch to a queued state happens before the updater, so the updater sees the new
        // stateId with frameCounter at 0.
        applyNextState();
        switch (spriteId)
        {
            case 2:
                updateDamageNumber();
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 32:
            case 33:
            case 34:
                updateCombat();
                break;

            case 12:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                updatePlayer();
                break;

            case 18:
                // An unowned actor of sprite 18 retires when its stance ends.
                if (owner == null && ready)
                {
                    retire();
                }
                break;

            case 19:
                if (ready)
                {
                    // The level-up effect hides itself (16 and 64) when its stance ends.
                    setFlag(80, true);
                }
                break;

            case 20:
                updateLaunch();
                break;

            case 21:
                updateHitEffect();
                break;

            case 24:
                updatePickup();
                break;

            case 28:
                // Projectile: stance 0 plays once, stance 1 flies for up to 10 frames or until it
                // leaves the view by 10 px, and stance 2 plays before it retires.
                posX += dx;
                if (ready)
                {
                    if (getState() == 0)
                    {
                        setActionState(1, true);
                        frameCounter = 0;
                    } else
                    if (getState() == 1 && (frameCounter >= 10 || posX < Game.cameraX() - 10 || posX > Game.cameraX() + Game.viewWidth() + 10))
                    {
                        setActionState(2, true);
                    }
                    if (getState() == 2 && ready)
                    {
                        retire();
                    }
                }
                break;

            case 29:
                updateFalling();
                break;

            case 30:
                updateGuard();
                break;

            case 31:
                updateSmoke();
                break;

            case 35:
            case 36:
                updateEnemyEffect();
                break;

            case 37:
                attacking = true;
                if (frameCounter % 3 == 0)
                {
                    hitList.clear();
                }
                posX += dx;
                if (ready)
                {
                    if (getState() == 0)
                    {
                        setActionState(1, true);
                        frameCounter = 0;
                    } else
                    if (getState() == 1 && (frameCounter >= 10 || posX < Game.cameraX() - 10 || posX > Game.cameraX() + Game.viewWidth() + 10))
                    {
                        setActionState(2, true);
                    }
                    if (getState() == 2 && ready)
                    {
                        retire();
                    }
                }
                break;

            case 38:
            case 39:
            case 40:
            case 41:
                updateSkillEffect();
                break;

            default:
                break;
        }
        // Counting happens last, so a state entered during this update is seen with frameCounter 0
        // on its first frame.
        frameCounter++;
    }

    /**
     * Negative indexes are ignored. A started script runs from step 0 and is not waiting.
     */
    private void startScript(int i)
    {
        if (i < 0)
        {
            return;
        }
        scripting = true;
        scriptIndex = i;
        scriptStep = 0;
        waiting = false;
    }

    /**
     * Resumes a waiting script on the next frame rather than at once. A step only runs while it is
     * below length - 1, so the last entry of each script is never executed as an op, and reaching
     * it returns to the caller or ends the script.
     */
    public final void advanceScript()
    {
        waiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1)
        {
            return;
        }
        popScript();
    }

    /**
     * Returns from a call op to the caller's script at the step saved after the call. With an
     * empty stack the script stops and stays waiting until startScript starts it again.
     */
    private void popScript()
    {
        if (!stateStack.empty())
        {
            int[] frame = (int[]) stateStack.pop();
            startScript(frame[0]);
            // startScript resets scriptStep to 0, so the saved step is written after that call.
            scriptStep = frame[1];
            return;
        }
        scripting = false;
        waiting = true;
    }

    /**
     * spriteId 0 actors restart their script whenever it ends, unless flag 8 is set. Other actors
     * start theirs when the hero's ground point enters their touch box.
     */
    private void runScriptStep()
    {
        if (!scripting)
        {
            if (spriteId == 0)
            {
                if (!hasFlag(8) && !scripting)
                {
                    startScript(scriptIndex);
                }
            } else
            if (insideBox(player.posX, player.baseY, getHitBox()) && !wasInRange)
            {
                wasInRange = true;
                startScript(scriptIndex);
            } else
            if (wasInRange && !insideBox(player.posX, player.baseY, getHitBox()))
            {
                wasInRange = false;
            }
        }
        if (!scripting)
        {
            return;
        }
        // While Game is busy no op runs.
        if (Game.getInstance().busy)
        {
            return;
        }
        runScript(Game.scripts[scriptIndex][scriptStep]);
    }

    /**
     * op[0] is the opcode and the remaining shorts are its arguments. Ops that call nextScriptOp
     * chain on within the same frame, and ops that set waiting stop until advanceScript or
     * nextScriptOp clears it.
     */
    private void runScript(short[] op)
    {
        if (waiting)
        {
            return;
        }
        switch (op[0])
        {
            case -1:
                nextScriptOp();
                return;

            case 0:
                // The op passes on the call after counter reaches op[1]: a value of 3 waits
                // through four calls.
                if (counter++ >= op[1])
                {
                    counter = 0;
                    nextScriptOp();
                    return;
                }
                break;

            case 1:
                // op[2] of 1 waits for key 1 << op[1] to be pressed, and any other value presses
                // that key itself.
                if (op[2] == 1)
                {
                    if (Game.isKeyPressed(1 << op[1]))
                    {
                        nextScriptOp();
                        return;
                    }
                    break;
                }
                Game.pressKey(1 << op[1]);
                nextScriptOp();
                return;

            case 2:
            {
                short var = op[1];
                short operator = op[2];
                // op[3] chooses the right operand: 0 takes the literal op[4], and 1 takes the
                // variable op[5].
                switch (op[3])
                {
                    case 0:
                        Game.scriptVars[var] = calcOp(Game.scriptVars[var], operator, op[4]);
                        break;

                    case 1:
                        Game.scriptVars[var] = calcOp(Game.scriptVars[var], operator, Game.scriptVars[op[5]]);
                        break;

                    default:
                        break;
                }
                nextScriptOp();
                return;
            }

            case 3:
            {
                boolean flag = false;
                short var = op[1];
                short operator = op[2];
                switch (op[3])
                {
                    case 0:
                        flag = compareOp(Game.scriptVars[var], operator, op[4]);
                        break;

                    case 1:
                        flag = compareOp(Game.scriptVars[var], operator, Game.scriptVars[op[5]]);
                        break;

                    default:
                        break;
                }
                if (flag)
                {
                    nextScriptOp();
                    return;
                }
                // On a false test the script jumps; nextScriptOp adds one, so the next op run is
                // op[last] + 1.
                scriptStep = op[op.length - 1];
                nextScriptOp();
                return;
            }

            case 4:
                // Jump ops 4, 7 and 8 continue at op[1] + 1 after nextScriptOp's increment.
                scriptStep = op[1];
                nextScriptOp();
                return;

            case 5:
                nextScriptOp();
                return;

            case 6:
                nextScriptOp();
                return;

            case 7:
                scriptStep = op[1];
                nextScriptOp();
                return;

            case 8:
                scriptStep = op[1];
                nextScriptOp();
                return;

            case 9:
                popScript();
                return;

            // Call: the return point is the step after this op, pushed before switching to the
            // callee found by its id.
            case 10:
                for (int i = 0; i < Game.scriptIds.length; i++)
                {
                    if (Game.scriptIds[i] == op[1])
                    {
                        stateStack.push(new int[]{scriptIndex, scriptStep + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                if (scriptIndex >= 0)
                {
                    startScript(scriptIndex);
                    return;
                }
                break;

            case 11:
                // Strings come from Game.strings by index, and a title index of -1 gives no title.
                Game.showMessage(Game.getInstance(), op[1] == -1 ? null : Game.strings[op[1]], Game.strings[op[2]], op[3], op[4] == 1, this, null);
                waiting = true;
                return;

            case 12:
                waiting = true;
                Game.openShop(Game.getInstance(), this, null);
                return;

            case 13:
                waiting = true;
                Game.showPrompt(Game.getInstance(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", op[1], 0, false, this, null);
                return;

            case 14:
                waiting = true;
                Game.getInstance().dialog.open(1, this);
                return;

            case 15:
            {
                waiting = true;
                ObjectList lines = new ObjectList();
                // Choice lines come from op[1] up to op[length - 2], skipping -1.
                for (int j = 1; j < op.length - 1; j++)
                {
                    if (op[j] != -1)
                    {
                        lines.add(Game.strings[op[j]]);
                    }
                }
                String[] choices = new String[lines.size];
                lines.copyInto(choices);
                Game.showChoices(Game.getInstance(), choices, op[7], this);
                return;
            }

            case 17:
            {
                waiting = true;
                String[] lines = new String[10];
                int l = 0;
                // Ten line slots from op[4] to op[13]. Slots of -1 stay null so the other lines
                // keep their positions.
                for (int k = 4; k <= 13; k++)
                {
                    if (op[k] != -1)
                    {
                        lines[l] = Game.strings[op[k]];
                    }
                    l++;
                }
                Game.showTalk(Game.getInstance(), op[1], this, null, op[2], Game.strings[op[3]], lines, op[14] == 1);
                return;
            }

            case 18:
            {
                Quest quest = Game.quests[op[1]];
                short reward = op[2];
                Game.acceptQuest(quest);
                Game.showQuest(Game.getInstance(), "\u63a5\u53d7\u4efb\u52a1", quest, 2, -1, null, null, reward, this, null);
                waiting = true;
                return;
            }

            case 19:
            {
                Quest quest = Game.quests[op[1]];
                quest.turnedIn = true;
                quest.completed = true;
                Game.completeQuest(quest);
                Game.showQuest(Game.getInstance(), "\u4efb\u52a1\u5b8c\u6210", quest, 2, -1, null, null, 0, this, null);
                waiting = true;
                return;
            }

            case 20:
            {
                waiting = true;
                // Forty goods are copied from op[3] onward, so the op needs at least 43 entries.
                short[] goods = new short[40];
                for (int j1 = 0; j1 < goods.length; j1++)
                {
                    goods[j1] = op[j1 + 3];
                }
                Game.showTrade(Game.getInstance(), op[1] == 0, op[2], goods, this, null);
                return;
            }

            case 21:
                Game.getInstance().setScreen(Game.RESULTS, 7, null);
                nextScriptOp();
                return;

            case 22:
                Game.triggerEvent(op[1]);
                nextScriptOp();
                return;

            case 23:
                waiting = true;
                Game.openMenu(Game.getInstance(), this, null);
                return;

            case 24:
            {
                waiting = true;
                GameActor portrait;
                if (op[1] != -1)
                {
                    // A portrait actor is built with typeId -1 for the sprite in op[1].
                    portrait = new GameActor().spawn(-1, op[1], 0);
                } else
                {
                    portrait = null;
                }
                ObjectList lines = new ObjectList();
                // The cast text is padded with an empty first and last line.
                lines.add("");
                for (int k2 = 2; k2 <= 9; k2++)
                {
                    if (op[k2] != -1)
                    {
                        lines.add(Game.strings[op[k2]]);
                    }
                }
                lines.add("");
                String[] text = new String[lines.size];
                lines.copyInto(text);
                Game.showCast(Game.getInstance(), text, portrait, op[14], op[13] == 1, this, null, op[15]);
                return;
            }

            case 25:
                waiting = true;
                Game.showBanner(Game.getInstance(), Game.strings[op[1]], op[2], op[3], this, null);
                return;

            case 26:
                if (Game.getInstance().activePopup() != null)
                {
                    Game.getInstance().activePopup().close();
                }
                nextScriptOp();
                return;

            case 27:
            {
                // The variable op[2] receives the quest id, or -1 when none is found. With op[3]
                // of 1 the completion screen shows and the script waits.
                Game.scriptVars[op[2]] = -1;
                Quest quest = Game.findQuest(op[1]);
                if (quest != null)
                {
                    waiting = true;
                    Game.scriptVars[op[2]] = (short) quest.id;
                    if (op[3] == 1)
                    {
                        String[] lines = new String[10];
                        int k1 = 0;
                        for (int j3 = 6; j3 <= 15; j3++)
                        {
                            if (op[j3] != -1)
                            {
                                lines[k1] = Game.strings[op[j3]];
                            }
                            k1++;
                        }
                        Game.showQuest(Game.getInstance(), "\u4efb\u52a1\u5b8c\u6210", quest, 1, op[4], Game.strings[op[5]], lines, op[1], this, null);
                        return;
                    }
                    nextScriptOp();
                    return;
                }
                nextScriptOp();
                return;
            }

            case 28:
            {
                Game.scriptVars[op[2]] = -1;
                Quest quest = Game.quests[op[1]];
                if (quest.completed)
                {
                    Game.scriptVars[op[2]] = (short) quest.id;
                }
                nextScriptOp();
                return;
            }

            case 29:
            {
                Game.scriptVars[op[1]] = -1;
                Quest quest = Game.currentQuest();
                if (quest != null)
                {
                    Game.scriptVars[op[1]] = (short) quest.id;
                }
                nextScriptOp();
                return;
            }

            case 30:
            {
                // The quest id comes from variable op[1], or from variable op[2] when the first
                // holds -1.
                short questId = Game.scriptVars[op[1]];
                if (questId == -1)
                {
                    questId = Game.scriptVars[op[2]];
                }
                Game.quests[questId].turnedIn = Game.scriptVars[op[3]] == 1;
                nextScriptOp();
                return;
            }

            case 31:
            {
                short questId = Game.scriptVars[op[1]];
                if (questId == -1)
                {
                    questId = Game.scriptVars[op[2]];
                }
                Game.quests[questId].tracked = Game.scriptVars[op[3]] == 1;
                nextScriptOp();
                return;
            }

            case 32:
            {
                GameActor actor = Game.actors[op[1]];
                // Non-enemy actors other than the hero are just made inert. The hero and enemies
                // are frozen, and also made inert when op[2] is 1. Every target is put on its
                // ground line and set idle.
                if (actor != player && (actor.sprite.flags & 4) == 0)
                {
                    actor.setFlag(8, true);
                } else
                {
                    if (op[2] == 1)
                    {
                        actor.setFlag(8, true);
                    }
                    actor.frozen = true;
                }
                actor.posY = actor.baseY;
                actor.setState((byte) 0);
                nextScriptOp();
                return;
            }

            case 33:
            {
                GameActor actor = Game.actors[op[1]];
                if (actor != player && (actor.sprite.flags & 4) == 0)
                {
                    // A direct bit clear skips Game.refreshActors, which only matters for bits 16
                    // and 64.
                    actor.flags &= ~8;
                } else
                {
                    actor.frozen = false;
                    actor.setFlag(8, false);
                }
                nextScriptOp();
                return;
            }

            case 34:
            {
                Game.actors[op[1]].setStance(op[2], true, true);
                nextScriptOp();
                return;
            }

            case 35:
            {
                GameActor actor = Game.actors[op[1]];
                actor.posX = op[2];
                actor.posY = op[3];
                actor.baseY = actor.posY;
                nextScriptOp();
                return;
            }

            case 36:
            {
                // op[2] is a bit position, so 2 addresses flag 4.
                Game.actors[op[1]].setFlag(1 << op[2], op[3] == 1);
                nextScriptOp();
                return;
            }

            case 37:
            {
                // A spawned actor takes an optional owner from op[1], is placed on its ground line
                // and is made live through resetToIdle.
                GameActor actor = Game.spawnActor(op[2], 0, true, null);
                if (op[1] != -1)
                {
                    actor.owner = Game.actors[op[1]];
                }
                actor.posX = op[3];
                actor.posY = op[4];
                actor.baseY = actor.posY;
                actor.resetToIdle();
                nextScriptOp();
                return;
            }

            case 38:
                // Stores the index of the newest actor in scriptVars[1]; op 68 names that
                // variable to act on it.
                Game.scriptVars[1] = (short) (Game.actorCount - 1);
                nextScriptOp();
                return;

            case 39:
            {
                Game.scriptVars[op[3]] = 0;
                GameActor actor = Game.actors[op[1]];
                if (actor.hasFlag(1 << op[2]))
                {
                    Game.scriptVars[op[3]] = 1;
                }
                nextScriptOp();
                return;
            }

            case 40:
            {
                GameActor actor = Game.actors[op[1]];
                // With op[6] of 1 this script waits, and the walker calls advanceScript on
                // Game.actors[typeId] when it arrives.
                actor.targetX = op[4];
                actor.targetY = op[5];
                actor.moving = true;
                actor.speed = (byte) op[3];
                actor.pendingKind = (byte) op[2];
                actor.timer = 0;
                if (op[6] == 1)
                {
                    waiting = true;
                    actor.targetId = typeId;
                    return;
                }
                nextScriptOp();
                return;
            }

            case 41:
            {
                GameActor actor = Game.actors[op[1]];
                actor.resetToIdle();
                // The actor is reset and made inert unless op[2] is 1.
                actor.setFlag(8, op[2] != 1);
                nextScriptOp();
                return;
            }

            case 43:
                nextScriptOp();
                return;

            case 44:
                nextScriptOp();
                return;

            case 45:
                // Never advances, so a script stays on this op for good.
                return;

            case 46:
                waiting = true;
                Game.openStorage(this);
                return;

            case 47:
                waiting = true;
                Game.openWorkshop(this);
                return;

            case 48:
                Game.cutsceneMode = true;
                nextScriptOp();
                return;

            case 49:
                Game.cutsceneMode = false;
                nextScriptOp();
                return;

            case 50:
                changeMap(op[1] == 1, op[2] == 1, op[3], op[4], op[5], op[6], op[7] == 1);
                nextScriptOp();
                return;

            case 51:
                Game.getInstance().finishScene(true, false);
                nextScriptOp();
                return;

            case 52:
                // op[2] of 0 locks the camera and moves it with the last argument of each scroll
                // call set to true, while other values only move it with that argument false. A
                // missing actor falls back to the hero.
                if (op[2] == 0)
                {
                    Game.cameraTarget = Game.actors[op[1]];
                    if (Game.cameraTarget == null)
                    {
                        Game.cameraTarget = player;
                    }
                    Game.cameraLocked = true;
                    Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
                    Game.scrollCameraY(Game.cameraTarget.baseY, 0, 0, true);
                    Game.updateCamera();
                    nextScriptOp();
                    return;
                }
                Game.cameraTarget = Game.actors[op[1]];
                if (Game.cameraTarget == null)
                {
                    Game.cameraTarget = player;
                }
                Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, false);
                Game.scrollCameraY(Game.cameraTarget.baseY, 0, 0, false);
                Game.updateCamera();
                nextScriptOp();
                return;

            case 53:
            {
                int dead = 0;
                int total = 0;
                // The actors named from op[1] to op[length - 2] are checked, skipping -1 and empty
                // entries. The result is 1 when all of them are defeated, including when none was
                // valid.
                Game.scriptVars[op[op.length - 1]] = 0;
                for (int i5 = 1; i5 <= op.length - 2; i5++)
                {
                    GameActor actor;
                    if (op[i5] != -1 && (actor = Game.actors[op[i5]]) != null)
                    {
                        total++;
                        if (actor.hasFlag(4))
                        {
                            dead++;
                        }
                    }
                }
                if (total == dead)
                {
                    Game.scriptVars[op[op.length - 1]] = 1;
                }
                nextScriptOp();
                return;
            }

            case 54:
            {
                Game.scriptVars[op[op.length - 1]] = 0;
                boolean allDead = true;
                // Any live enemy-side actor (sprite flag 4, hp above 0, no flag 4) among indexes 0
                // to actorCount makes the result 0.
                for (int l4 = 0; l4 <= Game.actorCount; l4++)
                {
                    GameActor actor = Game.actors[l4];
                    if (actor != null && actor.sprite != null && (actor.sprite.flags & 4) != 0 && actor.hp > 0 && !actor.hasFlag(4))
                    {
                        allDead = false;
                        break;
                    }
                }
                if (allDead)
                {
                    Game.scriptVars[op[op.length - 1]] = 1;
                }
                nextScriptOp();
                return;
            }

            case 55:
                Game.setHudVisible(op[1] == 1);
                nextScriptOp();
                return;

            case 56:
                Game.beginFade();
                nextScriptOp();
                return;

            case 57:
                Game.endFade();
                nextScriptOp();
                return;

            case 58:
                Game.setOptions(op[1] == 1, op[2] == 1);
                nextScriptOp();
                return;

            case 60:
                // 1 when the last map and entry match the pair stored by op 61.
                Game.scriptVars[op[op.length - 1]] = (short) (Game.checkMap == Game.lastMap && Game.checkEntry == Game.lastEntry ? 1 : 0);
                nextScriptOp();
                return;

            case 61:
                Game.checkEntry = op[1];
                Game.checkMap = op[2];
                nextScriptOp();
                return;

            case 62:
            {
                short itemId = op[1];
                Game.addItem(itemId, op[2], false);
                if (op[3] == 1)
                {
                    waiting = true;
                    // With op[3] of 1, a prompt naming the item and count is shown and the script
                    // waits.
                    Game.showPrompt(Game.getInstance(), "\u5f97\u5230", new StringBuffer().append(Game.items[itemId].name).append(" ").append(op[2]).toString(), -1, 1, false, this, null);
                    return;
                }
                nextScriptOp();
                return;
            }

            case 63:
            {
                short itemId = op[1];
                Game.removeItem(itemId, op[2]);
                if (op[3] == 1)
                {
                    waiting = true;
                    Game.showPrompt(Game.getInstance(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this, null);
                    return;
                }
                nextScriptOp();
                return;
            }

            case 64:
            {
                Game.addItem(op[2], op[3], op[1] == 1);
                nextScriptOp();
                return;
            }

            case 65:
                Game.playSound(op[1], op[2]);
                nextScriptOp();
                return;

            case 66:
                player.queueState((byte) op[1], op[2] == 1);
                nextScriptOp();
                return;

            case 67:
            {
                Game.actors[op[1]].queueState((byte) op[2], op[3] == 1);
                nextScriptOp();
                return;
            }

            case 68:
            {
                // Op 67 with the actor index taken from the variable op[1].
                Game.actors[Game.scriptVars[op[1]]].queueState((byte) op[2], op[3] == 1);
                nextScriptOp();
                return;
            }

            case 69:
                Game.grantSkill(2048, Game.skills[op[1]]);
                nextScriptOp();
                return;

            case 70:
                nextScriptOp();
                return;

            case 71:
                player.resetHp();
                nextScriptOp();
                return;

            case 72:
                Game.tutorialActive = false;
                nextScriptOp();
                break;

            default:
                break;
        }
    }

    /**
     * Advances and runs the next op at once, so a chain of ops runs within one frame until one
     * waits. Ops that jump set scriptStep first and rely on this increment.
     */
    public final void nextScriptOp()
    {
        waiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1)
        {
            runScript(Game.scripts[scriptIndex][scriptStep]);
            return;
        }
        popScript();
    }

    /**
     * Operators 0 to 5 mean <, <=, >, >=, == and !=, and any other code gives false.
     */
    private static boolean compareOp(int left, int operator, int right)
    {
        boolean flag = false;
        switch (operator)
        {
            case 0:
                if (left < right)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                break;

            case 1:
                if (left <= right)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                break;

            case 2:
                if (left > right)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                break;

            case 3:
                if (left >= right)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                break;

            case 4:
                if (left == right)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                break;

            case 5:
                if (left != right)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                break;
        }
        return flag;
    }

    /**
     * Operator 0 assigns, 1 and 6 add, 7 and 11 use only the right side, and unknown codes keep
     * left. Results above 32767 throw, lower ones are narrowed by the short cast, and division or
     * remainder by zero throws.
     */
    private static short calcOp(int left, int operator, int right)
    {
        int result = left;
        switch (operator)
        {
            case 0:
                result = right;
                break;

            case 1:
                result = left + right;
                break;

            case 2:
                result = left - right;
                break;

            case 3:
                result = left * right;
                break;

            case 4:
                result = left / right;
                break;

            case 5:
                result = left % right;
                break;

            case 6:
                result = left + right;
                break;

            case 7:
                result = Math.abs(right);
                break;

            case 8:
                result = left & right;
                break;

            case 9:
                result = left | right;
                break;

            case 10:
                result = left ^ right;
                break;

            case 11:
                result = ~right;
                break;

            case 12:
                result = left << right;
                break;

            case 13:
                result = left >> right;
                break;
        }
        if (result > 32767)
        {
            throw new NumberFormatException("script");
        } else
        {
            return (short) result;
        }
    }

    public final void draw(Graphics g)
    {
        // Flags 16 or 64 (mask 80) and sprite flag 1 hide the actor.
        if (hasFlag(80) || (sprite.flags & 1) != 0)
        {
            return;
        }

        int i = (posX - Game.cameraX()) + Game.viewOffsetX;
        int j = posY - Game.cameraY() + Game.viewOffsetY;

        switch (spriteId)
        {
            case 2:
            {
                // An amount of 0 draws frame 2 in place of digits, and a critical draws frame 1
                // behind the digits. The digit strip is split into ten equal-width glyphs.
                if (hp == 0)
                {
                    drawScaled(g, i - 60, j, 2, false, false);
                    return;
                }
                if (hasTarget)
                {
                    drawScaled(g, i - 60, j, 1, false, false);
                }

                Image image = Game.images[frameIds[0]];
                Game.drawNumber(g, image, String.valueOf(hp), "0123456789", i, j, image.getWidth() / 10, image.getHeight(), 17, 1, 0);
                return;
            }

            default:
                // shadow under airborne actors
                if (posY != baseY)
                {
                    g.setColor(4736858);
                    g.fillRoundRect(i - 12, baseY - Game.cameraY() + Game.viewOffsetY - 5, 24, 5, 8, 8);
                }
                drawFrame(g, i, j, hasFlag(1), false);
                break;
        }
    }

    private static void spawnSmoke(GameActor source)
    {
        spawnEffect(source, 31);
    }

    /**
     * The effect starts at source minus one pixel of ground line, at source's level. Because
     * summoned is set, its victims do not enter its hitList. Facing is set from source and then
     * cleared at the end.
     */
    private static void spawnEffect(GameActor source, int i)
    {
        GameActor spawned = Game.spawnActor(i, 0, false, source);
        spawned.dirFlags = source.hasFlag(1) ? FLAG_LEFT : FLAG_RIGHT;
        spawned.setFlag(1, source.hasFlag(1));
        spawned.copyPosition(source);
        spawned.baseY--;
        spawned.onInit();
        spawned.setActionState(0, true);
        spawned.setLevel(source.level);
        spawned.stateId = 0;
        spawned.summoned = true;
        spawned.setFlag(1, false);
    }

    /**
     * Smoke drives stateId and stance together: stance 0 until ready, stance 1 for 10 frames with
     * a sound, then stance 2 until it retires. Its hit list clears every 8 frames.
     */
    private void updateSmoke()
    {
        if (frameCounter % 8 == 0 && hitList.size > 0)
        {
            hitList.clear();
        }
        if (stateId == 0)
        {
            if (ready)
            {
                setActionState(1, true);
                stateId = 1;
                frameCounter = 0;
                Game.playSound(10, Game.hitSound);
                return;
            }
        } else
        if (stateId == 1)
        {
            if (frameCounter == 10)
            {
                setActionState(2, true);
                stateId = 2;
                frameCounter = 0;
                return;
            }
        } else
        if (stateId == 2 && ready)
        {
            retire();
        }
    }

    // probTable weights 100 slots; the last slot stands for a random item
    private int pickDrop()
    {
        if (paramArr == null)
        {
            return -1;
        }
        int i = 0;
        int run = 0;
        int slot = 0;
        if (randomTable == null)
        {
            randomTable = new byte[100];
            while (i < 100)
            {
                randomTable[i] = (byte) slot;
                i++;
                run++;
                if (slot == -1 || run < probTable[slot])
                {
                    continue;
                }
                slot++;
                if (slot >= probTable.length)
                {
                    slot = -1;
                }
                run = 0;
            }
        }
        // The slot roll gives slot 4 (the last) as Integer.MAX_VALUE, meaning a random item, -1 as
        // no drop, and any other slot as an index into paramArr.
        int pick = randomTable[Game.random(0, 99)];
        if (pick == probTable.length - 1)
        {
            pick = Integer.MAX_VALUE;
        }
        // Only slots 0-3 index paramArr. Entries 4 and 5 are the random-item filter bounds and 6
        // and 7 the gold range, both read by dropItem.
        return pick != -1 && pick != Integer.MAX_VALUE ? paramArr[pick] : pick;
    }

    private static void dropItem(GameActor source)
    {
        int i = source.pickDrop();
        if (i < 0)
        {
            return;
        }

        GameActor drop;
        if (i == Integer.MAX_VALUE)
        {
            // The random item is drawn from the items Game.filterItems keeps between paramArr[4]
            // and paramArr[5].
            Item[] candidates = Game.filterItems(Game.items, source.paramArr[4], source.paramArr[5]);
            int j = Game.random(0, candidates.length - 1);
            drop = Game.spawnActor(24, candidates[j].spriteId, false, source);
            drop.sprite.flags = 0;
            // The pickup keeps the item id in hp, and updatePickup reads it back from there.
            drop.hp = candidates[j].id;
        } else
        {
            drop = Game.spawnActor(24, Game.items[i].spriteId, false, source);
            drop.sprite.flags = 0;
            drop.hp = i;
            if (Game.items[i].spriteId == 9)
            {
                // Items whose spriteId is 9 carry gold between paramArr[6] and paramArr[7] in mp.
                drop.mp = Game.random(source.paramArr[6], source.paramArr[7]);
            }
        }
        drop.owner = source;
        drop.copyPosition(source);
        drop.stateId = 0;
        drop.onInit();
        // A fixed 20 by 20 px touch area around the ground point, read through getHitBox by
        // updatePickup.
        drop.hitBox = new short[]{-10, -10, 10, 10};
        drop.sprite.flags = 0;
        // A drop outside the left or right bound is pulled 10 px inside it so the hero can reach
        // it.
        if (isLeftOfBound(drop.posX))
        {
            drop.posX = Game.boundLeft + 10;
            return;
        }
        if (isRightOfBound(drop.posX))
        {
            drop.posX = Game.boundRight - 10;
        }
    }

    /**
     * A drop bounces up, settles, waits for the hero for up to 300 frames, then retires. It tests
     * the hero's drawn position, so an airborne hero can still collect it.
     */
    private void updatePickup()
    {
        switch (stateId)
        {
            case 0:
                // With vy -20 and accel 3 the drop rises 57 px over six frames (17, 14, 11, 8, 5,
                // 2) and then falls back to its ground line.
                vy = -20;
                accel = 3;
                stateId = 1;
                break;

            case 1:
                if (posY >= baseY && vy > 0)
                {
                    stopFall();
                    stateId = 2;
                }
                break;

            case 2:
                if (insideBox(player.posX, player.posY, getHitBox()))
                {
                    // In stance 9 the pickup pays mp as gold. Otherwise it gives item hp, and a
                    // full inventory shows a different toast but still removes the drop.
                    if (getState() == 9)
                    {
                        Game.addGold(mp);
                        Game.getInstance().showToast(new StringBuffer().append("\u5f97\u5230").append(mp).append("\u91d1").toString(), false, true);
                    } else
                    {
                        if (Game.addItem(hp, 1, false))
                        {
                            Game.getInstance().showToast(new StringBuffer().append("\u5f97\u5230").append(Game.items[hp].name).toString(), false, true);
                        } else
                        {
                            Game.getInstance().showToast(new StringBuffer().append(Game.items[hp].name).append("\u8fc7\u591a").toString(), false, true);
                        }
                    }
                    stateId = 4;
                    break;
                }
                if (frameCounter > 300)
                {
                    frameCounter = 0;
                    stateId = 3;
                }
                break;

            case 3:
                retire();
                break;

            case 4:
                retire();
                break;

            default:
                break;
        }
        posX += dx += ax;
        posY += (vy += accel) + dy;
        baseY += dy;
        if (posY >= baseY && vy > 0)
        {
            posY = baseY;
        }
    }

    /**
     * A falling hazard of kind 29 is placed 120 px above the given ground point, so updateFalling
     * lands it exactly there.
     */
    private static void spawnFalling(GameActor source, int i, int j)
    {
        GameActor spawned = Game.spawnActor(29, 0, true, source);
        spawned.posX = i;
        spawned.baseY = j;
        spawned.posY = j - 120;
        spawned.setLevel(source.level);
    }

    /**
     * Spawns a kind 35 effect on the ground at the given point, at source's level.
     */
    private static void spawnBurst(GameActor source, int i, int j)
    {
        GameActor spawned = Game.spawnActor(35, 0, true, source);
        spawned.posX = i;
        spawned.baseY = j;
        spawned.posY = j;
        spawned.setLevel(source.level);
    }

    private static void spawnSpark(GameActor source, int i, int j)
    {
        GameActor spawned = Game.spawnActor(36, 0, true, source);
        spawned.posX = i;
        spawned.baseY = j;
        spawned.posY = j;
        spawned.setLevel(source.level);
    }

    private static void spawnRing(GameActor source, int i, int j)
    {
        GameActor spawned = Game.spawnActor(37, 0, true, source);
        spawned.posX = i;
        spawned.baseY = j;
        spawned.posY = j;
        spawned.setLevel(source.level);
    }

    /**
     * Spawns actor kind k on the ground at the given point, using effectTable as its action table.
     */
    private static void spawnTagged(GameActor source, int i, int j, int k)
    {
        GameActor spawned = Game.spawnActor(k, 0, true, source);
        spawned.posX = i;
        spawned.baseY = j;
        spawned.posY = j;
        // effectTable gives the effect a one-row table whose reaction column is 1, so its victims
        // react with kind 1.
        spawned.actionTable = effectTable;
        spawned.setLevel(source.level);
    }

    /**
     * Sprite 29, dropped 120 px above its target by spawnFalling. vy starts at -1 with accel 6, so
     * it falls 5, 11, 17, 23, 29 and 35 px and lands after six frames.
     */
    private void updateFalling()
    {
        if (getState() == 0)
        {
            if (ready)
            {
                accel = 6;
                vy = -1;
                setActionState(1, true);
            }
        } else
        if (getState() == 1)
        {
            if (posY >= baseY)
            {
                Game.playSound(3, Game.hitSound);
                posY = baseY;
                setActionState(2, true);
                vy = 0;
                accel = 0;
            }
        } else
        if (getState() == 2 && ready)
        {
            retire();
        }
        // Integrates the fall itself here, without tile or bound checks.
        vy += accel;
        posY += vy;
    }

    /**
     * Stays an attack for its whole stance, hitting again every third frame, and retires when the
     * stance ends.
     */
    private void updateEnemyEffect()
    {
        if (frameCounter % 3 == 0)
        {
            hitList.clear();
        }
        attacking = true;
        if (ready)
        {
            retire();
        }
    }

    private void updateSkillEffect()
    {
        // Sprites 38 and 39 clear their hit list every frame, and 40 and 41 every third frame.
        int i = 1;
        switch (spriteId)
        {
            case 38:
                i = 1;
                break;

            case 39:
                i = 1;
                break;

            case 40:
                i = 3;
                break;

            case 41:
                i = 3;
                break;

            default:
                break;
        }
        if (frameCounter % i == 0)
        {
            hitList.clear();
        }
        attacking = true;
        if (ready)
        {
            retire();
        }
    }

    private void stopFall()
    {
        accel = 0;
        vy = 0;
    }

    /**
     * Flags 4 and 64 together stop updates and drawing and trigger Game.refreshActors.
     */
    private void retire()
    {
        setFlag(68, true);
    }

    /**
     * Returns the shared attackBox array, so the next call overwrites the previous result.
     */
    private short[] getHitBox()
    {
        attackBox[0] = (short) (hitBox[0] + posX);
        attackBox[1] = (short) (hitBox[1] + baseY);
        attackBox[2] = (short) (hitBox[2] + posX);
        attackBox[3] = (short) (hitBox[3] + baseY);
        return attackBox;
    }

    private short[] getWorldBox()
    {
        if (Game.isoMode)
        {
            // Game.toTile packs the tile x in the high 16 bits and the tile y in the low 16 bits.
            int tile = Game.toTile(posX, baseY);
            short tileX = (short) ((tile >> 16) & 0xFFFF);
            short tileY = (short) (tile & 0xFFFF);
            worldBox[0] = (short) (offsetBox[0] + tileX);
            worldBox[1] = (short) (offsetBox[1] + tileY);
            // Facing left swaps which offsets feed the far corner: offsetBox[3] becomes the x2
            // offset and offsetBox[2] the y2 offset.
            if (hasFlag(1))
            {
                worldBox[2] = (short) (offsetBox[3] + tileX);
                worldBox[3] = (short) (offsetBox[2] + tileY);
            } else
            {
                worldBox[2] = (short) (offsetBox[2] + tileX);
                worldBox[3] = (short) (offsetBox[3] + tileY);
            }
        } else
        {
            worldBox[0] = (short) (posX + (offsetBox[0] << 2));
            worldBox[1] = (short) (baseY + (offsetBox[1] << 2));
            worldBox[2] = (short) (posX + (offsetBox[2] << 2));
            worldBox[3] = (short) (baseY + (offsetBox[3] << 2));
        }
        return worldBox;
    }

    private boolean overlaps(short[] box1, short[] box2)
    {
        return boxesTouch(box1[0], box1[1], box1[2], box1[3], box2[0], box2[1], box2[2], box2[3]);
    }

    /**
     * Compares this actor's drawn posY with other's ground line, so a jumping enemy measures
     * vertical reach from its height.
     */
    private boolean inRange(GameActor other, int i, int j)
    {
        return rectOverlap(posX, posY, other.posX, other.baseY, i, j);
    }

    /**
     * Inclusive on both axes: points exactly w px apart horizontally still count.
     */
    private static boolean rectOverlap(int i, int j, int k, int l, int w, int h)
    {
        int diffX = k - i;
        int diffY = l - j;
        if (diffX < 0)
        {
            diffX = -diffX;
        }
        if (diffY < 0)
        {
            diffY = -diffY;
        }
        if (diffY > h || diffX > w)
        {
            return false;
        }
        return true;
    }

    /**
     * Edges count as inside. A null box, or noBounds on this actor, gives false.
     */
    private boolean insideBox(int i, int j, short[] box)
    {
        if (!noBounds && box != null)
        {
            if (i <= box[2] && j <= box[3] && i >= box[0] && j >= box[1])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the two ground lines are within 12 px.
     */
    private boolean closeEnough(GameActor other)
    {
        int i = baseY - other.baseY;
        if (i < 0)
        {
            i = -i;
        }
        if (i <= 12)
        {
            return true;
        }
        return false;
    }

    /**
     * Layer 3 of the tile map; callers treat -1 as a blocked tile.
     */
    private static int tileCost(int i, int j)
    {
        if (Game.isoMode)
        {
            return Game.tileAt(i, j, 3, true, false);
        } else
        {
            return Game.tileAt(i, j, 3, false, false);
        }
    }

    /**
     * Copies home as well as position, so the copy measures AI ranges from the same spawn point.
     */
    public final void copyPosition(GameActor other)
    {
        posX = other.posX;
        baseY = other.baseY;
        posY = other.posY;
        homeX = other.homeX;
        homeBaseY = other.homeBaseY;
        homeY = other.homeY;
    }

    public final void setStance(int i, boolean interrupt, boolean flag)
    {
        // Restarts the animation when forced or when the stance changes, resetting both counters
        // and computing the first frame. The non-short-circuit | still gives the same result.
        if (interrupt | i != frameState[1])
        {
            frameState[1] = i;
            int[] state = frameState;
            state[3] = state[2] = 0; // frame counter, stance counter
            frameState[0] = sprite.frameIndex(frameState[1], frameState[2]);
            ready = false;
            cachedFrame = -1;
            keepFrame = flag;
            dirty = true;
        }
    }

    /**
     * A stance set since the last tick skips one animate call, so its first frame shows before it
     * advances.
     */
    public final void updateAnim()
    {
        if (dirty)
        {
            dirty = false;
            return;
        }
        ready = sprite.animate(frameState, keepFrame);
    }

    public final void drawFrame(Graphics g, int x, int y, boolean hFlip, boolean vFlip)
    {
        if (!hidden)
        {
            drawScaled(g, x, y, cachedFrame != -1 ? cachedFrame : frameState[0], hFlip, vFlip);
        }
    }

    public final void drawFrameIndex(Graphics g, int i, int j, int frame, int motionType, boolean hFlip, boolean vFlip)
    {
        setStance(frame, false, true);
        if (motionType != 0)
        {
            // motionOffset packs an x offset in the high 16 bits and a y offset in the low 16
            // bits, and both are subtracted from the draw point. The speed byte is read unsigned.
            int offset = Game.motionOffset(motionType, 0, sprite.actionData[1 + frame * 5] & 0xff, 1);
            i -= (offset & ~0xffff) >> 16;
            j -= offset & 0xffff;
        }
        drawFrame(g, i, j, hFlip, vFlip);
    }

    // draws the given frame
    public final void drawScaled(Graphics g, int x, int y, int frame, boolean hFlip, boolean vFlip)
    {
        if (!hidden)
        {
            sprite.draw(g, this, x, y, frame, hFlip, vFlip);
        }
    }

    public final int getState()
    {
        return frameState[1];
    }

    private int getFrame()
    {
        return frameState[2];
    }

    private int getBodyEdge(int i, boolean flag)
    {
        return sprite.bodyEdge(frameState[0], i, flag);
    }

    /**
     * The attack box is measured from posY, so it follows the sprite while airborne.
     */
    private short[] getBoxA(boolean flag)
    {
        int i = frameState[0];
        boxScratchA[0] = (short) (sprite.attackEdge(i, 0, flag) + posX);
        boxScratchA[1] = (short) (sprite.attackEdge(i, 1, flag) + posY);
        boxScratchA[2] = (short) (sprite.attackEdge(i, 2, flag) + posX);
        boxScratchA[3] = (short) (sprite.attackEdge(i, 3, flag) + posY);
        return boxScratchA;
    }

    /**
     * The body box is also measured from posY and uses the body edges of the current frame.
     */
    private short[] getBoxB(boolean flag)
    {
        int i = frameState[0];
        boxScratchB[0] = (short) (sprite.bodyEdge(i, 0, flag) + posX);
        boxScratchB[1] = (short) (sprite.bodyEdge(i, 1, flag) + posY);
        boxScratchB[2] = (short) (sprite.bodyEdge(i, 2, flag) + posX);
        boxScratchB[3] = (short) (sprite.bodyEdge(i, 3, flag) + posY);
        return boxScratchB;
    }

    /**
     * Strict overlap of two corner boxes: boxes sharing only an edge do not touch, so 0, 0, 10, 10
     * and 10, 0, 20, 10 miss. A box whose corners coincide never touches.
     */
    private boolean boxesTouch(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
    {
        if (noBounds || hidden)
        {
            return false;
        }
        if ((ax == bx && ay == by) || (cx == dx && cy == dy))
        {
            return false;
        }
        if (cx >= bx || cy >= by || dx <= ax || dy <= ay)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Takes each box as x, y, width and height, and shared edges count as overlap. For example, a
     * box at 0 with width 10 touches a box at 10.
     */
    public static boolean boxesOverlap(int box1X1, int box1Y1,
                                       int box1X2, int box1Y2,
                                       int box2X1, int box2Y1,
                                       int box2X2, int box2Y2)
    {
        if (box2Y1 + box2Y2 < box1Y1
                || box2Y1 > box1Y1 + box1Y2
                || box2X1 + box2X2 < box1X1
                || box2X1 > box1X1 + box1X2)
        {
            return false;
        }

        return true;
    }

    /**
     * Zeroes every frameState slot and clears dirty, so a reused actor starts with no pending
     * skipped tick.
     */
    private void clearFrame()
    {
        frameState[0] = 0;
        frameState[1] = 0;
        frameState[2] = 0;
        frameState[3] = 0;
        dirty = false;
    }
}
