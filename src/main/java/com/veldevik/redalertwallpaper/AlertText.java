/*
 * Bare holder grouping three package-visible strings, label, value and detail, with no behavior.
 */
package com.veldevik.redalertwallpaper;

public class AlertText {
	String label;
	String value;
	String detail;
}
