/*
 * Holds named integer constants as public static fields of an abstract class, so they are read by
 * name and never through an instance. The fields are not final, so any code can reassign one, and
 * every reader in the process then sees the new value.
 */
package app.alert;

public abstract class DrawableIds {
	   public static int grid_selector = 2131230807;
	   public static int ic_action_search = 2131230808;
	   public static int ic_contact_picture_180_holo_dark = 2131230809;
	   public static int ic_contact_picture_holo_dark = 2131230810;
	   public static int ic_launcher = 2131230811;
	   public static int ic_menu_add = 2131230812;
	   public static int ic_menu_clear_playlist = 2131230813;
	   public static int ic_menu_delete = 2131230814;
	   public static int icon = 2131230815;
	   /**
	    * The values skip from 2131230815 to 2131230824 and from 2131230827 to 2131230830, so the
	    * numbers in those gaps have no name here.
	    */
	   public static int notification_item_background_color = 2131230824;
	   public static int notification_item_background_color_pressed = 2131230825;
	   public static int notification_template_icon_bg = 2131230826;
	   public static int notification_template_icon_low_bg = 2131230827;
	   public static int quickcontact_badge_small = 2131230830;
	   public static int quickcontact_badge_small_pressed = 2131230831;
	   public static int quickcontact_badge_small_unpressed = 2131230832;
	   public static int recordbar = 2131230833;
	   public static int redalert_tn = 2131230834;
	   public static int safe_mode_background = 2131230835;
	   public static int screen_background_dark = 2131230836;
	   public static int screen_background_dark_transparent = 2131230837;
	   public static int screen_background_holo_dark = 2131230838;
	   public static int screen_background_holo_light = 2131230839;
	   public static int screen_background_light = 2131230840;
	   public static int screen_background_light_transparent = 2131230841;
	   public static int search_bar_default_color = 2131230842;
	   public static int selected_day_background = 2131230843;
	   public static int status_bar_closed_default_background = 2131230844;
	   public static int status_bar_opened_default_background = 2131230845;
	}
