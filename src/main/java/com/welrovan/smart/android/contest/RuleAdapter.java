/*
 * Binds one grid row per entry in ApiConstants.SCORES, showing the score at that index in the
 * regular typeface and the coin value at the same index of ApiConstants._COINS in the bold one.
 * The row count is taken from SCORES alone, so _COINS must have at least as many entries for every
 * position to bind.
 */
package com.welrovan.smart.android.contest;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.contest.utils.ApiConstants;

/**
 * The game rules grid: one row per score threshold with the coins it pays.
 */
public class RuleAdapter extends RecyclerView.Adapter<RuleAdapter.RuleHolder> {

    /**
     * Both typefaces are kept from construction and set again on every bind, because a recycled
     * holder comes back with whatever was last applied to it.
     */
    private final Typeface mRegular;
    private final Typeface mBold;

    public RuleAdapter(Typeface regular, Typeface bold) {
        mRegular = regular;
        mBold = bold;
    }

    @Override
    public RuleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_rule, parent, false);
        return new RuleHolder(view);
    }

    @Override
    public void onBindViewHolder(RuleHolder holder, int position) {
        holder.tvScore.setTypeface(mRegular);
        holder.tvCoin.setTypeface(mBold);
        // Prefixing with an empty string builds a String, so the number is shown as text and never
        // reaches an int overload of setText, which would read it as a resource id.
        holder.tvScore.setText("" + ApiConstants.SCORES[position]);
        holder.tvCoin.setText("" + ApiConstants._COINS[position]);
    }

    @Override
    public int getItemCount() {
        // SCORES alone sets the length of the grid; for example, four thresholds give four rows at
        // positions 0 to 3.
        return ApiConstants.SCORES.length;
    }

    public static class RuleHolder extends RecyclerView.ViewHolder {
        private final TextView tvScore;
        private final TextView tvCoin;

        public RuleHolder(View itemView) {
            super(itemView);
            tvScore = (TextView) itemView.findViewById(R.id.rule_score_value);
            tvCoin = (TextView) itemView.findViewById(R.id.rule_coin_value);
        }
    }
}
