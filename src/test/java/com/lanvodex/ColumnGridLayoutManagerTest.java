/*
 * Checks that ColumnGridLayoutManager keeps the span count given to its constructor until the
 * RecyclerView is measured. After that it rescales the count from the laid-out width against
 * ScreenUtils' reference width. Both grids sit in one vertical LinearLayout, so one layout pass
 * sizes them both.
 */
package com.lanvodex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void spanCountFollowsTheLaidOutWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int reference = ScreenUtils.getReferenceWidth(activity);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        RecyclerView wide = grid(screen, 2 * reference);
        RecyclerView same = grid(screen, reference);
        activity.setContentView(screen);
        // The main looper has not run yet, so no layout has happened and the constructor's 2 still
        // holds.
        assertEquals("no width yet", 2, spans(wide));

        shadowOf(Looper.getMainLooper()).idle();
        // Twice the reference width doubles the base count from 2 to 4, while exactly the
        // reference width keeps 2.
        assertEquals(4, spans(wide));
        assertEquals(2, spans(same));
    }

    private static RecyclerView grid(LinearLayout screen, int width) {
        RecyclerView view = new RecyclerView(screen.getContext());
        view.setLayoutManager(new ColumnGridLayoutManager(screen.getContext(), 2));
        screen.addView(view, new LinearLayout.LayoutParams(width, 100));
        return view;
    }

    private static int spans(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }
}
