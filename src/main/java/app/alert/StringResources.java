/*
 * Holds a flat table of named integer values in public static fields that are not final, so a read
 * returns whatever was last assigned and other code can change it. The class is abstract, so it
 * can't be instantiated directly, and it carries only data. The values rise down the list but skip
 * some numbers, so a value can't be worked out from its position and has to be read by name.
 */
package app.alert;

public abstract class StringResources {
    public static int address_button_description = 2131689499;
    public static int alert = 2131689500;
    public static int alertsound = 2131689501;
    public static int alphabet = 2131689502;
    public static int app_name = 2131689504;
    public static int cblue = 2131689505;
    public static int cgray = 2131689506;
    public static int cgreen = 2131689507;
    public static int contacts_list_search_results_title = 2131689508;
    public static int cred = 2131689509;
    public static int cyellow = 2131689510;
    public static int devadmindesc = 2131689511;
    public static int imageview_description = 2131689512;
    public static int menu_search = 2131689513;
    public static int no_address = 2131689514;
    public static int no_contact_selected = 2131689515;
    public static int no_contacts = 2131689516;
    public static int no_images = 2131689517;
    public static int overlaydesc = 2131689518;
    public static int prefExplainAlertColorSilent = 2131689519;
    public static int prefExplainSilentMode = 2131689520;
    public static int prefTitleAlertColorSilent = 2131689521;
    public static int prefTitleSilentMode = 2131689522;
    public static int prefdoubletap = 2131689523;
    public static int removefree_text = 2131689524;
    public static int search_hint = 2131689525;
    public static int search_match_other = 2131689526;
    public static int setwallpaper_text = 2131689528;
    public static int speed = 2131689529;
    public static int summary_alertsound = 2131689531;
    public static int summary_doubletap = 2131689532;
    public static int whatsapp_notification_marker = 2131689533;
    public static int whatsnew_text = 2131689534;
}
