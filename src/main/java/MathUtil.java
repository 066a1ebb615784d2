/**
 * Computes distances with integer arithmetic only, a bit-by-bit square root trying each power of
 * four downward, e.g. dx 3, dy 4: n 25 gives 5.
 */
public final class MathUtil
{
    /**
     * Integer square root of dx * dx + dy * dy, rounded down.
     */
    public static int distance(int dx, int dy)
    {
        int n = dx * dx + dy * dy;
        int r = 0;
        int bit = 1 << 30;
        while (bit > n)
        {
            bit >>= 2;
        }
        while (bit != 0)
        {
            if (n >= r + bit)
            {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else
            {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }
}
