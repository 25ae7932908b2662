/*
 * Keeps a player's coins, contest rewards, snake scores, redemptions and lucky-spin state in the
 * Firebase Realtime Database, with per-user data under Users/<uid> and high scores under
 * leaderboard/<uid>. Each read is a one-shot value listener or an HTTP call, and its result
 * reaches the caller's callback interface asynchronously. Contest, time-bonus and snake awards
 * first store their own record, and only once that write succeeds do they pass through updateCoin.
 * updateCoin adds the amount in a transaction, mirrors the balance into UserSettings and logs a
 * CoinStat. Bonus and spin expiry times build on loadCurrentTime, which asks an HTTP endpoint for
 * the time and falls back to the device clock. A negative cached balance stops the contest, time
 * and snake awards.
 */
package com.welrovan.smart.android.contest.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadContestListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadCurrentTime;
import com.welrovan.smart.android.contest.interfaces.IOnLoadRedeemListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadSpinAdListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadSpinListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadTimeBonusListener;
import com.welrovan.smart.android.contest.interfaces.IOnRedemptionsListener;
import com.welrovan.smart.android.contest.interfaces.IOnSnakLeaderboardListener;
import com.welrovan.smart.android.contest.interfaces.IOnTransactionListener;
import com.welrovan.smart.android.contest.interfaces.IOnUserCoinUpdateListener;
import com.welrovan.smart.android.contest.interfaces.IOnUserUpdateListener;
import com.welrovan.smart.android.contest.model.CoinStat;
import com.welrovan.smart.android.contest.model.Contest;
import com.welrovan.smart.android.contest.model.Player;
import com.welrovan.smart.android.contest.model.Redeem;
import com.welrovan.smart.android.contest.model.Score;
import com.welrovan.smart.android.contest.model.SnakeGameBonus;
import com.welrovan.smart.android.contest.model.Spin;
import com.welrovan.smart.android.contest.model.TimeBonus;
import com.welrovan.smart.android.contest.model.User;
import com.welrovan.smart.android.contest.model.WatchAdSpin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * One shared instance is reached through get(), and the constructor is private, so the coin
 * listener map below exists once per process.
 */
public class ApiRef implements IApiRef {
    private static IApiRef _instance;
    /**
     * Coin amount per contest key, filled once by the static block below; for example, the
     * set_a_theme key maps to 20.
     */
    public static final Map<String, Integer> _CONTEST_COIN_MAP = new HashMap<>();
    /**
     * Seven fixed coin amounts kept in order, from 10 for the first entry to 50 for the last.
     */
    public static final int[] _DAILY_COIN_VALUES = new int[]{10, 20, 20, 30, 30, 40, 50};
    /**
     * Coin listeners keyed by a caller-chosen key. loadUserCoin adds or replaces entries and
     * notifies all of them, and removeCoinListener drops one.
     */
    HashMap<String, IOnUserCoinUpdateListener> listeners = new HashMap<>();


    static {
        _CONTEST_COIN_MAP.put("enable_lock_screen", 15);
        _CONTEST_COIN_MAP.put("boost_phone", 10);
        _CONTEST_COIN_MAP.put("user_search", 10);
        _CONTEST_COIN_MAP.put("set_a_theme", 20);
        _CONTEST_COIN_MAP.put("set_default", 20);
    }

    private ApiRef() {

    }

    /**
     * Creates the instance lazily on the first call and returns that same instance afterwards.
     */
    public static IApiRef get() {
        if (_instance == null) {
            _instance = new ApiRef();
        }
        return _instance;
    }

    @Override
    public void loadUserTransactions(String userId, final IOnTransactionListener listener) {
        // Reads every CoinStat under the user's coin_stats once. A missing node gives an empty
        // list rather than an error.
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("coin_stats");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<CoinStat> list = new ArrayList<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        list.add(snapshot.getValue(CoinStat.class));
                    }
                }
                listener.onResult(list);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read reports a fixed message instead of the database error text.
                listener.onError("Cancelled");
                logCancelled("loadUserTransactions");
            }
        });
    }

    @Override
    public void updateCoin(final Context context, final String userId, long prevCoin, final long coin, final String key) {
        // A prevCoin of 0 is treated as unknown and replaced by the locally cached balance, so a
        // caller whose real balance is zero also takes this path.
        if (prevCoin == 0) {
            prevCoin = UserSettings.get(context).getUserCoin();
        }
        // A negative balance stops the award: nothing is written and no CoinStat is logged.
        if (prevCoin < 0) {
            return;
        }
        // Example: prevCoin 100 and coin 20 give a total of 120. That total is the CoinStat's
        // value until the transaction reports the stored figure.
        final long total = prevCoin + coin;
        final CoinStat stat = new CoinStat();
        stat.setKey(key);
        stat.setCoin(coin);
        stat.setTotalCoin(total);
        stat.setTime(System.currentTimeMillis());
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("User")
                .child("userCoin");

        // A transaction adds to the stored balance, which another award may have changed since
        // prevCoin was read; the local total is used only while nothing is stored.
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // With 130 stored and a coin of 20, the new value is 150; with nothing stored, the
                // local total of 120 is written instead. Firebase may run this handler more than
                // once if the node changes in the meantime.
                Long stored = currentData.getValue(Long.class);
                currentData.setValue(stored != null ? stored + coin : total);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Only a committed transaction updates the cached balance and logs the CoinStat,
                // so an award that fails leaves no history entry.
                if (databaseError == null && committed) {
                    // The committed snapshot holds the value doTransaction just set, which is
                    // never null, so unboxing it is sound.
                    long balance = dataSnapshot.getValue(Long.class);
                    stat.setTotalCoin(balance);
                    UserSettings.get(context).setUserCoin(balance);
                    // Awards keyed time_bonus, daily_checkin or spins_earns, and any zero or
                    // negative amount, update the balance without showing the earned-coin message.
                    if (coin > 0 && !key.equals("time_bonus") && !key.equals("daily_checkin") &&
                            !key.equals("spins_earns")) {

                        ContestUtils.showMessageOnCoinEarned(context, coin);
                    }
                    // The history entry is keyed by the stat's creation time in milliseconds. Two
                    // stats created in the same millisecond share a key, so the later write
                    // replaces the earlier one.
                    FirebaseDatabase.getInstance()
                            .getReference("Users")
                            .child(userId)
                            .child("coin_stats")
                            .child(stat.getTime() + "")
                            .setValue(stat);
                }
            }
        });
    }

    @Override
    public void updateHighScore(String userId, long score) {
        // Writes the leaderboard value and the local copy exactly as given, without comparing
        // against the stored high score, so the caller decides whether the score is a new high.
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("leaderboard")
                .child(userId)
                .child("snakeHighScore");
        ref.setValue(score);
        UserSettings.get().setSnakeHighScore(score);
    }

    @Override
    public void loadMySnakeHighScores(String userId, final IOnUserCoinUpdateListener listener) {
        // Reads the user's leaderboard high score once.
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("leaderboard")
                .child(userId)
                .child("snakeHighScore");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing score makes the Long unboxing throw. The catch swallows it, so in that
                // case the listener is not called at all.
                try {
                    listener.onUserCoinUpdate(dataSnapshot.getValue(Long.class));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                logCancelled("loadMySnakeHighScores:" + databaseError.getMessage());
            }
        });

    }

    @Override
    public void loadTopCoin(int HIGH_SCORE_LIMIT, final IOnSnakLeaderboardListener listener) {
        // Asks for the HIGH_SCORE_LIMIT children of Users with the largest userCoin values. A
        // non-empty result is only logged; the listener hears only of an empty result or a
        // cancellation.
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("Users").
                orderByChild("userCoin").limitToLast(HIGH_SCORE_LIMIT);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.e("" + dataSnapshot.getKey(), dataSnapshot.getValue() + "");

                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Prefers the database's own message and falls back to the fixed text when the
                // error or its message is null.
                if (databaseError != null && databaseError.getMessage() != null) {
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
                logCancelled("loadTopCoin:" + databaseError.getMessage());
            }
        });
    }

    @Override
    public void loadSnakeScores(int HIGH_SCORE_LIMIT, final IOnSnakLeaderboardListener listener) {
        // Top page of the leaderboard: up to HIGH_SCORE_LIMIT entries with the largest
        // snakeHighScore values.
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("leaderboard").
                orderByChild("snakeHighScore").limitToLast(HIGH_SCORE_LIMIT);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Results are keyed by user id in a HashMap, which keeps no order, so callers must
                // sort by score themselves.
                HashMap<String, Player> users = new HashMap<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        users.put(snapshot.getKey(), snapshot.getValue(Player.class));
                    }
                    listener.onResult(users);
                } else {
                    // An empty leaderboard is reported through onError, not as an empty map.
                    listener.onError("OOPS!! Something went wrong...");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null && databaseError.getMessage() != null) {
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
                logCancelled("loadSnakeScores:" + databaseError.getMessage());
            }

        });

    }

    @Override
    public void loadSnakeScoresMore(long from, int HIGH_SCORE_LIMIT, final IOnSnakLeaderboardListener listener) {
        // Next page: the HIGH_SCORE_LIMIT highest scores at or below from. For example, from 500
        // with a limit of 20 returns the 20 highest scores not above 500, including any equal to
        // 500, so the entry that ended the previous page can come back again.
        Query mostScore = FirebaseDatabase.getInstance()
                .getReference("leaderboard")
                .orderByChild("snakeHighScore").limitToLast(HIGH_SCORE_LIMIT)
                .endAt(from);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, Player> users = new HashMap<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        users.put(snapshot.getKey(), snapshot.getValue(Player.class));
                    }
                    listener.onResult(users);
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null && databaseError.getMessage() != null) {
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
                logCancelled("loadMySnakeHighScores:" + databaseError.getMessage());
            }

        });
    }

    @Override
    public void addNewScore(Context c, String userId, long score) {
        // A zero score is neither stored nor rewarded.
        if (score == 0) return;
        Score s = new Score(score, System.currentTimeMillis());
        // Each score is stored under the user's scores node, keyed by its time in milliseconds.
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("scores")
                .child(s.getTime() + "");
        ref.setValue(s);

        // Only scores at or above MIN_SNAKE_SCORE earn coins, converted by
        // ContestUtils.getCoinFromScore.
        if (score >= MIN_SNAKE_SCORE) {

            long coin = ContestUtils.getCoinFromScore(score);
            long userCoin = UserSettings.get(c).getUserCoin();
            // A negative cached balance is passed on as 0, which updateCoin treats as "read the
            // cache again". addSnakeGameBonus also checks the cache itself and does nothing while
            // the balance is negative.
            if (userCoin < 0) {
                userCoin = 0;
            }

            addSnakeGameBonus(c, userId, userCoin, coin, score);

        }
    }

    @Override
    public void loadUserScores(String userId) {
        // Reads the ten newest scores by their time child. Firebase returns them oldest first, so
        // reversing the list puts the newest first.
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("Users")
                .child(userId)
                .child("scores")
                .orderByChild("time").limitToLast(10);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Score> scores = new ArrayList<>();
                int count = 0;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        scores.add(snapshot.getValue(Score.class));
                        ++count;
                    }
                    if (count > 1) {
                        Collections.reverse(scores);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                logCancelled("loadUserScores:" + databaseError.getMessage());
            }

        });

    }

    /**
     * Called from loadUser when no User node exists yet; creates the leaderboard entry and the
     * joining-bonus history for a first sign-in.
     */
    private void addPlayer(Context context, FirebaseUser user, String photo) {
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("leaderboard")
                .child(user.getUid());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The leaderboard entry starts from the high score kept in the default SharedPreferences,
        // or 0 if none, and the cached high score is set to match.
        long value = sharedPref.getLong("highScore", 0);
        Player player = new Player();
        player.setSnakeHighScore(value);
        player.setUserEmail(user.getEmail());
        player.setUserId(user.getUid());
        player.setUserName(user.getDisplayName());
        player.setUserPhoto(photo);
        ref.setValue(player);

        UserSettings.get(context).setSnakeHighScore(value);

        // The joining stat's coin and total are both JOIN_BONUS_COIN because the user had no
        // balance before. The User node's userCoin is written separately by loadUser.
        CoinStat stat = new CoinStat();
        stat.setKey("joining_bonus");
        stat.setCoin(JOIN_BONUS_COIN);
        stat.setTotalCoin(JOIN_BONUS_COIN);
        stat.setTime(System.currentTimeMillis());
        UserSettings.get(context).setUserCoin(JOIN_BONUS_COIN);

        FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(user.getUid())
                .child("coin_stats")
                .child(stat.getTime() + "")
                .setValue(stat);
    }

    @Override
    public void removeCoinListener(String key) {
        // Removing an unknown key does nothing.
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }

    @Override
    public void loadUserCoin(String userId, String key, final IOnUserCoinUpdateListener listener) {
        // Registering under an existing key replaces that listener. The entry stays until
        // removeCoinListener is called with the same key.
        listeners.put(key, listener);
        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("User")
                .child("userCoin");
        // keepSynced makes Firebase keep this node cached locally, so later reads can be served
        // from the cache.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A missing balance makes the unboxing throw, and the catch then skips both
                    // the cache update and every listener.
                    long coin = dataSnapshot.getValue(Long.class);
                    if (UserSettings.get() != null) {
                        UserSettings.get().setUserCoin(coin);
                    }
                    // Every registered listener is told the balance, not only the one passed in
                    // this call.
                    for (IOnUserCoinUpdateListener coinListener : listeners.values()) {
                        coinListener.onUserCoinUpdate(coin);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                logCancelled("loadUserCoin:" + databaseError.getMessage());
            }
        });
    }

    @Override
    public void loadUser(final Context c, final FirebaseUser firebaseUser,
                         final IOnUserUpdateListener listener) {

        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(firebaseUser.getUid())
                .child("User");
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // No User node means a first sign-in. A User is built from the Firebase account,
                // with the joining bonus as its coins and the device time as its last check-in,
                // and then written.
                if (!dataSnapshot.exists()) {
                    User user = new User();
                    user.setUserId(firebaseUser.getUid());
                    user.setUserName(firebaseUser.getDisplayName());
                    String photo = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null;
                    // A photo URL ending in s96-c/photo.jpg is rewritten to end in
                    // s250-c/photo.jpg. The rewritten URL is stored on both the User and the
                    // leaderboard Player.
                    if (photo != null && photo.endsWith("s96-c/photo.jpg")) {
                        photo = photo.replace("s96-c/photo.jpg", "s250-c/photo.jpg");
                    }
                    user.setUserPhoto(photo);
                    user.setUserEmail(firebaseUser.getEmail());
                    user.setUserCoin(JOIN_BONUS_COIN);
                    user.setUserLastCheckIn(System.currentTimeMillis());
                    ref.setValue(user);

                    addPlayer(c, firebaseUser, photo);
                    if (listener != null) {
                        listener.onUserUpdate(user);
                    }
                } else {
                    // For an existing user, the remote high score and the latest redemption expiry
                    // are merged into local storage, and the listener receives the stored User.
                    User user = dataSnapshot.getValue(User.class);
                    String photo = user.getUserPhoto();

                    loadHighScore(c, user.getUserId());

                    user.setUserPhoto(photo);
                    if (listener != null) {
                        listener.onUserUpdate(user);
                    }
                }
                // Runs in both branches after the listener. It replaces the device time written
                // for a new user with a server timestamp.
                updateCheckInTime(firebaseUser.getUid());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                logCancelled("loadUser:" + databaseError.getMessage());
            }
        });

    }

    @Override
    public void updateCheckInTime(String userId) {
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("User")
                .child("userLastCheckIn");
        // ServerValue.TIMESTAMP is filled in by the Firebase server, so the check-in time does not
        // depend on the device clock.
        ref.setValue(ServerValue.TIMESTAMP);
    }

    @Override
    public void loadCurrentTimeC(String userId, IOnLoadCurrentTime listener) {
        loadCurrentTime(userId, listener);
    }

    @Override
    public void loadCurrentTime(String userId, final IOnLoadCurrentTime listener) {
        // Builds a new client and Retrofit instance on every call. The read timeout is 30 seconds;
        // connect and write are 10 each.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("backend.url", API._URL_BASE))
                .client(client)
                .build();

        API taskService = retrofit.create(API.class);

        Call<ResponseBody> call = taskService.loadTime();
        // enqueue runs the request off the calling thread. Both outcomes call onTimeFetched, so
        // the caller always gets a time in milliseconds.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status or a body that is no number counts as the device time, as a
                // failed request does.
                long time = System.currentTimeMillis();
                if (response.isSuccessful()) {
                    try {
                        String data = response.body().string();
                        // The body must be a plain decimal number of milliseconds. A null body or
                        // unparsable text ends in the catch and keeps the device time.
                        time = Long.parseLong(data);
                    } catch (Exception ignored) {
                    }
                }
                listener.onTimeFetched(time);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure falls back to the device clock.
                listener.onTimeFetched(System.currentTimeMillis());
            }
        });
    }

    @Override
    public void loadsContest(String userId, final String dateKey, final IOnLoadContestListener listener) {
        // A dateKey of "0" skips the read, and the listener is not called.
        if (!dateKey.equals("0")) {
            final DatabaseReference ref = FirebaseDatabase.getInstance()
                    .getReference("Users")
                    .child(userId)
                    .child("contest_earn").child(dateKey);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    HashMap<String, Contest> maps = new HashMap<>();
                    // A day with no contest node is seeded with an unearned, zero-coin Contest for
                    // each of CONTEST_KEYS. The seed is written back, so the next read finds it,
                    // and is also returned.
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String key = snapshot.getKey();
                            Contest contest = snapshot.getValue(Contest.class);
                            maps.put(key, contest);
                        }
                    } else {
                        for (String k : CONTEST_KEYS) {
                            Contest contest = new Contest();
                            contest.setCoin(0);
                            contest.setEared(false);
                            contest.setTime(0);
                            maps.put(k, contest);
                        }
                        ref.setValue(maps);
                    }
                    listener.onContestLoad(maps);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read still calls the listener, with an empty map.
                    listener.onContestLoad(new HashMap<String, Contest>());
                    logCancelled("loadsContest:" + databaseError.getMessage());
                }
            });
        }
    }

    @Override
    public void addContestCompleted(final Context c, final String userId, final String dateKey, final
    String contestKey, final int coin, final IOnLoadContestListener listener) {
        // Nothing is written for a "0" dateKey or while the cached balance is negative.
        if (!dateKey.equals("0") && UserSettings.get(c).getUserCoin() >= 0) {
            final DatabaseReference ref = FirebaseDatabase.getInstance()
                    .getReference("Users")
                    .child(userId)
                    .child("contest_earn")
                    .child(dateKey)
                    .child(contestKey);

            final Contest contest = new Contest();
            contest.setCoin(coin);
            contest.setEared(true);
            contest.setTime(System.currentTimeMillis());

            ref.setValue(contest, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Only after the earned Contest is stored does the listener get a one-entry
                    // map and the coins get added, so a failed write awards nothing.
                    if (databaseError == null) {
                        final HashMap<String, Contest> map = new HashMap<>();
                        map.put(contestKey, contest);
                        listener.onContestLoad(map);
                        // Passes the current cached balance; updateCoin's transaction still adds
                        // the coins to whatever balance is stored.
                        ApiRef.get().updateCoin(c, userId, UserSettings.get(c).getUserCoin(), coin, contestKey);
                    }
                }
            });
        }
    }

    @Override
    public void loadUserRedemption(String userId, final IOnRedemptionsListener listener) {
        // Reads every Redeem under the user. A missing node gives an empty list.
        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("Redeem");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Redeem> list = new ArrayList<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        list.add(snapshot.getValue(Redeem.class));
                    }
                }
                listener.onResult(list);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError("Cancelled");
                logCancelled("loadUserRedemption:" + databaseError.getMessage());
            }
        });
    }

    @Override
    public void loadLatestRedeem(String userId, final IOnLoadRedeemListener listener) {
        // Selects the redemption with the greatest time child; limitToLast(1) returns at most one.
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("Users").child(userId).
                child("Redeem").
                orderByChild("time").limitToLast(1);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Redeem> users = new ArrayList<>();
                int count = 0;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Redeem sorder = snapshot.getValue(Redeem.class);
                        users.add(sorder);
                        ++count;
                    }
                    if (count > 1) {
                        Collections.reverse(users);
                    }
                    // After the optional reversal, the first element is the newest.
                    listener.onRedeemFound(users.get(0));
                } else {
                    listener.onError("No Redeemptions");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null && databaseError.getMessage() != null) {
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
                logCancelled("loadLatestRedeem:" + databaseError.getMessage());
            }
        });
    }

    @Override
    public void loadLatestTimeBonus(String userId, final IOnLoadTimeBonusListener listener) {
        // Looks up the newest time bonus under contest_earn/time_bonus, ordered by its time child,
        // and reports its expiry.
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("Users").child(userId).
                child("contest_earn").child("time_bonus").
                orderByChild("time").limitToLast(1);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TimeBonus> bonuses = new ArrayList<>();
                int count = 0;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        bonuses.add(snapshot.getValue(TimeBonus.class));
                        ++count;
                    }
                    if (count > 1) {
                        Collections.reverse(bonuses);
                    }
                    listener.onTimeBonusFound(bonuses.get(0).getExpireTime());
                } else {
                    // With no bonus yet, the reported expiry is 0, the same value a cancelled read
                    // reports.
                    listener.onTimeBonusFound(0L);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onTimeBonusFound(0L);
                logCancelled("loadLatestTimeBonus:" + databaseError.getMessage());
            }
        });
    }


    @Override
    public void addTimeBonus(final Context con, final String userId, final
    long userCoin, final IOnLoadTimeBonusListener listener) {
        // A negative cached balance blocks the bonus. Otherwise the grant time comes from
        // loadCurrentTime, which falls back to the device clock.
        if (UserSettings.get(con).getUserCoin() >= 0) {
            get().loadCurrentTime(userId, new IOnLoadCurrentTime() {
                @Override
                public void onTimeFetched(long timeInMs) {
                    // 50 coins, expiring three hours after being granted
                    final TimeBonus timeBonus = new TimeBonus(TIME_BONUS_COIN, timeInMs, timeInMs + 10800000L);
                    // Example: a grant time of 1,000,000 ms gives an expiry of 10,801,000 ms. The
                    // record is keyed by that grant time under contest_earn/time_bonus, where
                    // loadLatestTimeBonus looks.
                    final DatabaseReference ref = FirebaseDatabase.getInstance()
                            .getReference("Users")
                            .child(userId)
                            .child("contest_earn")
                            .child("time_bonus")
                            .child("" + timeInMs);
                    ref.setValue(timeBonus, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // The listener sees the expiry, and the coins are added, only after
                            // the bonus record is stored.
                            if (databaseError == null) {
                                listener.onTimeBonusFound(timeBonus.getExpireTime());
                                ApiRef.get().updateCoin(con, userId, userCoin, TIME_BONUS_COIN, "time_bonus");
                            }
                        }
                    });
                }
            });
        }

    }

    @Override
    public void addSnakeGameBonus(final Context c, final String userId, final long userCoin, final long coin, long score) {
        // Does nothing while the cached balance is negative. The bonus record holds the coins, the
        // device time and the score.
        if (UserSettings.get(c).getUserCoin() >= 0) {

            final SnakeGameBonus bonus = new SnakeGameBonus(coin, System.currentTimeMillis(), score);
            final DatabaseReference ref = FirebaseDatabase.getInstance()
                    .getReference("Users")
                    .child(userId)
                    .child("contest_earn")
                    .child("snake_game_score")
                    .child("" + bonus.getTime());
            ref.setValue(bonus, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Coins are added only after the bonus record is saved. The caller's userCoin
                    // goes to updateCoin, where 0 means "read the cache".
                    if (databaseError == null) {
                        ApiRef.get().updateCoin(c, userId, userCoin, coin, "snake_game_score");
                    }
                }
            });

        }

    }

    /**
     * load all snake scores
     *
     * @param listener listener
     */
    @Override
    public void loadAllSnakeScores(final IOnSnakLeaderboardListener listener) {

        // A limit of Integer.MAX_VALUE - 1 sets no practical cap, so every leaderboard entry is
        // read in one pass.
        int HIGH_SCORE_LIMIT = Integer.MAX_VALUE - 1;
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("leaderboard").
                orderByChild("snakeHighScore").limitToLast(HIGH_SCORE_LIMIT);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, Player> users = new HashMap<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        users.put(snapshot.getKey(), snapshot.getValue(Player.class));
                    }
                    listener.onResult(users);
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null && databaseError.getMessage() != null) {
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
                logCancelled("loadSnakeScores:" + databaseError.getMessage());
            }
        });

    }

    /**
     * Logs a failed or cancelled operation under the logCancelled tag.
     */
    private static void logCancelled(String operation) {
        Log.e("logCancelled", operation);
    }

    public interface API {
        /**
         * Default base URL for loadCurrentTime when the backend.url property is not set.
         */
        String _URL_BASE = "http://www.launcher.example";

        /**
         * The response body is read as a decimal number of milliseconds by loadCurrentTime.
         */
        @GET("/errorreporting/currentime.php")
        Call<ResponseBody> loadTime();
    }

    /******************************************* LUCKY SPIN *****************************************************/

    @Override
    public void loadLatestSpin(String userId, final IOnLoadSpinListener listener) {
        // Selects the spin with the greatest startTime under lucky_spin/spins.
        Query mostScore = FirebaseDatabase.getInstance().
                getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins")
                .orderByChild("startTime").limitToLast(1);
        mostScore.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Spin> spins = new ArrayList<>();
                int count = 0;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        spins.add(snapshot.getValue(Spin.class));
                        ++count;
                    }
                    if (count > 1) {
                        Collections.reverse(spins);
                    }
                    listener.onSpinFound(spins.get(0));
                } else {
                    // With no spin yet, null is passed to onSpinFound rather than reporting an
                    // error.
                    listener.onSpinFound(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null && databaseError.getMessage() != null) {
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onError("OOPS!! Something went wrong...");
                }
                logCancelled("loadLatestSpin:" + databaseError.getMessage());
            }
        });
    }


    @Override
    public void addNewSpin(String userId, Spin spin) {
        // Each spin is keyed by its startTime, the same key updateSpinPlayed and updateSpinExpired
        // use to reach it.
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins")
                .child(spin.getStartTime() + "");
        ref.setValue(spin);

    }

    @Override
    public void updateSpinPlayed(String userId, Spin spin) {
        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins")
                .child(spin.getStartTime() + "")
                .child("played");
        // Writes only the played child and leaves the spin's other fields unchanged.
        ref.setValue(spin.getPlayed());
    }

    @Override
    public void updateSpinExpired(final String userId, final long startTime) {

        get().loadCurrentTime(userId, new IOnLoadCurrentTime() {
            @Override
            public void onTimeFetched(long timeInMs) {

                // The new expiry counts from the fetched time. startTime must match the key
                // addNewSpin used; otherwise Firebase creates a new node holding only expireTime.
                DatabaseReference ref = FirebaseDatabase.getInstance()
                        .getReference("Users")
                        .child(userId)
                        .child("lucky_spin")
                        .child("spins")
                        .child(startTime + "")
                        .child("expireTime");
                // spin expires six hours from now
                ref.setValue(timeInMs + SpinHelper.TIME_RENEW_INTERVAL);

            }
        });
    }

    @Override
    public void loadLatestSpinAd(String userId, final IOnLoadSpinAdListener listener) {

        // A missing spins_ads node is created with all counters at zero and returned, so a
        // successful read always hands the listener a WatchAdSpin.
        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins_ads");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    listener.onSpinFound(dataSnapshot.getValue(WatchAdSpin.class));
                } else {
                    WatchAdSpin adSpin = new WatchAdSpin();
                    adSpin.setExpireTime(0);
                    adSpin.setPlayed(0);
                    adSpin.setTotalAdCount(0);
                    ref.setValue(adSpin);
                    listener.onSpinFound(adSpin);
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation passes on the raw database message.
                listener.onError(databaseError.getMessage());
            }
        });

    }

    @Override
    public void resetAdWatch(String userId) {
        // Replaces the whole spins_ads node. Only expireTime and totalAdCount are set here, so
        // played takes whatever a new WatchAdSpin holds.
        WatchAdSpin adSpin = new WatchAdSpin();
        adSpin.setExpireTime(0);
        adSpin.setTotalAdCount(0);
        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins_ads");
        ref.setValue(adSpin);
    }

    @Override
    public void updateSpinPlayedAd(String userId, int played) {

        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins_ads")
                .child("played");
        // Overwrites the played count with the given value rather than adding to it.
        ref.setValue(played);

    }

    @Override
    public void addSpinTotalAd(String userId, int total) {
        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference("Users")
                .child(userId)
                .child("lucky_spin")
                .child("spins_ads")
                .child("totalAdCount");
        // Sets totalAdCount to the given total rather than adding to it, so the caller works out
        // the new total.
        ref.setValue(total);

    }

    @Override
    public void updateSpinExpiredAd(final String userId, final boolean next, final IOnLoadCurrentTime listener) {

        get().loadCurrentTime(userId, new IOnLoadCurrentTime() {
            @Override
            public void onTimeFetched(long timeInMs) {
                final DatabaseReference ref = FirebaseDatabase.getInstance()
                        .getReference("Users")
                        .child(userId)
                        .child("lucky_spin")
                        .child("spins_ads")
                        .child("expireTime");
                // ad spin expires fifteen minutes from now
                long time = timeInMs + SpinHelper.TIME_RENEW_INTERVAL_AD;
                // The listener receives the same expiry that was written, so local state can match
                // it without another read.
                ref.setValue(time);
                listener.onTimeFetched(time);
            }
        });
    }

    @Override
    public void loadHighScore(final Context context, String userId) {

        // Reconciles the high score across the leaderboard, UserSettings and the highScore
        // preference; the two local copies only ever move up. Example: remote 120, settings 80 and
        // preference 100 become 120 and 120. With remote 50, settings 80 and preference 100,
        // neither is raised and only register_value is set.
        loadMySnakeHighScores(userId, new IOnUserCoinUpdateListener() {
            @Override
            public void onUserCoinUpdate(long remoteHigh) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                long high = sharedPref.getLong("highScore", 0);
                try {
                    long local = UserSettings.get(context).getSnakeHighScore();
                    if (local < remoteHigh) {
                        UserSettings.get().setSnakeHighScore(remoteHigh);
                        local = remoteHigh;
                    }
                    if (local > high) {
                        // register_value becomes true in both branches once the remote value has
                        // been read.
                        sharedPref.edit().putLong("highScore", local).putBoolean("register_value", true).apply();
                    } else {
                        sharedPref.edit().putBoolean("register_value", true).apply();
                    }
                } catch (Exception ignored) {
                }
            }

            // Left empty; loadMySnakeHighScores does not call onError, since its cancellation only
            // logs.
            @Override
            public void onError(String message) {

            }
        });

        //load redeem
        loadLatestRedeem(userId, new IOnLoadRedeemListener() {
            @Override
            public void onRedeemFound(Redeem redeem) {
                // The newest redemption's expiry is cached. With no redemption, onError is called
                // and the cached value is left unchanged.
                long expire = redeem.getExpireTime();
                UserSettings.get(context).setLatestRedeemExpireTime(expire);
            }

            @Override
            public void onError(String message) {

            }
        });
    }
}
