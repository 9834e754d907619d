/*
 * Draws a bottom bar of playback controls for a MediaPlayerControl and keeps it in step with
 * playback. show() attaches the bar to the anchor, refreshes every control from the player and
 * restarts two chains on one Handler: progressRunnable, which reposts itself every 500 ms, and
 * hideRunnable, due 3000 ms later. hide() cancels both and detaches the bar. Starting a drag on
 * the seek bar also cancels both, so the bar neither hides nor moves until the drag ends and
 * show() runs again. setMediaPlayer must come before show() or any click, since each of these
 * reads the player.
 */
package video;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrivik.R;

import java.util.Locale;

/**
 * Media controls laid over the bottom of an anchor view: play/pause, the current time, a seek bar,
 * the duration and a fullscreen toggle. Each show() keeps them up for three more seconds.
 */
public class VideoControllerView extends LinearLayout {
    private static final int TIMEOUT = 3000;
    private static final int PROGRESS_INTERVAL = 500;

    /**
     * Bound to the looper of the thread that builds the view; both runnables are posted to it.
     */
    private final Handler handler = new Handler();
    private MediaPlayerControl player;
    private ViewGroup anchor;
    private ImageButton pauseButton;
    private TextView currentTime;
    private SeekBar progress;
    private TextView endTime;
    private Button fullScreenButton;

    private final Runnable hideRunnable = new Runnable() {
        public void run() {
            hide();
        }
    };

    /**
     * Refreshes once and then reposts itself, so a single run starts a 500 ms chain that goes on
     * until removeCallbacks ends it.
     */
    private final Runnable progressRunnable = new Runnable() {
        public void run() {
            updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xcc000000);

        pauseButton = new ImageButton(context);
        pauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                show();
            }
        });

        progress = new SeekBar(context);
        // The bar counts in thousandths of the duration rather than in milliseconds, so its scale
        // stays the same for any clip length.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stays up, unchanged by playback, while the user drags.
                handler.removeCallbacks(hideRunnable);
                handler.removeCallbacks(progressRunnable);
            }

            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    // The long cast keeps the product from overflowing int. With a 60000 ms clip
                    // and the thumb at 250, 60000 * 250 / 1000 = 15000 ms, shown as 0:15. Every
                    // user-made change seeks at once.
                    int position = (int) ((long) player.getDuration() * value / 1000);
                    player.seekTo(position);
                    currentTime.setText(time(position));
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                show();
            }
        });

        fullScreenButton = new Button(context);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The player moves the video and builds a new controller for its new place.
                hide();
                player.toggleFullScreen();
            }
        });

        currentTime = timeView(context);
        endTime = timeView(context);
        addView(pauseButton);
        addView(currentTime);
        // A width of zero with weight 1 lets the seek bar take whatever width the buttons and
        // times leave.
        addView(progress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(endTime);
        addView(fullScreenButton);
    }

    private TextView timeView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(8, 0, 8, 0);
        return view;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * A null anchor shows nothing until another one is set.
     */
    public void setAnchorView(ViewGroup view) {
        hide();
        anchor = view;
    }

    public void show() {
        // The bar is attached only once, so a later show() while it is up only refreshes it. The
        // anchor's child params are a FrameLayout's, which pin the bar to the bottom edge.
        if (getParent() == null && anchor != null) {
            anchor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        pauseButton.setEnabled(player.canPause());
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        progress.setEnabled(player.canSeekBackward() || player.canSeekForward());
        fullScreenButton.setText(player.isFullScreen() ? R.string.video_exit_full_screen : R.string.video_full_screen);
        // Removing first keeps a single repost chain; without it, each show() would start one more
        // chain updating every 500 ms.
        handler.removeCallbacks(progressRunnable);
        progressRunnable.run();
        // Restarting the timer is what makes each show() keep the bar up for 3000 ms from now.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, TIMEOUT);
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(progressRunnable);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void updateProgress() {
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A duration of zero would divide by zero, so the bar keeps its old value; a position of
        // 30000 out of 60000 ms sets it to 500.
        if (duration > 0) {
            progress.setProgress((int) (1000L * position / duration));
        }
        // The buffer figure is read as a percent: 40 becomes 400 on the bar's scale of 1000.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        currentTime.setText(time(position));
        endTime.setText(time(duration));
    }

    private static String time(int millis) {
        // Truncates to whole seconds: 3725000 ms gives 3725 s, printed as 1:02:05. 65000 ms prints
        // as 1:05, since hours appear only from 3600 s up.
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on the bar keeps it up and does not reach the video below.
        show();
        return true;
    }

    /**
     * The player is reached only through these calls; times are in milliseconds, as time() and the
     * seek arithmetic assume.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
