/*
 * Holds integer identifiers as public static non-final fields, listed in ascending value order,
 * for other code to read by name.
 */
package app.resourceids;

public abstract class Bool {
    public static int bool7f060023 = 2131099683;
    public static int bool7f060024 = 2131099684;
    public static int bool7f060031 = 2131099697;
    public static int bool7f060032 = 2131099698;
    public static int bool7f060033 = 2131099699;
    public static int bool7f060034 = 2131099700;
    public static int bool7f060035 = 2131099701;
    public static int bool7f060036 = 2131099702;
}
