/**
 * Holds one quest's id, texts, reward and four progress flags as public fields.
 */
public final class Quest
{
    public int id;
    public String name;
    public String text;
    public int reward;
    public boolean accepted;
    public boolean completed;
    public boolean turnedIn;
    public boolean tracked;
}
