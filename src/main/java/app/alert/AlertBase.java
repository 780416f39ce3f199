/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.alert;

public abstract class AlertBase {

}
