/*
 * Lists the user's ad-free redemptions, each with its expiry date and whether it is still running.
 * The user id stored in UserSettings decides the source. An empty id gives an empty list without
 * any request; otherwise records come from ApiRef, are sorted with ContestUtils.redeemComparator
 * and are handed to RedemptionAdapter. A load error also shows an empty list. A one-shot layout
 * listener positions the list panel relative to the banner once the banner has been measured.
 */
package com.welrovan.smart.android.contest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.contest.interfaces.IOnRedemptionsListener;
import com.welrovan.smart.android.contest.model.Redeem;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserRedemptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_redemption);

        final View banner = findViewById(R.id.banner);
        banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call so the margin is applied once. The banner's height is
                // known only after layout.
                banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Sets the panel's top margin to half the banner's height; for example, a 200 px
                // banner gives a 100 px margin. The cast requires the panel's parent to be a
                // FrameLayout.
                final int margin = (int) (banner.getHeight() * 0.5f);
                final View transactionPanel = findViewById(R.id.lin_transaction);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) transactionPanel.getLayoutParams();
                param.topMargin = margin;
                transactionPanel.setLayoutParams(param);
            }
        });

        findViewById(R.id.ib_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerTransaction);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        final RedemptionAdapter adapter = new RedemptionAdapter(UserRedemptionActivity.this);
        mRecyclerView.setAdapter(adapter);

        if (UserSettings.get(getApplicationContext()).getUserId().isEmpty()) {
            adapter.setItems(new ArrayList<Redeem>());
        } else {

            ApiRef.get().loadUserRedemption(UserSettings.get(getApplicationContext()).getUserId(), new IOnRedemptionsListener() {
                @Override
                public void onResult(List<Redeem> redeems) {
                    // Sorts the received list in place before it is shown.
                    Collections.sort(redeems, ContestUtils.redeemComparator);
                    adapter.setItems(redeems);
                }

                @Override
                public void onError(String error) {
                    adapter.setItems(new ArrayList<Redeem>());
                }
            });
        }
    }

    /**
     * Shared by every adapter row. The pattern gives day/month/year, 12-hour time and an AM/PM
     * marker, in the default locale at class load.
     */
    public static DateFormat _dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());

    private static class RedemptionAdapter extends BaseRecyclerAdapter<Redeem, RedemptionAdapter.TransactionHolder> {

        /**
         * Used to resolve the expired and expire-on label strings.
         */
        Activity activity;

        public RedemptionAdapter(final Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.adapter_item_transaction;
        }

        @Override
        protected void onBindItemViewHolder(final Holder holder, final Redeem item) {
            final TransactionHolder myHolder = (TransactionHolder) holder;
            myHolder.tvTitle.setText(R.string.cn_key_use_redeem);

            // Gives -1 for a price that matches no option and 0 for lifetime.
            int days = UserCoinsActivity.getDayFromCoin(item.getCoins());
            long expTime = item.getExpireTime();

            if (days > 0) {
                myHolder.tvSubTitle.setText(_dateFormat.format(new Date(expTime)));
            } else {
                myHolder.tvTitle.setText(R.string.cn_key_use_redeem);
            }

            // A record counts as expired only once the current time is strictly past its expiry;
            // at exactly the expiry time it still counts as running.
            boolean isExpired = (System.currentTimeMillis() - expTime) > 0;

            // The subtitle reads the expired-on or expire-on label, a space and the formatted
            // expiry.
            myHolder.tvSubTitle.setText((isExpired ? activity.getString(R.string.cn_expired_on) : activity.getString(R.string.cn_expire_on))
                    + " " + _dateFormat.format(new Date(expTime)));

            // Status text and colour follow the same flag: red for expired, green for running.
            myHolder.tvCoins.setText(isExpired ? R.string.cn_adfree_expired : R.string.cn_adfree_runnin);
            myHolder.tvCoins.setTextColor(isExpired ? Color.RED : Color.GREEN);
        }

        @Override
        protected TransactionHolder getItemViewHolder(View v) {
            return new TransactionHolder(v);
        }

        public static class TransactionHolder extends Holder {

            private TextView tvTitle, tvSubTitle, tvCoins;

            public TransactionHolder(final View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.adapter_item_title);
                tvSubTitle = (TextView) itemView.findViewById(R.id.adapter_item_subtitle);
                tvCoins = (TextView) itemView.findViewById(R.id.adapter_item_transaction);
                // Clears any drawables the item layout puts around the status text, so only the
                // text shows.
                tvCoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

}
