package utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round profile avatar. Its layout may set border_width, border_color and border_overlay, but
 * no scaleType other than centerCrop and no adjustViewBounds.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    /**
     * Only the layout constructor exists, so the view comes from XML.
     */
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
