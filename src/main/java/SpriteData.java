import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite definition read from /s<N>.bin: frames with their image regions and boxes, and
 * stances (an action row of five bytes and a list of frame and tick steps).
 */
public final class SpriteData
{
    public int flags;
    public int[] imageIds;
    public byte[] actionData;
    // per frame: image, x, y, w, h, ox, oy, four body edges, four attack edges
    private short[][] frames;
    // per stance: frame and ticks pairs
    private byte[][] steps;

    public SpriteData(DataInputStream in) throws Exception
    {
        flags = in.readInt();
        imageIds = new int[in.readByte()];
        for (int i = 0; i < imageIds.length; i++)
        {
            imageIds[i] = in.readUnsignedByte();
        }
        // Each frame has 15 values: column 0 is read as one signed byte, the other fourteen as
        // shorts, in file order.
        frames = new short[in.readByte()][15];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i][0] = in.readByte();
            for (int j = 1; j < 15; j++)
            {
                frames[i][j] = in.readShort();
            }
        }
        // Stance count; each stance puts five bytes into actionData at offset i * 5, in the same
        // order as steps.
        int n = in.readByte();
        actionData = new byte[n * 5];
        steps = new byte[n][];
        for (int i = 0; i < n; i++)
        {
            in.readFully(actionData, i * 5, 5);
            // Each step takes two bytes, frame then ticks; a negative count read here throws.
            steps[i] = new byte[in.readByte() * 2];
            in.readFully(steps[i]);
        }
    }

    public final int frameIndex(int stance, int step)
    {
        // Even bytes hold frame indexes; step must be below the stance's step count.
        return steps[stance][step * 2];
    }

    /**
     * frameState is frame, stance, step, tick. Returns true on the frame a looping stance wraps,
     * and from its end on for a stance that stops on its last step.
     */
    public final boolean animate(int[] frameState, boolean keepFrame)
    {
        byte[] s = steps[frameState[1]];
        int n = s.length / 2;
        // A stance already run past its end stays there and returns true on every call.
        if (frameState[2] >= n)
        {
            return true;
        }
        // The odd byte is the step's tick count; 0 or 1 advances the step on every call.
        if (++frameState[3] >= s[frameState[2] * 2 + 1])
        {
            frameState[3] = 0;
            if (++frameState[2] >= n)
            {
                // keepFrame false leaves step at n, so the last frame stays and later calls return
                // true; true wraps to step 0.
                if (!keepFrame)
                {
                    return true;
                }
                frameState[2] = 0;
                frameState[0] = s[0];
                return true;
            }
            frameState[0] = s[frameState[2] * 2];
        }
        return false;
    }

    public final int attackEdge(int frame, int edge, boolean mirrored)
    {
        return edge(frame, 11, edge, mirrored);
    }

    public final int bodyEdge(int frame, int edge, boolean mirrored)
    {
        return edge(frame, 7, edge, mirrored);
    }

    private int edge(int frame, int base, int edge, boolean mirrored)
    {
        // Mirroring swaps and negates the horizontal pair: left 5 and right 20 become left -20 and
        // right -5. Odd edges are kept.
        if (mirrored && (edge & 1) == 0)
        {
            return -frames[frame][base + 2 - edge];
        }
        return frames[frame][base + edge];
    }

    public final void draw(Graphics g, GameActor actor, int x, int y, int frame, boolean hFlip, boolean vFlip)
    {
        short[] f = frames[frame];
        int transform = hFlip ? (vFlip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (vFlip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        // A flip mirrors the region about x: ox 3 with width 10 becomes -13, drawn over x - 13 to
        // x - 3.
        int ox = hFlip ? -f[5] - f[3] : f[5];
        int oy = vFlip ? -f[6] - f[4] : f[6];
        // f[0] is a slot in the actor's frameIds, not an image id.
        g.drawRegion(Game.images[actor.frameIds[f[0]]], f[1], f[2], f[3], f[4], transform, x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
    }
}
