/**
 * A growable list with a public size, as GameActor uses it for hit lists, boss lists and lines.
 */
public final class ObjectList
{
    public int size;
    private Object[] data = new Object[8];

    public final void add(Object o)
    {
        if (size == data.length)
        {
            // Doubles the array when full, so the 8 starting slots become 16 on the ninth add.
            Object[] grown = new Object[size * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = o;
    }

    public final Object elementAt(int i)
    {
        return data[i];
    }

    public final int indexOf(Object o)
    {
        for (int i = 0; i < size; i++)
        {
            // Compares by identity, not equals, so an equal but distinct object gives -1.
            if (data[i] == o)
            {
                return i;
            }
        }
        return -1;
    }

    public final void clear()
    {
        for (int i = 0; i < size; i++)
        {
            // Nulls the used slots so no references stay behind; the array keeps its grown length.
            data[i] = null;
        }
        size = 0;
    }

    public final void copyInto(Object[] target)
    {
        // Copies only the first size entries; target must be at least size long.
        System.arraycopy(data, 0, target, 0, size);
    }
}
