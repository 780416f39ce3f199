/*
 * Holds fixed integer identifiers as public static fields, one per name, for other code to read.
 */
package app.alert;

public abstract class LayoutIds {
    public static int activity_main = 2131492892;
    public static int contact_list_fragment = 2131492893;
    public static int contact_list_item = 2131492894;
    public static int imageselect_activity = 2131492896;
    public static int imageselect_grid = 2131492897;
    public static int voicecommand = 2131492908;
}
