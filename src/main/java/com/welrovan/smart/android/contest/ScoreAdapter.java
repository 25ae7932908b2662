/*
 * Feeds a RecyclerView leaderboard of snake high scores. load fetches the first page of players
 * through ApiRef, and onLoadMore fetches later pages, using the lowest score held as the starting
 * point. setItems and addItems merge the results into a map keyed by the API's string keys and
 * rebuild a list sorted by score. Row 0 is a header that shows the top three players, later rows
 * show rank 4 onward, and the last row turns into a spinner while a further page loads. The
 * loading and loading_more flags choose these row types, and the list is capped at 100 players.
 * reset clears all state and starts again from the first page.
 */
package com.welrovan.smart.android.contest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.contest.interfaces.IOnSnakLeaderboardListener;
import com.welrovan.smart.android.contest.model.Player;
import com.welrovan.smart.android.contest.utils.ApiRef;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.ViewHolder> {

    /**
     * Upper bound on players shown; addItems also stops paging once the map holds this many.
     */
    private static final int _MAX_COUNT = 100;
    /**
     * Page size sent to both the first-page and load-more requests.
     */
    private static final int _ITEM_PER_PAGE = 10;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 3;
    private static final int TYPE_ITEM_LAST = 4;
    private static final int TYPE_LOADING_MORE = 5;

    /**
     * Static, so each constructor call overwrites it for every adapter instance.
     */
    public static String userId;
    private LayoutInflater mLayoutInflater;
    private boolean isNoMoreData = false;
    private ScoreLeaderboardActivity activity;
    private List<Player> mPlayers = new ArrayList<>();
    private HashMap<String, Player> mUserMap = new HashMap<>();

    /**
     * Sorts by high score, highest first. Equal scores are ordered by user name with the
     * default-locale Collator. If either player lacks a name, user ids are compared instead, and
     * if either lacks an id, emails are compared. If either still lacks a value, the order falls
     * back to hashCode. Any exception leaves r at 0, so the pair counts as equal.
     */
    private static Comparator<Player> mComp = new Comparator<Player>() {
        final Collator collator = Collator.getInstance();

        public int compare(Player o1, Player o2) {
            int r = 0;

            if (o1.getSnakeHighScore() > o2.getSnakeHighScore()) {
                return -1;
            } else if (o2.getSnakeHighScore() > o1.getSnakeHighScore()) {
                return 1;
            } else {

                try {
                    String u1 = o1.getUserName();
                    String u2 = o2.getUserName();

                    if (u1 == null || u2 == null) {
                        u1 = o1.getUserId();
                        u2 = o2.getUserId();
                    }
                    if (u1 == null || u2 == null) {
                        u1 = o1.getUserEmail();
                        u2 = o2.getUserEmail();
                    }
                    if (u1 == null || u2 == null) {
                        // Integer.compare is not available before API 19, so older devices fall
                        // back to subtraction.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            r = o1.hashCode() - o2.hashCode();
                        } else {
                            r = Integer.compare(o1.hashCode(), o2.hashCode());
                        }

                    } else {

                        r = collator.compare(u1, u2);
                    }
                } catch (Exception ignore) {
                }
            }
            return r;
        }
    };
    private boolean loading = true;
    private boolean loading_more = false;

    public ScoreAdapter(ScoreLeaderboardActivity activity, String user) {
        mLayoutInflater = activity.getLayoutInflater();
        this.activity = activity;
        userId = user;
    }

    /**
     * Replaces all data with the first page and clears loading, which switches the adapter from
     * the single spinner row to the real rows.
     */
    public void setItems(HashMap<String, Player> pUsers) {
        mUserMap.clear();
        mUserMap.putAll(pUsers);
        mPlayers.clear();
        mPlayers.addAll(pUsers.values());
        Collections.sort(mPlayers, mComp);
        loading = false;
        activity.refreshFinish();
        notifyDataSetChanged();
    }

    /**
     * Merges a further page into the map, where a key already held is overwritten rather than
     * duplicated, then rebuilds and re-sorts the whole list.
     */
    public void addItems(HashMap<String, Player> pUsers) {
        int currentCount = mUserMap.size();
        mUserMap.putAll(pUsers);
        mPlayers.clear();
        mPlayers.addAll(mUserMap.values());
        Collections.sort(mPlayers, mComp);
        // Paging ends at 100 players or when a page adds no new keys. Example: with 30 players
        // held, a page of 10 that are all already present leaves the size at 30, so isNoMoreData
        // becomes true.
        isNoMoreData = mUserMap.size() >= _MAX_COUNT || mUserMap.size() == currentCount;
        loading_more = false;
        activity.refreshFinish();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One row covers the loading spinner, or the header alone when three or fewer players
        // exist.
        int count = 1;
        if (mUserMap.size() > 3 && !loading) {
            // The header replaces the top three players, so the rows are 1 + (size - 3) = size -
            // 2, plus one spinner row while loading more. Example: 13 players give 11 rows (header
            // plus ranks 4 to 13), or 12 rows while loading more.
            count = mUserMap.size() - (loading_more ? 1 : 2);
            // 98 rows is the header plus 97 players ranked 4 to 100.
            if (count > (_MAX_COUNT - 2)) {
                count = (_MAX_COUNT - 2);
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // loading overrides every position. Otherwise the last position is either the load-more
        // spinner or an item with the closing layout, depending on loading_more.
        return loading ? TYPE_LOADING : position == 0 ? TYPE_HEADER : loading_more && (position == getItemCount() - 1) ? TYPE_LOADING_MORE :
                !loading_more && (position == getItemCount() - 1) ? TYPE_ITEM_LAST : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // Position p shows list index p + 2 with rank p + 3. Example: position 1 binds
            // mPlayers.get(3) as rank 4. The size check also covers the spinner row, which never
            // reaches here because it is a plain ViewHolder.
            if (mUserMap.size() > (position + 2)) {
                ((ItemViewHolder) holder).onBind(activity, (position + 3), mPlayers.get(position + 2));
            }
        } else if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).onBind(activity, mPlayers);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type not matched here, which means TYPE_LOADING, gets the full loading layout.
        return viewType == TYPE_HEADER ? new HeaderHolder(mLayoutInflater.inflate(R.layout.adapter_score_header_winner, parent, false)) :
                viewType == TYPE_ITEM ? new ItemViewHolder(mLayoutInflater.inflate(R.layout.adapter_item_score, parent, false)) :
                        viewType == TYPE_ITEM_LAST ? new ItemViewHolder(mLayoutInflater.inflate(R.layout.adapter_item_score_last, parent, false))
                                : viewType == TYPE_LOADING_MORE ? new ViewHolder(mLayoutInflater.inflate(R.layout.adapter_loading_more, parent, false))
                                : new ViewHolder(mLayoutInflater.inflate(R.layout.adapter_loading, parent, false));
    }

    public void load() {
        ApiRef.get().loadSnakeScores(_ITEM_PER_PAGE, new IOnSnakLeaderboardListener() {
            @Override
            public void onResult(HashMap<String, Player> users) {
                setItems(users);
            }

            @Override
            public void onError(String errorMsg) {
                // On failure, clearing loading still lets the header row appear, showing whatever
                // players are already held.
                loading = false;
                Log.e("onError", errorMsg);
                activity.refreshFinish();
                notifyDataSetChanged();
            }
        });


    }

    public void onLoadMore() {
        // The last player in the sorted list has the lowest score, which is sent as the start
        // point for the next page.
        if (!isNoMoreData && mPlayers.size() >= 1) {
            long score = mPlayers.get(mPlayers.size() - 1).getSnakeHighScore();
            // A lowest score of 0 sends no request and only clears the spinner; isNoMoreData is
            // not set, so a later call checks again.
            if (score == 0) {
                loading_more = false;
                notifyDataSetChanged();
            } else {
                loading_more = true;
                notifyDataSetChanged();
                ApiRef.get().loadSnakeScoresMore(score, _ITEM_PER_PAGE, new IOnSnakLeaderboardListener() {
                    @Override
                    public void onError(String errorMsg) {
                        loading_more = false;
                        notifyDataSetChanged();
                        activity.refreshFinish();
                    }

                    @Override
                    public void onResult(HashMap<String, Player> users) {
                        addItems(users);
                    }
                });
            }

        }
    }

    /**
     * Order matters: loading is set and the data cleared before notifyDataSetChanged, so the list
     * collapses to one spinner row before load starts the new request.
     */
    public void reset() {
        loading_more = false;
        isNoMoreData = false;
        loading = true;
        mUserMap.clear();
        mPlayers.clear();
        notifyDataSetChanged();
        load();
    }

    public boolean isLoading() {
        // True only while a load-more request is pending after the first page has arrived and more
        // data is still possible.
        return !isNoMoreData && loading_more && !loading;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        private final TextView tvUserRank;
        private final TextView tvUserName;
        private final TextView tvUserScore;
        private final ImageView imUserProfile;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvUserRank = (TextView) itemView.findViewById(R.id.adapter_item_rank);
            tvUserName = (TextView) itemView.findViewById(R.id.adapter_item_name);
            tvUserScore = (TextView) itemView.findViewById(R.id.adapter_item_score);
            imUserProfile = (ImageView) itemView.findViewById(R.id.adapter_im_user_profile);

        }

        /**
         * rank is the displayed position computed in onBindViewHolder, not a field of the player.
         */
        public void onBind(final ScoreLeaderboardActivity ac, int rank, final Player player) {
            tvUserName.setText(ac.getUserName(rank, player));
            tvUserScore.setText("" + player.getSnakeHighScore());
            Glide.with(itemView.getContext()).load(player.getUserPhoto())
                    .into(imUserProfile);
            tvUserRank.setText("" + rank);
            final View view = itemView.findViewById(R.id.view_prifile);

            // A tap anywhere on the score row is forwarded to the profile view, so both open the
            // same dialog.
            itemView.findViewById(R.id.lin_score).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.performClick();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // The shared-element transition needs API 21, so on older devices a tap does
                    // nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(ac, UserProfileDialogActivity.class);
                        intent.putExtra("_user_name", player.getUserName());
                        intent.putExtra("_transitionName", player.getUserId());
                        intent.putExtra("_user_image", player.getUserPhoto());
                        // The user id serves as the transition name on the view and in the extras,
                        // so the started activity can match the shared element.
                        view.setTransitionName(player.getUserId());

                        ActivityOptions options =
                                ActivityOptions.makeSceneTransitionAnimation(ac,
                                        view, player.getUserId());
                        ac.startActivityForResult(intent, 123, options.toBundle());
                    }

                }
            });
        }
    }

    static class HeaderHolder extends ViewHolder {

        private TextView tvUserName1, tvUserName2, tvUserName3, tvUserScore1, tvUserScore2, tvUserScore3;
        private ImageView imUserWinner1, imUserWinner2, imUserWinner3;

        public HeaderHolder(View itemView) {
            super(itemView);
            tvUserName1 = (TextView) itemView.findViewById(R.id.tv_winner_1_name);
            tvUserName2 = (TextView) itemView.findViewById(R.id.tv_winner_2_name);
            tvUserName3 = (TextView) itemView.findViewById(R.id.tv_winner_3_name);
            tvUserScore1 = (TextView) itemView.findViewById(R.id.tv_winner_1_score);
            tvUserScore2 = (TextView) itemView.findViewById(R.id.tv_winner_2_score);
            tvUserScore3 = (TextView) itemView.findViewById(R.id.tv_winner_3_score);
            imUserWinner1 = (ImageView) itemView.findViewById(R.id.image_profile);
            imUserWinner2 = (ImageView) itemView.findViewById(R.id.image_profile_2nd);
            imUserWinner3 = (ImageView) itemView.findViewById(R.id.image_profile_3rd);
        }

        /**
         * Fills up to three winner slots from the head of the sorted list. Slots beyond the list
         * size are made INVISIBLE, which keeps their layout space. With no players, the whole
         * winners block is hidden.
         */
        public void onBind(final ScoreLeaderboardActivity ac, List<Player> users) {
            if (users.size() > 0) {
                itemView.findViewById(R.id.winners).setVisibility(View.VISIBLE);

                tvUserName1.setText(ac.getUserName(1, users.get(0)));
                tvUserScore1.setText("" + users.get(0).getSnakeHighScore());
                Glide.with(itemView.getContext()).load(users.get(0).getUserPhoto())
                        .into(imUserWinner1);
                profileView(ac, itemView.findViewById(R.id.view_prifile1), users.get(0));
                if (users.size() > 1) {
                    itemView.findViewById(R.id.lin_winner_2).setVisibility(View.VISIBLE);
                    tvUserName2.setText(ac.getUserName(2, users.get(1)));
                    tvUserScore2.setText("" + users.get(1).getSnakeHighScore());
                    Glide.with(itemView.getContext()).load(users.get(1).getUserPhoto())
                            .into(imUserWinner2);
                    profileView(ac, itemView.findViewById(R.id.view_prifile2), users.get(1));
                    if (users.size() > 2) {
                        tvUserName3.setText(ac.getUserName(3, users.get(2)));
                        tvUserScore3.setText("" + users.get(2).getSnakeHighScore());
                        Glide.with(itemView.getContext()).load(users.get(2).getUserPhoto())
                                .into(imUserWinner3);
                        itemView.findViewById(R.id.lin_winner_3).setVisibility(View.VISIBLE);
                        profileView(ac, itemView.findViewById(R.id.view_prifile3), users.get(2));
                    } else {
                        itemView.findViewById(R.id.lin_winner_3).setVisibility(View.INVISIBLE);
                    }
                } else {
                    itemView.findViewById(R.id.lin_winner_2).setVisibility(View.INVISIBLE);
                    itemView.findViewById(R.id.lin_winner_3).setVisibility(View.INVISIBLE);

                }
            } else {
                itemView.findViewById(R.id.winners).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Opens the same profile dialog as the item rows for one of the three winner views.
         */
        private void profileView(final Activity ac, final View view, final Player player) {
            view.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(ac, UserProfileDialogActivity.class);
                        intent.putExtra("_user_name", player.getUserName());
                        intent.putExtra("_transitionName", player.getUserId());
                        intent.putExtra("_user_image", player.getUserPhoto());
                        view.setTransitionName(player.getUserId());

                        ActivityOptions options =
                                ActivityOptions.makeSceneTransitionAnimation(ac,
                                        view, player.getUserId());
                        ac.startActivityForResult(intent, 123, options.toBundle());
                    }

                }
            });
        }
    }
}
