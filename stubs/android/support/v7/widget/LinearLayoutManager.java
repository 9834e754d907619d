// Stand-in for recyclerview-v7's LinearLayoutManager: the stand-in RecyclerView lays its rows
// out vertically only.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        if (orientation != VERTICAL) {
            throw new UnsupportedOperationException("Only vertical lists are supported");
        }
    }

    /** The adapter position of the first row on screen, -1 when none is. */
    public int findFirstVisibleItemPosition() {
        if (recyclerView == null || recyclerView.list.getChildCount() == 0) {
            return -1;
        }
        return recyclerView.list.getFirstVisiblePosition();
    }
}
