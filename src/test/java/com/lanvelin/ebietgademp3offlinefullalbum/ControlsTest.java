/*
 * Checks in Robolectric-built activities that ColumnGridLayoutManager raises its declared two
 * columns to three on an xlarge 1200 dp screen but keeps two on a normal 400 dp one, and that
 * CustomCheckboxPreference lifts the one-line limit on its title when bound. showGrid builds the
 * grid in either order, with the manager set before the first layout pass or attached to a view
 * that is already laid out, so both paths are tested. spanCount reads the result back.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two controls in a running activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Adds a RecyclerView 1800 px wide to a started activity, with a grid declaring 2 columns. */
    private static RecyclerView showGrid(boolean managerBeforeLayout) {
        // setup() takes the activity through create, start and resume, so views set as content
        // later are attached and can be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        if (managerBeforeLayout) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        }
        FrameLayout frame = new FrameLayout(activity);
        // With mdpi density one dp is one pixel, so this fixed width is 1800 px in every
        // configuration used here.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling the main looper runs the pending measure and layout pass; before it the grid has
        // no width to divide.
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout) {
            // This branch attaches the manager only after the view already has its size.
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        }
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        // The cast holds because showGrid always installs a ColumnGridLayoutManager.
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void tabletFitsColumnsAfterFirstLayout() {
        // screen 1200 px / 2 = 600 px a column; 1800 px hold three of them
        assertEquals(3, spanCount(showGrid(true)));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void tabletFitsColumnsOfLaidOutView() {
        RecyclerView recyclerView = showGrid(false);
        // The manager attached after layout still ends up with three columns.
        assertEquals(3, spanCount(recyclerView));

        // detached and attached again, it fits the same columns
        ViewGroup frame = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the grid forces a fresh attach and layout, which the idle below
        // runs, so the column count must survive a second pass.
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void phoneKeepsDeclaredColumns() {
        // At normal size with 400 dp of width, the declared count of 2 is kept.
        assertEquals(2, spanCount(showGrid(true)));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Preference layouts read theme attributes, so the AppCompat theme and
        // PreferenceThemeOverlay must both be applied before anything is inflated.
        ContextThemeWrapper context = new ContextThemeWrapper(activity, android.support.v7.appcompat.R.style.Theme_AppCompat);
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        FrameLayout parent = new FrameLayout(context);
        // The row and its widget layout are inflated by hand into widget_frame, so the view holder
        // gets the same children a preference list would give it.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), parent, false);
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(), widgetFrame);
        TextView title = view.findViewById(android.R.id.title);
        // The layout starts with a one-line title, so the final check shows that binding, not
        // inflation, changed it.
        assertEquals(1, title.getMaxLines());

        // createInstanceForTests wraps the view without needing a RecyclerView adapter.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        assertNotEquals(1, title.getMaxLines());
    }
}
