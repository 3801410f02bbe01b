package com.lanvodex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that calculates its own span count
 * from the width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The current span count, used as the lower bound for computeSpanCount. It must be at least 1
     * because it divides widths.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        // Starts with an empty reference so get() returns null rather than the field being null.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The current count is passed as the minimum and the result becomes the new count, so it
        // can grow across attaches but never falls below its previous value.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return minSpanCount;

        // A width of 0 means the view has not been laid out yet.
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute once the layout is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(context)) {

            int width = recyclerView.getWidth();

            int bestSpanCount = minSpanCount, bestDiff = Integer.MAX_VALUE;

            // pick the span count whose column width is closest to the reference column width
            int referenceColumnWidth = ScreenUtils.getReferenceWidth(context) / minSpanCount, previousDiff = Integer.MAX_VALUE;
            // At most nine candidates are tried, from minSpanCount to minSpanCount + 8, stopping
            // once the difference starts rising.
            for (int spanCount = minSpanCount, i = 0; i < 9; i++, spanCount++) {
                int diff = Math.abs((width / spanCount) - referenceColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = spanCount;
                } else {
                    if (diff > previousDiff)
                        break;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        else
        {
            return minSpanCount;
        }
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once. If the width is still 0,
            // computeSpanCount registers a fresh listener.
            // removeOnGlobalLayoutListener exists only from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The count is computed from and set on this outer manager, even when the view has
            // been given another layout manager, or none, since.
            setSpanCount(computeSpanCount(spanCount));
        }
    }
}
