/*
 * Shows the signed-in user's coin transactions as a list, newest first. After the first layout
 * pass it sets the transaction panel's top margin to half the banner's height. The list is filled
 * once. It gets an empty list when UserSettings has no user id or the load fails. Otherwise it
 * gets the ApiRef result sorted by ContestUtils.statsComparator. Each row shows the time, a
 * translated label for the transaction key, and a signed, coloured coin amount.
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

import com.welrovan.smart.android.contest.interfaces.IOnTransactionListener;
import com.welrovan.smart.android.contest.model.CoinStat;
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

public class UserTranactionsActivity extends Activity {

    /**
     * Shared by every row. The pattern gives day/month/year and a 12-hour clock with an AM/PM
     * marker, using the default locale at class load.
     */
    private static DateFormat _dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a",  Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_transactions);
        final View banner = findViewById(R.id.banner);
        // The banner has no height until layout runs, so the margin is computed in a global layout
        // callback.
        banner.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the margin is set only after the first layout pass;
                        // later changes in banner height are not followed.
                        banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Half the banner, truncated: a 301 px banner gives 150.
                        int offset = (int)(banner.getHeight()*0.5F);
                        View transactionPanel = findViewById(R.id.lin_transaction);
                        // The cast requires the panel's parent to be a FrameLayout.
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) transactionPanel.getLayoutParams();
                        param.topMargin = offset;
                        transactionPanel.setLayoutParams(param);
                    }
                });

        findViewById(R.id.ib_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerTransaction);
        recyclerView.setLayoutManager(linearLayoutManager);

        final TransactionAdapter adapter = new TransactionAdapter(this);
        recyclerView.setAdapter(adapter);

        // With no user id there is nothing to load, so an empty list is shown without calling the
        // API.
        if(UserSettings.get(getApplicationContext()).getUserId().isEmpty()) {
            adapter.setItems(new ArrayList<CoinStat>());
        } else {
            ApiRef.get().loadUserTransactions(UserSettings.get(getApplicationContext()).getUserId(),
                    new IOnTransactionListener() {
                @Override
                public void onResult(List<CoinStat> stats) {
                    // Sorts the delivered list in place, newest time first, before handing it to
                    // the adapter.
                    Collections.sort(stats, ContestUtils.statsComparator);
                    adapter.setItems(stats);
                }

                @Override
                public void onError(String message) {
                    // The message is dropped, so a failed load looks the same as having no
                    // transactions.
                    adapter.setItems(new ArrayList<CoinStat>());
                }
            });
        }
    }
    private static class TransactionAdapter extends BaseRecyclerAdapter<CoinStat, TransactionAdapter.TransactionHolder> {
        public TransactionAdapter(Activity activity) {
            super(activity);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.adapter_item_transaction;
        }

        @Override
        protected void onBindItemViewHolder(Holder holder, final CoinStat item) {
            final TransactionHolder viewHolder = (TransactionHolder) holder;
            // getTime is read as epoch milliseconds.
            viewHolder.tvSubTitle.setText(_dateFormat.format(new Date(item.getTime())));
            // translateKey returns a string resource id, so the int overload of setText is used;
            // unknown keys show the generic label.
            viewHolder.tvTitle.setText(ContestUtils.translateKey(item.getKey()));
            long coins = item.getCoin();
            // Negative amounts already carry their minus sign and show red. Zero and positive
            // amounts get a plus and show black: -50 gives "-50", 0 gives "+0", 30 gives "+30".
            if(coins < 0) {
                viewHolder.tvCoins.setTextColor(Color.RED);
                viewHolder.tvCoins.setText(""+coins);
            } else {
                viewHolder.tvCoins.setTextColor(Color.BLACK);
                viewHolder.tvCoins.setText("+"+coins);
            }
        }

        @Override
        protected TransactionHolder getItemViewHolder(View view) {
            return new TransactionHolder(view);
        }

        /**
         * Finds the three row TextViews once per inflated row, so binding does not search the view
         * tree.
         */
        public static class TransactionHolder extends Holder {
            private TextView tvTitle, tvSubTitle, tvCoins;
            public TransactionHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView)itemView.findViewById(R.id.adapter_item_title);
                tvSubTitle = (TextView) itemView.findViewById(R.id.adapter_item_subtitle);
                tvCoins = (TextView) itemView.findViewById(R.id.adapter_item_transaction);
            }
        }
    }
}
