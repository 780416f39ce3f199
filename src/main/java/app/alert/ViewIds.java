/*
 * Holds named integer constants as mutable public static fields, as DrawableIds does. Field order
 * does not follow the values: menu_delete, menu_search and pbRecordingAmp are each smaller than
 * the field listed just before them.
 */
package app.alert;

public abstract class ViewIds {
	public static int buttonStartRecord = 2131296322;
	public static int buttonTest = 2131296323;
	public static int contact_list = 2131296329;
	public static int degree = 2131296336;
	public static int gridView = 2131296345;
	public static int gridimage = 2131296346;
	public static int menu_add_image = 2131296360;
	public static int menu_unselect_all = 2131296363;
	public static int menu_delete = 2131296361;
	public static int minutes = 2131296366;
	public static int menu_search = 2131296362;
	public static int none = 2131296369;
	public static int percent = 2131296378;  
	public static int pbRecordingAmp = 2131296377;
	public static int timeshort = 2131296430;
	public static int tvDetailExplain = 2131296436;
	public static int tvRecordStatus = 2131296437;
	public static int tvTitleExplain = 2131296438;
}
