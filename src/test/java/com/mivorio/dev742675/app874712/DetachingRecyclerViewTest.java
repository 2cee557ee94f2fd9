/*
 * Checks that a DetachingRecyclerView gives up its adapter when it leaves the window. The list is
 * attached under an activity's content view with a three-item adapter and then removed, after
 * which it must report no adapter and the adapter must have no registered observers.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void detachingFromTheWindowDropsTheAdapterAndItsObserver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<?> adapter = new TextAdapter();
        list.setAdapter(adapter);
        root.addView(list);
        // Attaching registers the view's observer on the adapter, which this assertion confirms
        // before removal.
        assertTrue(adapter.hasObservers());

        // Removing the view from its parent detaches it from the window.
        root.removeView(list);

        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    /**
     * A minimal adapter with a fixed count of three TextView rows; the test only needs something
     * that can be observed.
     */
    private static final class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("track " + position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }
}
