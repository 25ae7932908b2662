/*
 * Base list adapter that shows one placeholder row, first a loading view and then an empty view,
 * until it has items. setItems copies the list into the adapter's own list, clears the loading
 * flag and refreshes; the count, view type, create and bind methods all read that list and flag.
 * Subclasses supply the item layout, the holder and the binding.
 */
package com.welrovan.smart.android.contest;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, S extends BaseRecyclerAdapter.Holder> extends RecyclerView.Adapter<BaseRecyclerAdapter.Holder> {


	private static final int TYPE_LOADING = 1;
	private static final int TYPE_EMPTY = 2;
	private static final int TYPE_ITEM = 3;
	private LayoutInflater mInflater;

	private boolean loading = true;

	private List<T> items = new ArrayList<>();

	public BaseRecyclerAdapter(Activity activity) {
		mInflater = activity.getLayoutInflater();
	}

	public void setItems(List<T> items) {
		this.items.clear();
		this.items.addAll(items);
		loading = false;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Reports one row for an empty list so the loading or empty placeholder still has a
		// position.
		return this.items.size() > 0 ? this.items.size() : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Loading takes precedence over both other types; for example, after setItems with an
		// empty list the count is 1 and its type is TYPE_EMPTY.
		return loading ? TYPE_LOADING : (items.size() == 0 ? TYPE_EMPTY : TYPE_ITEM);
	}

	public int getEmptyText() {
		return R.string.cn_no_data;
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		if (holder.getItemViewType() == TYPE_ITEM) {
			onBindItemViewHolder(holder, items.get(position));
		} else if (holder.getItemViewType() == TYPE_EMPTY) {
			try {
				// The empty text is set only when the layout has that view, and any failure is
				// swallowed.
				TextView tv = (TextView) holder.itemView.findViewById(R.id.item_empty);
				if (tv != null) {
					tv.setText(getEmptyText());
				}
			} catch (Exception e) {

			}
		}
	}

	protected abstract void onBindItemViewHolder(Holder holder, T item);

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return viewType == TYPE_EMPTY ? new Holder(mInflater.inflate(R.layout.adapter_item_coin_empty, parent, false)) :
				viewType == TYPE_LOADING ? new Holder(mInflater.inflate(R.layout.adapter_loading, parent, false)) :
				getItemViewHolder(mInflater.inflate(getItemLayoutId(), parent, false));
	}

	protected abstract S getItemViewHolder(View view);

	protected abstract int getItemLayoutId();

	public static class Holder extends RecyclerView.ViewHolder {
		public Holder(View itemView) {
			super(itemView);
		}
	}
}
