/*
 * Drops its adapter with swapAdapter(null, true) whenever the list is detached from its window, so
 * existing item views are removed and recycled instead of staying bound.
 */
package com.mivorio.dev742675.app874712;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass detach; the true argument removes and recycles the current
        // views.
        this.swapAdapter(null, true);
    }
}
