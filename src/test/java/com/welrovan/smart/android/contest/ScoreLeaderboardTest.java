/*
 * Checks ScoreLeaderboardActivity against leaderboard records that player() writes straight into
 * the database. It covers the header with the top three, rows from rank 4 loaded in pages, the
 * signed-in user's own bar, the profile opened from a tapped row, and a page that came back empty
 * being asked for again. row() scrolls a position into view and idles, so its view holder exists
 * before it is read.
 */
package com.welrovan.smart.android.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.welrovan.smart.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScoreLeaderboardTest {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * One record per id under leaderboard/, with the score in snakeHighScore; photo URLs point at
     * port 1 on localhost.
     */
    static void player(String id, String name, long score) {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", id);
        p.put("userName", name);
        p.put("userEmail", id + "@mail.test");
        p.put("userPhoto", "http://127.0.0.1:1/" + id + ".jpg");
        p.put("snakeHighScore", score);
        FirebaseDatabase.getInstance().getReference("leaderboard/" + id).setValue(p);
    }

    /** The row at an adapter position, scrolled into view. */
    static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the row is scrolled to and laid out first.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void topThreeRanksFourToThirteenOwnRankAndProfileOfATappedRow() {
        // 12 players scoring 100..1200 and the user with 650: the user is 7th
        String me = TestSupport.signIn(RuntimeEnvironment.getApplication(), "Ann", "ann@mail.test").getUid();
        // Scores run 100 to 1200, so with 650 the user has six players above them (700 to 1200)
        // and ranks 7th.
        for (int k = 1; k <= 12; k++) player("p" + k, "Player " + k, 100 * k);
        player(me, "Ann", 650);
        // The stored high score matches the user's board entry, and the own bar shows it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putLong("highScore", 650).commit();

        Activity a = Robolectric.buildActivity(ScoreLeaderboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerScore);
        View header = row(rv, 0);
        assertEquals("Player 12", text(header, R.id.tv_winner_1_name));
        assertEquals("1200", text(header, R.id.tv_winner_1_score));
        assertEquals("Player 11", text(header, R.id.tv_winner_2_name));
        assertEquals("Player 10", text(header, R.id.tv_winner_3_name));

        // the first page holds 10 players (header and ranks 4..10); scrolling down fetches the rest
        assertEquals(8, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        // The second page adds the last three players (ranks 11 to 13), giving 11 items.
        assertEquals(11, rv.getAdapter().getItemCount());
        for (int p = 1; p <= 10; p++) {
            View r = row(rv, p);
            int rank = p + 3;
            assertEquals(rank + "", text(r, R.id.adapter_item_rank));
            // Rank 7 is the user, shown as "Me". Above it, rank r holds Player 13-r, so rank 4 is
            // Player 9. Below it the user's slot shifts names by one, so rank 8 is 13-8+1, which
            // is Player 6.
            assertEquals(rank == 7 ? "Me" : "Player " + (13 - rank + (rank > 7 ? 1 : 0)), text(r, R.id.adapter_item_name));
        }
        // the user's own bar below the list
        View mine = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        // The own bar is the third child of the content root's first child.
        assertEquals("7", text(mine, R.id.adapter_item_rank));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.adapter_item_rank).getVisibility());
        assertEquals("650", text(mine, R.id.adapter_item_score));

        // Position 2 is rank 5, which holds Player 8.
        row(rv, 2).performClick();
        Intent profile = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UserProfileDialogActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Player 8", profile.getStringExtra("_user_name"));
        // Builds the profile activity from the same intent the row tap started.
        Activity dialog = Robolectric.buildActivity(UserProfileDialogActivity.class, profile).setup().get();
        assertEquals("Player 8", text(dialog.findViewById(android.R.id.content), R.id.tv_user_name));
        dialog.findViewById(R.id.close).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void signedOutBoardShowsAndAFailedNextPageIsAskedForAgain() {
        // No user is signed in here, so the board holds only the twelve players.
        for (int k = 1; k <= 12; k++) player("p" + k, "Player " + k, 100 * k);
        Activity a = Robolectric.buildActivity(ScoreLeaderboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerScore);
        assertEquals("Player 12", text(row(rv, 0), R.id.tv_winner_1_name));
        assertEquals(8, rv.getAdapter().getItemCount());

        // the next page finds nothing: the loading footer goes, and a later scroll asks again
        FirebaseDatabase.getInstance().getReference("leaderboard").setValue(null);
        // The data was removed, so the next page finds nothing and the loading footer leaves; the
        // count stays at 8.
        rv.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, rv.getAdapter().getItemCount());
        for (int k = 1; k <= 12; k++) player("p" + k, "Player " + k, 100 * k);
        rv.scrollBy(0, -3000);
        // Scrolling away and back asks for the page again. It now adds ranks 11 and 12: the header
        // plus nine rows makes 10.
        rv.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, rv.getAdapter().getItemCount());
    }
}
