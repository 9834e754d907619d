package video;

import android.content.Context;
import android.util.AttributeSet;

import com.calrivik.R;

/**
 * The player panel: the top fragment can be maximized, minimized and, when minimized, closed to
 * either side.
 */
public class DraggablePanel extends com.github.pedrovgs.DraggablePanel {

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like the other listener setter, this must be called before initializeView().
     */
    public void setDraggableListener(final DraggableListener listener) {
        // The caller's listener is wrapped in the library's interface; it must not be null, or the
        // first event throws.
        super.setDraggableListener(new com.github.pedrovgs.DraggableListener() {
            @Override
            public void onMaximized() {
                listener.onMaximized();
            }

            @Override
            public void onMinimized() {
                listener.onMinimized();
            }

            @Override
            public void onClosedToLeft() {
                listener.onClosedToLeft();
            }

            @Override
            public void onClosedToRight() {
                listener.onClosedToRight();
            }
        });
    }

    /**
     * The inner view, or null before initializeView().
     */
    public DraggableView getDragView() {
        // Looked up by id on each call, in the layout the panel inflates.
        return (DraggableView) findViewById(R.id.draggable_view);
    }
}
