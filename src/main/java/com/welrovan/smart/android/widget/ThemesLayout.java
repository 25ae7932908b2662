/*
 * Shows a horizontal strip of top themes in a RecyclerView, plus a button that opens
 * ThemesActivity. Themes arrive from ThemeUtils.getTopTheme through a callback; each list is
 * reversed in place and handed to ThemeAdapter.addItems. load fetches again without scrolling, and
 * reload fetches only while the adapter shows its placeholder row, else it scrolls smoothly to the
 * end. ThemeAdapter binds each theme's thumbnail and name and opens ZoomImageActivity on tap.
 */
package com.welrovan.smart.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.ZoomImageActivity;
import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.Collections;
import java.util.List;

public class ThemesLayout extends LinearLayout {


    public ThemesLayout(Context context) {
        super(context);
    }

    public ThemesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ThemesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public ThemesLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    RecyclerView recyclerView;
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skipped when isInEditMode is true, so recyclerView and adapter stay null there. load and
        // reload check for that.
        if(!isInEditMode())
        {
            recyclerView = findViewById(R.id.recyclerView);
            // Casts the context to Activity, so this layout must be inflated from an Activity.
            adapter = new ThemeAdapter((Activity) getContext());
            LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(lm);
            recyclerView.setAdapter(adapter);
            ThemeUtils.get().getTopTheme(getContext(),new ThemeUtils.ThemesReader() {
                @Override
                public void onThemes(AppModel appModel,List<ThemePojo> themes) {
                    // Reverses the received list in place, then scrolls to its last index, which
                    // holds the theme that arrived first. For example, [A, B, C] becomes [C, B,
                    // A], and with a fresh adapter position 2 shows A.
                    Collections.reverse(themes);
                    adapter.addItems(themes);
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(themes.size() - 1);
                }
            });
            findViewById(R.id.btn_side_more).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(),
                            ThemesActivity.class));
                }
            });
        }
    }
    /**
     * Fetches again and hands the reversed list to addItems, without moving the scroll position.
     * It does nothing before inflation or in edit mode.
     */
    public void load()
    {
        if(adapter!=null && recyclerView!=null) {
            ThemeUtils.get().getTopTheme(getContext(),new ThemeUtils.ThemesReader() {
                @Override
                public void onThemes(AppModel appModel,List<ThemePojo> themes) {
                    Collections.reverse(themes);
                    adapter.addItems(themes);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
    public void reload()
    {
        if(adapter!=null && recyclerView!=null) {
            // Fetches only when the adapter holds no themes and shows just its placeholder row;
            // otherwise just scrolls to the end.
            if(adapter.getItemViewType(0)==1) {
                ThemeUtils.get().getTopTheme(getContext(), new ThemeUtils.ThemesReader() {
                    @Override
                    public void onThemes(AppModel appModel,final List<ThemePojo> themes) {
                        Collections.reverse(themes);
                        adapter.addItems(themes);
                        adapter.notifyDataSetChanged();
                        // The scroll is posted so it runs after the adapter change has been laid
                        // out.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(themes.size() - 1);
                            }
                        });
                    }
                });
            }else{
                // Posted for the same reason. With a non-empty list the last row is the last
                // theme; with an empty list it is the placeholder.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() { recyclerView.smoothScrollToPosition(adapter.getItemCount()-1);
                    }
                    });

            }
        }
    }

    private ThemeAdapter adapter;
    /**
     * Adapter for the side strip. mItemList, inflater and mContext come from BaseThemeAdapter.
     */
    public static class ThemeAdapter extends BaseThemeAdapter {
        /**
         * These starting numbers are replaced in the constructor by Tool.dp2px of 150 and 180,
         * which become Glide's override size.
         */
        int sizeW=150;
        int height=  202;
        public ThemeAdapter(Activity activity) {
            super(activity);
            sizeW= Tool.dp2px(150,activity);
            height= Tool.dp2px(180,activity);

        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup) {
            return new ThemeItemViewHolder(inflater.inflate(R.layout.item_theme_side, viewGroup, false));
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Only ThemeItemViewHolder rows are bound. The placeholder row, reported when the list
            // is empty, is left as created.
            if (viewHolder instanceof ThemeItemViewHolder) {
                final ThemeItemViewHolder holder = (ThemeItemViewHolder) viewHolder;
                final ThemePojo model = mItemList.get(i);
                holder.tvName.setText(model.getName());
                // Loads through the application context, so the request follows the application
                // lifecycle rather than an Activity's. thumbnail(0.4f) shows a 40%-size version
                // first, empty_cover replaces a failed load, and the image is sized to sizeW by
                // height pixels and fitted inside.
                Glide.with(holder.itemView.getContext().getApplicationContext())
                        .load(model.getUrlThumb())
                        .thumbnail(0.4f)
                        .error(R.drawable.empty_cover)
                        .override(sizeW, height)
                        .fitCenter()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // Both callbacks return false, so Glide still places the result or the
                            // error drawable on the target itself.
                            @Override
                            public boolean onException(@Nullable Exception e, String thumbUrl, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable drawable, String thumbUrl, Target<GlideDrawable> target, boolean fromMemoryCache, boolean isFirstResource) {
                                return false;
                            }

                        }).into(holder.imImage);

                // The download count and the applied badge are hidden for every row in this strip.
                holder.tvDownloads.setVisibility(View.GONE);
                holder.imApplied.setVisibility(View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the theme's id, twitter, url and table, plus skip set to true, to
                        // ZoomImageActivity.
                        Intent intent = new Intent(mContext, ZoomImageActivity.class);
                        intent.putExtra("skip", true);
                        intent.putExtra("id", model.getId());
                        intent.putExtra("twitter", model.getTwitter());
                        intent.putExtra("url", model.getUrl());
                        intent.putExtra("table",model.getTable());

                        mContext.startActivity(intent);
                    }
                });
            }
        }
        @Override
        public void updatePackages() {
            notifyDataSetChanged();
        }
        /**
         * Reports one row when the list is empty so a placeholder still appears, and otherwise the
         * list size.
         */
        @Override
        public int getItemCount() {
            int count = mItemList.size();
            return (count == 0) ? 1 : count;
        }

        /**
         * Type 1 marks the empty-list placeholder and 0 a theme row. The type depends only on
         * whether the list is empty, never on position.
         */
        @Override
        public int getItemViewType(int position) {
            int count = mItemList.size();
            return (count == 0) ? 1 : 0;
        }
    }

}
