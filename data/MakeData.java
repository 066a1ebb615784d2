/*
 * Writes the game's data into the folder named by the first argument:
 *     java data/MakeData.java src/main/resources
 * data.bin: strings, items, quests, skills. m0.bin: the town (hero, crate, people, two scene
 * triggers, two enemies, doors). m1.bin: the field (enemies, boss 11, doors, a warp). m2.bin: the
 * iso arena (bosses 32 to 34, the exit to map 5). s<N>.bin: every sprite the maps, GameActor and
 * the skills use. i<N>.png: placeholder art. The layouts are those of the design's "Data files".
 * Scripts are written as text: ops split by ';', ":name" labels the next op, "@name" is a jump
 * operand (the op run next is the labelled one), "'text" a string index and "~N" pads the op
 * with -1 to N shorts. Each script gets its end marker {-1} appended.
 */
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Builds every image and binary file the game loads and writes them into one folder, in the order
 * images, sprites, maps, data. Images are drawn on ARGB canvases and saved as i<id>.png. Small
 * helpers build int tables, which sprite() and map() write to s<id>.bin and m<id>.bin through
 * DataOutputStream, so every number is big-endian. Two static fields are shared: dir, which main
 * sets first and every writer uses, and strings, which str fills while script() compiles each map
 * script and which data() then writes at the head of data.bin. Because of that table, data() has
 * to run after maps(); otherwise it would write an empty list while the map scripts point into it.
 */
public class MakeData
{
    /**
     * Output folder; main sets it before anything is written, and open and save resolve every file
     * name against it.
     */
    static File dir;
    /**
     * String table for data.bin, where a string's index is its position here. Only str adds to it,
     * during maps(), and data() writes it in this order.
     */
    static ArrayList<String> strings = new ArrayList<>();

    public static void main(String[] args) throws Exception
    {
        // The folder argument is required; with no arguments args[0] throws before anything is
        // written.
        dir = new File(args[0]);
        // Creates the folder and any parents. Its boolean result is ignored, so an existing folder
        // is reused and its files are overwritten.
        dir.mkdirs();
        images();
        sprites();
        maps();
        // Runs last because the strings table it writes is filled only while maps() compiles the
        // scripts.
        data();
    }

    /**
     * Creates or truncates the file in dir, and each caller closes the stream itself. writeByte
     * keeps only the low 8 bits, so -1 is stored as 0xFF.
     */
    static DataOutputStream open(String name) throws Exception
    {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    // ---- images ----

    static final String GLYPHS = "0123456789CRITMS";
    // 3x5 glyphs, one octal digit a row
    static final String FONT = "75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 74447 65655 72227 72222 57755 74717";

    /**
     * Paints the rectangle pixel by pixel, from x to x + w - 1 and y to y + h - 1. Coordinates
     * outside the image make setRGB throw, so every caller keeps its boxes inside the canvas.
     */
    static void fill(BufferedImage b, int x, int y, int w, int h, int rgb)
    {
        for (int j = y; j < y + h; j++)
        {
            for (int i = x; i < x + w; i++)
            {
                // Colour 0 writes a fully transparent pixel instead of opaque black; images() uses
                // this to cut the hole in the ring. Any other colour gets alpha 0xFF.
                b.setRGB(i, j, rgb == 0 ? 0 : 0xFF000000 | rgb);
            }
        }
    }

    // a filled box with a dark edge
    static void box(BufferedImage b, int x, int y, int w, int h, int rgb)
    {
        // The edge colour halves each channel: the right shift moves each channel's low bit into
        // the channel below, and the mask drops those bits, so 0xFFE040 gives 0x7F7020. The inner
        // fill then leaves a 1-pixel edge, and with w or h under 3 none of the inner colour shows.
        fill(b, x, y, w, h, rgb >> 1 & 0x7F7F7F);
        fill(b, x + 1, y + 1, w - 2, h - 2, rgb);
    }

    /**
     * Draws s left to right. Each glyph is 3x5 cells of scale pixels, and the next glyph starts
     * 4*scale pixels on, which leaves one blank column between glyphs. At scale 2 a glyph covers
     * 6x10 pixels and advances 8.
     */
    static void text(BufferedImage b, String s, int x, int y, int scale, int rgb)
    {
        for (int k = 0; k < s.length(); k++, x += 4 * scale)
        {
            // Each FONT entry is five row digits plus a separating space, so glyph n starts at
            // character 6n. A character absent from GLYPHS gives -6, and charAt then throws.
            int g = GLYPHS.indexOf(s.charAt(k)) * 6;
            for (int r = 0; r < 5; r++)
            {
                for (int c = 0; c < 3; c++)
                {
                    // Subtraction binds before the shift and the shift before &, so this reads bit
                    // 2-c of the row digit. Column 0 takes the digit's high bit and column 2 its
                    // low bit; for example, a digit 6 (binary 110) lights columns 0 and 1.
                    if ((FONT.charAt(g + r) - '0' >> 2 - c & 1) != 0)
                    {
                        fill(b, x + c * scale, y + r * scale, scale, scale, rgb);
                    }
                }
            }
        }
    }

    static BufferedImage image(int w, int h)
    {
        // A new ARGB image starts with every pixel 0, i.e. transparent, so only the drawn areas
        // show.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void save(BufferedImage b, int id) throws Exception
    {
        // The id becomes the file name i<id>.png; sprite files list these ids in their image
        // tables.
        ImageIO.write(b, "png", new File(dir, "i" + id + ".png"));
    }

    // fighter sheet: stand (0), walk (w), attack with weapon (2w, 2w wide), lying (4w, h wide)
    static void sheet(int id, int w, int h, int rgb) throws Exception
    {
        // The width 4w + h holds three w-wide columns (stand, walk, and the left half of the
        // strike), a w-wide weapon column, then the h-wide lying pose; for 24x40 that is 136x40.
        // fighter() cuts its frames at the same offsets, so the two must change together.
        BufferedImage b = image(4 * w + h, h);
        // q = h/4 is the head height, 10 for h = 40.
        int q = h / 4;
        // A lighter tint for the heads: half the colour plus 0x808080. Halving keeps each channel
        // at or below 0x7F, so the addition never carries; 0x3060E0 gives 0x98B0F0.
        int light = (rgb >> 1 & 0x7F7F7F) + 0x808080;
        // Draws a head and a body at x = 0, w and 2w: the stand figure, the walk figure and the
        // body of the strike pose.
        for (int x = 0; x < 3 * w; x += w)
        {
            box(b, x + w / 4, 0, w / 2, q, light);
            // The walk figure's body (x == w) is 6 pixels shorter so that the two legs drawn next
            // show beneath it.
            box(b, x + 2, q, w - 4, h - q - (x == w ? 6 : 0), rgb);
        }
        // Legs of the walk figure, w/3 wide and 7 tall, one at each side of its column.
        box(b, w + 1, h - 7, w / 3, 7, rgb);
        box(b, 2 * w - 1 - w / 3, h - 7, w / 3, 7, rgb);
        // The weapon: a w-wide, 5-tall bar in the strike's right half, a third of the way down,
        // inside the 2w-wide region of fighter()'s strike frames.
        box(b, 3 * w, h / 3, w, 5, 0xE0E0E0);
        // Lying pose: a body h wide and w/2 tall on the bottom edge, matching frame 3's region at
        // (4w, h - w/2), with the light head box at its right end.
        box(b, 4 * w, h - w / 2, h, w / 2, rgb);
        box(b, 4 * w + h - q, h - w / 2, q, w / 2, light);
        save(b, id);
    }

    static void images() throws Exception
    {
        // Image 0: ten 8x12 digit cells; frame 0 of sprite 2 cuts one 8x12 cell from it.
        BufferedImage b = image(80, 12);
        for (int i = 0; i < 10; i++)
        {
            // A dark copy one pixel down and to the right is drawn first, so the white digit drawn
            // over it keeps a drop shadow.
            text(b, "" + i, i * 8 + 2, 2, 2, 0x202020);
            text(b, "" + i, i * 8 + 1, 1, 2, 0xFFFFFF);
        }
        save(b, 0);
        // Image 1: two 36x14 labels side by side, which frames 1 and 2 of sprite 2 cut at x 0 and
        // x 36.
        b = image(72, 14);
        box(b, 0, 0, 36, 14, 0xFF6000);
        text(b, "CRIT", 3, 2, 2, 0xFFFF80);
        box(b, 36, 0, 36, 14, 0x808080);
        text(b, "MISS", 39, 2, 2, 0xFFFFFF);
        save(b, 1);
        // Sheets 2 to 4 feed sprites 12, 4 and 5. The w and h passed here must equal those given
        // to fighter() there, or the frame regions would not line up with the art.
        sheet(2, 24, 40, 0x3060E0);
        sheet(3, 24, 40, 0xE03030);
        sheet(4, 28, 36, 0xC04848);
        // Boss sheets 5 to 8. sprites() repeats these widths and heights for sprites 11, 32, 33
        // and 34, so both copies must stay equal.
        int[] bw = {32, 32, 36, 40};
        int[] bh = {48, 52, 48, 52};
        int[] bc = {0x801818, 0x701030, 0x902010, 0x600808};
        for (int i = 0; i < 4; i++)
        {
            sheet(5 + i, bw[i], bh[i], bc[i]);
        }
        // Image 9, the first effect atlas: each box lies inside a region named by SPARK, RING,
        // SLASH, BALL or STAR.
        b = image(144, 32);
        box(b, 0, 0, 16, 16, 0xFFE040);
        box(b, 16, 0, 24, 24, 0xFFE040);
        // Filling with 0 clears the box's middle to transparency, which leaves the RING region a
        // hollow square frame.
        fill(b, 20, 4, 16, 16, 0);
        box(b, 40, 12, 56, 8, 0xFFF080);
        box(b, 96, 8, 8, 16, 0xFFE040);
        box(b, 104, 0, 16, 16, 0xFFF0A0);
        box(b, 120, 0, 24, 24, 0xFFE040);
        box(b, 128, 8, 8, 8, 0xFFFFFF);
        save(b, 9);
        // Image 10, the second atlas, holding the ROCK, BURST, SMOKE and GUARD regions.
        b = image(152, 48);
        box(b, 0, 0, 24, 24, 0xE0A030);
        box(b, 24, 0, 32, 32, 0xFFC020);
        box(b, 32, 8, 16, 16, 0xFF4020);
        box(b, 56, 8, 64, 24, 0xE0D080);
        box(b, 120, 0, 32, 48, 0xFFD040);
        box(b, 128, 8, 16, 32, 0xE04020);
        save(b, 10);
        // Image 11: ten coin cells 12 pixels apart, each with its own dot colour from dot; sprite
        // 24 gives each cell its own frame and stance.
        b = image(120, 12);
        int[] dot = {0xFF2020, 0x2060FF, 0xFFFFFF, 0x808080, 0x4080C0, 0x60C060, 0xC060C0, 0x00E0E0, 0xF0F0D0, 0xC08000};
        for (int k = 0; k < 10; k++)
        {
            box(b, 12 * k + 1, 1, 10, 10, 0xFFC820);
            fill(b, 12 * k + 4, 4, 4, 4, dot[k]);
        }
        save(b, 11);
        // Sheet 12 gives the people of sprite 13 their stand and walk frames.
        sheet(12, 20, 36, 0x30B040);
        // Image 13: three still pictures, cut by frames 2 to 4 of sprite 13 at (0,0,24,48),
        // (24,0,16,32) and (40,28,24,20).
        b = image(64, 48);
        box(b, 0, 0, 24, 48, 0x8B5A2B);
        box(b, 17, 24, 4, 4, 0xFFD040);
        box(b, 24, 0, 16, 32, 0x40C0FF);
        box(b, 40, 28, 24, 20, 0x909090);
        save(b, 13);
        // Image 14, the 24x24 crate picture used by sprites 14 and 0.
        b = image(24, 24);
        box(b, 0, 0, 24, 24, 0xA0522D);
        box(b, 2, 10, 20, 4, 0xD08040);
        box(b, 10, 2, 4, 20, 0xD08040);
        save(b, 14);
    }

    // ---- sprites ----

    // a frame: image, region x y w h, ox oy, body x1 y1 x2 y2, attack x1 y1 x2 y2 (missing ones 0)
    static int[] fr(int... v)
    {
        // copyOf pads with zeros up to the fixed 15 values, which is how omitted boxes become 0;
        // values past the fifteenth are dropped.
        return Arrays.copyOf(v, 15);
    }

    // an effect frame: region, ox oy, attack box (no body)
    static int[] fx(int[] r, int ox, int oy, int... atk)
    {
        // Uses image slot 0 of the sprite's image list and leaves the body box at zero.
        int[] f = fr(0, r[0], r[1], r[2], r[3], ox, oy);
        // The attack box goes to values 11 to 14; more than four values would overrun the 15-slot
        // array and throw.
        System.arraycopy(atk, 0, f, 11, atk.length);
        return f;
    }

    // a stance without motion: steps of frame, ticks
    static int[] play(int... steps)
    {
        // The five header values stay 0, so only the (frame, ticks) pairs from index 5 on differ
        // between these stances.
        int[] s = new int[5 + steps.length];
        System.arraycopy(steps, 0, s, 5, steps.length);
        return s;
    }

    /**
     * Layout of s<id>.bin: int flags; a byte count and that many image ids; a byte count of
     * frames, each a byte image slot followed by 14 shorts; a byte count of stances, each with
     * five header bytes, a byte pair count and the pairs as bytes. Counts and stance values go out
     * as single bytes, so only their low 8 bits are kept.
     */
    static void sprite(int id, int flags, int[] imgs, int[][] frames, int[]... stances) throws Exception
    {
        DataOutputStream o = open("s" + id + ".bin");
        o.writeInt(flags);
        o.writeByte(imgs.length);
        for (int i : imgs)
        {
            o.writeByte(i);
        }
        o.writeByte(frames.length);
        for (int[] f : frames)
        {
            o.writeByte(f[0]);
            for (int i = 1; i < 15; i++)
            {
                // The region, the origin offset and both boxes are written as signed shorts.
                o.writeShort(f[i]);
            }
        }
        o.writeByte(stances.length);
        for (int[] s : stances)
        {
            for (int i = 0; i < 5; i++)
            {
                o.writeByte(s[i]);
            }
            // The pair count is half the number of step values, while the loop below writes every
            // one of them. Steps must therefore come in (frame, ticks) pairs; an odd extra value
            // would be written without being counted.
            o.writeByte((s.length - 5) / 2);
            for (int i = 5; i < s.length; i++)
            {
                o.writeByte(s[i]);
            }
        }
        o.close();
    }

    /*
     * Fighter frames: 0 stand, 1 walk, 2 strike (attack in front), 3 lying, 4 hurt, 5 sweep
     * (attack both sides), 6 far strike (4w in front), 7 cast (no attack).
     */
    static int[][] fighter(int w, int h)
    {
        int a = -w / 2;
        int b = w / 2 - 2;
        return new int[][]{
                fr(0, 0, 0, w, h, a, -h, a + 2, -h, b, 0),
                fr(0, w, 0, w, h, a, -h, a + 2, -h, b, 0),
                fr(0, 2 * w, 0, 2 * w, h, a, -h, a + 2, -h, b, 0, 0, -h, w * 9 / 5, 0),
                fr(0, 4 * w, h - w / 2, h, w / 2, -h / 2, -w / 2, -h / 2, -w / 2, h / 2, 0),
                fr(0, w, 0, w, h, a, 2 - h, a + 2, -h, b, 0),
                fr(0, 2 * w, 0, 2 * w, h, a, -h, a + 2, -h, b, 0, -2 * w, -h, 2 * w, 0),
                fr(0, 2 * w, 0, 2 * w, h, a, -h, a + 2, -h, b, 0, 0, -h, 4 * w, 0),
                fr(0, 0, 0, w, h, a, -h - 4, a + 2, -h, b, 0)};
    }

    // hero stances 0 to 19, as moveTable's column 0 uses them
    static final int[][] HERO = {
            {15, 0, 0, 1, 0, 0, 4},                         // 0 idle (stops, vy 1 keeps him grounded)
            {5, 6, 0, 1, 0, 1, 3, 0, 3},                    // 1 walk, dx for left/right
            {6, 0, 3, 1, 0, 1, 3, 0, 3},                    // 2 dy for up/down
            {3, 0, 0, 0, 0, 0, 1, 2, 2, 1, 2},              // 3 chain attack 1 (state 11)
            {3, 0, 0, 0, 0, 1, 1, 2, 2, 0, 2},              // 4 chain attack 2 (state 12)
            {3, 0, 0, 0, 0, 0, 1, 5, 2, 5, 2, 0, 1},        // 5 chain attack 3, sweep (state 13)
            {3, 0, 0, 0, 0, 0, 2, 6, 2, 0, 2},              // 6 chain attack 4, far (state 14)
            {3, 0, 0, 0, 0, 5, 2, 5, 2, 0, 2},              // 7 skill state 18
            {1, -2, 0, 0, 0, 4, 3},                         // 8 flinch (state 15)
            {1, -3, 0, 0, 0, 4, 4},                         // 9 flinch (state 16)
            {13, -3, 0, -8, 2, 4, 3, 3, 30},                // 10 launched (states 3, 5)
            {13, -1, 0, -3, 2, 3, 30},                      // 11 bounce (state 4)
            {15, 0, 0, 0, 0, 3, 8},                         // 12 lying (state 7)
            {15, 0, 0, 0, 0, 4, 3},                         // 13 getting up (state 6)
            {15, 0, 0, 0, 0, 3, 15},                        // 14 dead (state 8)
            {3, 0, 0, 0, 0, 5, 3, 5, 3, 5, 3, 0, 2},        // 15 skill state 21
            {3, 0, 0, 0, 0, 0, 1, 2, 3, 0, 2},              // 16 skill state 20 (throws 28)
            {3, 0, 0, 0, 0, 6, 2, 6, 2, 0, 2},              // 17 skill state 19
            {15, 0, 0, 0, 0, 0, 4},                         // 18 spare idle
            {3, 0, 0, 0, 0, 0, 1, 0, 1, 2, 1, 6, 2, 6, 2, 0, 2}}; // 19 skill state 17

    /*
     * Enemy and boss stances 0 to 15: idle, walks (the AI sets dx and dy), four attacks, reactions.
     * vy 1 on 0 to 2 lands the actor every frame, which puts posY back on baseY after a bound
     * moved only baseY; the attacks clear vy, or they would end at once as landings.
     */
    static int[][] enemy(int speed, int[][] attacks)
    {
        // Reads exactly four attack stances into slots 3 to 6. The walk stance 1 takes speed as
        // its second header value, while the vertical walk stance 2 uses 2.
        return new int[][]{
                {15, 0, 0, 1, 0, 0, 4},
                {4, speed, 0, 1, 0, 1, 3, 0, 3},
                {4, 0, 2, 1, 0, 1, 3, 0, 3},
                attacks[0], attacks[1], attacks[2], attacks[3],
                {1, -2, 0, 0, 0, 4, 4},                     // 7 flinch (state 15)
                {1, -3, 0, 0, 0, 4, 5},                     // 8 flinch (state 16)
                {13, -3, 0, -8, 2, 4, 3, 3, 30},            // 9 launched (states 3, 17, 18)
                {13, -1, 0, -4, 2, 3, 30},                  // 10 bounce (states 4, 19)
                {13, -5, 0, -10, 2, 4, 3, 3, 30},           // 11 knocked down (state 5)
                {15, 0, 0, 0, 0, 4, 4},                     // 12 getting up (state 6)
                {15, 0, 0, 0, 0, 3, 10},                    // 13 lying (state 7)
                {15, 0, 0, 0, 0, 3, 12},                    // 14 dying (state 8)
                {15, 0, 0, 0, 0, 0, 4}};                    // 15 taunt (states 9, 10)
    }

    /**
     * Atlas regions as x, y, w, h. These five lie in image 9 and match the boxes images() draws
     * there.
     */
    static final int[] SPARK = {0, 0, 16, 16};
    static final int[] RING = {16, 0, 24, 24};
    static final int[] SLASH = {40, 0, 64, 32};
    static final int[] BALL = {104, 0, 16, 16};
    static final int[] STAR = {120, 0, 24, 24};
    /**
     * These four lie in image 10.
     */
    static final int[] ROCK = {0, 0, 24, 24};
    static final int[] BURST = {24, 0, 32, 32};
    static final int[] SMOKE = {56, 0, 64, 32};
    static final int[] GUARD = {120, 0, 32, 48};

    static void sprites() throws Exception
    {
        // A basic attack stance: stand for 3 ticks, strike frame 2 for 2, stand for 3. foe's three
        // slots reuse the same array, which works because sprite() only reads it.
        int[] hit = {15, 0, 0, 0, 0, 0, 3, 2, 2, 0, 3};
        int[][] foe = {hit, hit, hit, {15, 0, 0, 0, 0, 0, 4, 5, 2, 0, 3}};
        // Boss attacks for enemy()'s slots 3 to 6: a far strike; a cast then three sweeps; three
        // casts, a far strike and a cast; three 4-tick casts then a sweep.
        int[][] boss = {{15, 0, 0, 0, 0, 0, 3, 6, 3, 0, 3}, {15, 0, 0, 0, 0, 7, 2, 5, 3, 5, 3, 5, 3},
                {15, 0, 0, 0, 0, 7, 3, 7, 3, 7, 3, 6, 3, 7, 3}, {15, 0, 0, 0, 0, 7, 4, 7, 4, 7, 4, 5, 3}};
        // hero: 8 can be hit, 2 solid so that the crate holds him
        sprite(12, 10, new int[]{2}, fighter(24, 40), HERO);
        // Flags 12 keep the hittable 8 of the hero's 10 but not the solid 2, and add 4.
        sprite(4, 12, new int[]{3}, fighter(24, 40), enemy(4, foe));
        sprite(5, 12, new int[]{4}, fighter(28, 36), enemy(4, foe));
        // Sprite ids[i] uses sheet 5 + i with the same sizes images() gave sheets 5 to 8.
        int[] ids = {11, 32, 33, 34};
        int[] bw = {32, 32, 36, 40};
        int[] bh = {48, 52, 48, 52};
        for (int i = 0; i < 4; i++)
        {
            // Bosses walk at speed 3, where the ordinary enemies walk at 4.
            sprite(ids[i], 12, new int[]{5 + i}, fighter(bw[i], bh[i]), enemy(3, boss));
        }
        // People use only the stand and walk frames of a 20x36 fighter. Frames 2 to 4 are whole
        // pictures from image 13, each anchored at its bottom centre, for example (-12, -48) for
        // the 24x48 picture.
        int[][] people = fighter(20, 36);
        // Stance 0 stands; stance 1 shows frame 2, which door() uses; stance 2 shows frame 3, the
        // town's save point; stance 3 walks; stance 4 shows frame 4, the warp stones of both side
        // maps.
        sprite(13, 0, new int[]{12, 13}, new int[][]{people[0], people[1], fr(1, 0, 0, 24, 48, -12, -48),
                fr(1, 24, 0, 16, 32, -8, -32), fr(1, 40, 28, 24, 20, -12, -20)},
                new int[]{0, 4, 0, 0, 0, 0, 8}, play(2, 8), play(3, 8), play(1, 3, 0, 3), play(4, 8));
        // One bottom-centred 24x24 frame, shared by the solid crate 14 and by sprite 0, which
        // carries flag 1 and is what the maps place as their scene triggers.
        int[][] crate = {fr(0, 0, 0, 24, 24, -12, -24)};
        sprite(14, 2, new int[]{14}, crate, play(0, 8));
        sprite(0, 1, new int[]{14}, crate, play(0, 8));
        // Sprite 2 holds floating numbers and labels. Frame 0 is one 8x12 digit cell of image 0;
        // frames 1 and 2 are the CRIT and MISS labels, drawn 42 pixels to the right. The two
        // stances differ only in the fourth header value, -3 or -1, which the hero table's notes
        // call vy.
        sprite(2, 0, new int[]{0, 1}, new int[][]{fr(0, 0, 0, 8, 12, -4, -12), fr(1, 0, 0, 36, 14, 42, -1),
                fr(1, 36, 0, 36, 14, 42, -1)}, new int[]{4, 0, 0, -3, 0, 0, 2}, new int[]{4, 0, 0, -1, 0, 0, 2});
        // Sprite 24: frame k is coin cell k of image 11, and stance k shows only that frame, so
        // the stance chooses the coin colour.
        int[][] f = new int[10][];
        int[][] s = new int[10][];
        for (int k = 0; k < 10; k++)
        {
            f[k] = fr(0, 12 * k, 0, 12, 12, -6, -12);
            s[k] = play(k, 8);
        }
        sprite(24, 0, new int[]{11}, f, s);
        s = new int[8][];
        // All eight stances are the same array: a spark for 1 tick, then the ring for 2.
        Arrays.fill(s, play(0, 1, 1, 2));
        sprite(21, 0, new int[]{9}, new int[][]{fx(SPARK, -8, -32), fx(RING, -12, -36)}, s);
        // Sprite 19 alternates one star drawn at two heights, 64 and 72 pixels above the origin.
        sprite(19, 0, new int[]{9}, new int[][]{fx(STAR, -12, -64), fx(STAR, -12, -72)}, play(0, 3, 1, 3, 0, 3));
        // Sprite 20, the effect of skill 2. Stance 0 shows the ball moving with dx 6 and vy -6.
        // Stance 1 stays in place and shows the wider ring, whose attack box reaches 48 ahead.
        sprite(20, 0, new int[]{9}, new int[][]{fx(BALL, 4, -28, 0, -40, 24, 0), fx(RING, 8, -32, 0, -44, 48, 0)},
                new int[]{13, 6, 0, -6, 2, 0, 2}, new int[]{15, 0, 0, 0, 0, 1, 2, 1, 2});
        // Sprite 28, thrown by hero state 20. Frame 0 has no attack box, frame 1 is the flying
        // ball with a 24x30 box, and frame 2 is the ring with a 32x40 box; stance 1 moves at dx
        // 10.
        sprite(28, 0, new int[]{9}, new int[][]{fx(BALL, -8, -30), fx(BALL, -8, -30, -12, -36, 12, -6),
                fx(RING, -12, -36, -16, -40, 16, 0)},
                new int[]{3, 0, 0, 0, 0, 0, 2}, new int[]{1, 10, 0, 0, 0, 1, 2, 1, 2}, new int[]{1, 0, 0, 0, 0, 2, 2, 2, 2});
        // Sprite 37 follows the same three-stance shape with image 10's rock and burst, and it
        // flies at dx 8.
        sprite(37, 4, new int[]{10}, new int[][]{fx(ROCK, -12, -30), fx(ROCK, -12, -30, -12, -36, 12, -6),
                fx(BURST, -16, -36, -16, -40, 16, 0)},
                new int[]{3, 0, 0, 0, 0, 0, 2}, new int[]{1, 8, 0, 0, 0, 1, 2, 1, 2}, new int[]{1, 0, 0, 0, 0, 2, 2, 2, 2});
        // Effects of skills 0, 1 and 4. Sprite 38 hits 0..64 ahead; sprite 39 centres the 64-wide
        // slash with origin -32 and hits 48 to each side; sprite 40 hits 0..80 ahead.
        sprite(38, 0, new int[]{9}, new int[][]{fx(SLASH, 0, -40, 0, -40, 64, 0)}, play(0, 2, 0, 2));
        sprite(39, 0, new int[]{9}, new int[][]{fx(SLASH, -32, -40, -48, -40, 48, 0)}, play(0, 2, 0, 2, 0, 2));
        sprite(40, 0, new int[]{9}, new int[][]{fx(RING, 20, -36, 0, -44, 80, 0)}, play(0, 3, 0, 3));
        sprite(41, 0, new int[]{9}, new int[][]{fx(SPARK, -8, -24, -16, -32, 16, 0)}, play(0, 2));
        sprite(29, 4, new int[]{10}, new int[][]{fx(ROCK, -12, -24), fx(ROCK, -12, -24, -12, -24, 12, 0),
                fx(BURST, -16, -32, -20, -32, 20, 0)}, play(0, 4), play(1, 2), play(2, 2, 2, 2));
        sprite(30, 4, new int[]{10}, new int[][]{fx(GUARD, -16, -48), fx(GUARD, -16, -48, -24, -44, 24, 0)},
                play(0, 4), play(1, 2, 1, 2), play(0, 3));
        sprite(31, 4, new int[]{10}, new int[][]{fx(SMOKE, -32, -32), fx(SMOKE, -32, -32, -48, -36, 48, 0)},
                play(0, 3), play(1, 2), play(0, 3));
        // Sprites 18 and 35 differ only in timing: one burst frame shown twice, for 3 ticks each
        // or for 2.
        sprite(18, 4, new int[]{10}, new int[][]{fx(BURST, -16, -32, -16, -32, 16, 0)}, play(0, 3, 0, 3));
        sprite(35, 4, new int[]{10}, new int[][]{fx(BURST, -16, -32, -16, -32, 16, 0)}, play(0, 2, 0, 2));
        sprite(36, 4, new int[]{10}, new int[][]{fx(BURST, -16, -32), fx(BURST, -16, -32, -16, -32, 16, 0)},
                play(0, 4, 1, 2, 1, 2));
    }

    // ---- maps and scripts ----

    static int str(String s)
    {
        // A linear search for an equal string, so repeated text shares one index. New text is
        // appended and gets the next index, which stays fixed because nothing is ever removed.
        int i = strings.indexOf(s);
        if (i < 0)
        {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i;
    }

    /**
     * Compiles one script in two passes. The first splits the ops and records each label as the
     * index the next op will get; the second turns tokens into shorts, so a jump may name a label
     * defined later. The result is one short array per op, ending with {-1}.
     */
    static short[][] script(String src)
    {
        HashMap<String, Integer> labels = new HashMap<>();
        ArrayList<String[]> ops = new ArrayList<>();
        for (String op : src.split(";"))
        {
            String[] t = op.trim().split("\\s+");
            int k = 0;
            // Labels are recognised only before an op's first value; a ':' token later in an op
            // reaches parseInt and throws. A repeated label name keeps its last position.
            while (k < t.length && t[k].startsWith(":"))
            {
                labels.put(t[k++].substring(1), ops.size());
            }
            // An op holding only labels, such as a trailing ':end', adds nothing, so its label
            // points at the next op, which at the end is the end marker.
            if (k < t.length && !t[k].isEmpty())
            {
                ops.add(Arrays.copyOfRange(t, k, t.length));
            }
        }
        // Appended after the label pass, so a label at the very end resolves to this marker.
        ops.add(new String[]{"-1"});
        short[][] out = new short[ops.size()][];
        for (int i = 0; i < out.length; i++)
        {
            ArrayList<Integer> v = new ArrayList<>();
            for (String t : ops.get(i))
            {
                char c = t.charAt(0);
                if (c == '~')
                {
                    // Pads with -1 until the op holds N values, counting the op code; six values
                    // followed by '~14' get eight -1s. An op that already has N or more values is
                    // left as it is.
                    while (v.size() < Integer.parseInt(t.substring(1)))
                    {
                        v.add(-1);
                    }
                } else
                {
                    // A jump stores the label's index minus 1, so a label on op 5 writes 4, and by
                    // the header's rule op 5 is the one run next. An unknown label gives null, and
                    // unboxing it throws. Quoted text ends at whitespace, so a string cannot
                    // contain an ASCII space.
                    v.add(c == '@' ? labels.get(t.substring(1)) - 1 : c == '\'' ? str(t.substring(1)) : Integer.parseInt(t));
                }
            }
            out[i] = new short[v.size()];
            for (int j = 0; j < v.size(); j++)
            {
                // Narrowed to short; values outside -32768..32767 would wrap.
                out[i][j] = (short) (int) v.get(j);
            }
        }
        return out;
    }

    // person (sprite 13) with a touch box, in the given stance
    static int[] person(int stance, int x, int y)
    {
        // Sprite 13 with flags 0, a 28x24 touch box around its point, and no trailing values.
        return new int[]{13, stance, 0, x, y, -14, -12, 14, 12};
    }

    // a gate in the top wall: entered by walking up into it, which no knock-back does
    static int[] door(int x, int y)
    {
        // The touch box is 40 wide and runs from 20 above the point to 6 below it. Doors are
        // placed at y 131 or 101, just inside the top of their map's bounds.
        return new int[]{13, 1, 0, x, y, -20, -20, 20, 6};
    }

    // actor: sprite, stance, flags, x, ground y, touch box, frame indexes (an enemy's level first)
    static int[] actor(int... v)
    {
        // Returns the varargs array itself; values after the ninth are written as the actor's
        // trailing shorts.
        return v;
    }

    /**
     * Layout of m<id>.bin: an iso byte; tile width and height, with the height halved on iso maps;
     * columns; rows; the bounds shorts; one wall byte per cell, row by row; then the actors and
     * the scripts. Side-view maps are 40x12 cells and ignore size, while iso maps are size x size.
     */
    static void map(int id, boolean iso, int tile, int size, int[] bounds, int[] walls, int[][] actors,
                    Object... scripts) throws Exception
    {
        DataOutputStream o = open("m" + id + ".bin");
        int cols = iso ? size : 40;
        int rows = iso ? size : 12;
        o.writeByte(iso ? 1 : 0);
        o.writeShort(tile);
        o.writeShort(iso ? tile / 2 : tile);
        o.writeShort(cols);
        o.writeShort(rows);
        for (int b : bounds)
        {
            o.writeShort(b);
        }
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                // Side view: rows 0 to 4, 120 pixels at tile size 24, are wall. Iso: the outer
                // ring of cells is wall.
                boolean wall = iso ? c == 0 || r == 0 || c == cols - 1 || r == rows - 1 : r < 5;
                // walls holds inclusive rectangles col1, row1, col2, row2 and must be a multiple
                // of four long. The town's {18, 5, 19, 7} walls off columns 18-19 of rows 5-7,
                // which at tile size 24 is x 432..479 and y 120..191.
                for (int w = 0; w < walls.length; w += 4)
                {
                    wall |= c >= walls[w] && r >= walls[w + 1] && c <= walls[w + 2] && r <= walls[w + 3];
                }
                o.writeByte(wall ? 1 : 0);
            }
        }
        o.writeShort(actors.length);
        for (int i = 0; i < actors.length; i++)
        {
            int[] a = actors[i];
            // The actor's position in the list is written as its id, and the script keys in maps()
            // follow it; on map 0, for example, 12 is the door.
            o.writeShort(i);
            o.writeByte(a[0]);
            o.writeByte(a[1]);
            o.writeInt(a[2]);
            o.writeByte(10);
            // Twice the count of values after the touch box, which is their size in bytes as
            // shorts: 2 for an enemy's level, 0 for a person.
            o.writeByte(2 * (a.length - 9));
            // Writes x, ground y, the touch box and the trailing values as shorts; sprite, stance
            // and flags were written above.
            for (int k = 3; k < a.length; k++)
            {
                o.writeShort(a[k]);
            }
        }
        // scripts alternates Integer keys and script text; an odd length or a value of another
        // type throws.
        o.writeShort(scripts.length / 2);
        for (int i = 0; i < scripts.length; i += 2)
        {
            // Compiling adds the script's strings to the shared table as a side effect.
            short[][] ops = script((String) scripts[i + 1]);
            o.writeShort((Integer) scripts[i]);
            o.writeShort(ops.length);
            for (short[] op : ops)
            {
                // The op length is a single byte, so an op may hold at most 255 values.
                o.writeByte(op.length);
                for (short v : op)
                {
                    o.writeShort(v);
                }
            }
        }
        o.close();
    }

    static void maps() throws Exception
    {
        // Bounds shared by both side maps; the third value, 960, is 40 columns of 24 pixels, the
        // width of a side-view map.
        int[] band = {0, 130, 960, 280};
        // No extra wall rectangles, so the arena's only walls are its border ring.
        int[] none = {};
        /*
         * Town. typeIds: 0 hero, 1 crate, 2 guide, 3 elder (quests), 4 shop, 5 trader (buy),
         * 6 trader (sell), 7 storage, 8 smith, 9 save point, 10 healer, 11 warp stone, 12 door to
         * map 1, 13 messenger (scene A), 14 trigger of scene A, 15 trigger of scene B, 16 and 17
         * enemies. Script variables: 1 op 38, 2 choice, 3 yes/no, 4 loop, 6 scene A asked,
         * 8 scene B asked, 10 op 60, 11 mode, 12 op 39, 13 op 53, 14 op 54, 15 to 18 quest
         * checks, 20 elder's stage, 21 healer's gift given.
         */
        map(0, false, 24, 0, band, new int[]{18, 5, 19, 7}, new int[][]{
                actor(12, 0, 0, 60, 200, 0, 0, 0, 0), actor(14, 0, 0, 220, 250, 0, 0, 0, 0),
                person(0, 120, 150), person(0, 200, 150), person(0, 280, 150), person(0, 360, 150),
                person(0, 360, 260), person(0, 500, 150), person(0, 560, 150), person(2, 280, 260),
                person(0, 440, 260), person(4, 560, 260), door(930, 131),
                actor(13, 0, 0, 100, 270, 0, 0, 0, 0), actor(0, 0, 0, 10, 140, 0, 0, 0, 0),
                actor(0, 0, 0, 10, 140, 0, 0, 0, 0), actor(4, 0, 0, 800, 180, 0, 0, 0, 0, 1),
                actor(5, 0, 0, 840, 250, 0, 0, 0, 0, 1)},
                // guide: talk, tip, choices; info (subroutine), scene A or scene B on a yes
                2, "17 13 0 '\u5411\u5bfc '\u6b22\u8fce\u6765\u5230\u9752\u77f3\u9547\uff01 '\u6709\u4e8b\u5c3d\u7ba1\u95ee\u6211\u3002 ~14 0; 11 '\u63d0\u793a '\u65b9\u5411\u952e\u8d70\u52a8\uff0c5\u952e\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\u3002 0 0;"
                        + "15 '\u9547\u4e0a\u7684\u4e8b '\u4eba\u7269\u6f14\u793a '\u955c\u5934\u6f14\u793a '\u518d\u89c1 -1 -1 2; 3 2 4 0 0 0 @c1; 10 100; 4 @end;"
                        + ":c1 3 2 4 0 1 0 @c2; 13 3; 3 3 4 0 1 0 @end; 2 6 0 0 1 0; 11 -1 '\u8bf7\u770b\u90a3\u8fb9\u3002 20 1; 8 @end;"
                        + ":c2 3 2 4 0 2 0 @c3; 13 3; 3 3 4 0 1 0 @end; 2 8 0 0 1 0; 7 @end;"
                        + ":c3 11 -1 '\u4e00\u8def\u987a\u98ce\uff01 0 0; :end",
                100, "5; 43; 44; 70; 2 4 0 0 0 0; :loop 0 3; 2 4 1 0 1 0; 3 4 3 0 3 0 @loop;"
                        + "11 '\u9752\u77f3\u9547 '\u4e1c\u8fb9\u662f\u91ce\u5916\uff0c\u91ce\u5916\u518d\u5f80\u4e1c\u662f\u7ade\u6280\u573a\u3002 0 0; 25 '\u63095\u952e\u7ee7\u7eed 20 200; 1 4 1; 6; 9",
                // elder: quest 0 (clear the field), quest 1 (the letter), quest 2 (the arena)
                3, "3 20 4 0 0 0 @s1; 24 13 '\u5f88\u4e45\u4ee5\u524d\uff0c\u9b54\u7269\u5360\u636e\u4e86\u4e1c\u65b9\u7684\u7ade\u6280\u573a\u3002 '\u5982\u4eca\u5b83\u4eec\u5f00\u59cb\u4fb5\u6270\u5c0f\u9547\u3002 '\u5e74\u8f7b\u4eba\uff0c\u4f60\u613f\u610f\u5e2e\u5fd9\u5417\uff1f ~13 0 0 1;"
                        + "13 3; 3 3 4 0 1 0 @end; 18 0 100; 29 16; 2 17 0 0 -1 0; 2 18 0 0 1 0; 31 17 16 18;"
                        + "2 20 0 0 1 0; 4 @end;"
                        + ":s1 3 20 4 0 1 0 @s2; 27 0 17 1 13 '\u957f\u8001 '\u4e1c\u8fb9\u7684\u602a\u7269\u6d88\u706d\u4e86\u5417\uff1f ~16; 3 17 4 0 0 0 @end;"
                        + "53 16 17 13; 3 13 4 0 1 0 @notyet; 19 0; 2 18 0 0 1 0; 30 17 16 18; 2 20 0 0 2 0; 4 @end;"
                        + ":notyet 11 '\u957f\u8001 '\u4e1c\u8fb9\u8fd8\u6709\u602a\u7269\uff0c\u5feb\u53bb\u6d88\u706d\u5b83\u4eec\u3002 0 0; 4 @end;"
                        + ":s2 3 20 4 0 2 0 @s3; 18 1 50; 62 8 1 1; 25 '\u65b0\u4efb\u52a1\uff1a\u9001\u4fe1 30 60; 2 20 0 0 3 0; 4 @end;"
                        + ":s3 3 20 4 0 3 0 @s4; 11 '\u957f\u8001 '\u628a\u4fe1\u4ea4\u7ed9\u94c1\u5320\u5427\u3002 0 0; 4 @end;"
                        + ":s4 3 20 4 0 4 0 @s5; 18 2 300; 2 20 0 0 5 0; 4 @end;"
                        + ":s5 28 2 15; 3 15 4 0 2 0 @later; 11 '\u957f\u8001 '\u4f60\u662f\u9752\u77f3\u9547\u7684\u82f1\u96c4\uff01 0 0; 4 @end;"
                        + ":later 11 '\u957f\u8001 '\u7ade\u6280\u573a\u5728\u91ce\u5916\u7684\u4e1c\u8fb9\u3002 0 0; :end",
                4, "11 '\u5e97\u4e3b '\u6b22\u8fce\u5149\u4e34\uff01 15 0; 12",
                5, "11 '\u5546\u4eba '\u770b\u770b\u6211\u7684\u8d27\u5427\u3002 15 0; 20 0 80 60 61 1 2 3 9 10 11 20 21 30 31 40 ~43",
                6, "11 '\u5546\u4eba '\u6211\u6536\u8d2d\u8fd9\u4e9b\u4e1c\u897f\u3002 15 0; 20 1 50 1 2 3 4 5 6 7 9 10 11 12 13 20 21 22 30 31 40 46 60 61 ~43",
                7, "11 '\u4ed3\u5e93 '\u4e1c\u897f\u53ef\u4ee5\u5b58\u5728\u6211\u8fd9\u91cc\u3002 15 0; 46",
                // smith: takes the letter (quest 1), then the workshop
                8, "27 1 17 0 -1 -1 ~16; 3 17 4 0 1 0 @work; 63 8 1 1; 19 1; 2 20 0 0 4 0;"
                        + ":work 11 '\u94c1\u5320 '\u8981\u5f3a\u5316\u6b66\u5668\u5417\uff1f 0 0; 47",
                9, "11 '\u5b58\u6863\u70b9 '\u8981\u8bb0\u5f55\u8fdb\u5ea6\u5417\uff1f 15 0; 13 3; 3 3 4 0 1 0 @end; 14; :end",
                10, "71; 11 '\u533b\u5e08 '\u4f24\u5df2\u7ecf\u6cbb\u597d\u4e86\u3002 15 0; 3 21 4 0 0 0 @end; 62 60 3 1; 64 1 61 2; 69 0;"
                        + "11 '\u533b\u5e08 '\u6559\u4f60\u4e00\u62db\u56de\u65cb\u65a9\uff0c\u63090\u952e\u4f7f\u7528\u3002 0 0; 2 21 0 0 1 0; 23; :end",
                11, "11 -1 '\u4f20\u9001\u77f3\u53d1\u51fa\u5149\u8292\u3002 10 0; 50 1 1 -1 0 80 200 0",
                12, "50 1 1 1 0 90 200 0",
                // scene A: the messenger comes, a dummy is spawned and falls, the messenger leaves
                14, "36 13 6 1; 3 6 4 0 1 0 @end; 26; 32 0 0; 41 13 1; 35 13 100 270; 36 13 0 0;"
                        + "40 13 3 4 160 210 1; 34 13 0; 24 13 '\u4fe1\u4f7f '\u6025\u62a5\uff01 '\u4e1c\u8fb9\u7684\u602a\u7269\u8d8a\u6765\u8d8a\u591a\u4e86\uff01 ~13 1 0 1;"
                        + "39 13 0 12; 3 12 4 0 0 0 @turned; 36 13 0 1; :turned 37 -1 4 260 210; 38; 68 1 15 1;"
                        + "0 5; 68 1 8 1; 66 15 1; 67 16 9 1; 53 16 17 13; 54 14; 3 14 4 0 1 0 @alive;"
                        + "11 '\u4fe1\u4f7f '\u602a\u7269\u90fd\u88ab\u6d88\u706d\u4e86\uff01 0 0; 4 @after; :alive 11 '\u4fe1\u4f7f '\u4e1c\u8fb9\u7684\u602a\u7269\u8fd8\u5728\uff0c\u8bf7\u5c0f\u5fc3\u3002 0 0;"
                        + ":after 40 13 3 4 100 270 1; 36 13 6 1; 33 0; 1 4 0; 2 6 0 0 0 0; 36 14 3 1; :end",
                // scene B: banner by the way the hero came, camera to the field, shake, sound,
                // fade, mode choice, tutorial off, results screen
                15, "3 8 4 0 1 0 @end; 48; 32 0 0; 55 0; 61 1 1; 60 10; 3 10 4 0 1 0 @first;"
                        + "25 '\u6b22\u8fce\u56de\u5230\u9752\u77f3\u9547 20 40; 4 @cam; :first 25 '\u9752\u77f3\u9547 20 40; :cam 52 16 1; 0 20; 52 16 0;"
                        + "22 12; 65 3 80; 0 10; 56; 0 8; 57; 15 '\u666e\u901a\u6a21\u5f0f '\u4fee\u70bc\u6a21\u5f0f '\u7b80\u5355\u6a21\u5f0f -1 -1 -1 11;"
                        + "3 11 4 0 1 0 @o2; 58 1 0; 4 @odone; :o2 3 11 4 0 2 0 @o0; 58 0 1; 4 @odone; :o0 58 0 0;"
                        + ":odone 72; 33 0; 49; 55 1; 51; 2 8 0 0 0 0; 21; 36 15 3 1; :end");
        // field: 0 hero, 1 door to map 0, 2 door to map 2, 3 warp stone, 4 to 7 enemies, 8 boss 11
        map(1, false, 24, 0, band, new int[]{24, 5, 25, 6}, new int[][]{
                actor(12, 0, 0, 60, 200, 0, 0, 0, 0), door(40, 131), door(920, 131), person(4, 480, 160),
                actor(4, 0, 0, 400, 170, 0, 0, 0, 0, 2), actor(5, 0, 0, 460, 250, 0, 0, 0, 0, 2),
                actor(4, 0, 0, 620, 200, 0, 0, 0, 0, 3), actor(5, 0, 0, 680, 160, 0, 0, 0, 0, 3),
                actor(11, 0, 0x100, 820, 210, 0, 0, 0, 0, 3)},
                1, "50 1 1 0 1 880 200 1",
                2, "50 1 1 2 0 240 160 0",
                3, "11 -1 '\u4f20\u9001\u77f3\u53d1\u51fa\u5149\u8292\u3002 10 0; 50 1 1 1 2 60 200 0");
        // arena (iso 20x20 of 32x16): 0 hero, 1 door to map 1, 2 exit to the ending (hidden until
        // the bosses fall), 3 trigger, 4 to 6 bosses 32, 33, 34
        map(2, true, 32, 20, new int[]{150, 100, 490, 220}, none, new int[][]{
                actor(12, 0, 0, 240, 160, 0, 0, 0, 0), door(200, 101), door(440, 101),
                actor(0, 0, 0, 320, 160, 0, 0, 0, 0), actor(32, 0, 0x100, 400, 120, 0, 0, 0, 0, 4),
                actor(33, 0, 0x100, 440, 160, 0, 0, 0, 0, 4), actor(34, 0, 0x100, 400, 200, 0, 0, 0, 0, 4)},
                1, "50 1 1 1 1 880 200 1",
                2, "11 -1 '\u5149\u4e4b\u95e8\u901a\u5411\u8fdc\u65b9\u2026\u2026 20 0; 50 1 0 5 0 -1 -1 0; 45",
                3, "54 14; 3 14 4 0 1 0 @wait; 0 15; 27 2 17 0 -1 -1 ~16; 3 17 4 0 2 0 @open; 19 2;"
                        + ":open 41 2 1; 25 '\u51fa\u53e3\u51fa\u73b0\u4e86\uff01 30 60; 36 3 3 1; 4 @end; :wait 36 2 6 1; :end");
    }

    // ---- data.bin ----

    static final String[] NAMES = {
            "\u8349\u836f", "\u9762\u5305", "\u6e05\u6c34", "\u7075\u829d", "\u4eba\u53c2", "\u4ed9\u6843", "\u8702\u871c", "\u836f\u9152", "\u4e66\u4fe1",
            "\u6728\u5251", "\u94c1\u5251", "\u94a2\u5200", "\u957f\u67aa", "\u9752\u950b\u5251", "\u5f00\u5c71\u65a7", "\u9f99\u6cc9\u5251", "\u5043\u6708\u5200", "\u9738\u738b\u67aa", "\u7d2b\u7535\u5251", "\u8f69\u8f95\u5251",
            "\u5e03\u8863", "\u76ae\u7532", "\u9501\u5b50\u7532", "\u94c1\u7532", "\u94f6\u7532", "\u91d1\u7532", "\u7384\u94c1\u7532", "\u9f99\u9cde\u7532", "\u5929\u8695\u8863", "\u9e92\u9e9f\u7532",
            "\u5934\u5dfe", "\u76ae\u5e3d", "\u94c1\u76d4", "\u94f6\u76d4", "\u91d1\u76d4", "\u9f99\u76d4"};

    /**
     * Writes data.bin: the string table gathered from the scripts, then items, quests and skills,
     * each section led by a short count. Names are paired with items by list position, so both
     * lists must grow in step: 36 fixed names for items 0-35 and nine more for the entries in
     * rest.
     */
    static void data() throws Exception
    {
        ArrayList<int[]> items = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>(Arrays.asList(NAMES));
        // use items: id, kind, spriteId, price, hp, mp
        int[][] use = {{50, 0, 20}, {80, 0, 30}, {0, 20, 25}, {150, 0, 120}, {300, 50, 300}, {500, 0, 500},
                {0, 60, 80}, {100, 30, 100}, {0, 0, 0}};
        // Use items 0 to 8. Each use row reads hp, mp, price, but the record stores price, hp, mp.
        for (int i = 0; i < 9; i++)
        {
            // spriteId: item 8 gets 8, a row without hp gets 1, items 0-2 get 0 and the others 2.
            // For example, item 2 {0, 20, 25} has no hp, so it gets sprite 1, price 25 and mp 20,
            // while item 3 gets sprite 2 and price 120.
            items.add(new int[]{i, 0, i == 8 ? 8 : use[i][0] == 0 ? 1 : i < 3 ? 0 : 2, use[i][2], use[i][0], use[i][1]});
        }
        // equipment: id, kind, spriteId, price, attack, defense, hp, mp, crit, dodge
        for (int i = 0; i < 11; i++)
        {
            // Ids 9-19, kind 1: price 60 + 80i, attack 8 + 6i, crit 5 + 2i. The last, id 19, costs
            // 860 with attack 68 and crit 25.
            items.add(new int[]{9 + i, 1, 3, 60 + 80 * i, 8 + 6 * i, 0, 0, 0, 5 + 2 * i, 0});
        }
        for (int i = 0; i < 10; i++)
        {
            // Ids 20-29, kind 2, sprite 4: price 50 + 70i, defense 4 + 3i, hp 20 + 15i. Id 29 gets
            // 680, 31 and 155.
            items.add(new int[]{20 + i, 2, 4, 50 + 70 * i, 0, 4 + 3 * i, 20 + 15 * i, 0, 0, 0});
        }
        for (int i = 0; i < 6; i++)
        {
            // Ids 30-35, kind 2, sprite 5, with mp 10 + 10i and dodge 5 + i. Id 35 has price 340,
            // defense 12, mp 60 and dodge 10.
            items.add(new int[]{30 + i, 2, 5, 40 + 60 * i, 0, 2 + 2 * i, 0, 10 + 10 * i, 0, 5 + i});
        }
        // More items, with ids that skip values. The kind-0 rows carry the six use fields and the
        // others the ten equipment fields.
        int[][] rest = {{40, 2, 6, 300, 0, 0, 0, 0, 20, 20}, {46, 2, 6, 400, 0, 0, 50, 50, 0, 0},
                {52, 1, 7, 2000, 90, 0, 0, 0, 30, 0}, {55, 2, 7, 2500, 0, 50, 200, 0, 0, 0},
                {56, 1, 7, 3000, 120, 0, 0, 0, 40, 0}, {59, 2, 7, 2200, 0, 30, 0, 100, 0, 30},
                {60, 0, 0, 50, 200, 0}, {61, 0, 1, 60, 0, 100}, {66, 0, 9, 0, 0, 0}};
        items.addAll(Arrays.asList(rest));
        // Names for the nine rest entries, in the same order.
        names.addAll(Arrays.asList("\u62a4\u8eab\u7b26", "\u7389\u4f69", "\u7834\u519b\u5200", "\u5929\u7f61\u7532", "\u65ad\u5cb3\u795e\u5175", "\u51e4\u7fbd\u51a0", "\u91d1\u521b\u836f", "\u56de\u795e\u4e39", "\u91d1\u5e01"));
        DataOutputStream o = open("data.bin");
        // Written here, after maps() has filled the table. writeUTF prefixes each string with a
        // two-byte length, so one string may take at most 65535 encoded bytes.
        o.writeShort(strings.size());
        for (String s : strings)
        {
            o.writeUTF(s);
        }
        o.writeShort(items.size());
        for (int i = 0; i < items.size(); i++)
        {
            int[] it = items.get(i);
            // Kind comes before the id. In every record built here, kind 0 has three shorts after
            // spriteId and kinds 1 and 2 have seven, so a reader can size a record from its kind.
            o.writeByte(it[1]);
            o.writeShort(it[0]);
            o.writeUTF(names.get(i));
            o.writeByte(it[2]);
            for (int k = 3; k < it.length; k++)
            {
                o.writeShort(it[k]);
            }
        }
        String[] quests = {"\u6e05\u9664\u91ce\u602a", "\u6d88\u706d\u9752\u77f3\u9547\u4e1c\u8fb9\u91ce\u5916\u7684\u4e24\u53ea\u602a\u7269\u3002", "\u9001\u4fe1", "\u628a\u957f\u8001\u7684\u4fe1\u4ea4\u7ed9\u94c1\u5320\u3002",
                "\u7ade\u6280\u573a", "\u6253\u8d25\u7ade\u6280\u573a\u91cc\u7684\u4e09\u4e2a\u9996\u9886\u3002"};
        // Rewards of 100, 50 and 300, the same amounts that follow op 18 in the elder's script.
        int[] reward = {100, 50, 300};
        // The counts of 3 quests and 5 skills are literals and must match the arrays they
        // describe.
        o.writeShort(3);
        for (int i = 0; i < 3; i++)
        {
            o.writeShort(i);
            o.writeUTF(quests[2 * i]);
            o.writeUTF(quests[2 * i + 1]);
            o.writeShort(reward[i]);
        }
        // skills: name, hero state, effect sprite (-1: none; state 20 throws 28 itself), mp
        String[] skills = {"\u56de\u65cb\u65a9", "\u65cb\u98ce\u5251", "\u7834\u7a7a\u51fb", "\u5251\u6c14", "\u4e07\u5251\u8bc0"};
        int[] sprite = {38, 39, 20, -1, 40};
        o.writeShort(5);
        for (int i = 0; i < 5; i++)
        {
            o.writeUTF(skills[i]);
            // Hero state 17 + i, so skills 0-4 run states 17-21, which the HERO table's stances
            // 19, 7, 17, 16 and 15 serve.
            o.writeByte(17 + i);
            // Skill 3's -1 is written as the byte 0xFF.
            o.writeByte(sprite[i]);
            // MP cost is 10 + 5i, plus 10 for the last skill: 10, 15, 20, 25 and 40.
            o.writeShort(10 + 5 * i + (i == 4 ? 10 : 0));
        }
        o.close();
    }
}
