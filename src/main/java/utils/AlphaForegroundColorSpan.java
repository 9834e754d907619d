package utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * A text colour whose opacity can be changed, e.g. to fade a title in as the header scrolls away.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {
    private float alpha = 1f;

    public AlphaForegroundColorSpan(int color) {
        super(color);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        int color = getForegroundColor();
        // Scales the colour's own alpha. For example, alpha 0.5 on an opaque colour gives 128 of
        // 255.
        ds.setColor(Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color)));
    }
}
