/*
 * Holds integer identifiers as public static fields, one per name.
 */
package app.alert;

public abstract class MenuIds {
    public static int contact_list_menu = 2131558400;
    public static int imageselect_contextmenu = 2131558401;
    public static int imageselect_menu = 2131558402;
}
