/*
 * Runs a J2ME game. A thread calls step, then repaints, about every 66 ms. step takes the keys
 * gathered by the key callbacks, sends them to the open popup or to the current screen, and during
 * play updates the actors and the camera before fades and screen switches advance. Static tables
 * loaded from resources (data.bin, one file per map, one per sprite) hold the items, quests,
 * skills, tiles, actors and scripts, and GameActor and Popup share them through static fields.
 * Screen changes go through setScreen, which switches at once or queues the switch for
 * runTransition. save and load must list their values in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and loop: screens, keys, the map and camera, the actors, the data tables, hero
 * stats, inventory, skills, quests, saving and the helpers GameActor calls.
 */
public final class Game extends Canvas implements Runnable
{
    public static final int TITLE = 0;
    public static final int PLAY = 1;
    public static final int GAME_OVER = 2;
    public static final int ENDING = 4;
    /**
     * Never stays as the screen: switchTo loads a map and then sets PLAY.
     */
    public static final int MAP_CHANGE = 10;
    public static final int RESULTS = 21;

    /**
     * Set by the constructor; getInstance and openStorage read it, so they need a Game to exist
     * first.
     */
    private static Game instance;
    public static Random randomSource = new Random();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public boolean running;
    public Thread thread;
    public int screen = TITLE;
    /**
     * 0 picks the new game entry; 1 opens the save dialog.
     */
    public int titleChoice;
    public boolean busy;
    public Popup dialog = new Popup(Popup.SAVE);
    /**
     * While this is non-null, step gives it the pressed keys and leaves the screen and the world
     * alone; openPopup replaces it.
     */
    public Popup popup; // the open modal popup
    /**
     * Non-modal; paint draws it only while its ticks are above 0, and step counts them down.
     */
    public Popup toast = new Popup(Popup.MESSAGE);
    public static boolean active = true;
    /**
     * -1 means no switch is queued; runTransition performs a queued switch once the fade has
     * settled.
     */
    private int pendingScreen = -1;
    private int pendingTransition;
    /**
     * Also the height of the black stripe that paint draws every 8 pixels, so 8 covers the screen
     * and 4 covers half of it.
     */
    public static int fadeLevel; // 0 clear to 8 black
    /**
     * fadeLevel moves one step a frame towards this.
     */
    public static int fadeTarget;

    // keys
    private static int keysDown;
    /**
     * Written by keyPressed and kept until the next step, so a key pressed and released between
     * two frames still counts as one press.
     */
    private static int keysHit;
    /**
     * Written by keyReleased; step clears it only while no popup is open.
     */
    private static int keysUp;
    /**
     * held, pressed and released are the copies for the current frame, which the isKey methods
     * read.
     */
    private static int held;
    private static int pressed;
    private static int released;

    // actors
    public static GameActor[] actors = new GameActor[0];
    /**
     * Slots in use in actors; the first persistentActorCount come from the map file and the rest
     * from spawnActor.
     */
    public static int actorCount;
    /**
     * Rebuilt by refreshActors and sorted in place by drawWorld each frame, so its order is the
     * drawing order.
     */
    public static GameActor[] activeActors = new GameActor[0];
    public static int activeActorCount;
    public static ObjectList bossList = new ObjectList();
    /**
     * Four shorts for each map actor, sized by loadMap.
     */
    public static short[] actorBoxes;
    public static int persistentActorCount;
    /**
     * Cache indexed by sprite id, filled on first use by loadSprite.
     */
    public static SpriteData[] spriteDefs = new SpriteData[64];
    /**
     * Cache indexed by image id and shared by all sprites; ids from 100 up are out of range.
     */
    public static Image[] images = new Image[100];
    public static int[] imageRefCounts = new int[100];
    public static int heroSpriteId = 12;

    // map and camera
    public static boolean isoMode;
    public static int tileW;
    public static int tileH;
    public static int cols;
    public static int rows;
    /**
     * Row-major, index r * cols + c; the value 1 is a wall for collision and is drawn in the wall
     * colour.
     */
    public static byte[] tiles;
    /**
     * Size of the map in pixels, computed by loadMap; the camera is clamped against it.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    /**
     * -1 until the first map loads; resetGame sets it back.
     */
    public static int currentMap = -1;
    public static int nextMap;
    public static int nextEntry;
    /**
     * loadMap copies currentMap and nextEntry here before it reads the new map.
     */
    public static int lastMap = -1;
    public static int lastEntry = -1;
    public static int checkMap = -1;
    public static int checkEntry = -1;
    public static int warpMode;
    /**
     * -1 means no position; load puts the saved player position here.
     */
    public static int spawnX = -1;
    public static int spawnY = -1;
    public static boolean heroFacingLeft;
    public static boolean mapChanged;
    /**
     * When set, a MAP_CHANGE reloads currentMap rather than nextMap.
     */
    public static boolean sameMapWarp;
    public static GameActor cameraTarget;
    /**
     * When set, updateCamera leaves destX and destY alone, so the camera keeps easing to the last
     * scroll destination.
     */
    public static boolean cameraLocked;
    /**
     * Map pixel at the top-left of the view; paint subtracts it from every position.
     */
    private static int camX;
    private static int camY;
    private static int destX;
    private static int destY;
    /**
     * 0 makes updateCamera move up to 16 pixels a frame.
     */
    private static int scrollSpeed;
    /**
     * Centres a map narrower than the view, plus up to 3 pixels of shake in either direction.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    private static int shakeTicks;

    // hero and combat
    public static int heroAttack;
    public static int baseAttack;
    public static int baseDefense;
    public static int baseMaxHp;
    public static int baseMaxMp;
    public static int baseCrit;
    public static int baseDodge;
    public static int baseMagic;
    public static int exp;
    /**
     * Set to level * 100 by recalcHeroStats and load.
     */
    public static int expToNext = 100;
    public static int skillPoints;
    public static int critBonus;
    public static int dodgeBonus;
    /**
     * Mirrors bit 2 of options; setOptions sets both.
     */
    public static boolean doubleDamage;
    /**
     * Bit 1 and bit 2 come from the two flags of setOptions; hasOption reads them by bit index.
     */
    public static int options;
    public static int comboCount;
    public static int maxCombo;
    public static int comboTicks;
    public static boolean comboOpen;
    /**
     * Counted up by updateCombo; above 30 the combo ends.
     */
    public static int comboIdleTicks;
    public static Popup comboHud = new Popup(Popup.COMBO);
    public static int attackScore;
    /**
     * Summed on the results screen as the kill total; resetGame allocates a new array of 64.
     */
    public static int[] killCounts = new int[64];
    public static boolean gameOver;
    /**
     * Recomputed at the start of each step: true during a cutscene or while a fade is moving.
     */
    public static boolean inputLocked;
    public static boolean cutsceneMode;
    public static boolean hudVisible = true;
    public static boolean tutorialActive;
    public static int hitSound = 60;
    public static int bounceSound = 40;

    // items, skills, quests, scripts
    public static Item[] items = new Item[0];
    /**
     * Only the items with a count above 0, in id order; refreshInventory rebuilds it.
     */
    public static Item[] inventory = new Item[0];
    /**
     * Slot kind - 1, so kind 1 goes in slot 0 and kind 2 in slot 1.
     */
    public static Equipment[] equipped = new Equipment[2]; // weapon, armour
    public static int gold;
    public static int[] shortcutItems = new int[2];
    public static Skill[] skills = new Skill[0];
    public static Quest[] quests = new Quest[0];
    /**
     * Set when a quest is accepted; save stores it as bit 16 of that quest's flags.
     */
    public static Quest lastQuest;
    public static String[] strings = new String[0];
    /**
     * scripts[i] belongs to scriptIds[i]; each entry is a list of commands, and each command is a
     * row of shorts read from the map file.
     */
    public static short[][][] scripts = new short[0][][];
    public static short[] scriptIds = new short[0];
    /**
     * 100 shorts; showPrompt and showChoices store answers in them, and save writes all of them.
     */
    public static short[] scriptVars = new short[100];

    // saving
    public static boolean loadingSave;
    /**
     * Filled only by load and not applied to the player here; with the saved spawn position they
     * carry the hero across the map load.
     */
    public static int savedLevel;
    public static int savedHp;
    public static int savedMp;
    public static int savedMaxHp;
    public static int savedMaxMp;

    /**
     * The frame loop and the static helpers reach this canvas through instance.
     */
    public Game()
    {
        instance = this;
        setFullScreenMode(true);
    }

    public static Game getInstance()
    {
        return instance;
    }

    /**
     * running must be set before the thread starts, or run would leave its loop at once.
     */
    public final void start()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        while (running)
        {
            long t = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // A 66 ms frame, about 15 a second: if step and paint took 20 ms the thread sleeps 46,
            // and if they took 70 it still sleeps 5.
            long rest = 66 - (System.currentTimeMillis() - t);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /**
     * One frame: keys latched, the open popup or the screen handled, the world updated when
     * active and no modal popup is open, then transitions and timers.
     */
    public final void step()
    {
        // held includes this frame's presses, so a key tapped between two frames is held for one
        // frame.
        held = keysDown | keysHit;
        pressed = keysHit;
        released = keysUp;
        keysHit = 0;
        // keys let go under a modal popup reach the world once it runs again, so a walk stops
        if (popup == null)
        {
            keysUp = 0;
        }
        // Read by other code this frame to ignore player input during cutscenes and fades.
        inputLocked = cutsceneMode || fadeLevel != fadeTarget;
        if (popup != null)
        {
            popup.handle(pressed);
        } else if (pendingScreen == -1)
        {
            switch (screen)
            {
                case TITLE:
                    // Bit 4 is up and bit 8 is down; with two entries either key flips the choice.
                    if (isKeyPressed(4) || isKeyPressed(8))
                    {
                        titleChoice ^= 1;
                    }
                    // Bit 16 is the centre key or FIRE.
                    if (isKeyPressed(16))
                    {
                        if (titleChoice == 0)
                        {
                            newGame();
                        } else
                        {
                            // The continue entry opens the save popup rather than loading at once.
                            dialog.open(0, null);
                        }
                    }
                    break;

                case PLAY:
                    // gameOver is set elsewhere; the check here moves to the game-over screen at
                    // the start of the next play frame.
                    if (gameOver)
                    {
                        screen = GAME_OVER;
                        break;
                    }
                    // Bit 32 is the key with code -6; it opens the menu popup, which stops the
                    // world until the popup is closed.
                    if (isKeyPressed(32) && !cutsceneMode)
                    {
                        openMenu(this, null, null);
                        break;
                    }
                    if (active)
                    {
                        updateWorld();
                    }
                    break;

                case GAME_OVER:
                case ENDING:
                    // setActive(true) so the next game does not start with the world frozen.
                    if (isKeyPressed(16))
                    {
                        setActive(true);
                        screen = TITLE;
                    }
                    break;

                case RESULTS:
                    if (isKeyPressed(16))
                    {
                        screen = PLAY;
                    }
                    break;

                default:
                    break;
            }
        }
        // These counters run every frame, even under a popup, so timed messages still run out.
        if (toast.ticks > 0)
        {
            toast.ticks--;
        }
        if (comboHud.ticks > 0)
        {
            comboHud.ticks--;
        }
        // Only a popup given ticks closes by itself; with 0 it stays until it is handled.
        if (popup != null && popup.ticks > 0 && --popup.ticks == 0)
        {
            popup.close();
        }
        if (shakeTicks > 0)
        {
            shakeTicks--;
            // random is inclusive, so each axis jitters by -3 to 3 pixels around the base offset.
            viewOffsetX = baseOffsetX() + random(-3, 3);
            viewOffsetY = random(-3, 3);
        } else
        {
            viewOffsetX = baseOffsetX();
            viewOffsetY = 0;
        }
        // Runs every frame, even under a popup, so a queued switch and its fade can finish.
        runTransition();
    }

    private void updateWorld()
    {
        for (int i = 0; i < actorCount; i++)
        {
            // The popup is checked for each actor, so an actor that opens a popup stops the rest
            // of the actors for this frame.
            if (actors[i] != null && popup == null)
            {
                actors[i].update();
            }
        }
        // The camera moves after the actors so it follows their new positions.
        updateCamera();
    }

    private void runTransition()
    {
        // A queued switch waits until any running fade has reached its target.
        if (pendingScreen != -1 && fadeLevel == fadeTarget)
        {
            // Bit 1 with the screen not yet black: fade out first; the switch happens on the frame
            // when fadeLevel reaches 8. From clear, transition 3 takes 8 frames out, switches,
            // then 8 frames in.
            if ((pendingTransition & 1) != 0 && fadeLevel < 8)
            {
                fadeTarget = 8;
            } else
            {
                int s = pendingScreen;
                pendingScreen = -1;
                switchTo(s);
                if ((pendingTransition & 2) != 0)
                {
                    // Bit 2 starts the new screen black and fades it in.
                    fadeLevel = 8;
                    fadeTarget = 0;
                } else if ((pendingTransition & 1) != 0)
                {
                    // Bit 1 without bit 2 clears the screen at once after the switch.
                    fadeLevel = fadeTarget = 0;
                }
            }
        }
        // One step a frame, so a full fade takes 8 frames, about half a second.
        if (fadeLevel < fadeTarget)
        {
            fadeLevel++;
        } else if (fadeLevel > fadeTarget)
        {
            fadeLevel--;
        }
        // Stays true until the queued switch is done and the fade has settled.
        busy = pendingScreen != -1 || fadeLevel != fadeTarget;
    }

    /**
     * transition bit 1 fades out before the switch, bit 2 fades in after it, bit 4 keeps busy set
     * until the switch is done. No screen here reads arg; every caller passes null.
     */
    public final void setScreen(int s, int transition, Object arg)
    {
        pendingScreen = s;
        pendingTransition = transition;
        busy = true;
        // With neither bit 1 nor bit 4 the switch happens now; the fade-in of bit 2 is applied
        // only in runTransition, so only queued switches get it.
        if ((transition & 5) == 0)
        {
            pendingScreen = -1;
            switchTo(s);
            // busy stays true while a fade started elsewhere is still running.
            busy = fadeLevel != fadeTarget;
        }
    }

    private void switchTo(int s)
    {
        if (s == MAP_CHANGE)
        {
            // The map loads inside this call, so the new screen is PLAY with the map in place.
            loadMap(sameMapWarp ? currentMap : nextMap);
            s = PLAY;
        }
        screen = s;
    }

    public static void setActive(boolean b)
    {
        active = b;
    }

    public final void newGame()
    {
        // Transition 0 loads map 0 during this call.
        resetGame();
        setScreen(MAP_CHANGE, 0, null);
    }

    private void resetGame()
    {
        // Reads data.bin again, so item counts, quest flags and skills all start from the file.
        loadData();
        gameOver = false;
        setActive(true);
        fadeLevel = fadeTarget = shakeTicks = 0;
        mapChanged = false;
        sameMapWarp = false;
        loadingSave = false;
        tutorialActive = true;
        cutsceneMode = false;
        cameraLocked = false;
        hudVisible = true;
        options = 0;
        doubleDamage = false;
        maxCombo = 0;
        attackScore = 0;
        killCounts = new int[64];
        // currentMap -1 makes loadMap record lastMap as -1 for the first map.
        currentMap = -1;
        nextMap = 0;
        nextEntry = 0;
        spawnX = -1;
        spawnY = -1;
    }

    // ---- data ----

    private static DataInputStream open(String name)
    {
        // A missing resource gives a null stream; the first read then fails, and loadData,
        // loadSprite and loadMap turn that into a RuntimeException.
        return new DataInputStream(Game.class.getResourceAsStream(name));
    }

    /**
     * Reads /data.bin: strings, items, quests and skills. A new game and a loaded save start from
     * a fresh read.
     */
    public static void loadData()
    {
        try
        {
            DataInputStream in = open("/data.bin");
            // Layout: a short count, then that many UTF strings; items, quests and skills follow
            // in that order.
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = in.readUTF();
            }
            int n = in.readShort();
            Item[] list = new Item[n];
            int max = 0;
            for (int i = 0; i < n; i++)
            {
                int kind = in.readByte();
                // Kind 0 is a use item; any other kind is equipment, and its kind picks the slot
                // in equipped.
                Item item = kind == 0 ? new Item() : new Equipment();
                item.kind = kind;
                item.id = in.readShort();
                item.name = in.readUTF();
                item.spriteId = in.readByte();
                item.price = in.readShort();
                // Use items carry hp and mp; equipment carries six stat shorts instead.
                if (kind == 0)
                {
                    item.hp = in.readShort();
                    item.mp = in.readShort();
                } else
                {
                    for (int j = 0; j < 6; j++)
                    {
                        ((Equipment) item).stats[j] = in.readShort();
                    }
                }
                list[i] = item;
                max = Math.max(max, item.id);
            }
            // Sized by the largest id so ids index directly: ids 0, 3 and 7 give length 8 with
            // five nulls; a repeated id keeps the later record.
            items = new Item[max + 1];
            for (int i = 0; i < n; i++)
            {
                items[list[i].id] = list[i];
            }
            quests = new Quest[in.readShort()];
            for (int i = 0; i < quests.length; i++)
            {
                Quest q = new Quest();
                q.id = in.readShort();
                q.name = in.readUTF();
                q.text = in.readUTF();
                q.reward = in.readShort();
                // Stored by its own id, so each quest id must be below the quest count or the read
                // fails.
                quests[q.id] = q;
            }
            skills = new Skill[in.readShort()];
            for (int i = 0; i < skills.length; i++)
            {
                Skill s = new Skill();
                s.name = in.readUTF();
                s.state = in.readByte();
                s.sprite = in.readByte();
                s.mp = in.readShort();
                // Default keys follow the order of the skills: 128, 256, 512, 1024 and 2048, the
                // bits keyBit gives to keys 1, 3, 7, 9 and 0; a sixth skill would get 4096, the
                // star key.
                s.key = 128 << i;
                skills[i] = s;
            }
            in.close();
        }
        catch (Exception e)
        {
            // Any read error, a missing file included, stops the game with the file name in the
            // message.
            throw new RuntimeException("data.bin: " + e);
        }
        // Script variables and the last quest start empty on each new game and on each load before
        // the saved values are read.
        scriptVars = new short[100];
        lastQuest = null;
    }

    public static SpriteData loadSprite(int i)
    {
        // Each sprite file is read only once; later calls return the cached definition.
        if (spriteDefs[i] == null)
        {
            try
            {
                DataInputStream in = open("/s" + i + ".bin");
                spriteDefs[i] = new SpriteData(in);
                in.close();
                // Each image id is loaded once for all sprites that use it.
                int[] ids = spriteDefs[i].imageIds;
                for (int j = 0; j < ids.length; j++)
                {
                    if (images[ids[j]] == null)
                    {
                        images[ids[j]] = Image.createImage("/i" + ids[j] + ".png");
                    }
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException("sprite " + i + ": " + e);
            }
        }
        return spriteDefs[i];
    }

    /**
     * Reads map id: its tiles and bounds, its actors (typeId = record index) and its scripts,
     * then puts the camera on the player and lets every actor enter the scene.
     */
    public final void loadMap(int id)
    {
        try
        {
            DataInputStream in = open("/m" + id + ".bin");
            // Header: an iso flag byte, tile size, column and row counts and four bounds, then one
            // byte for each tile.
            isoMode = in.readByte() == 1;
            tileW = in.readShort();
            tileH = in.readShort();
            cols = in.readShort();
            rows = in.readShort();
            boundLeft = in.readShort();
            boundTop = in.readShort();
            boundRight = in.readShort();
            boundBottom = in.readShort();
            tiles = new byte[cols * rows];
            in.readFully(tiles);
            // On an iso map both sizes come from cols + rows: 10 columns and 6 rows of 32-pixel
            // tiles are (16 * 32) / 2 = 256 wide.
            mapWidth = isoMode ? (cols + rows) * tileW / 2 : cols * tileW;
            mapHeight = isoMode ? (cols + rows) * tileH / 2 : rows * tileH;
            int n = in.readShort();
            // 32 spare slots, so spawnActor can add up to 32 actors before the array grows.
            actors = new GameActor[n + 32];
            actorBoxes = new short[n * 4];
            actorCount = 0;
            // Map actors are persistent: spawnActor never reuses these slots.
            persistentActorCount = n;
            bossList.clear();
            for (int i = 0; i < n; i++)
            {
                actors[i] = new GameActor();
                // The record index is passed as the actor's type id.
                actors[i].readFromStream(in, (short) i);
                actorCount++;
            }
            n = in.readShort();
            scripts = new short[n][][];
            scriptIds = new short[n];
            for (int i = 0; i < n; i++)
            {
                scriptIds[i] = in.readShort();
                // Each script: an id short, a command count short, then for each command a length
                // byte and that many shorts.
                scripts[i] = new short[in.readShort()][];
                for (int j = 0; j < scripts[i].length; j++)
                {
                    scripts[i][j] = new short[in.readByte()];
                    for (int k = 0; k < scripts[i][j].length; k++)
                    {
                        scripts[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            throw new RuntimeException("map " + id + ": " + e);
        }
        // The previous map and entry are kept before currentMap changes.
        lastMap = currentMap;
        lastEntry = nextEntry;
        currentMap = id;
        // The draw list is rebuilt before the actors enter the scene; actors spawned during onInit
        // call refreshActors themselves.
        refreshActors();
        for (int i = 0; i < persistentActorCount; i++)
        {
            // Only map actors are entered here; spawnActor enters its own actors when asked.
            actors[i].onEnterScene();
            actors[i].onInit();
        }
        // Cleared after the actors have entered, so they can tell during onEnterScene and onInit
        // whether a save is being restored.
        loadingSave = false;
        cameraTarget = GameActor.player;
        cameraLocked = false;
        // Immediate scrolls put the camera on the player at once, with no easing from the old
        // map's position.
        scrollCameraX(cameraTarget.posX, 0, 0, true);
        scrollCameraY(cameraTarget.baseY, 0, 0, true);
        // Keys held over the load are dropped, so a walk does not carry into the new map.
        clearKeys();
    }

    // ---- keys ----

    private int keyBit(int code)
    {
        // Bits: 1 left, 2 right, 4 up, 8 down, 16 fire; 32 and 64 for codes -6 and -7; 128 and up
        // for the skill keys.
        switch (code)
        {
            // Number keys are checked first, so 2, 4, 6, 8 and 5 act as directions and fire
            // whatever getGameAction reports.
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 256;
            case KEY_NUM7:
                return 512;
            case KEY_NUM9:
                return 1024;
            case KEY_NUM0:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16;
            default:
                break;
        }
        // getGameAction throws IllegalArgumentException on a code it does not know; such keys give
        // bit 0 and are ignored.
        try
        {
            switch (getGameAction(code))
            {
                case LEFT:
                    return 1;
                case RIGHT:
                    return 2;
                case UP:
                    return 4;
                case DOWN:
                    return 8;
                case FIRE:
                    return 16;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    protected final void keyPressed(int code)
    {
        int bit = keyBit(code);
        // keysHit keeps the press even if the key is released before the next step.
        keysDown |= bit;
        keysHit |= bit;
    }

    protected final void keyReleased(int code)
    {
        int bit = keyBit(code);
        // Clearing the bit in keysDown makes the key stop counting as held from the next step.
        keysDown &= ~bit;
        keysUp |= bit;
    }

    public static boolean isKeyHeld(int bit)
    {
        return (held & bit) != 0;
    }

    public static boolean isKeyPressed(int bit)
    {
        return (pressed & bit) != 0;
    }

    public static boolean isKeyReleased(int bit)
    {
        return (released & bit) != 0;
    }

    /**
     * Acts only on this frame's copies; the next step overwrites pressed and held from the real
     * keys.
     */
    public static void pressKey(int bit)
    {
        pressed |= bit;
        held |= bit;
    }

    /**
     * Clears both the event-side and the per-frame sets, so nothing pressed so far reaches the
     * next frame.
     */
    public static void clearKeys()
    {
        keysHit = 0;
        keysUp = 0;
        pressed = 0;
        released = 0;
        held = 0;
        keysDown = 0;
    }

    // ---- actors ----

    /**
     * Reuses a retired slot at or above persistentActorCount, else appends. With an owner the new
     * actor takes its position and facing; with init it enters the scene here.
     */
    public static GameActor spawnActor(int sprite, int stance, boolean init, GameActor owner)
    {
        int slot = -1;
        // Only slots above the map actors are searched; the first retired one, with flag 64, is
        // reused.
        for (int i = persistentActorCount; i < actorCount; i++)
        {
            if (actors[i].hasFlag(64))
            {
                slot = i;
                break;
            }
        }
        if (slot == -1)
        {
            if (actorCount == actors.length)
            {
                // Grows to twice plus 8: 40 slots become 88.
                GameActor[] grown = new GameActor[actorCount * 2 + 8];
                System.arraycopy(actors, 0, grown, 0, actorCount);
                actors = grown;
            }
            slot = actorCount++;
            actors[slot] = new GameActor();
        }
        GameActor a = actors[slot];
        // reset clears the reused slot before spawn sets it up as the new actor.
        a.reset();
        a.spawn(slot, sprite, stance);
        a.owner = owner;
        if (owner != null)
        {
            a.copyPosition(owner);
            // Flag 1 is the owner's facing, the same flag save stores for the player.
            a.setFlag(1, owner.hasFlag(1));
        }
        if (init)
        {
            a.onEnterScene();
            a.onInit();
        }
        // Rebuilt so the new actor is updated and drawn from this frame on.
        refreshActors();
        return a;
    }

    public static void refreshActors()
    {
        // Only ever grows, to stay as long as actors.
        if (activeActors.length < actors.length)
        {
            activeActors = new GameActor[actors.length];
        }
        activeActorCount = 0;
        for (int i = 0; i < actorCount; i++)
        {
            // Actors with flag 80 are left out of the draw list.
            if (actors[i] != null && !actors[i].hasFlag(80))
            {
                activeActors[activeActorCount++] = actors[i];
            }
        }
    }

    // ---- map and camera ----

    /**
     * Tile column << 16 | row, through the diamond projection on an iso map. Outside the map a
     * part is negative.
     */
    public static int toTile(int x, int y)
    {
        return project(x, y, isoMode);
    }

    private static int project(int x, int y, boolean iso)
    {
        int c;
        int r;
        if (iso)
        {
            // The shift undoes drawWorld placing column 0, row 0 at x = rows * tileW / 2. With 32
            // by 16 tiles and 6 rows, x 112 and y 12 give fx 16; c = (256 + 384) / 512 = 1 and r =
            // (384 - 256) / 512 = 0.
            int fx = x - rows * tileW / 2;
            c = floorDiv(fx * tileH + y * tileW, tileW * tileH);
            r = floorDiv(y * tileW - fx * tileH, tileW * tileH);
        } else
        {
            c = floorDiv(x, tileW);
            r = floorDiv(y, tileH);
        }
        // The row is masked to 16 bits so a negative row cannot spoil the column; readers cast
        // each half back to short to get the sign.
        return c << 16 | r & 0xffff;
    }

    private static int floorDiv(int a, int b)
    {
        // Rounds towards negative infinity, so points left of or above the map give negative
        // tiles: -1 / 32 gives -1, not 0. b must be positive.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /**
     * Layer 3 is collision: -1 on a wall or outside the map, else 0. Other layers give the tile.
     * With tileCoords, x and y are a column and a row; iso projects points as diamonds.
     */
    public static int tileAt(int x, int y, int layer, boolean iso, boolean tileCoords)
    {
        int c = x;
        int r = y;
        if (!tileCoords)
        {
            int t = project(x, y, iso);
            // The short casts recover negative columns and rows packed by project.
            c = (short) (t >> 16);
            r = (short) t;
        }
        if (c < 0 || r < 0 || c >= cols || r >= rows)
        {
            // Outside the map counts as wall for collision and as tile 0 for other layers.
            return layer == 3 ? -1 : 0;
        }
        int tile = tiles[r * cols + c];
        if (layer == 3)
        {
            // Only tile value 1 blocks; every other value is open ground.
            return tile == 1 ? -1 : 0;
        }
        return tile;
    }

    public static int cameraX()
    {
        return camX;
    }

    public static int cameraY()
    {
        return camY;
    }

    public static int viewWidth()
    {
        // The view is 240 by 320: clampCamera uses 320 as the view height.
        return 240;
    }

    private static int baseOffsetX()
    {
        // A map narrower than the view is centred: a 200-pixel map gets a 20-pixel offset.
        return mapWidth < viewWidth() ? (viewWidth() - mapWidth) / 2 : 0;
    }

    public static void scrollCameraX(int pos, int offset, int speed, boolean immediate)
    {
        // Puts pos at the horizontal centre of the view; immediate moves the camera now, otherwise
        // updateCamera eases towards it.
        destX = pos + offset - viewWidth() / 2;
        scrollSpeed = speed;
        if (immediate)
        {
            camX = destX;
        }
        clampCamera();
    }

    public static void scrollCameraY(int pos, int offset, int speed, boolean immediate)
    {
        // Puts pos 200 pixels below the top of the 320-pixel view, lower than the centre.
        destY = pos + offset - 200;
        scrollSpeed = speed;
        if (immediate)
        {
            camY = destY;
        }
        clampCamera();
    }

    /**
     * Follows cameraTarget unless cameraLocked, easing towards the last scroll destination.
     */
    public static void updateCamera()
    {
        if (!cameraLocked && cameraTarget != null)
        {
            destX = cameraTarget.posX - viewWidth() / 2;
            destY = cameraTarget.baseY - 200;
        }
        // Moves at most speed pixels a frame on each axis: 50 pixels away at the default speed of
        // 16 takes four frames.
        int speed = scrollSpeed > 0 ? scrollSpeed : 16;
        camX += Math.max(-speed, Math.min(speed, destX - camX));
        camY += Math.max(-speed, Math.min(speed, destY - camY));
        clampCamera();
    }

    private static void clampCamera()
    {
        // When the map is smaller than the view the upper limit is negative and max pins the
        // camera at 0: a 200-pixel map gives 200 - 240 = -40, so camX is 0.
        destX = Math.max(0, Math.min(destX, mapWidth - viewWidth()));
        destY = Math.max(0, Math.min(destY, mapHeight - 320));
        camX = Math.max(0, Math.min(camX, mapWidth - viewWidth()));
        camY = Math.max(0, Math.min(camY, mapHeight - 320));
    }

    // ---- hero, combat ----

    public static void resetHeroStats()
    {
        baseAttack = 40;
        baseDefense = 5;
        baseMaxHp = 300;
        baseMaxMp = 100;
        baseCrit = 25;
        baseDodge = 25;
        baseMagic = 10;
        exp = 0;
        gold = 0;
        critBonus = 0;
        dodgeBonus = 0;
    }

    public static void recalcHeroStats()
    {
        int[] e = equipmentStats();
        // Only the attack, hp and mp sums are folded in here.
        heroAttack = baseAttack + e[0];
        GameActor p = GameActor.player;
        if (p != null)
        {
            p.maxHp = baseMaxHp + e[2];
            p.maxMp = baseMaxMp + e[3];
            // Each level needs level * 100 exp.
            expToNext = p.level * 100;
        }
    }

    /**
     * Attack, defense, hp, mp, crit and dodge summed over what is equipped.
     */
    public static int[] equipmentStats()
    {
        int[] sum = new int[6];
        for (int i = 0; i < equipped.length; i++)
        {
            // The null test in the loop condition skips an empty slot.
            for (int j = 0; equipped[i] != null && j < 6; j++)
            {
                sum[j] += equipped[i].stats[j];
            }
        }
        return sum;
    }

    public static Equipment equippedWeapon()
    {
        return equipped[0];
    }

    /**
     * Ends the combo after about two seconds without a hit.
     */
    public static void updateCombo()
    {
        // Counts frames since comboIdleTicks was last zeroed; 30 frames is about two seconds at 66
        // ms a frame.
        if (++comboIdleTicks > 30)
        {
            comboCount = 0;
        }
    }

    public static void playSound(int id, int volume)
    {
        try
        {
            // A tone of note 60 + 2 * id lasting 80 ms; any failure, missing audio included, is
            // swallowed so sound never stops the game.
            Manager.playTone(60 + id * 2, 80, volume);
        }
        catch (Throwable e)
        {
        }
    }

    public static int random(int lo, int hi)
    {
        // Both ends inclusive: random(-3, 3) calls nextInt(7) and gives -3 to 3. hi below lo makes
        // nextInt throw.
        return lo + randomSource.nextInt(hi - lo + 1);
    }

    public static int distance(int x1, int y1, int x2, int y2)
    {
        // The delta runs from the first point to the second.
        return MathUtil.distance(x2 - x1, y2 - y1);
    }

    /**
     * x << 16 | y & 0xffff. Type 1 slides along x by the amount, type 2 along y; t adds to it.
     */
    public static int motionOffset(int type, int t, int amount, int scale)
    {
        // Type 1 with t 2, amount 3 and scale 4 gives x 20, y 0, packed as 20 << 16; the mask
        // keeps a negative y in the low half.
        int x = type == 1 ? (amount + t) * scale : 0;
        int y = type == 2 ? (amount + t) * scale : 0;
        return x << 16 | y & 0xffff;
    }

    /**
     * Draws text with the glyphs of charset cut from image in cells of cellW by cellH, placed by
     * anchor (left, horizontal centre or right; top, vertical centre or bottom).
     */
    public static void drawNumber(Graphics g, Image image, String text, String charset, int x, int y, int cellW, int cellH, int anchor, int spacing, int transform)
    {
        // Width of the whole string: "123" in 8-pixel cells with spacing 1 is 3 * 9 - 1 = 26, so
        // HCENTER moves x left by 13.
        int w = text.length() * (cellW + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= cellH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= cellH;
        }
        for (int i = 0; i < text.length(); i++)
        {
            // A character missing from charset draws nothing but still takes its cell, so the
            // layout width stays the same.
            int c = charset.indexOf(text.charAt(i));
            if (c >= 0)
            {
                g.drawRegion(image, c * cellW, 0, cellW, cellH, transform, x + i * (cellW + spacing), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---- items and skills ----

    /**
     * False and nothing added when the count would pass 99, unless forced.
     */
    public static boolean addItem(int id, int count, boolean force)
    {
        // id must name a loaded item; a null entry would fail on count.
        Item item = items[id];
        // Count 97 plus 3 makes 100, which is refused unless forced.
        if (!force && item.count + count > 99)
        {
            return false;
        }
        item.count += count;
        refreshInventory();
        return true;
    }

    public static void removeItem(int id, int count)
    {
        Item item = items[id];
        // The count never drops below 0, however many are removed.
        item.count = Math.max(0, item.count - count);
        for (int i = 0; i < equipped.length; i++)
        {
            // Equipment is taken off only when its last copy is gone, and the stats are
            // recomputed.
            if (equipped[i] == item && item.count == 0)
            {
                equipped[i] = null;
                recalcHeroStats();
            }
        }
        refreshInventory();
    }

    public static void addGold(int n)
    {
        gold += n;
    }

    public static Item[] filterItems(Item[] list, int lo, int hi)
    {
        ObjectList found = new ObjectList();
        for (int i = 0; i < list.length; i++)
        {
            // Keeps items whose id lies from lo to hi, both included.
            if (list[i] != null && list[i].id >= lo && list[i].id <= hi)
            {
                found.add(list[i]);
            }
        }
        Item[] result = new Item[found.size];
        found.copyInto(result);
        return result;
    }

    public static void resetInventory()
    {
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] != null)
            {
                items[i].count = 0;
                items[i].stored = 0;
            }
        }
        // New arrays, so any earlier reference to the old equipped array no longer reflects the
        // hero.
        equipped = new Equipment[2];
        shortcutItems = new int[2];
        refreshInventory();
    }

    /**
     * Rebuilds the list of held items that the menus show.
     */
    public static void refreshInventory()
    {
        ObjectList held = new ObjectList();
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] != null && items[i].count > 0)
            {
                held.add(items[i]);
            }
        }
        inventory = new Item[held.size];
        held.copyInto(inventory);
    }

    /**
     * A use item heals and restores mana on the player and is used up; equipment is equipped, or
     * taken off when it already is.
     */
    public static void useItem(Item item)
    {
        if (item == null || item.count <= 0)
        {
            return;
        }
        // Kind 0 is consumed: heal, restore mana, and remove one copy, which also rebuilds the
        // inventory.
        if (item.kind == 0)
        {
            GameActor.player.healBy(item.hp);
            GameActor.player.addMana(item.mp);
            removeItem(item.id, 1);
            return;
        }
        // Using the item already in its slot takes it off; any other item of that kind replaces
        // the current one.
        equipped[item.kind - 1] = equipped[item.kind - 1] == item ? null : (Equipment) item;
        recalcHeroStats();
    }

    public static void resetSkills()
    {
        for (int i = 0; i < skills.length; i++)
        {
            skills[i].level = 0;
            // Keys go back to the defaults loadData gave.
            skills[i].key = 128 << i;
        }
        skillPoints = 0;
    }

    /**
     * Learns the skill at level 1 at least and gives it the key; the skill that held the key takes
     * the skill's old one.
     */
    public static void grantSkill(int key, Skill skill)
    {
        for (int i = 0; i < skills.length; i++)
        {
            // Swaps keys: with A on 128 and B on 256, grantSkill(128, B) leaves A on 256 and B on
            // 128.
            if (skills[i].key == key)
            {
                skills[i].key = skill.key;
            }
        }
        // A skill already above level 1 keeps its level.
        skill.level = Math.max(1, skill.level);
        skill.key = key;
    }

    /**
     * A learned skill with enough mp: the mp is paid, the player plays the skill's state and its
     * effect sprite is spawned with the player as owner.
     */
    public static void useSkill(int key)
    {
        GameActor p = GameActor.player;
        for (int i = 0; i < skills.length; i++)
        {
            Skill s = skills[i];
            // The first learned skill on the key is used; a skill at level 0 is skipped.
            if (s.key == key && s.level > 0)
            {
                // Without enough mp nothing happens: no cost and no state change.
                if (p.mp < s.mp)
                {
                    return;
                }
                p.mp -= s.mp;
                p.setState((byte) s.state);
                if (s.sprite >= 0)
                {
                    // Spawned with the player as owner, so the effect starts at the player's
                    // position and facing and enters the scene at once.
                    spawnActor(s.sprite, 0, true, p);
                }
                return;
            }
        }
    }

    // ---- quests ----

    public static void acceptQuest(Quest quest)
    {
        quest.accepted = true;
        lastQuest = quest;
    }

    public static void completeQuest(Quest quest)
    {
        quest.completed = true;
        addGold(quest.reward);
    }

    /**
     * The quest while it is accepted and not turned in, else null.
     */
    public static Quest findQuest(int id)
    {
        Quest q = id >= 0 && id < quests.length ? quests[id] : null;
        // Only an accepted quest not yet turned in counts; an id out of range gives null.
        return q != null && q.accepted && !q.turnedIn ? q : null;
    }

    public static Quest currentQuest()
    {
        return lastQuest != null && !lastQuest.completed ? lastQuest : null;
    }

    // ---- dialogs ----

    private static Popup openPopup(Game game, int kind, String title, String[] lines, GameActor waiter, Popup back)
    {
        Popup p = new Popup(kind);
        p.title = title;
        p.lines = lines;
        p.waiter = waiter;
        p.back = back;
        // The new popup replaces any open one; the earlier popup is kept only if the caller passes
        // it as back.
        game.popup = p;
        return p;
    }

    public static void showMessage(Game game, String title, String text, int ticks, boolean top, GameActor waiter, Popup back)
    {
        Popup p = openPopup(game, Popup.MESSAGE, title, new String[]{text}, waiter, back);
        // With ticks above 0, step closes the message by itself after that many frames.
        p.ticks = ticks;
        p.top = top;
    }

    /**
     * kind 0 asks yes or no into scriptVars[var]; kind 1 is a notice.
     */
    public static void showPrompt(Game game, String title, String text, int var, int kind, boolean top, GameActor waiter, Popup back)
    {
        Popup p = openPopup(game, kind == 0 ? Popup.PROMPT : Popup.MESSAGE, title, new String[]{text}, waiter, back);
        p.var = var;
        p.top = top;
    }

    public static void showChoices(Game game, String[] choices, int var, GameActor waiter)
    {
        openPopup(game, Popup.CHOICES, null, choices, waiter, null).var = var;
    }

    public static void showTalk(Game game, int sprite, GameActor waiter, Popup back, int stance, String speaker, String[] lines, boolean right)
    {
        Popup p = openPopup(game, Popup.TALK, speaker, lines, waiter, back);
        // The portrait actor is not placed in actors, so the world never updates or draws it; slot
        // -1 marks it.
        p.portrait = sprite < 0 ? null : (new GameActor()).spawn(-1, sprite, stance);
        p.stance = stance;
        p.right = right;
    }

    public static void showCast(Game game, String[] text, GameActor portrait, int stance, boolean right, GameActor waiter, Popup back, int motion)
    {
        Popup p = openPopup(game, Popup.CAST, null, text, waiter, back);
        p.portrait = portrait;
        p.stance = stance;
        p.right = right;
        p.motion = motion;
    }

    public static void showBanner(Game game, String text, int ticks, int y, GameActor waiter, Popup back)
    {
        Popup p = openPopup(game, Popup.BANNER, null, new String[]{text}, waiter, back);
        p.ticks = ticks;
        p.y = y;
    }

    /**
     * mode 1 shows the talk lines first, then the quest; mode 2 the quest. A number above 0 is
     * shown as its gold reward.
     */
    public static void showQuest(Game game, String title, Quest quest, int mode, int sprite, String speaker, String[] lines, int reward, GameActor waiter, Popup back)
    {
        Popup p = openPopup(game, Popup.QUEST, title, lines, waiter, back);
        p.data = quest;
        // Page 0 starts on the talk lines, page 1 on the quest itself.
        p.page = mode == 1 ? 0 : 1;
        p.speaker = speaker;
        p.reward = reward;
        if (sprite >= 0)
        {
            p.portrait = (new GameActor()).spawn(-1, sprite, 0);
        }
    }

    public final void showToast(String text, boolean modal, boolean timed)
    {
        // Modal messages open a new popup that stops the world; non-modal ones reuse the shared
        // toast.
        Popup p = modal ? openPopup(this, Popup.MESSAGE, null, null, null, null) : toast;
        p.lines = new String[]{text};
        // 30 frames is about two seconds.
        p.ticks = timed ? 30 : 0;
    }

    public final Popup activePopup()
    {
        return popup;
    }

    public static void openMenu(Game game, GameActor waiter, Popup back)
    {
        openPopup(game, Popup.MENU, null, null, waiter, back);
    }

    public static void openShop(Game game, Object waiter, String title)
    {
        openPopup(game, Popup.SHOP, title == null ? "\u5546\u5e97" : title, null, (GameActor) waiter, null);
    }

    /**
     * Buys from (buy) or sells to the listed goods at percent of their price.
     */
    public static void showTrade(Game game, boolean buy, int percent, short[] goods, GameActor waiter, Popup back)
    {
        // The title depends on buy; percent scales each item's price.
        Popup p = openPopup(game, Popup.TRADE, buy ? "\u8d2d\u4e70" : "\u51fa\u552e", null, waiter, back);
        p.buy = buy;
        p.percent = percent;
        p.data = goods;
    }

    public static void openStorage(GameActor waiter)
    {
        // Goes through the static instance, so it needs a Game to have been built.
        openPopup(instance, Popup.STORAGE, "\u4ed3\u5e93", null, waiter, null);
    }

    public static void openWorkshop(GameActor waiter)
    {
        openPopup(instance, Popup.WORKSHOP, "\u5de5\u574a", null, waiter, null);
    }

    // ---- world ops ----

    public static void setHudVisible(boolean b)
    {
        hudVisible = b;
    }

    public static void beginFade()
    {
        fadeTarget = 8;
    }

    public static void endFade()
    {
        fadeTarget = 0;
    }

    public static void setOptions(boolean a, boolean b)
    {
        // Flag a sets bit 1 and flag b sets bit 2.
        options = (a ? 1 : 0) | (b ? 2 : 0);
        doubleDamage = b;
    }

    public final boolean hasOption(int i)
    {
        // i is a bit index: hasOption(1) reads the doubleDamage bit.
        return (options >> i & 1) != 0;
    }

    /**
     * Shakes the view for n frames.
     */
    public static void triggerEvent(int n)
    {
        shakeTicks = n;
    }

    public final void finishScene(boolean camera, boolean keepFade)
    {
        cutsceneMode = false;
        hudVisible = true;
        if (camera)
        {
            cameraLocked = false;
            // Hands the camera back to the player; it then eases there at the current scroll
            // speed.
            cameraTarget = GameActor.player;
        }
        if (!keepFade)
        {
            fadeTarget = 0;
        }
    }

    // ---- saving ----

    /**
     * Writes the hero, the map and place, the bag, gold, equipment, skills, quests and script
     * variables to the record store.
     */
    public static void save() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameActor p = GameActor.player;
        // Exactly 23 ints in this order; load reads them back by index into v, so both lists must
        // change together. Empty equipment slots are stored as -1.
        int[] ints = {currentMap, p.posX, p.baseY, p.hasFlag(1) ? 1 : 0, p.level, p.hp, p.mp, p.maxHp, p.maxMp, exp, baseAttack, baseDefense, baseMaxHp, baseMaxMp, baseCrit, baseDodge, baseMagic, skillPoints, gold, shortcutItems[0], shortcutItems[1], equipped[0] == null ? -1 : equipped[0].id, equipped[1] == null ? -1 : equipped[1].id};
        for (int i = 0; i < ints.length; i++)
        {
            out.writeInt(ints[i]);
        }
        // Three ints for every slot of items, the null gaps included, so the layout depends on
        // items.length from data.bin.
        for (int i = 0; i < items.length; i++)
        {
            out.writeInt(items[i] == null ? 0 : items[i].count);
            out.writeInt(items[i] == null ? 0 : items[i].stored);
            out.writeInt(items[i] instanceof Equipment ? ((Equipment) items[i]).level : 0);
        }
        for (int i = 0; i < skills.length; i++)
        {
            out.writeInt(skills[i].level);
            out.writeInt(skills[i].key);
        }
        for (int i = 0; i < quests.length; i++)
        {
            Quest q = quests[i];
            // Bit 1 accepted, 2 completed, 4 turned in, 8 tracked, 16 the last accepted quest.
            out.writeInt((q.accepted ? 1 : 0) | (q.completed ? 2 : 0) | (q.turnedIn ? 4 : 0) | (q.tracked ? 8 : 0) | (q == lastQuest ? 16 : 0));
        }
        for (int i = 0; i < scriptVars.length; i++)
        {
            out.writeShort(scriptVars[i]);
        }
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("save", true);
        // A new record store gives the first record id 1, so later saves overwrite record 1.
        if (rs.getNumRecords() == 0)
        {
            rs.addRecord(data, 0, data.length);
        } else
        {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Reads the save and enters its map; false when there is none.
     */
    public final boolean load() throws Exception
    {
        // Opening with create true makes an empty store if none exists, which counts as no save.
        RecordStore rs = RecordStore.openRecordStore("save", true);
        if (rs.getNumRecords() == 0)
        {
            rs.closeRecordStore();
            return false;
        }
        // The record is copied out before the store is closed, so reading can go on afterwards.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Reloads data.bin first, so anything the save does not hold starts at its default.
        resetGame();
        tutorialActive = false;
        int[] v = new int[23];
        for (int i = 0; i < v.length; i++)
        {
            v[i] = in.readInt();
        }
        // The saved map is loaded next, and the saved player position becomes the spawn point.
        nextMap = v[0];
        spawnX = v[1];
        spawnY = v[2];
        heroFacingLeft = v[3] == 1;
        savedLevel = v[4];
        savedHp = v[5];
        savedMp = v[6];
        savedMaxHp = v[7];
        savedMaxMp = v[8];
        exp = v[9];
        baseAttack = v[10];
        baseDefense = v[11];
        baseMaxHp = v[12];
        baseMaxMp = v[13];
        baseCrit = v[14];
        baseDodge = v[15];
        baseMagic = v[16];
        skillPoints = v[17];
        gold = v[18];
        shortcutItems[0] = v[19];
        shortcutItems[1] = v[20];
        for (int i = 0; i < items.length; i++)
        {
            int count = in.readInt();
            int stored = in.readInt();
            int level = in.readInt();
            if (items[i] != null)
            {
                items[i].count = count;
                items[i].stored = stored;
                if (items[i] instanceof Equipment)
                {
                    ((Equipment) items[i]).level = level;
                }
            }
        }
        // A stored id must name an Equipment item, or the cast fails.
        equipped[0] = v[21] < 0 ? null : (Equipment) items[v[21]];
        equipped[1] = v[22] < 0 ? null : (Equipment) items[v[22]];
        for (int i = 0; i < skills.length; i++)
        {
            skills[i].level = in.readInt();
            skills[i].key = in.readInt();
        }
        for (int i = 0; i < quests.length; i++)
        {
            int f = in.readInt();
            Quest q = quests[i];
            q.accepted = (f & 1) != 0;
            q.completed = (f & 2) != 0;
            q.turnedIn = (f & 4) != 0;
            q.tracked = (f & 8) != 0;
            if ((f & 16) != 0)
            {
                lastQuest = q;
            }
        }
        for (int i = 0; i < scriptVars.length; i++)
        {
            scriptVars[i] = in.readShort();
        }
        refreshInventory();
        // Attack and expToNext are set here; hp, mp and their maxima wait in the saved fields.
        int[] e = equipmentStats();
        heroAttack = baseAttack + e[0];
        expToNext = savedLevel * 100;
        // loadMap clears this only after the map's actors have entered, so they can restore the
        // saved hero state.
        loadingSave = true;
        setScreen(MAP_CHANGE, 0, null);
        return true;
    }

    // ---- drawing ----

    protected final void paint(Graphics g)
    {
        g.setFont(font);
        g.setColor(0);
        // The whole screen is cleared to black each frame.
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen == TITLE)
        {
            g.setColor(0xffffff);
            g.drawString("\u5192\u9669", 120, 100, Graphics.HCENTER | Graphics.TOP);
            g.setColor(titleChoice == 0 ? 0xffff00 : 0x808080);
            g.drawString("\u65b0\u6e38\u620f", 120, 170, Graphics.HCENTER | Graphics.TOP);
            g.setColor(titleChoice == 1 ? 0xffff00 : 0x808080);
            g.drawString("\u7ee7\u7eed", 120, 195, Graphics.HCENTER | Graphics.TOP);
        } else if (screen == GAME_OVER || screen == ENDING)
        {
            g.setColor(0xffffff);
            g.drawString(screen == ENDING ? "\u5168\u5267\u7ec8" : "GAME OVER", 120, 140, Graphics.HCENTER | Graphics.TOP);
        } else
        {
            drawWorld(g);
            if (screen == RESULTS)
            {
                // The results box sums the kill counts over all 64 entries.
                int kills = 0;
                for (int i = 0; i < killCounts.length; i++)
                {
                    kills += killCounts[i];
                }
                String[] lines = {"\u6700\u5927\u8fde\u51fb " + maxCombo, "\u51fb\u8d25 " + kills, "\u653b\u51fb\u5206 " + attackScore};
                Popup.drawBox(g, 20, 100, 200, 100, "\u6210\u7ee9", lines);
            }
        }
        if (popup != null)
        {
            popup.paint(g);
        }
        if (toast.ticks > 0)
        {
            Popup.drawBox(g, 20, 40, 200, 30, null, toast.lines);
        }
        g.setColor(0);
        // A stripe of fadeLevel pixels every 8 rows: level 4 darkens half the screen and 8 all of
        // it.
        for (int y = 0; y < getHeight() && fadeLevel > 0; y += 8)
        {
            g.fillRect(0, y, getWidth(), fadeLevel);
        }
    }

    private void drawWorld(Graphics g)
    {
        // Map positions become screen positions by subtracting the camera and adding the centring
        // and shake offset.
        int ox = viewOffsetX - camX;
        int oy = viewOffsetY - camY;
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                // Wall tiles get one colour; others get two greens in a checkerboard by c + r.
                g.setColor(tiles[r * cols + c] == 1 ? 0x6b5a44 : ((c + r) & 1) == 0 ? 0x4f7a3a : 0x5a8a42);
                if (isoMode)
                {
                    // The top corner of each diamond; with 32 by 16 tiles and 6 rows, tile (0, 0)
                    // has its top at x 96, y 0, the point project shifts by.
                    int x = ox + (rows + c - r) * tileW / 2;
                    int y = oy + (c + r) * tileH / 2;
                    // The upper and lower halves of the diamond, meeting along the line half a
                    // tile down.
                    g.fillTriangle(x, y, x + tileW / 2, y + tileH / 2, x - tileW / 2, y + tileH / 2);
                    g.fillTriangle(x, y + tileH, x + tileW / 2, y + tileH / 2, x - tileW / 2, y + tileH / 2);
                } else
                {
                    g.fillRect(ox + c * tileW, oy + r * tileH, tileW, tileH);
                }
            }
        }
        // drawn in order of baseY, so nearer actors cover farther ones
        for (int i = 1; i < activeActorCount; i++)
        {
            // Insertion sort keeps equal baseY in their order and is cheap when the list is mostly
            // sorted from the previous frame.
            GameActor a = activeActors[i];
            int j = i - 1;
            for (; j >= 0 && activeActors[j].baseY > a.baseY; j--)
            {
                activeActors[j + 1] = activeActors[j];
            }
            activeActors[j + 1] = a;
        }
        for (int i = 0; i < activeActorCount; i++)
        {
            activeActors[i].draw(g);
        }
        GameActor p = GameActor.player;
        // The HUD is hidden in cutscenes, when hidden on request, and before a player exists.
        if (!hudVisible || cutsceneMode || p == null)
        {
            return;
        }
        g.setColor(0x202020);
        g.fillRect(0, 0, 240, 30);
        bar(g, 4, 4, p.hp, p.maxHp, 0xd02020);
        bar(g, 4, 14, p.mp, p.maxMp, 0x2040d0);
        g.setColor(0xffffff);
        g.drawString("Lv" + p.level, 110, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(gold + "\u91d1", 236, 2, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < quests.length; i++)
        {
            // Every tracked quest is drawn at the same spot, so the last one in the table shows on
            // top.
            if (quests[i].tracked && quests[i].accepted && !quests[i].turnedIn)
            {
                g.drawString(quests[i].name, 4, 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (comboHud.ticks > 0 && comboCount > 0)
        {
            comboHud.paint(g);
        }
        if (tutorialActive)
        {
            g.setColor(0xffffff);
            g.drawString("\u65b9\u5411\u952e\u79fb\u52a8 5\u653b\u51fb 1/3/7/9/0\u6280\u80fd", 120, 318, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static void bar(Graphics g, int x, int y, int v, int max, int color)
    {
        g.setColor(0x404040);
        g.fillRect(x, y, 100, 8);
        g.setColor(color);
        // Filled share of 100 pixels: hp 150 of 300 draws 50; a max of 0 draws an empty bar and
        // avoids dividing by zero.
        g.fillRect(x, y, max > 0 ? 100 * v / max : 0, 8);
    }
}
