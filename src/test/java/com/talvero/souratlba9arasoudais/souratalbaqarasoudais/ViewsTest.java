/*
 * Robolectric tests for the app's custom views and image setup: how many columns
 * ColumnGridLayoutManager picks, DetachingRecyclerView dropping its adapter once removed from the
 * window, CustomCheckboxPreference lifting the one-line limit on its title, and the decode format
 * Glide ends up with. show() puts a RecyclerView of fixed pixel size into a fresh activity and
 * idles the main looper only when asked, so a test can attach a layout manager before or after the
 * first layout pass.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * setup() takes the activity through create, start and resume, so views added to it are
     * attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A RecyclerView 1600 pixels wide in the activity's window, laid out or not yet. */
    private RecyclerView show(RecyclerView view, boolean layOut) {
        FrameLayout root = new FrameLayout(activity);
        // Fixed size of 1600 by 100 pixels.
        root.addView(view, new FrameLayout.LayoutParams(1600, 100));
        activity.setContentView(root);
        if (layOut) {
            // Runs the pending layout pass; without it the view has no size yet.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void gridFitsColumnsToALargeScreen() {
        RecyclerView laidOut = show(new RecyclerView(activity), true);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        laidOut.setLayoutManager(manager);
        // 2 is the minimum; on a view already laid out on this large mdpi screen, the count is 3
        // as soon as the manager is attached.
        assertEquals(3, manager.getSpanCount());
        // attached again, the minimum is still 2
        laidOut.setLayoutManager(null);
        laidOut.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());

        RecyclerView fresh = new RecyclerView(activity);
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 2);
        fresh.setLayoutManager(later);
        // Here the manager is attached before layout, so the count stays at the minimum 2 until
        // the looper runs layout.
        show(fresh, false);
        assertEquals(2, later.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, later.getSpanCount());
        fresh.setLayoutManager(null);
        fresh.setLayoutManager(later);
        // Reattaching after layout keeps the 3 that was worked out, not the minimum.
        assertEquals(3, later.getSpanCount());
    }

    @Test
    public void gridKeepsMinimumOnASmallScreen() {
        // Default screen qualifiers: the same 1600-pixel view keeps the minimum of 2 columns.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        show(new RecyclerView(activity), true).setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter, so the view has something set that detaching must clear.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        show(view, true);
        ((ViewGroup) view.getParent()).removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line");
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as single line, so binding must raise the limit for the assert to pass.
        title.setSingleLine(true);
        LinearLayout item = new LinearLayout(activity);
        item.addView(title);
        // createInstanceForTests wraps the item, so binding finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so it is read through reflection with access checks
        // turned off.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds Glide for the application, and PREFER_ARGB_8888 is expected from the
        // app's Glide module applied there.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
