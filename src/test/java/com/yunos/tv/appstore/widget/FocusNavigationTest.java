/*
 * Drives the store's screens with remote key events under Robolectric and checks where the focus,
 * the selection and the scroll end up, and which activity ENTER starts. One loopback replacement
 * server is started for the whole class and its base URL is published under the appstore.server
 * system property before any screen opens; after each test the opened screens are closed. Every
 * step goes through press, which dispatches a down and an up event and then runs settle, so that
 * the layout, focus and scroll work posted to the main looper has happened before focus is read
 * from the window's decor view. Two tests build widgets directly, without a screen or the server,
 * to check focusability and key swallowing.
 */
package com.yunos.tv.appstore.widget;

import static com.yunos.tv.appstore.TestDevice.closeAll;
import static com.yunos.tv.appstore.TestDevice.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.focus.FocusFlipHGridView;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.activity.AppDetailActivity;
import com.yunos.tv.appstore.activity.AppListActivity;
import com.yunos.tv.appstore.activity.HomeActivity;
import com.yunos.tv.appstore.net.obj.RecItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import replacement.ReplacementServer;

/**
 * The remote's keys on the app's screens, against the replacement server: D-pad keys move the
 * focus (and the selection of a list or grid), the content scrolls to the focus, ENTER opens the
 * target. Native graphics, as in the start run, puts the window in touch mode first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusNavigationTest {
    /**
     * Shared by all tests of the class; it is created in startServer and stopped in stopServer.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start(0, null);
        // Set before any screen opens, so code that reads appstore.server sees this server's base
        // URL.
        System.setProperty("appstore.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that later test classes in the same JVM do not get the address of a stopped
        // server.
        System.clearProperty("appstore.server");
    }

    @After
    public void closeScreens() {
        // Runs after each test, so a screen left open by one test cannot hold focus or state in
        // the next.
        closeAll();
    }

    /**
     * Advances the main looper's clock in 50 ms steps until millis is covered, so 3000 gives 60
     * steps, 100 gives 2, and 120 rounds up to 3; the short real sleep between steps gives
     * background threads time to post their results to the main looper.
     */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static void press(Activity activity, int keyCode) throws InterruptedException {
        // A down followed by an up, as a real remote sends; Android views act on the up for ENTER
        // clicks, so sending the down alone would open nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // 100 ms, which is two looper steps, for the focus move and any scroll posted by the key.
        settle(100);
    }

    /** The child of parent that holds v, or null when v is not inside parent. */
    private static View childHolding(ViewGroup parent, View v) {
        // Climbs one parent per step and returns the view whose direct parent is the given group;
        // it ends with null at the root, whose parent is not a View, and also when v is parent
        // itself, since parent is never found above itself.
        while (v != null) {
            ViewParent p = v.getParent();
            if (p == parent) {
                return v;
            }
            v = p instanceof View ? (View) p : null;
        }
        return null;
    }

    /**
     * The focused view anywhere in the window, or null when nothing holds focus.
     */
    private static View focus(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    private static Intent nextStarted() {
        // Each call removes the oldest recorded activity start and returns it, or null once none
        // are left; the drain loops below rely on this.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeKeysWalkModulesAndEnterOpensTarget() throws Exception {
        HomeActivity home = open(HomeActivity.class, null).get();
        // Three seconds of looper time for the modules to load from the server and be built.
        settle(3000);
        ViewGroup strip = (ViewGroup) home.findViewById(R.id.focuswrap);
        assertTrue("modules built", strip.getChildCount() > 1);
        assertNotNull("something has the focus", focus(home));

        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotNull("DOWN enters the modules", childHolding(strip, focus(home)));
        // Distinct focused views and distinct modules are counted over 12 RIGHT presses, so the
        // checks do not depend on how many items each module holds.
        Set<View> focused = new HashSet<View>();
        Set<View> modules = new HashSet<View>();
        int maxScroll = 0;
        for (int i = 0; i < 12; i++) {
            View f = focus(home);
            focused.add(f);
            modules.add(childHolding(strip, f));
            // Sampled before each press, so a scroll caused by the last of the 12 presses is not
            // counted.
            maxScroll = Math.max(maxScroll, strip.getScrollX());
            press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertTrue("RIGHT moves from item to item", focused.size() > 4);
        assertTrue("and from module to module", modules.size() > 2);
        assertTrue("the strip scrolls to the focus", maxScroll > 0);

        View before = focus(home);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertNotEquals("LEFT moves back", before, focus(home));

        // The loop body is empty because nextStarted itself removes each entry; afterwards the
        // only start left to read is the one ENTER causes.
        while (nextStarted() != null) {
            // drop what was started before
        }
        press(home, KeyEvent.KEYCODE_ENTER);
        Intent started = nextStarted();
        assertNotNull("ENTER opens the focused item's screen", started);
        // Only the package is checked, because the item in focus can open different screens.
        assertTrue(started.getComponent().getClassName().startsWith("com.yunos.tv.appstore.activity."));
    }

    @Test
    public void gridKeysMoveSelectionAndEnterOpensDetail() throws Exception {
        // The category extras that the list screen reads to decide what to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class)
                .putExtra(AppListActivity.KEY_CATCODE, "101")
                .putExtra(AppListActivity.KEY_CATNAME, "Games")
                .putExtra(AppListActivity.KEY_CATTYPE, "2");
        AppListActivity list = open(AppListActivity.class, intent).get();
        settle(3000);
        AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.app_list);
        assertTrue("the grid takes the focus once laid out", grid.isFocused());
        assertEquals(0, grid.getSelectedItemPosition());

        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        // Going DOWN from 0 to 1 shows that positions run down a column before moving to the next
        // column.
        assertEquals("DOWN: next in the column", 1, grid.getSelectedItemPosition());
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        int count = grid.getAdapter().getCount();
        // Expected 4, or the last position when the adapter holds fewer than five items; with 3
        // items, for example, the selection stops at 2.
        assertEquals("RIGHT: next column", Math.min(4, count - 1), grid.getSelectedItemPosition());
        // LEFT and then UP undo the RIGHT and DOWN above, which brings the selection back to 0.
        press(list, KeyEvent.KEYCODE_DPAD_LEFT);
        press(list, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, grid.getSelectedItemPosition());
        press(list, KeyEvent.KEYCODE_DPAD_UP);
        // Position 0 is the top of the grid, so UP moves the focus out of the grid to a view above
        // it.
        assertTrue("UP at the top leaves the grid", !grid.isFocused());
        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue("DOWN comes back to the selection", grid.isFocused());

        while (nextStarted() != null) {
            // drop what was started before
        }
        // The selection is still 0, so ENTER opens the first app.
        press(list, KeyEvent.KEYCODE_ENTER);
        Intent started = nextStarted();
        assertNotNull("ENTER opens the app's detail", started);
        assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
    }
    @Test
    public void homeCardsFirstGivenTooFewAppsAreShownAndFocusableWithTheirData() {
        // A bare Activity that serves only as the context for the widgets built below.
        Activity activity = open(Activity.class, null).get();
        // AppRanks and AppRankItem are inner classes, so each needs an enclosing instance, and the
        // anonymous RecItem supplies it; the same pattern builds the items below.
        RecItem.AppRanks.AppRankItem ranks = new RecItem() { }.new AppRanks().new AppRankItem();
        RecItem.AppRecommends apps = new RecItem() { }.new AppRecommends();
        // Three blank entries per list; their fields keep their default values.
        for (int i = 0; i < 3; i++) {
            ranks.appRankList.add(ranks.new AppItem());
            apps.recAppList.add(apps.new Item());
        }
        BillboardView billboard = new BillboardView(activity);
        // An adapter without data is set first, so the adapter that carries data is not the first
        // one the view receives.
        billboard.setAdapter(billboard.new BillboardAdapter());
        BillboardView.BillboardAdapter rankData = billboard.new BillboardAdapter();
        rankData.setData(ranks);
        // setAdapter reports through its return value whether the data was taken.
        assertTrue(billboard.setAdapter(rankData));
        assertEquals(View.VISIBLE, billboard.getChildAt(0).getVisibility());
        assertTrue(billboard.getChildAt(0).isFocusable());
        AppCollectionView collection = new AppCollectionView(activity);
        collection.setAdapter(collection.new AppCollectionAdapter());
        AppCollectionView.AppCollectionAdapter appData = collection.new AppCollectionAdapter();
        appData.setData(apps);
        assertTrue(collection.setAdapter(appData));
        assertTrue(collection.isFocusable());
    }

    @Test
    public void aKeyAgainstTheGridsRunningFlipIsSwallowed() {
        // The grid stub reports a flip that never finishes and that runs to the right, which is
        // the state onKeyDown is tested against.
        HGridFocusPositionManager layout = new HGridFocusPositionManager(RuntimeEnvironment.getApplication());
        layout.setGridView(new FocusFlipHGridView(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isFlipFinished() {
                return false;
            }

            @Override
            public boolean isFlipRight() {
                return true;
            }
        });
        // LEFT goes against the running rightward flip and is consumed (true); UP returns false,
        // so the key is left for other handlers.
        assertTrue("LEFT", layout.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertFalse("UP goes on", layout.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
    }

    @Test
    public void detailKeysReachShotsAndRecommendations() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra(AppDetailActivity.KEY_PKNAME, "com.example.tv.chess")
                .putExtra(AppDetailActivity.KEY_APPNAME, "Chess Master");
        AppDetailActivity detail = open(AppDetailActivity.class, intent).get();
        settle(3000);
        View info = detail.findViewById(R.id.app_info_container);
        AdapterView<?> shots = (AdapterView<?>) detail.findViewById(R.id.list_shot);
        // The app's info block holds the focus when the screen opens.
        assertEquals(info, focus(detail));

        press(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("RIGHT: the screenshots", shots, focus(detail));
        assertEquals(0, shots.getSelectedItemPosition());
        press(detail, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("DOWN: next screenshot", 1, shots.getSelectedItemPosition());
        // ENTER on the selected screenshot shows the viewer dialog; Robolectric records the dialog
        // most recently shown.
        press(detail, KeyEvent.KEYCODE_ENTER);
        assertTrue("ENTER shows the screenshot viewer", ShadowDialog.getLatestDialog() instanceof AppShotDisplayView);
        // Dismissed so that the dialog does not take the keys pressed next.
        ShadowDialog.getLatestDialog().dismiss();

        press(detail, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(info, focus(detail));
        // From the info block, DOWN reaches the recommended apps below it.
        press(detail, KeyEvent.KEYCODE_DPAD_DOWN);
        View card = focus(detail);
        assertTrue("DOWN: a recommended app", card instanceof AppInfoCardLayout);
        // The container scrolls vertically to bring the focused card into view.
        assertTrue("scrolled into view", detail.findViewById(R.id.view_container).getScrollY() > 0);
        while (nextStarted() != null) {
            // drop what was started before
        }
        press(detail, KeyEvent.KEYCODE_ENTER);
        Intent started = nextStarted();
        assertNotNull("ENTER opens its detail", started);
        assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
    }
}
