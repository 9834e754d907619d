// Stand-in for cardview-v7's CardView: a plain FrameLayout, inflatable from XML, that reads
// none of the card attributes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
