package utils;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * A pager page whose list scrolls under a shared header. The page forwards its list's scrolls
 * to mScrollTabHolder, the host that moves the header.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    /**
     * A page does nothing with this call unless it overrides it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                         int pagePosition) {
        // nothing
    }
}
