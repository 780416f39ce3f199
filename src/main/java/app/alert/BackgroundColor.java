/*
 * Three background colors, each carrying a private integer code 0 to 2.
 */
package app.alert;

public enum BackgroundColor {
	GREEN(0),
	BLUE(1),
	GRAY(2);
	
	private final int value;
	
	private BackgroundColor(int value)
	{
		this.value = value;
	}
}
