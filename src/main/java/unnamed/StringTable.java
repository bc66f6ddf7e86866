package unnamed;

/**
 * Table of hidden strings. No accessor in the project is known to hold these values, so each
 * returns null; the values stay hidden.
 */
public class StringTable
{
    public static String settingKey()
    {
        return null;
    }

    public static String digestAlgorithm()
    {
        return null;
    }

    public static String permissionName()
    {
        return null;
    }
}
