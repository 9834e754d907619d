package video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The panel's inner view (layout draggable_panel). Locking it stops the drag gesture, so a list in
 * the bottom view can scroll without dragging the panel.
 */
public class DraggableView extends com.github.pedrovgs.DraggableView {

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lockDragView() {
        // onInterceptTouchEvent takes no gesture from the children while disabled.
        setEnabled(false);
    }

    public void unlockDragView() {
        // Undoes lockDragView, so the panel drags again.
        setEnabled(true);
    }
}
