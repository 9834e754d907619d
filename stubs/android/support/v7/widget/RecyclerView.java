// Stand-in for recyclerview-v7's RecyclerView: shows the adapter's rows vertically in a ListView,
// one ViewHolder per row view (kept in the row's tag), and reports the ListView's scrolling to
// the OnScrollListener.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

    final ListView list;
    private Adapter adapter;
    private OnScrollListener scrollListener;
    private SparseIntArray rowTops = new SparseIntArray(); // position -> top at the last scroll report

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // AbsListView's idle/touch/fling states have RecyclerView's idle/dragging/settling values.
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                // dy is how far a row seen at both reports has moved up.
                int dy = 0;
                SparseIntArray tops = new SparseIntArray();
                for (int i = visibleCount - 1; i >= 0; i--) {
                    int top = list.getChildAt(i).getTop();
                    int before = rowTops.get(first + i, Integer.MIN_VALUE);
                    if (before != Integer.MIN_VALUE) {
                        dy = before - top;
                    }
                    tops.put(first + i, top);
                }
                rowTops = tops;
                if (scrollListener != null) {
                    scrollListener.onScrolled(RecyclerView.this, 0, dy);
                }
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A size hint the stand-in does not need. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setAdapter(final Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int type = adapter.getItemViewType(position);
                ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
                if (holder == null || holder.itemViewType != type) {
                    holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                    holder.itemViewType = type;
                    // The item sits in a frame of its own, which keeps its own layout params (margins).
                    FrameLayout row = new FrameLayout(getContext());
                    row.addView(holder.itemView);
                    row.setTag(holder);
                    convertView = row;
                }
                adapter.onBindViewHolder(holder, position);
                return convertView;
            }
        });
    }

    int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                ((BaseAdapter) recyclerView.list.getAdapter()).notifyDataSetChanged();
            }
        }

        /** Binds the row at position again if it is on screen. */
        @SuppressWarnings("unchecked")
        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                ListView list = recyclerView.list;
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row != null) {
                    onBindViewHolder((VH) row.getTag(), position);
                }
            }
        }
    }

    public abstract static class ViewHolder {

        final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /** The number of rows on screen. */
        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.list.getChildCount();
        }

        /** The number of items of the adapter. */
        public int getItemCount() {
            return recyclerView == null ? 0 : recyclerView.getItemCount();
        }
    }
}
