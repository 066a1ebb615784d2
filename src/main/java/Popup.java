/*
 * Draws and drives each window of the game through one class whose kind selects rows, keys and
 * layout. The game keeps the open one in Game.popup, passes keys to handle and draws it with
 * paint. Both rebuild the rows on every call through rows and list from the shared Game tables, so
 * bag, shop and box lists follow each purchase, sale or move at once. Closing goes through close,
 * which writes a prompt or choice answer into Game.scriptVars, puts back the popup it covered and
 * resumes the script of the waiting actor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every dialog, menu and timed notice. A modal popup is Game.popup: the world waits while it is
 * open, it takes the keys, and on close it stores its answer and resumes the waiting actor.
 */
public final class Popup
{
    /**
     * The list kinds (PROMPT, CHOICES, MENU, SHOP, TRADE, STORAGE, WORKSHOP) fall through paint
     * into the scrolling row box; the others draw their own box.
     */
    public static final int MESSAGE = 0;
    public static final int PROMPT = 1;
    public static final int CHOICES = 2;
    public static final int TALK = 3;
    public static final int CAST = 4;
    public static final int BANNER = 5;
    public static final int QUEST = 6;
    public static final int MENU = 7;
    public static final int SHOP = 8;
    public static final int TRADE = 9;
    public static final int STORAGE = 10;
    public static final int WORKSHOP = 11;
    public static final int SAVE = 12;
    public static final int COMBO = 13;
    /**
     * Headings for MENU pages 0 to 3, whose rows rows() builds from the bag, skills, quests and
     * status in that order.
     */
    private static final String[] PAGES = {"\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u72b6\u6001"};

    public int kind;
    public String title;
    public String[] lines;
    public int selected;
    /**
     * Index into Game.scriptVars that close writes the answer to; -1 stores nothing.
     */
    public int var = -1;
    public int ticks; // frames until it closes by itself; 0 waits for a key
    public boolean top;
    public boolean right;
    /**
     * paint reads y only for BANNER; top and right choose box and portrait sides.
     */
    public int y;
    /**
     * The actor resumed on close; back is the popup put back as Game.popup when this one closes.
     */
    public GameActor waiter;
    public GameActor portrait;
    public int stance;
    public int motion;
    public Popup back;
    /**
     * A short[] of goods ids for TRADE and the Quest for QUEST; percent scales TRADE prices and
     * buy tells buying from selling.
     */
    public Object data;
    public int page;
    public String speaker;
    public int reward;
    public boolean buy;
    public int percent;

    public Popup(int kind)
    {
        this.kind = kind;
    }

    /**
     * Keeps a timed popup up for that many seconds; restart sets the time again when it runs.
     */
    public final void show(int seconds, boolean restart)
    {
        if (restart || ticks <= 0)
        {
            // Ticks run 15 per second, so 2 seconds gives 30; without restart a countdown still
            // running is left alone.
            ticks = seconds * 15;
        }
    }

    /**
     * The save popup: mode 1 saves and tells so; mode 0 loads the save and enters its map.
     */
    public final void open(int mode, GameActor actor)
    {
        Game game = Game.getInstance();
        waiter = actor;
        // Cleared so closing returns to the map, not to an earlier popup, and ticks 0 makes the
        // notice wait for a key.
        back = null;
        ticks = 0;
        try
        {
            if (mode == 1)
            {
                Game.save();
                lines = new String[]{"\u5df2\u4fdd\u5b58"};
            } else if (game.load())
            {
                // A successful load leaves Game.popup as it was, so this popup is not shown.
                return;
            } else
            {
                lines = new String[]{"\u6ca1\u6709\u5b58\u6863"};
            }
        }
        catch (Exception e)
        {
            // A failure of save or load is shown as the exception text in the popup itself.
            lines = new String[]{e.toString()};
        }
        game.popup = this;
    }

    public final void close()
    {
        Game game = Game.getInstance();
        // A PROMPT stores 1 for its first row and 0 for its second; CHOICES stores the row index,
        // e.g. third row gives 2.
        if (var >= 0 && kind == PROMPT)
        {
            Game.scriptVars[var] = (short) (selected == 0 ? 1 : 0);
        } else if (var >= 0 && kind == CHOICES)
        {
            Game.scriptVars[var] = (short) selected;
        }
        ticks = 0;
        // Unlinks itself only when on top, so closing a covered popup leaves the top one in place.
        if (game.popup == this)
        {
            game.popup = back;
        }
        if (waiter != null)
        {
            // Cleared before advanceScript so a close reached from inside that script step finds
            // no waiter and does not resume the actor twice.
            GameActor w = waiter;
            waiter = null;
            w.advanceScript();
        }
    }

    /**
     * The items a list popup shows on its current page, or null.
     */
    private Item[] list()
    {
        // Page 0 of the menu and the box is the bag itself, in its own order.
        if ((kind == MENU || kind == STORAGE) && page == 0)
        {
            return Game.inventory;
        }
        if (kind != SHOP && kind != TRADE && kind != STORAGE)
        {
            return null;
        }
        // Other lists are filtered from Game.items in its order into a fresh array on each call.
        Item[] all = Game.items;
        ObjectList found = new ObjectList();
        for (int i = 0; i < all.length; i++)
        {
            Item it = all[i];
            if (it == null)
            {
                continue;
            }
            boolean take = false;
            if (kind == STORAGE)
            {
                take = it.stored > 0;
            } else if (kind == SHOP)
            {
                // Shops sell anything priced except items of sprite stance 9, which the Item field
                // comment marks as gold.
                take = it.price > 0 && it.spriteId != 9;
            } else if (kind == TRADE)
            {
                short[] goods = (short[]) data;
                for (int j = 0; j < goods.length; j++)
                {
                    // When selling, only goods with count above 0 appear, so a sold-out item drops
                    // from the list.
                    take |= goods[j] == it.id && (buy || it.count > 0);
                }
            }
            if (take)
            {
                found.add(it);
            }
        }
        Item[] result = new Item[found.size];
        found.copyInto(result);
        return result;
    }

    private int price(Item it)
    {
        // Trade prices scale with integer division rounding down, e.g. price 25 at 50 percent
        // gives 12; shops use the price unchanged.
        return kind == TRADE ? it.price * percent / 100 : it.price;
    }

    /**
     * The rows that the popup shows, one per selectable entry for the lists.
     */
    private String[] rows()
    {
        Item[] items = list();
        if (items != null)
        {
            String[] r = new String[items.length];
            for (int i = 0; i < items.length; i++)
            {
                Item it = items[i];
                StringBuffer b = new StringBuffer().append(it.name);
                if (kind == MENU || kind == STORAGE)
                {
                    // Page 1 of storage shows the box count; E marks either equipped slot, * and #
                    // shortcut slots 0 and 1.
                    b.append(" x").append(page == 0 ? it.count : it.stored);
                    b.append(it == Game.equipped[0] || it == Game.equipped[1] ? " E" : "");
                    b.append(it.id == Game.shortcutItems[0] ? " *" : it.id == Game.shortcutItems[1] ? " #" : "");
                } else
                {
                    // Shop and trade rows show the price this popup charges or pays.
                    b.append(" ").append(price(it)).append("\u91d1");
                }
                r[i] = b.toString();
            }
            return r;
        }
        if (kind == MENU && page == 1)
        {
            String[] r = new String[Game.skills.length];
            for (int i = 0; i < r.length; i++)
            {
                Skill s = Game.skills[i];
                r[i] = new StringBuffer().append(s.name).append(" Lv").append(s.level).append(" mp").append(s.mp).toString();
            }
            return r;
        }
        if (kind == MENU && page == 2)
        {
            ObjectList found = new ObjectList();
            for (int i = 0; i < Game.quests.length; i++)
            {
                Quest q = Game.quests[i];
                // Only accepted quests are listed, so rows do not line up with Game.quests
                // indexes.
                if (q.accepted)
                {
                    found.add(q.name + (q.completed ? " \u5b8c\u6210" : ""));
                }
            }
            String[] r = new String[found.size];
            found.copyInto(r);
            return r;
        }
        if (kind == MENU)
        {
            // Page 3 is the status page; defence, crit and dodge add entries 1, 4 and 5 of
            // equipmentStats, while attack is Game.heroAttack alone.
            GameActor p = GameActor.player;
            int[] e = Game.equipmentStats();
            return new String[]{"Lv " + p.level + "  " + Game.exp + "/" + Game.expToNext, "hp " + p.hp + "/" + p.maxHp + "  mp " + p.mp + "/" + p.maxMp, "\u653b\u51fb " + Game.heroAttack + "  \u9632\u5fa1 " + (Game.baseDefense + e[1]), "\u66b4\u51fb " + (Game.baseCrit + e[4]) + "  \u95ea\u907f " + (Game.baseDodge + e[5]), "\u9b54\u529b " + Game.baseMagic + "  \u6280\u80fd\u70b9 " + Game.skillPoints};
        }
        if (kind == WORKSHOP)
        {
            Equipment w = Game.equippedWeapon();
            // One row: the equipped weapon, its level and the price of its next upgrade.
            return new String[]{w == null ? "\u6ca1\u6709\u6b66\u5668" : new StringBuffer().append(w.name).append(" +").append(w.level).append(" ").append(upgradeCost(w)).append("\u91d1").toString()};
        }
        if (kind == PROMPT)
        {
            // Two fixed rows; close turns row 0 into 1 and row 1 into 0.
            return new String[]{"\u662f", "\u5426"};
        }
        // CHOICES show their lines; other kinds have no rows, so up and down move nothing.
        return kind == CHOICES ? lines : new String[0];
    }

    private static int upgradeCost(Equipment w)
    {
        // Each level costs 100 more, e.g. a weapon at level 2 costs 300 to raise.
        return (w.level + 1) * 100;
    }

    /**
     * Up and down move, left and right turn pages, fire answers or acts, the right soft key
     * closes; * and # on a use item in the menu set the item shortcuts.
     */
    public final void handle(int keys)
    {
        // Counted before paging, so up and down move within the page showing when the key came.
        int n = rows().length;
        if ((keys & 4) != 0 && selected > 0)
        {
            selected--;
        }
        if ((keys & 8) != 0 && selected < n - 1)
        {
            selected++;
        }
        if ((keys & 3) != 0 && (kind == MENU || kind == STORAGE))
        {
            int pages = kind == MENU ? 4 : 2;
            // Left (bit 1) steps back by adding pages - 1, e.g. MENU page 0 goes to 3; right adds
            // 1; if both bits are set, left wins.
            page = (page + ((keys & 1) != 0 ? pages - 1 : 1)) % pages;
            selected = 0;
        }
        if ((keys & 64) != 0)
        {
            // The close key (bit 64) returns before any fire action pressed in the same frame.
            close();
            return;
        }
        // Rebuilt after paging so it matches the page now showing; null on pages without items.
        Item[] items = list();
        Item it = items != null && selected < items.length ? items[selected] : null;
        if ((keys & 12288) != 0 && kind == MENU && it != null && it.kind == 0)
        {
            // Bit 4096 binds the selected use item to slot 0, bit 8192 to slot 1; weapons and
            // armour cannot be bound.
            Game.shortcutItems[(keys & 4096) != 0 ? 0 : 1] = it.id;
        }
        if ((keys & 16) == 0)
        {
            // Everything below needs the fire key (bit 16).
            return;
        }
        switch (kind)
        {
            case MENU:
                // Page 0 uses the selected bag item; page 1 spends a point to raise a skill below
                // level 6, so 6 is the cap.
                if (page == 0)
                {
                    Game.useItem(it);
                } else if (page == 1 && selected < Game.skills.length && Game.skillPoints > 0 && Game.skills[selected].level < 6)
                {
                    Game.skills[selected].level++;
                    Game.skillPoints--;
                }
                break;

            case SHOP:
            case TRADE:
                if (it == null)
                {
                    break;
                }
                // Selling removes one and pays the scaled price; buying checks gold first and
                // takes it only if addItem accepts the item.
                if (kind == TRADE && !buy)
                {
                    Game.removeItem(it.id, 1);
                    Game.addGold(price(it));
                } else if (Game.gold >= price(it) && Game.addItem(it.id, 1, false))
                {
                    Game.gold -= price(it);
                }
                break;

            case STORAGE:
                if (it != null)
                {
                    // Page 0 moves one from the bag into the box, page 1 moves one back.
                    if (page == 0)
                    {
                        it.stored++;
                        Game.removeItem(it.id, 1);
                    } else
                    {
                        it.stored--;
                        Game.addItem(it.id, 1, true);
                    }
                }
                break;

            case WORKSHOP:
            {
                Equipment w = Game.equippedWeapon();
                if (w != null && Game.gold >= upgradeCost(w))
                {
                    // Gold is taken before the level rises, so the price is that of the old level.
                    Game.gold -= upgradeCost(w);
                    w.level++;
                }
                break;
            }

            case QUEST:
                // The first fire turns a quest from its talk view (page 0) to its details; the
                // second closes it.
                if (page == 0)
                {
                    page = 1;
                    break;
                }
                close();
                break;

            default:
                // Notices and answer kinds close on fire, which stores a PROMPT or CHOICES answer.
                close();
                break;
        }
        // An action can shorten the list, e.g. selling the last of an item; the selection moves to
        // the last row, or 0 when empty.
        if (selected >= rows().length)
        {
            selected = Math.max(0, rows().length - 1);
        }
    }

    public final void paint(Graphics g)
    {
        if (kind == COMBO)
        {
            // The combo counter draws only its count at the top right, with no box.
            g.setColor(0xffff00);
            g.drawString(Game.comboCount + " \u8fde\u51fb", 236, 40, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        // && binds tighter than ||, so this means TALK, CAST, or a QUEST still on page 0.
        if (kind == TALK || kind == CAST || kind == QUEST && page == 0)
        {
            if (portrait != null)
            {
                // The portrait stands at x 190 when right, else at 50.
                portrait.drawFrameIndex(g, right ? 190 : 50, 220, stance, motion, right, false);
            }
            // A quest's talk box is titled with the speaker instead of the title.
            drawBox(g, 5, 225, 230, 90, kind == QUEST ? speaker : title, lines);
            return;
        }
        if (kind == QUEST)
        {
            Quest q = (Quest) data;
            // With reward 0 the third line is null, which drawBox skips.
            drawBox(g, 10, 80, 220, 140, title, new String[]{q.name, q.text, reward > 0 ? "\u5956\u52b1 " + reward + "\u91d1" : null});
            return;
        }
        if (kind == MESSAGE || kind == SAVE || kind == BANNER)
        {
            // Banners are 30 high at their own y; other notices sit at y 35 when top, else 225.
            drawBox(g, 5, kind == BANNER ? y : top ? 35 : 225, 230, kind == BANNER ? 30 : 90, title, lines);
            return;
        }
        String[] r = rows();
        String head = kind == MENU ? PAGES[page] : kind == STORAGE ? title + (page == 0 ? " \u80cc\u5305" : " \u7bb1\u5b50") : title;
        if (kind == MENU && page == 1)
        {
            head += " " + Game.skillPoints; // the points left to spend
        }
        if (kind == PROMPT)
        {
            // A prompt draws its question first and its rows under it, at y 130 or 170.
            drawBox(g, 5, top ? 35 : 225, 230, 90, title, lines);
        }
        // For a list at y 40, (320 - 24 - 40) / 16 gives 16 rows; a bottom prompt at 170 gets 7.
        int by = kind == PROMPT ? (top ? 130 : 170) : 40;
        int shown = Math.min(r.length, (320 - 24 - by) / 16); // the rows that fit on the screen
        int first = Math.max(0, selected - shown + 1); // scrolled so the selected row is among them
        // At least one row high, so an empty list still shows its heading.
        drawBox(g, 20, by, 200, 24 + Math.max(1, shown) * 16, head, null);
        // E.g. with 16 rows shown and row 20 selected, rows 5 to 20 are drawn.
        for (int i = first; i < first + shown; i++)
        {
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString(r[i], 28, by + 20 + (i - first) * 16, Graphics.TOP | Graphics.LEFT);
        }
        if (kind != PROMPT && kind != CHOICES)
        {
            g.setColor(0xffffff);
            // Gold appears in the corner of every list except prompts and choices.
            g.drawString(Game.gold + "\u91d1", 212, by + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * A framed box with an optional title and lines wrapped to its width; null lines are skipped.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, String title, String[] lines)
    {
        g.setColor(0x102050);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        // Width and height minus one keep the border inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
        int ty = y + 3;
        if (title != null)
        {
            g.setColor(0xffff00);
            g.drawString(title, x + 6, ty, Graphics.TOP | Graphics.LEFT);
            ty += 16;
        }
        g.setColor(0xffffff);
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            String s = lines[i];
            while (s != null && s.length() > 0)
            {
                // Starting at 1 takes at least one character per pass, so the loop moves on even
                // when one character is wider than the box.
                int n = 1;
                // Grows while the first n+1 characters stay narrower than the box less 6 pixels
                // each side; lines are 15 pixels apart, the title 16.
                while (n < s.length() && Game.font.substringWidth(s, 0, n + 1) < w - 12)
                {
                    n++;
                }
                g.drawString(s.substring(0, n), x + 6, ty, Graphics.TOP | Graphics.LEFT);
                ty += 15;
                s = s.substring(n);
            }
        }
    }
}
