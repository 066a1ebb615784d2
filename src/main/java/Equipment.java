/**
 * A weapon or armour: stats are attack, defense, hp, mp, crit, dodge; the workshop raises level.
 */
public final class Equipment extends Item
{
    public int[] stats = new int[6];
    public int level;

    /**
     * Bonus grows by 10 per workshop level, so level 3 gives 30.
     */
    public final int extraDamage()
    {
        return level * 10;
    }
}
