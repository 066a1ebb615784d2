/**
 * A hero skill: the hero state it plays (17 to 21), its effect sprite or -1, its mp cost, its
 * level (0 not learned) and the key bit it answers.
 */
public final class Skill
{
    public String name;
    public int state;
    public int sprite;
    public int mp;
    public int level;
    /**
     * Holds the bit itself (the tests see 2048 and 128), not its position.
     */
    public int key;
}
