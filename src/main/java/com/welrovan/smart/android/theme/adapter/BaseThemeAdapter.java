/*
 * Shared base for theme grids. It holds the hosting activity, an inflater and the theme list, and
 * leaves the item view holder, the binding and updatePackages to subclasses. Items are only
 * appended through addItems, and callers must notify the adapter themselves. ThemeItemViewHolder
 * looks up the four views that a theme cell layout provides.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.theme.utils.ThemePojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Themes in a RecyclerView. View type 1 is the placeholder row shown for an empty list.
 */
public abstract class BaseThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final LayoutInflater inflater;
    protected final Activity mContext;
    protected final List<ThemePojo> mItemList = new ArrayList<>();

    public BaseThemeAdapter(Activity activity) {
        mContext = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Appends without removing duplicates and without notifying, so adding the same list twice
     * shows each theme twice.
     */
    public void addItems(List<ThemePojo> items) {
        mItemList.addAll(items);
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup);

    public abstract void updatePackages();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // getItemViewType is not overridden here, so type 0 goes to onCreateItemViewHolder unless
        // a subclass returns 1. The placeholder is a bare TextView showing theme_empty.
        if (viewType == 1) {
            TextView empty = new TextView(mContext);
            empty.setText(R.string.theme_empty);
            return new RecyclerView.ViewHolder(empty) {
            };
        }
        return onCreateItemViewHolder(viewGroup);
    }

    @Override
    public int getItemCount() {
        // Counts only the themes, so an empty list produces zero rows.
        return mItemList.size();
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvName;
        public final ImageView imImage;
        public final TextView tvDownloads;
        public final ImageView imApplied;

        /**
         * The views are found once here, so binding does not search the view tree each time. A
         * layout that lacks one of these ids leaves that field null.
         */
        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            imImage = (ImageView) itemView.findViewById(R.id.im_image);
            tvDownloads = (TextView) itemView.findViewById(R.id.tv_downloads);
            imApplied = (ImageView) itemView.findViewById(R.id.im_applied);
        }
    }
}
