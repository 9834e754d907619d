/*
 * Draws the first adapter items as a stack and turns drags of the top card into swipe callbacks.
 * onLayout builds the stack only while there is no active card, giving the top card a new
 * FlingCardListener bound to item 0. When that listener's exit animation ends, it clears
 * activeCard and asks the fling listener to remove the item; once the adapter reports the change,
 * the observer requests a layout and the stack is rebuilt. Each layout also reports small item
 * counts.
 */
package swipecards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A stack of up to four cards from the adapter, item 0 on top. The top card follows the finger and
 * leaves to the side it is let go past (a quarter of the width from where it started); the fling
 * listener then removes the item from the adapter. Cards may be inflated without a parent.
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {
    private static final int MAX_VISIBLE = 4;
    /**
     * At or below this many adapter items, onLayout reports the count through
     * onAdapterAboutToEmpty.
     */
    private static final int MIN_ADAPTER_STACK = 6;
    /**
     * The tilt of a card dragged half the view's width, and of a card at the end of its exit
     * animation.
     */
    private static final float ROTATION_DEGREES = 15f;

    private Adapter adapter;
    private onFlingListener flingListener;
    private OnItemClickListener itemClickListener;
    private View activeCard;
    private FlingCardListener topCardListener;
    /**
     * Read by every FlingCardListener's onTouch, so one flag covers whichever card is on top.
     */
    private boolean locked;
    // The item count last reported as about to empty, so each count is reported once.
    private int reportedCount = -1;

    /**
     * A data change only requests a layout: while activeCard is set, the existing cards are kept
     * and only measured and placed again, so new data shows only once the stack is rebuilt.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            // Detached so that changes in the old adapter no longer request layouts here.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // Clearing the card makes the next layout build the stack from the new adapter.
        activeCard = null;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        requestLayout();
    }

    /**
     * The top card, or null while there is none.
     */
    @Override
    public View getSelectedView() {
        return activeCard;
    }

    @Override
    public void setSelection(int position) {
    }

    public void setFlingListener(onFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Null until a layout has placed a card; after an exit it returns the spent listener until the
     * rebuild, and that listener's selectLeft and selectRight then do nothing.
     */
    public FlingCardListener getTopCardListener() {
        return topCardListener;
    }

    /**
     * Forgets the top card, so the next layout builds the stack again, starting with getView(0).
     */
    public void cancelActiveCard() {
        activeCard = null;
    }

    /**
     * Stops the top card, and the cards after it, from being swiped until unlockCardListener().
     */
    public void lockCardListener() {
        locked = true;
    }

    public void unlockCardListener() {
        locked = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // With an active card the children stay; with zero items this also clears any cards left
        // from before.
        if (activeCard == null || count == 0) {
            removeAllViewsInLayout();
            for (int i = 0; i < Math.min(count, MAX_VISIBLE); i++) {
                // No view is passed for reuse, so each rebuild gets new views from the adapter.
                View card = adapter.getView(i, null, this);
                LayoutParams params = card.getLayoutParams();
                if (params == null) {
                    // A card inflated without a parent has no layout params, and addViewInLayout
                    // needs some.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                // Each card goes below the ones before it.
                addViewInLayout(card, 0, params, true);
            }
            // Inserting at index 0 leaves item 0 last, and the last child is drawn on top: with
            // three items, item 0 goes in at 0, and items 1 and 2 each push it up until it ends at
            // index 2.
            activeCard = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
            if (activeCard != null) {
                topCardListener = new FlingCardListener(activeCard, adapter.getItem(0));
                activeCard.setOnTouchListener(topCardListener);
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            layoutCard(getChildAt(i));
        }
        // Each small count is reported at most once while it lasts: counts 10, 6, 6, 5, 8 report 6
        // and then 5, and the 8 resets, so a later 6 is reported again. setFlingListener must have
        // been called before a layout sees six or fewer items.
        if (count > MIN_ADAPTER_STACK) {
            reportedCount = -1;
        } else if (count != reportedCount) {
            reportedCount = count;
            flingListener.onAdapterAboutToEmpty(count);
        }
    }

    // Centres the card horizontally at the top.
    private void layoutCard(View card) {
        LayoutParams params = card.getLayoutParams();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        // Cards are measured against the view's size less its padding, so MATCH_PARENT fills it
        // and WRAP_CONTENT is capped by it.
        card.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), horizontalPadding, params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), getPaddingTop() + getPaddingBottom(), params.height));
        // Example: width 1000, padding 20 on each side and a card 800 wide give left = 20 + (1000
        // - 40 - 800) / 2 = 100.
        int left = getPaddingLeft() + (getWidth() - horizontalPadding - card.getMeasuredWidth()) / 2;
        card.layout(left, getPaddingTop(), left + card.getMeasuredWidth(), getPaddingTop() + card.getMeasuredHeight());
    }

    public interface onFlingListener {
        /**
         * Called when the exit animation ends, before onLeftCardExit or onRightCardExit.
         */
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        /**
         * From -1 (let go now and the card leaves left) through 0 to 1 (leaves right).
         */
        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    /**
     * Moves one card with the finger, and sends it off on a swipe or on selectLeft/selectRight.
     */
    public class FlingCardListener implements OnTouchListener {
        private final View card;
        private final Object dataObject;
        private float downX;
        private float downY;
        private boolean exiting;

        FlingCardListener(View card, Object dataObject) {
            this.card = card;
            this.dataObject = dataObject;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false lets the gesture go elsewhere while locked or once this card is
            // leaving.
            if (locked || exiting) {
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Screen coordinates, because the card's own coordinates shift as it is translated
                // under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            }
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            if (action == MotionEvent.ACTION_MOVE) {
                card.setTranslationX(dx);
                card.setTranslationY(dy);
                // Example: dragging half the width to the right tilts the card 15 degrees
                // clockwise.
                card.setRotation(ROTATION_DEGREES * 2 * dx / getWidth());
                flingListener.onScroll(progress(dx));
            } else if (action == MotionEvent.ACTION_UP && Math.abs(progress(dx)) == 1) {
                exit(dx < 0);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A shorter release springs back; a release that moved less than the touch slop
                // both ways also counts as a click, but a cancel never does.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (action == MotionEvent.ACTION_UP && Math.abs(dx) < slop && Math.abs(dy) < slop && itemClickListener != null) {
                    itemClickListener.onItemClicked(0, dataObject);
                }
                card.animate().translationX(0).translationY(0).rotation(0).setDuration(200).setListener(null);
                flingListener.onScroll(0);
            }
            return true;
        }

        private float progress(float dx) {
            return Math.max(-1, Math.min(1, dx * 4 / getWidth()));
        }

        /**
         * Ignored once an exit has started, so a second call cannot start a second animation.
         */
        public void selectLeft() {
            if (!exiting) {
                exit(true);
            }
        }

        public void selectRight() {
            if (!exiting) {
                exit(false);
            }
        }

        private void exit(final boolean left) {
            // Set first, so touches and selects are ignored for the 200 ms the card is leaving.
            exiting = true;
            card.animate().translationX((left ? -2 : 2) * getWidth()).rotation(left ? -ROTATION_DEGREES : ROTATION_DEGREES)
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared before the removal, so the next layout rebuilds the stack instead of
                    // keeping this card.
                    activeCard = null;
                    flingListener.removeFirstObjectInAdapter();
                    if (left) {
                        flingListener.onLeftCardExit(dataObject);
                    } else {
                        flingListener.onRightCardExit(dataObject);
                    }
                }
            });
        }
    }
}
