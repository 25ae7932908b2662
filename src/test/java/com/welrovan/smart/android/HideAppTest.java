/*
 * Robolectric tests for hiding apps by dragging a launcher icon onto the hide target. setUp
 * installs three launcher-visible activities through the shadow package manager and then builds
 * the Launcher. The helpers find a cell by its label, send synthetic touches to the centre of a
 * view through the activity, and run the long-press, move and release sequence, checking that the
 * hide bar appears and then goes away. The tests check the hidden list in AppSettings, the grid
 * and search contents, the toast, and which dragged items may show the hide bar at all.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HideAppTest {
    private Launcher launcher;

    /**
     * Registers an activity with a MAIN/LAUNCHER filter so it resolves like an installed app's
     * icon. If an entry for the component already exists, addActivityIfNotPresent keeps it and
     * only its label is set. The method is static and public so LauncherTasksTest can reuse it.
     */
    public static void installApp(String pkg, String cls, String label) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, cls);
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
    }

    @Before
    public void setUp() {
        installApp("com.test.notes", "com.test.notes.Main", "Notes");
        installApp("com.test.camera", "com.test.camera.Main", "Camera");
        // a theme of the catalog in assets/themes.json
        installApp("com.welrovan.theme.ocean", "com.welrovan.theme.ocean.Main", "Ocean");
        // The apps are installed before the Launcher is built so that its first load can see them.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        idle();
    }

    static void idle() {
        // Advances simulated main-looper time by 100 ms, so messages posted with delays up to 100
        // ms also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> gridLabels() {
        return labels((AdapterView<?>) launcher.findViewById(R.id.apps_grid));
    }

    /**
     * Reads titles from the adapter rather than from child views, so items that are not laid out
     * still count. Every item must be an AppInfo, or the cast throws ClassCastException.
     */
    public static List<String> labels(AdapterView<?> grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.add(((AppInfo) grid.getAdapter().getItem(i)).title.toString());
        return labels;
    }

    /**
     * The event goes through the activity's own dispatch rather than straight to the target, as a
     * real touch would. Coordinates are the target's centre on screen: a 100×40 view at (20, 300)
     * gives (70, 320).
     */
    private void touch(int action, View target) {
        int[] loc = new int[2];
        target.getLocationOnScreen(loc);
        long now = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                loc[0] + target.getWidth() / 2f, loc[1] + target.getHeight() / 2f, 0));
    }

    /**
     * Searches only laid-out children, so a label that is not currently shown returns null. A
     * caller that then touches the result fails with NullPointerException.
     */
    private TextView cell(int listId, String label) {
        AdapterView<?> list = (AdapterView<?>) launcher.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) return (TextView) list.getChildAt(i);
        return null;
    }

    /** Long-press the app icon, move over Hide, release. */
    private void dragOntoHide(String label) {
        dragOntoHide(R.id.apps_grid, label);
    }

    /**
     * The DOWN gives the drag its starting point, and the long click must report that it was
     * handled. The bar must be visible during the drag and gone once the drop has been processed
     * after the idle.
     */
    private void dragOntoHide(int listId, String label) {
        View icon = cell(listId, label);
        touch(MotionEvent.ACTION_DOWN, icon);
        assertTrue(icon.performLongClick());
        idle();
        View hide = launcher.findViewById(R.id.hide_target);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.hide_bar).getVisibility());
        touch(MotionEvent.ACTION_MOVE, hide);
        touch(MotionEvent.ACTION_UP, hide);
        idle();
        assertEquals(View.GONE, launcher.findViewById(R.id.hide_bar).getVisibility());
    }

    @Test
    public void dragAppOntoHide() {
        assertTrue(gridLabels().containsAll(Arrays.asList("Camera", "Notes")));
        // The theme package installed in setUp must not appear among the grid's apps.
        assertFalse(gridLabels().contains("Ocean"));

        dragOntoHide("Notes");
        // Hidden apps are stored as flattened component names, package then class separated by a
        // slash.
        assertEquals(Arrays.asList("com.test.notes/com.test.notes.Main"), AppSettings.get().getHiddenAppsList());
        assertFalse(gridLabels().contains("Notes"));
        // Hiding also removes the app from search, where "note" would otherwise match Notes.
        assertTrue(DataHandler.get(launcher).getAppProvider().search("note").isEmpty());
        assertEquals(launcher.getString(R.string.hide_message_first), ShadowToast.getTextOfLatestToast());

        // Resetting the toast record makes the count below cover only the second hide: the message
        // is expected after the first hide and not again.
        ShadowToast.reset();
        dragOntoHide("Camera");
        assertFalse(gridLabels().contains("Camera"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void dragEndingElsewhereLeavesGridIconAsItWas() {
        // The drag hovers over the hide target, comes back and is released on the cell itself.
        // Nothing may be hidden, and the top compound drawable (index 1) must end with its width
        // restored to app_icon_size.
        TextView cell = cell(R.id.apps_grid, "Camera");
        Drawable icon = cell.getCompoundDrawables()[1];
        touch(MotionEvent.ACTION_DOWN, cell);
        cell.performLongClick();
        touch(MotionEvent.ACTION_MOVE, launcher.findViewById(R.id.hide_target));
        idle();
        touch(MotionEvent.ACTION_MOVE, cell);
        touch(MotionEvent.ACTION_UP, cell);
        idle();
        assertTrue(AppSettings.get().getHiddenAppsList().isEmpty());
        assertEquals(launcher.getResources().getDimensionPixelSize(R.dimen.app_icon_size), icon.getBounds().width());
    }

    @Test
    public void hideFromSearchResultsUpdatesThem() {
        // Delivering the user-search extra opens search; "cam" is expected to match only Camera.
        launcher.onNewIntent(new Intent(launcher, Launcher.class).putExtra("_action_user_search", true));
        ((EditText) launcher.findViewById(R.id.search_input)).setText("cam");
        idle();
        AdapterView<?> results = (AdapterView<?>) launcher.findViewById(R.id.search_list);
        assertEquals(Arrays.asList("Camera"), labels(results));
        dragOntoHide(R.id.search_list, "Camera");
        // The same results adapter becomes empty, so the search list refreshes after a hide.
        assertTrue(labels(results).isEmpty());
    }

    @Test
    public void hideBarOnlyForHideableItems() {
        // Three items must keep the bar GONE and drop disabled: an intent with no component, a
        // component in a theme package, and a pending-add item with itemType 5. An intent naming
        // an installed activity then enables both.
        HideDropTarget hide = (HideDropTarget) launcher.findViewById(R.id.hide_target);
        View bar = launcher.findViewById(R.id.hide_bar);
        ShortcutInfo noComponent = new ShortcutInfo();
        noComponent.intent = new Intent(Intent.ACTION_VIEW);
        ShortcutInfo themeShortcut = new ShortcutInfo();
        themeShortcut.intent = new Intent().setClassName("com.pridanor.launcher.wallpaper.theme", "x.Main");
        ItemInfo widget = new PendingAddItemInfo();
        widget.itemType = 5;
        for (ItemInfo info : new ItemInfo[]{noComponent, themeShortcut, widget}) {
            hide.onDragStart(launcher, info, DragController.DRAG_ACTION_MOVE);
            assertEquals(View.GONE, bar.getVisibility());
            assertFalse(hide.isDropEnabled());
        }
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.intent = new Intent().setClassName("com.test.camera", "com.test.camera.Main");
        hide.onDragStart(launcher, shortcut, DragController.DRAG_ACTION_MOVE);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(hide.isDropEnabled());
    }
}
