/*
 * Plain data holder pairing a key string and a value string with a selected flag.
 */
package unnamed;

public class ConfigEntry
{
    public String key;
    public String value;
    public boolean selected;
}
