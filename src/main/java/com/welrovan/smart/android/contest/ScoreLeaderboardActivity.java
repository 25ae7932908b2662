/*
 * Shows a paged score leaderboard in a RecyclerView backed by ScoreAdapter, together with the
 * signed-in player's photo, rank and high score. The score field starts from the locally stored
 * "highScore" preference and is replaced by the server value once load() fetches it. Loading
 * happens at startup and again on every connectivity broadcast that finds a network.
 * Pull-to-refresh resets the adapter, and scrolling near the end asks the adapter for more rows.
 * getUserName and refreshFinish are public hooks: the first fills the header rank for the player's
 * own row, the second stops the refresh spinner.
 */
package com.welrovan.smart.android.contest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.welrovan.smart.android.contest.interfaces.IOnUserCoinUpdateListener;
import com.welrovan.smart.android.contest.model.Player;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserSettings;

public class ScoreLeaderboardActivity extends Activity {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private ScoreAdapter mAdapter;
    private TextView tvUserRank, tvUserScore;
    private ImageView imUserProfile;
    private FirebaseUser user;

    /**
     * Rows from the end at which the next page is requested. lastVisibleItem and totalItemCount
     * are recomputed on every scroll event.
     */
    private int visibleThreshold = 4, lastVisibleItem, totalItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_leaderboard);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerScore);
        tvUserRank = (TextView) findViewById(R.id.adapter_item_rank);
        tvUserScore = (TextView) findViewById(R.id.adapter_item_score);
        imUserProfile = (ImageView) findViewById(R.id.adapter_im_user_profile);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        // Without a signed-in user the photo stays empty and the adapter receives a null id.
        if (user != null)
            Glide.with(this).load(user.getPhotoUrl()).into(imUserProfile);


        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new ScoreAdapter(this, user != null ? user.getUid() : null);
        mRecyclerView.setAdapter(mAdapter);

        final SharedPreferences _pref = PreferenceManager.getDefaultSharedPreferences(ScoreLeaderboardActivity.this);
        long highScore = _pref.getLong("highScore", 0);
        // Shown immediately from the preference, defaulting to 0, so the header is filled even
        // offline. load() may later overwrite it with the server value.
        tvUserScore.setText(highScore + "");

        boolean isNetwork = ContestUtils.isNetworkAvailable(getApplicationContext());
        // The no-network panel is shown or hidden before any request, and load() is skipped
        // entirely when offline.
        showNetworkError(isNetwork);
        if (isNetwork) {
            load();
        }

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean isNetwork = ContestUtils.isNetworkAvailable(getApplicationContext());
                if (isNetwork) {
                    // Offline, the spinner is stopped at once because no load will finish it.
                    // Online, it keeps running until refreshFinish() is called.
                    mAdapter.reset();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Loads the next page when the last visible position is within visibleThreshold of
                // the end and no load is in progress. With 20 items, position 16 gives 20 <= 20
                // and triggers a load; position 15 gives 20 <= 19 and does not.
                if (!mAdapter.isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)
                        && mAdapter != null) {
                    mAdapter.onLoadMore();
                }
            }
        });

        try {
            IntentFilter in = new IntentFilter();
            in.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            in.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Connectivity and Wi-Fi state changes both go to mBroadcastReceiver, which re-checks
            // the network, toggles the error panel and reloads when a network is available.
            registerReceiver(mBroadcastReceiver, in);
        } catch (Exception ex) {
        }
    }

    private void showNetworkError(boolean isNetwork) {
        findViewById(R.id.lin_no_network).setVisibility(isNetwork ? View.GONE : View.VISIBLE);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetwork = ContestUtils.isNetworkAvailable(context);
            showNetworkError(isNetwork);
            if(isNetwork){
                load();
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered, so the catch covers a
            // registration that failed in onCreate.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    private void load() {
        mAdapter.load();
        // The server high score is fetched only for a signed-in user. On error the locally stored
        // value stays on screen.
        if (user != null) ApiRef.get().loadMySnakeHighScores(user.getUid(), new IOnUserCoinUpdateListener() {
            @Override
            public void onUserCoinUpdate(long highScore) {
                tvUserScore.setText(highScore + "");
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * For the signed-in player's own row this also shows the given rank in the header, makes it
     * visible and saves it in UserSettings, and it returns the localized "me" label instead of the
     * name. Other players keep their stored names.
     */
    public String getUserName(int rank, Player player) {
        String name;
        if (user != null && user.getUid().equals(player.getUserId())) {
            tvUserRank.setText((rank) + "");
            UserSettings.get().setGameUserRank(rank);
            tvUserRank.setVisibility(View.VISIBLE);
            name = getString(R.string.user_me);
        } else {
            name = player.getUserName();
        }

        return name;
    }

    public void refreshFinish() {
        mRefreshLayout.setRefreshing(false);
    }
}
