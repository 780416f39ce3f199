/*
 * Three ordered alert levels, GREEN to RED, exposing codes 0 to 2.
 */
package app.alert;

public enum AlertLevel {
	GREEN(0),
	YELLOW(1),
	RED(2);
	
	private final int value;
	
	private AlertLevel(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
}
