/*
 * Receives start, update and stop notifications, each tagged with an integer event.
 */
package app.listeners;

public interface EventCallback {
    void onStart( int event );
    void onUpdate( int event, float f, int v );
    void onStop( int event );
}
