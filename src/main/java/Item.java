/**
 * One entry of Game.items. kind 0 is a use item (hp and mp restored), 1 a weapon, 2 armour.
 */
public class Item
{
    public int id;
    public String name;
    public int spriteId; // stance of pickup sprite 24; 9 is gold
    public int kind;
    public int price;
    public int hp;
    public int mp;
    /**
     * Use and sale take from this count; the storage popup moves units between it and stored.
     */
    public int count; // how many the bag holds
    /**
     * The storage popup lists every item with stored above zero on its box page.
     */
    public int stored; // how many the storage box holds
}
