package com.lanvelin.ebietgademp3offlinefullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts the number of columns to the width of the parent RecyclerView.
 * When ScreenUtils.isTablet() holds, it picks the column count (from the declared one up to
 * eight more) whose column width is closest to the screen width divided by the declared count.
 * Otherwise the declared count is kept.
 *
 * The count is recomputed when the manager is attached to a RecyclerView, and once more after
 * the first layout if the RecyclerView had no width yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Number of columns last set */
    protected int spanCount;
    /** Number of columns declared */
    protected final int declaredSpanCount;
    /** Weak reference to RecyclerView */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Constructor
     *
     * @param context Current context, it will be used to access resources
     * @param spanCount Number of columns
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        declaredSpanCount = spanCount;
        // Starts empty, so computeSpanCount() can call get() before the manager is attached.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Computes the number of columns to use for the attached RecyclerView.
     *
     * @param spanCount Number of columns declared
     * @return Number of columns to use; the declared one if the RecyclerView is missing or not laid out yet.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width 0 means not laid out yet. The declared count is kept now and recomputed by the
        // listener.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView)
            );

            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) { // automatic column fit
            final int recyclerViewWidth = recyclerView.getWidth();
            // Target column width. Example: screen 1200 px, declared 2, target 600. With a
            // RecyclerView 1800 px wide: 2 columns give 900 (diff 300), 3 give 600 (diff 0), 4
            // give 450 (diff 150, rising), so the loop stops and 3 is used.
            final int spanWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestSpanDiff = Integer.MAX_VALUE;
            int previousSpanDiff = Integer.MAX_VALUE;
            // At most nine candidates, from the declared count up to eight more.
            for (int step = 0; step < 9; step++) {
                final int currentSpanCount = spanCount + step;
                final int newSpanWidth = recyclerViewWidth / currentSpanCount;
                final int newSpanDiff = Math.abs(newSpanWidth - spanWidth);
                if (newSpanDiff < bestSpanDiff) {
                    bestSpanDiff = newSpanDiff;
                    bestSpanCount = currentSpanCount;
                } else if (newSpanDiff > previousSpanDiff) {
                    break;
                }
                previousSpanDiff = newSpanDiff;
            }
            return bestSpanCount;
        } else {
            return spanCount; // just do not change spanCount
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Always computed from the declared count, so a later attach gives the same count again.
        setSpanCount(computeSpanCount(declaredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drops the view so a detached RecyclerView is not kept or measured.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Also runs from the GridLayoutManager constructor, which is how the field first gets the
        // declared count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once. If the width is still 0,
            // computeSpanCount() registers a new one.
            // removeGlobalOnLayoutListener() is the only form before API 16;
            // removeOnGlobalLayoutListener() replaces it from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recompute the span count now that the RecyclerView has a width
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
