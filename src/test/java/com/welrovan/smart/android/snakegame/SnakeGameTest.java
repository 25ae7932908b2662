/*
 * Drives the snake game inside the Launcher under Robolectric's paused main looper, where
 * advancing the looper by one TICK_MS moves the snake one cell. The helpers open the Launcher with
 * the _play_snake_game extra, set mFood directly so that a bite happens exactly where a test wants
 * it (eat) or not at all (park), and read the score views and the pause button's icon. The tests
 * cover scoring, steering, wall and self collisions, and pausing when the activity is left. They
 * also check which database entries a finished game writes for a signed-in user: the scores entry,
 * a coin payout at 120 and the leaderboard best. Tests that need a user sign in before opening the
 * game.
 */
package com.welrovan.smart.android.snakegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnakeGameTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<Launcher> controller;
    private Launcher launcher;
    private GameView game;

    private String signIn() {
        // The returned uid keys the Users/ and leaderboard/ paths that the tests read back.
        return TestSupport.signIn(app, "Ann", "ann@mail.test").getUid();
    }

    private void openGame() {
        // setup() takes the activity through create, start and resume, so the game view can be
        // looked up right away.
        controller = Robolectric.buildActivity(Launcher.class,
                new Intent(app, Launcher.class).putExtra("_play_snake_game", true)).setup();
        launcher = controller.get();
        game = (GameView) launcher.findViewById(R.id.game_view);
        // Idling for zero time runs only the tasks already due, so no game tick passes yet.
        idle(Duration.ZERO);
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static void tick() {
        // Advancing looper time by exactly TICK_MS is how the tests step the snake one cell at a
        // time.
        idle(Duration.ofMillis(GameView.TICK_MS));
    }

    /** Keeps the random food off the paths the tests drive along. */
    private static void park(GameView g) {
        // Setting mFood overrides the random placement, so a snake driven elsewhere does not grow
        // by chance.
        g.mFood.set(0, GameView.ROWS - 1);
    }

    /** Puts the food on the next cell in direction (dx, dy) and moves there. */
    private static void eat(GameView g, int dx, int dy) {
        Point head = g.mSnake.getFirst();
        // Placed one cell ahead of the head, so the single tick lands on it, and park then moves
        // the food away again.
        g.mFood.set(head.x + dx, head.y + dy);
        tick();
        park(g);
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    private int pauseIcon() {
        // The resource id the drawable was created from tells whether the button shows the play or
        // the pause icon.
        return shadowOf(((ImageButton) launcher.findViewById(R.id.btn_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playEatSteerHitWallAndBestSurvivesRestart() {
        String uid = signIn();
        openGame();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btn_leaderboard).getVisibility());
        // The game waits in INIT until the pause button is pressed, after which the button shows
        // the pause icon.
        assertEquals(GameView.STATE.INIT, game.mState);
        park(game);
        launcher.findViewById(R.id.btn_pause).performClick();
        assertEquals(R.drawable.icon_game_pause, pauseIcon());

        // The head starts at (10, 10) heading right, so the bite lands at (11, 10), scores 10 and
        // leaves the snake 4 cells long.
        eat(game, 1, 0);
        assertEquals("10", text(R.id.tv_score));
        assertEquals(4, game.mSnake.size());
        // A turn takes effect on the next tick: up gives (11, 9), then left gives (10, 9).
        launcher.findViewById(R.id.up).performClick();
        tick();
        assertEquals(new Point(11, 9), game.mSnake.getFirst());
        launcher.findViewById(R.id.left).performClick();
        tick();
        assertEquals(new Point(10, 9), game.mSnake.getFirst());

        // Ten seconds of ticks carry the snake left from x 10 into the wall, which ends the game.
        idle(Duration.ofSeconds(10));
        assertEquals(GameView.STATE.OVER, game.mState);
        assertEquals(R.drawable.icon_game_play, pauseIcon());
        // The 10 becomes the best score and one entry is added under scores, but nothing is paid
        // into contest_earn at this score.
        assertEquals("10", text(R.id.tv_best_score));
        assertNull(TestSupport.read("Users/" + uid + "/contest_earn"));
        assertEquals(1, ((Map<?, ?>) TestSupport.read("Users/" + uid + "/scores")).size());

        // After the Launcher is destroyed and reopened, the best score survives while the current
        // score starts again at 0.
        controller.pause().stop().destroy();
        openGame();
        assertEquals("10", text(R.id.tv_best_score));
        assertEquals("0", text(R.id.tv_score));
    }

    @Test
    public void leavingTheLauncherPausesTheGame() {
        String uid = signIn();
        openGame();
        park(game);
        // The game is started and ticked once, then stopped, so ten seconds of looper time neither
        // move it nor end it and no score is saved.
        launcher.findViewById(R.id.btn_pause).performClick();
        tick();
        controller.pause().stop();
        idle(Duration.ofSeconds(10));
        assertEquals(GameView.STATE.PAUSED, game.mState);
        assertNull(TestSupport.read("Users/" + uid + "/scores"));

        // After restart and resume, one press of the pause button sets the state back to RUNNING.
        controller.restart().resume();
        launcher.findViewById(R.id.btn_pause).performClick();
        assertEquals(GameView.STATE.RUNNING, game.mState);
    }

    @Test
    public void scoreOf120PaysCoinsAndPostsBest() {
        String uid = signIn();
        long coins = UserSettings.get().getUserCoin();
        openGame();
        // btn_restart starts a running game from INIT, so the bites below need no press of the
        // pause button.
        launcher.findViewById(R.id.btn_restart).performClick();
        park(game);
        // Eight bites to the right are followed by a turn down and four bites downward, and twelve
        // bites at 10 points each make 120.
        for (int i = 0; i < 12; i++) {
            if (i == 8)
                launcher.findViewById(R.id.bottom).performClick();
            eat(game, i < 8 ? 1 : 0, i < 8 ? 0 : 1);
        }
        assertEquals("120", text(R.id.tv_score));
        // Once the game ends, a score of 120 pays 10 coins: contest_earn gets one entry holding
        // the coin, the local and stored coin counts both rise by 10, and the leaderboard keeps
        // 120.
        idle(Duration.ofSeconds(10));
        assertEquals(GameView.STATE.OVER, game.mState);

        Map<?, ?> earned = (Map<?, ?>) TestSupport.read("Users/" + uid + "/contest_earn/snake_game_score");
        assertEquals(10L, ((Map<?, ?>) earned.values().iterator().next()).get("coin"));
        assertEquals(coins + 10, UserSettings.get().getUserCoin());
        assertEquals(coins + 10, TestSupport.read("Users/" + uid + "/User/userCoin"));
        assertEquals(120L, TestSupport.read("leaderboard/" + uid + "/snakeHighScore"));
    }

    @Test
    public void signedOutHidesLeaderboard() {
        openGame();
        assertEquals(View.GONE, launcher.findViewById(R.id.btn_leaderboard).getVisibility());
    }

    @Test
    public void noReversingAndSelfCollisionButTailMayBeFollowed() {
        // The view is built straight from a context with no Launcher, so its methods are driven
        // directly.
        GameView g = new GameView(app);
        park(g);
        g.onPlayButton();
        // While the snake heads right, a left turn is refused and the head still moves to (11,
        // 10).
        g.right2left(null);
        tick();
        assertEquals(new Point(11, 10), g.mSnake.getFirst());
        // Up then left before the tick moves the head up to (11, 9), so the left press is not
        // taken while the heading is still right.
        g.bottom2top(null);
        g.right2left(null);
        tick();
        assertEquals(new Point(11, 9), g.mSnake.getFirst());

        g.restart();
        park(g);
        // With 4 cells the body is (11,10),(10,10),(9,10),(8,10), and down, left, up brings the
        // head back to (10,10), the cell the tail has just left, which is no collision.
        eat(g, 1, 0);
        g.top2bottom(null);
        tick();
        g.right2left(null);
        tick();
        g.bottom2top(null);
        tick();
        assertEquals(GameView.STATE.RUNNING, g.mState);
        // Eating upward gives 5 cells, so the tail stays at (10,11), and right, down, left then
        // ends on (10,10), a body cell, which ends the game.
        eat(g, 0, -1);
        g.left2right(null);
        tick();
        g.top2bottom(null);
        tick();
        g.right2left(null);
        tick();
        assertEquals(GameView.STATE.OVER, g.mState);
        assertFalse(g.isRunningOrStarting());
    }
}
