/*
 * Shows the catalog themes in a two-column grid filled from ThemeUtils' catalog reader. Tapping a
 * cell sends the THEME_CHANGE broadcast, limited to this app's package, and then closes the
 * screen. BaseThemeAdapter owns the item list and the inflater; the nested adapter supplies the
 * item layout, the binding and the click action. When a "THEME" extra is present, the detail
 * screen is started on top once the grid is set up, and both extras are passed through.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ThemeChangedReceiver;
import com.welrovan.smart.android.theme.ThemeDetailActivity;
import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.List;

/**
 * The theme catalog; tapping a theme applies it. With "set_theme" a hint tells that applying a
 * theme earns coins; a "THEME" extra (with "FROM") opens that theme's detail screen.
 */
public class ThemesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        // Only a true "set_theme" extra reveals the hint; otherwise its visibility is left as the
        // layout defines it.
        if (getIntent().getBooleanExtra("set_theme", false))
            findViewById(R.id.tv_set_theme_hint).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_themes);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        final ListAdapter adapter = new ListAdapter(this);
        recyclerView.setAdapter(adapter);
        // ThemeUtils calls the reader on the calling thread with a copy of the catalog list, so
        // the items are in the adapter before onCreate returns. addItems only appends, so
        // notifyDataSetChanged is what makes the grid show them.
        ThemeUtils.get().getTopTheme(this, new ThemeUtils.ThemesReader() {
            @Override
            public void onThemes(AppModel appModel, List<ThemePojo> themes) {
                adapter.addItems(themes);
                adapter.notifyDataSetChanged();
            }
        });

        // If "FROM" is missing, it is passed on as null, since getStringExtra returns null for an
        // absent key.
        if (getIntent().hasExtra("THEME")) {
            startActivity(new Intent(this, ThemeDetailActivity.class)
                    .putExtra("THEME", getIntent().getStringExtra("THEME"))
                    .putExtra("FROM", getIntent().getStringExtra("FROM")));
        }
    }

    /**
     * Cells use item_theme_side and hide the download count and the applied marker, so each cell
     * shows only a name and a thumbnail.
     */
    private static class ListAdapter extends BaseThemeAdapter {

        ListAdapter(Activity activity) {
            super(activity);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup) {
            return new ThemeItemViewHolder(inflater.inflate(R.layout.item_theme_side, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ThemeItemViewHolder holder = (ThemeItemViewHolder) viewHolder;
            final ThemePojo model = mItemList.get(i);
            holder.tvName.setText(model.getName());
            // If the thumbnail fails to load, empty_cover is shown in its place.
            Glide.with(mContext).load(model.getUrlThumb()).error(R.drawable.empty_cover).into(holder.imImage);
            holder.tvDownloads.setVisibility(View.GONE);
            holder.imApplied.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setPackage keeps the broadcast inside this app, and the "package" extra
                    // names the theme to apply. mContext is the hosting activity, so finish closes
                    // the catalog right after sending.
                    mContext.sendBroadcast(new Intent(ThemeChangedReceiver.THEME_CHANGE)
                            .setPackage(mContext.getPackageName())
                            .putExtra("package", model.getPackageName()));
                    mContext.finish();
                }
            });
        }

        @Override
        public void updatePackages() {
            // Only redraws the current rows; the theme list itself is not reloaded.
            notifyDataSetChanged();
        }
    }
}
