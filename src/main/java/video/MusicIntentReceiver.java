/*
 * Turns system audio broadcasts into the app's own action broadcasts. A noisy-audio event shows a
 * short toast and becomes a pause request, and media-button presses become play, pause, toggle,
 * stop or skip requests. It keeps no state, and each received intent is answered only by sending a
 * new broadcast through the given context.
 */
package video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 音乐控制广播接收器
 */

public class MusicIntentReceiver extends BroadcastReceiver
{
    /**
     * A listener must register for these exact action strings to receive the requests sent below.
     */
    public static final String SERVICE_PLAY = "com.calrivik.intent.action.PLAY";
    public static final String SERVICE_PAUSE = "com.calrivik.intent.action.PAUSE";
    public static final String SERVICE_TOGGLE = "com.calrivik.intent.action.TOGGLE";
    public static final String SERVICE_STOP = "com.calrivik.intent.action.STOP";
    public static final String SERVICE_SKIP = "com.calrivik.intent.action.SKIP";

    /**
     * 接受音乐广播
     * @param context 上下文
     * @param intent 意图
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The audio output is about to become noisy, for example when headphones are unplugged, so
        // playback is asked to pause.
        if (intent.getAction().equals(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(context, "Headphones disconnected.",
                    Toast.LENGTH_SHORT).show();
            // broadcast a request to pause the audio
            Intent pauseIntent = new Intent(SERVICE_PAUSE);
            // Sending a broadcast rather than making a direct call lets any receiver registered
            // for SERVICE_PAUSE handle the request.
            context.sendBroadcast(pauseIntent);

        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // The pressed key arrives in the intent extras under EXTRA_KEY_EVENT.
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(
                    Intent.EXTRA_KEY_EVENT);
            // One button press delivers both a down event and an up event, so acting only on
            // ACTION_DOWN keeps a single press from firing twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            // Key codes not listed here match no case and send nothing.
            switch (keyEvent.getKeyCode()) {
                // the headset hook toggles, as play/pause does
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Intent toggleIntent = new Intent(SERVICE_TOGGLE);
                    context.sendBroadcast(toggleIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Intent stopIntent = new Intent(SERVICE_STOP);
                    context.sendBroadcast(stopIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Intent skipIntent = new Intent(SERVICE_SKIP);
                    context.sendBroadcast(skipIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Intent playIntent = new Intent(SERVICE_PLAY);
                    context.sendBroadcast(playIntent);
                    break;
                // This reuses the SERVICE_PAUSE action from the noisy-audio branch, so both paths
                // reach the same handler.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Intent mediaPauseIntent = new Intent(SERVICE_PAUSE);
                    context.sendBroadcast(mediaPauseIntent);
                    break;
            }
        }
    }
}
