/*
 * Runs the snake game inside a custom View. A self-rescheduling Runnable posted to a main-looper
 * Handler advances the snake every TICK_MS while the state is RUNNING, and onDraw paints the
 * board, the food, the snake and a state message. Direction buttons only queue a turn, which the
 * next step applies. setState is the one place that starts or cancels the tick and reports the
 * state to the listener. Scores flow through setScore, which also raises the best score and saves
 * it in the default shared preferences under "highScore".
 */
package com.welrovan.smart.android.snakegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.Random;

/**
 * The snake game: a snake on a COLS x ROWS grid moved one cell per tick of a main-looper Handler.
 * Eating food adds a cell and FOOD_POINTS; a wall or the snake's own body ends the game.
 */
public class GameView extends View {
    public enum STATE {
        INIT, RUNNING, PAUSED, OVER
    }

    public interface IScoreUpdateListener {
        void onScoreUpdate(long score);

        void onBestScoreUpdate(long score, boolean isInit);

        void onStateChange(STATE state);
    }

    public static class GameColor {
        public int colorController = 0xFF455A64;
        public int colorStatusBar = 0xFF263238;
        public int colorBoard = 0xFF37474F;
        public int colorSnake = 0xFF8BC34A;
        public int colorFood = 0xFFFF5722;
        public int colorText = Color.WHITE;

        public GameColor() {
        }
    }

    static final int COLS = 20, ROWS = 20, FOOD_POINTS = 10, TICK_MS = 200;
    private static final String KEY_HIGH_SCORE = "highScore";

    final LinkedList<Point> mSnake = new LinkedList<>();
    final Point mFood = new Point();
    STATE mState = STATE.INIT;
    /**
     * mDx/mDy is the last applied move and mNextDx/mNextDy the queued one, which is copied in at
     * the start of each step. When several turns come within one tick, only the last one counts.
     */
    private int mDx, mDy, mNextDx, mNextDy;
    private long mScore, mBest;
    private boolean mShowLeaderBoard;
    /**
     * Cell side in pixels is the screen width divided by COLS, rounded down. For example, a 1080
     * px wide screen gives 54 px cells and a 1080 x 1080 board.
     */
    private final int mCell;
    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GameColor mColor = new GameColor();
    private IScoreUpdateListener mListener;

    /**
     * Returns at once unless the state is RUNNING, and reposts itself only if the step left the
     * game RUNNING. A collision therefore stops the loop without a further tick.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mState != STATE.RUNNING)
                return;
            step();
            if (mState == STATE.RUNNING)
                mHandler.postDelayed(this, TICK_MS);
        }
    };

    public GameView(Context context) {
        this(context, null);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size equals one cell, so the messages scale with the board.
        mCell = context.getResources().getDisplayMetrics().widthPixels / COLS;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mCell);
        mBest = getPref().getLong(KEY_HIGH_SCORE, 0);
        // newGame reports score 0 through setScore, but no listener can be set yet at this point,
        // so nobody is told.
        newGame();
    }

    private SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public int getmyWidth() {
        return mCell * COLS;
    }

    public int getmyHeight() {
        return mCell * ROWS;
    }

    public void setGameColor(GameColor color) {
        mColor = color;
        invalidate();
    }

    public void setIScoreUpdateListener(IScoreUpdateListener listener) {
        mListener = listener;
    }

    public long getscore() {
        return mScore;
    }

    public long getHightscore() {
        return mBest;
    }

    /**
     * Returns true only in RUNNING; INIT and PAUSED both count as not running.
     */
    public boolean isRunningOrStarting() {
        return mState == STATE.RUNNING;
    }

    public void showLeaderBoard(boolean show) {
        mShowLeaderBoard = show;
        invalidate();
    }

    /**
     * Reloads the best score, which the backend sync may have raised in the preferences.
     */
    public void updatePref() {
        mBest = getPref().getLong(KEY_HIGH_SCORE, 0);
        if (mListener != null)
            mListener.onBestScoreUpdate(mBest, true);
    }

    /**
     * Each handler's signature fits a View click callback, and each queues a one-cell move: x
     * grows to the right and y grows downward.
     */
    public void right2left(View v) {
        turn(-1, 0);
    }

    public void left2right(View v) {
        turn(1, 0);
    }

    public void bottom2top(View v) {
        turn(0, -1);
    }

    public void top2bottom(View v) {
        turn(0, 1);
    }

    /**
     * Takes the turn unless it points back along the last move, which would run into the neck.
     */
    private void turn(int dx, int dy) {
        // Turns are dropped outside RUNNING, so a press made while paused or before the start has
        // no effect. For example, while moving right (1,0), a left press (-1,0) equals the negated
        // move and is refused.
        if (mState != STATE.RUNNING || (dx == -mDx && dy == -mDy))
            return;
        mNextDx = dx;
        mNextDy = dy;
    }

    /**
     * Toggles between RUNNING and PAUSED. From OVER it starts a fresh game first; from INIT or
     * PAUSED it keeps the current board.
     */
    public void onPlayButton() {
        if (mState == STATE.RUNNING) {
            setState(STATE.PAUSED);
        } else {
            if (mState == STATE.OVER)
                newGame();
            setState(STATE.RUNNING);
        }
    }

    public void restart() {
        newGame();
        setState(STATE.RUNNING);
    }

    /**
     * Returns to a fresh board in INIT, and setState cancels any pending tick.
     */
    public void onReset() {
        newGame();
        setState(STATE.INIT);
    }

    /**
     * Pauses only a running game; every other state is left as it is.
     */
    public void onHide() {
        if (mState == STATE.RUNNING)
            setState(STATE.PAUSED);
    }

    /**
     * Cancels any pending tick first, so an old loop cannot step the new snake. The snake starts
     * as three horizontal cells heading right, with its head at (10,10) and its tail at (8,10).
     * Food is placed last so that it avoids those cells.
     */
    private void newGame() {
        mHandler.removeCallbacks(mTick);
        mSnake.clear();
        for (int i = 0; i < 3; i++)
            mSnake.add(new Point(COLS / 2 - i, ROWS / 2));
        mDx = mNextDx = 1;
        mDy = mNextDy = 0;
        setScore(0);
        placeFood();
    }

    private void setState(STATE state) {
        mState = state;
        // Removing the callback before posting keeps at most one tick pending, even when RUNNING
        // is set twice in a row.
        mHandler.removeCallbacks(mTick);
        if (state == STATE.RUNNING)
            mHandler.postDelayed(mTick, TICK_MS);
        invalidate();
        if (mListener != null)
            mListener.onStateChange(state);
    }

    /**
     * The best score is saved as soon as it is beaten during play, not at game over, and apply
     * writes it without blocking.
     */
    private void setScore(long score) {
        mScore = score;
        if (mListener != null)
            mListener.onScoreUpdate(score);
        if (score > mBest) {
            mBest = score;
            getPref().edit().putLong(KEY_HIGH_SCORE, score).apply();
            if (mListener != null)
                mListener.onBestScoreUpdate(score, false);
        }
    }

    /**
     * Draws random cells until one lies off the snake. On a full board no such cell exists, so
     * step does not call this once the snake covers all COLS*ROWS cells.
     */
    private void placeFood() {
        do {
            mFood.set(mRandom.nextInt(COLS), mRandom.nextInt(ROWS));
        } while (mSnake.contains(mFood));
    }

    private void step() {
        mDx = mNextDx;
        mDy = mNextDy;
        // The queued direction is committed here, so the reversal check in turn compares against
        // the move actually taken.
        Point head = new Point(mSnake.getFirst().x + mDx, mSnake.getFirst().y + mDy);
        boolean grow = head.equals(mFood);
        // Without growth the tail leaves its cell in this same step, so the head may enter it.
        int body = grow ? mSnake.size() : mSnake.size() - 1;
        // A hit ends the game before the snake is changed, so the last frame shows the snake just
        // before the collision. For example, a head at (19,5) moving right reaches x 20, which is
        // >= COLS.
        if (head.x < 0 || head.y < 0 || head.x >= COLS || head.y >= ROWS
                || mSnake.subList(0, body).contains(head)) {
            setState(STATE.OVER);
            return;
        }
        mSnake.addFirst(head);
        if (grow) {
            setScore(mScore + FOOD_POINTS);
            if (mSnake.size() < COLS * ROWS)
                placeFood();
        } else {
            mSnake.removeLast();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mColor.colorBoard);
        mPaint.setColor(mColor.colorFood);
        // Food is a circle one cell across, centred in its cell. Snake cells are inset by 1 px on
        // each side, which leaves a gap between segments.
        canvas.drawCircle((mFood.x + 0.5f) * mCell, (mFood.y + 0.5f) * mCell, mCell / 2f, mPaint);
        mPaint.setColor(mColor.colorSnake);
        for (Point p : mSnake)
            canvas.drawRect(p.x * mCell + 1, p.y * mCell + 1, (p.x + 1) * mCell - 1, (p.y + 1) * mCell - 1, mPaint);
        // No message is drawn while RUNNING. The leaderboard line appears two cells lower, and
        // only after a game over once showLeaderBoard(true) has been called.
        String text = mState == STATE.INIT ? "Tap play to start" : mState == STATE.PAUSED ? "Paused"
                : mState == STATE.OVER ? "Game over" : null;
        if (text != null) {
            mPaint.setColor(mColor.colorText);
            canvas.drawText(text, getmyWidth() / 2f, getmyHeight() / 2f, mPaint);
            if (mState == STATE.OVER && mShowLeaderBoard)
                canvas.drawText("See your rank on the leaderboard", getmyWidth() / 2f, getmyHeight() / 2f + mCell * 2, mPaint);
        }
    }
}
