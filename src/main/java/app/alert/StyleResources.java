/*
 * Nine named integer values in public static, non-final fields on an abstract class; values rise
 * down the list with gaps.
 */
package app.alert;

public abstract class StyleResources {
    public static int AppTheme = 2131755013;
    public static int ContactListView = 2131755170;
    public static int addressButton = 2131755360;
    public static int addressDetail = 2131755361;
    public static int addressHeader = 2131755362;
    public static int contactNameTitle = 2131755363;
    public static int listViewActivatedStyle = 2131755364;
    public static int quickContactBadgeStyle = 2131755365;
    public static int searchTextHiglight = 2131755366;
}
