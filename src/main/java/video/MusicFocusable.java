/*
 * Declares two callbacks, one for gaining audio focus and one for losing it with a canDuck flag.
 */
package video;

public interface MusicFocusable
{
	void onGainedAudioFocus();
	void onLostAudioFocus(boolean canDuck);
}
