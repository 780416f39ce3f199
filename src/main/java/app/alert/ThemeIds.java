/*
 * Holds integer identifiers as public static fields, one per name, read by other code.
 */
package app.alert;

public abstract class ThemeIds {
    public static int classic = 2131623936;
    public static int error = 2131623937;
    public static int voicestart = 2131623938;
    public static int voyagerredalert = 2131623939;
    public static int yellowalert = 2131623940;
}
