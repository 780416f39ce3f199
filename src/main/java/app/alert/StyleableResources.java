/*
 * Index fields 0 to 5 point into the six-element array in listed order;
 * SeekBarPreference[SeekBarPreference_min] reads element 3.
 */
package app.alert;

public abstract class StyleableResources {
    public static int SeekBarPreference_exponential = 0;
    public static int SeekBarPreference_formatfortext = 1;
    public static int SeekBarPreference_ischild = 2;
    public static int SeekBarPreference_min = 3;
    public static int SeekBarPreference_unit = 4;
    public static int SeekBarPreference_zeroisoff = 5;
    public static int[] SeekBarPreference = {2130968704, 2130968718, 2130968733, 2130968759, 2130968857, 2130968870};
}
