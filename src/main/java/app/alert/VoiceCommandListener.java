/*
 * Empty interface whose instances VoiceCommandManager keeps in its listener list.
 */
package app.alert;

public interface VoiceCommandListener
{
}
