/*
 * The home activity owns three pages, and showPage keeps exactly one of them visible. Every touch
 * passes through DragController first, so a running drag swallows the events. Apps come from the
 * shared LauncherModel: onCreate registers this activity and forces a reload, which calls back
 * bindApps to fill the grid and, while search is showing, to refresh the results. Boolean extras
 * on the incoming intent pick the page. The search, boost and set-default paths each report a
 * contest task while their UserSettings flag allows it, and clear that flag in the done callback.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.contest.DashboardActivity;
import com.welrovan.smart.android.contest.interfaces.IOnTaskDone;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.snakegame.GameView;
import com.welrovan.smart.android.widget.SnakeGameLayout;
import com.welrovan.smart.android.wizard.CustomToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the app grid (tap launches, long press drags onto Hide), the themes strip and
 * the way into the dashboard. The same activity shows the launcher search and the snake game page,
 * and runs the dashboard's search, boost and set-default tasks.
 */
public class Launcher extends Activity implements DragSource, View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Read and reset in onResume, which then recreates the activity. It is static, so it outlives
     * any one instance.
     */
    public static boolean mShouldRestart = false;
    public static boolean mShouldChangeWallpaper = false;

    private LauncherModel mModel;
    private DragController mDragController;
    /**
     * Both adapters are the same kind: the grid shows all loaded apps, the list shows only the
     * current search hits.
     */
    private AppsAdapter mAppsAdapter;
    private AppsAdapter mSearchAdapter;
    private View mHomePage;
    private View mSearchPage;
    private View mGamePage;
    private SnakeGameLayout mSnakeGame;
    /**
     * Set after the first showGame, so initView runs only once per activity instance.
     */
    private boolean mGameInitialized = false;
    /**
     * Pixel size used both for the grid icon bounds in getView and for the drag view.
     */
    private int mIconSize;
    private EditText mSearchInput;
    // Shows the current query's results again; posted by bindApps so that a hide has reloaded the
    // search provider first.
    private final Runnable mRefreshSearch = new Runnable() {
        @Override
        public void run() {
            // Reads the current text of mSearchInput, so it also serves when the app list changed
            // but the query did not.
            mSearchAdapter.setApps(DataHandler.get(Launcher.this).getAppProvider().search(mSearchInput.getText().toString()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mHomePage = findViewById(R.id.home_page);
        mSearchPage = findViewById(R.id.search_page);
        mGamePage = findViewById(R.id.scroll_page);
        mSnakeGame = (SnakeGameLayout) findViewById(R.id.snake_game);
        mIconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size);

        // The drag view has the grid icon's size. drag_layer must be a FrameLayout, because the
        // controller adds the drag view to it.
        mDragController = new DragController((FrameLayout) findViewById(R.id.drag_layer), mIconSize);
        // Hide is the only drop target registered, so a drag ends either on it or on nothing.
        mDragController.addDropTarget((HideDropTarget) findViewById(R.id.hide_target));

        mAppsAdapter = new AppsAdapter();
        ((GridView) findViewById(R.id.apps_grid)).setAdapter(mAppsAdapter);
        mSearchAdapter = new AppsAdapter();
        ((ListView) findViewById(R.id.search_list)).setAdapter(mSearchAdapter);
        mSearchInput = (EditText) findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches on every edit, including the setText("") in showSearch.
                mRefreshSearch.run();
            }
        });

        // Must come after the adapters are set up: forceReload calls bindApps right away through
        // the launcher set just before.
        mModel = LauncherAppState.getInstance().getModel();
        mModel.setLauncher(this);
        mModel.forceReload();

        // A recreated launcher keeps its intent: its task ran already.
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads; handleIntent acts on the intent now.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShouldRestart) {
            mShouldRestart = false;
            recreate();
            return;
        }
        // Home reached as the default home after the dashboard's set-default task.
        if (UserSettings.get(this).canEarnBySetDefault() && HomeUtils.isDefaultSet(this)) {
            // The flag stays set until the task reports done. Until then, each resume while the
            // launcher is default calls this again.
            ContestUtils.addCompleteTask(this, "set_default", ApiRef._CONTEST_COIN_MAP.get("set_default"),
                    new IOnTaskDone() {
                        @Override
                        public void onTaskDone() {
                            UserSettings.get(Launcher.this).setCanEarnBySetDefault(false);
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the game only when its page is the one showing.
        if (mGamePage.getVisibility() == View.VISIBLE) mSnakeGame.onHide();
    }

    @Override
    protected void onDestroy() {
        // Releases the game on every destroy, even when showGame never initialised it.
        mSnakeGame.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the home page back does nothing, so the launcher never finishes through back.
        if (mHomePage.getVisibility() != View.VISIBLE) showPage(mHomePage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The controller sees each event first. While it returns true the views below get nothing,
        // so the grid takes no clicks during a drag.
        return mDragController.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    private void handleIntent(Intent intent) {
        // Extras are checked in order: game, then search, then home. Boost only runs with the home
        // page. For example, an intent with both the game and boost extras shows the game and does
        // not boost.
        if (intent.getBooleanExtra("_play_snake_game", false)) {
            showGame();
        } else if (intent.getBooleanExtra("_action_user_search", false)) {
            showSearch();
        } else {
            showPage(mHomePage);
            if (intent.getBooleanExtra("_action_boost", false)) boost();
        }
    }

    private void showPage(View page) {
        // Pauses the game when leaving its page. Showing the game is handled by showGame's onShow.
        if (mGamePage.getVisibility() == View.VISIBLE && page != mGamePage) mSnakeGame.onHide();
        mHomePage.setVisibility(page == mHomePage ? View.VISIBLE : View.GONE);
        mSearchPage.setVisibility(page == mSearchPage ? View.VISIBLE : View.GONE);
        mGamePage.setVisibility(page == mGamePage ? View.VISIBLE : View.GONE);
    }

    private void showGame() {
        showPage(mGamePage);
        if (!mGameInitialized) {
            mSnakeGame.initView(this, new GameView.GameColor());
            mGameInitialized = true;
        }
        mSnakeGame.onShow();
    }

    private void showSearch() {
        showPage(mSearchPage);
        // Clears the last query; the text watcher then fills the list with the results for an
        // empty query.
        mSearchInput.setText("");
        mSearchInput.requestFocus();
        if (UserSettings.get(this).canEarnFromSearch()) {
            ContestUtils.addCompleteTask(this, "user_search", ApiRef._CONTEST_COIN_MAP.get("user_search"),
                    new IOnTaskDone() {
                        @Override
                        public void onTaskDone() {
                            UserSettings.get(Launcher.this).setCanEarnFromSearch(false);
                        }
                    });
        }
    }

    /**
     * Ends the background processes of the other installed (non-system) apps and tells how many.
     */
    private void boost() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int count = 0;
        // getInstalledApplications(0) includes apps with no running process. So count is the
        // number of packages asked to stop, not the number of processes ended. System apps and
        // this app itself are skipped.
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.packageName.equals(getPackageName()))
                continue;
            am.killBackgroundProcesses(info.packageName);
            count++;
        }
        new CustomToast.Builder(this).setMessage(getString(R.string.boost_done, count)).center().show();
        if (UserSettings.get(this).canEarnBoostPhone()) {
            ContestUtils.addCompleteTask(this, "boost_phone", ApiRef._CONTEST_COIN_MAP.get("boost_phone"),
                    new IOnTaskDone() {
                        @Override
                        public void onTaskDone() {
                            UserSettings.get(Launcher.this).setCanEarnBoostPhone(false);
                        }
                    });
        }
    }

    public void onDashboardClick(View v) {
        startActivity(new Intent(this, DashboardActivity.class));
    }

    @Override
    public void onClick(View v) {
        // Every grid and list row carries its AppInfo as the tag set in getView.
        AppInfo app = (AppInfo) v.getTag();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(app.componentName);
        // NEW_TASK starts the app in its own task. RESET_TASK_IF_NEEDED brings an existing task
        // back to its root state, as a launcher tap does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        AppInfo app = (AppInfo) v.getTag();
        // The dragged item is the AppInfo itself, and the hide target receives it as dragInfo.
        // Returning true below consumes the long press, so no click follows.
        mDragController.startDrag(app.icon, this, app);
        return true;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public void bindApps(List<AppInfo> apps) {
        mAppsAdapter.setApps(apps);
        if (mSearchPage.getVisibility() == View.VISIBLE) mSearchPage.post(mRefreshSearch);
    }

    /**
     * Kept in AppSettings under one key, so the answer survives restarts.
     */
    public boolean hasHiddenBefore() {
        return AppSettings.get().getBool("_has_hidden_before", false);
    }

    public void setHasHiddenBefore() {
        AppSettings.get().setBool("_has_hidden_before", true);
    }

    private class AppsAdapter extends BaseAdapter {
        private List<AppInfo> mApps = new ArrayList<>();

        void setApps(List<AppInfo> apps) {
            // Copies the list, because the model clears and refills its own list in forceReload.
            // Changes there show only at the next setApps.
            mApps = new ArrayList<>(apps);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the root of the item_app layout must be a TextView.
            TextView v = (TextView) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_app, parent, false));
            AppInfo app = mApps.get(position);
            // The drawable is the same object the icon cache holds, so these bounds apply to
            // everyone who uses it.
            app.icon.setBounds(0, 0, mIconSize, mIconSize);
            v.setCompoundDrawables(null, app.icon, null, null);
            v.setText(app.title);
            v.setTag(app);
            v.setOnClickListener(Launcher.this);
            v.setOnLongClickListener(Launcher.this);
            return v;
        }
    }
}
