package utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that cross-fades from the image it shows to the next one.
 */
public class FadeView extends ImageView {
    /**
     * Each cross-fade lasts one second unless changed.
     */
    private int fadeDelay = 1000;

    public FadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The length of each cross-fade in milliseconds.
     */
    public void setFadeDelay(int fadeDelay) {
        this.fadeDelay = fadeDelay;
    }

    /**
     * A null drawable leaves the current image in place.
     */
    public void ShowImage(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        Drawable previous = getDrawable();
        // Fading from the last fade's end image keeps the drawables from nesting.
        if (previous instanceof TransitionDrawable) {
            previous = ((TransitionDrawable) previous).getDrawable(1);
        }
        // With nothing shown yet, the image appears without a fade.
        if (previous == null) {
            setImageDrawable(drawable);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{previous, drawable});
        // The old image fades out as the new one fades in, so transparent parts don't show both.
        transition.setCrossFadeEnabled(true);
        setImageDrawable(transition);
        transition.startTransition(fadeDelay);
    }
}
