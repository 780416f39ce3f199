/*
 * Receives active or inactive as a thumbnail load succeeds or fails.
 */
package app.alert;

public interface StateListener
{
    void setActive(boolean active);
}
