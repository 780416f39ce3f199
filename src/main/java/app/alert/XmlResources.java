/*
 * Five named integers in public static non-final fields, consecutive in listed order.
 */
package app.alert;

public abstract class XmlResources {
    public static int device_admin_perms = 2131886080;
    public static int overlay_layout = 2131886081;
    public static int preferences = 2131886082;
    public static int redalert = 2131886083;
    public static int searchable_contacts = 2131886084;
}
