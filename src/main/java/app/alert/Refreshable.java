/*
 * Declares one no-argument callback, onUpdate, for implementing classes to supply.
 */
package app.alert;

public abstract interface Refreshable
{
  public abstract void onUpdate();
}
