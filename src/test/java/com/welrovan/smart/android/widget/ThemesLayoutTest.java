/*
 * Checks the launcher's theme strip and where it leads. The RecyclerView lists the catalog names
 * in order, and clicking an item opens the zoom screen with that theme's asset image, which Glide
 * then loads. The side button opens the full list of themes. holder() forces a layout so that any
 * position has a bound view holder before it is read.
 */
package com.welrovan.smart.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.ZoomImageActivity;
import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter.ThemeItemViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemesLayoutTest {

    private ThemeItemViewHolder holder(RecyclerView rv, int position) {
        // Scrolling only requests a layout, so the holder is bound by measuring, laying out and
        // idling the looper; without these steps findViewHolderForAdapterPosition can return null.
        rv.scrollToPosition(position);
        rv.measure(0, 0);
        rv.layout(0, 0, rv.getWidth(), rv.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        return (ThemeItemViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void stripShowsCatalogAndOpensZoomAndList() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) launcher.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(holder(rv, i).tvName.getText().toString());
        assertEquals(Arrays.asList("Sunset", "Forest", "Ocean"), names);

        holder(rv, 2).itemView.performClick();
        // Robolectric records started activities instead of launching them, and this call takes
        // the next one off that record.
        Intent zoom = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("file:///android_asset/themes/ocean.png", zoom.getStringExtra("url"));
        ImageView image = (ImageView) Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get()
                .findViewById(R.id.im_zoom);
        // Glide decodes off the main thread and posts the result to the main looper, so the loop
        // alternates idling and 20 ms sleeps, up to 200 rounds (about 4 s), until the bitmap
        // drawable arrives.
        for (int i = 0; i < 200 && !(image.getDrawable() instanceof GlideBitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(image.getDrawable() instanceof GlideBitmapDrawable);

        launcher.findViewById(R.id.btn_side_more).performClick();
        assertEquals(ThemesActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
