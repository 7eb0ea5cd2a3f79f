/*
 * Opens each screen of the store against one replacement server started for the whole class, whose
 * catalogue is written to a temporary file and whose base URL reaches the app through the
 * appstore.server system property. Each test starts its screen through TestDevice.open and polls
 * with a local await that draws the window and moves the main looper's clock forward, then checks
 * texts, visibility and the intents the screen started. Tests that make loading fail, by pointing
 * the property at an unreachable address or telling the image loader the network is down, put the
 * working setting back in a finally block, so the tests after them still load. TestDevice.closeAll
 * destroys the screens after each test.
 */
package com.yunos.tv.appstore.activity;

import static com.yunos.tv.appstore.TestDevice.closeAll;
import static com.yunos.tv.appstore.TestDevice.open;
import static com.yunos.tv.appstore.TestDevice.packageInfo;
import static com.yunos.tv.appstore.TestDevice.systemInstalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.imageload.ImageLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.net.obj.AppInfoWithStateDO;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.widget.AppInfoWithActionItemView;
import com.yunos.tv.appstore.widget.HoriProgressView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import replacement.ReplacementServer;

/**
 * Each screen opened as the app opens it, with data from the replacement server, and the rules
 * the screens rest on: paging and order of the category list, the action button per status.
 * The catalogue is the default one with 55 more apps in category 103 (Tools), so that its list
 * pages: 58 apps, Weather the most downloaded, Step Counter the latest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Shared by every test of the class; set once in startServer and stopped in stopServer.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Read relative to the working directory the tests run in.
        File file = new File("stubs/replacement/catalogue.json");
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Adds 55 apps numbered 0 to 54, app ids 5000 to 5054, all in category 103 with the same
        // score, rank, download count and release date; the JSON has unquoted keys and single
        // quotes, which Gson's parseString accepts since it parses leniently.
        for (int i = 0; i < 55; i++) {
            root.getAsJsonArray("apps").add(JsonParser.parseString("{appId:'" + (5000 + i) + "',packageName:'com.example.tv.tool" + i
                    + "',name:'Tool " + i + "',category:'103',versionCode:1,score:3,rank:100,downloadTimes:100,released:'2025-01-01'}"));
        }
        // The merged catalogue goes to a temporary file that the JVM deletes on exit.
        File catalogue = File.createTempFile("screens", ".json");
        catalogue.deleteOnExit();
        Files.write(catalogue.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        server = ReplacementServer.start(0, catalogue);
        // The tests below change this same property to make requests fail and set it back to this
        // URL.
        System.setProperty("appstore.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared first so nothing points at the server once it has stopped.
        System.clearProperty("appstore.server");
        server.stop();
    }

    @After
    public void closeScreens() {
        closeAll();
    }

    /** Runs the main looper (with drawing, which drives the splash bar) until the condition holds. */
    private static <T> T await(Activity activity, Callable<T> c) throws Exception {
        // A 30 second limit, longer than TestDevice.await's 20, since each round here also draws
        // the window.
        long end = System.currentTimeMillis() + 30000;
        Canvas canvas = null;
        while (true) {
            View decor = activity.getWindow().getDecorView();
            // The bitmap is made once, when the decor view has been laid out with a width; with
            // the 1280dp by 720dp mdpi qualifiers that is 1280 by 720 pixels, and before layout
            // nothing is drawn.
            if (canvas == null && decor.getWidth() > 0) {
                canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            }
            if (canvas != null) {
                decor.draw(canvas);
            }
            // Unlike TestDevice.await, which runs only what is due now, idleFor moves the looper
            // clock 50 ms each round, so delayed messages and animations fall due as the polls go
            // on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = c.call();
            // Null or Boolean.FALSE keeps polling; any other value, a non-null intent or
            // Boolean.TRUE, ends the wait and is returned.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A real pause gives the app's background threads, such as network loads, time to post
            // their results.
            Thread.sleep(10);
        }
    }

    private static <A extends Activity> A start(Class<A> cls, Intent intent) {
        // A missing intent becomes an empty one, so each screen is started with a non-null intent.
        return open(cls, intent != null ? intent : new Intent()).get();
    }

    private static Intent nextStarted() {
        // Takes the next started intent off the application's queue; null when none, which keeps
        // the splash await below polling.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void press(Activity a, int keyCode) {
        // A full press, down then up, sent to the activity as the remote would send it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void splashHandsTheHomeDataToHomeWhoseButtonsOpenSearchAndManage() throws Exception {
        final WelComeActivity welcome = start(WelComeActivity.class, null);
        // The first intent the splash starts is taken as its handoff to home.
        Intent intent = await(welcome, new Callable<Intent>() {
            public Intent call() {
                return nextStarted();
            }
        });
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // The splash's own intent, extras and all, starts the home screen, so home works from the
        // data the splash passed on.
        final HomeActivity home = start(HomeActivity.class, intent);
        final ViewGroup modules = (ViewGroup) home.findViewById(R.id.focuswrap);
        await(home, new Callable<Boolean>() {
            public Boolean call() {
                return modules.getChildCount() >= 4;
            }
        });
        assertEquals(View.VISIBLE, home.findViewById(R.id.title_image).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.error_view).getVisibility());
        home.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.btn_manage).performClick();
        assertEquals(AppManageActivity.class.getName(), nextStarted().getComponent().getClassName());
        // usage tracking: the page and the clicks reach the analytics SDK
        StringBuilder tracked = new StringBuilder();
        // The analytics messages are read from the captured log under the tag TBS and joined with
        // newlines, so a failed check shows all of them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBS")) {
            tracked.append(item.msg).append('\n');
        }
        assertTrue(tracked.toString(), tracked.indexOf("page enter home_") >= 0);
        assertTrue(tracked.toString(), tracked.indexOf("click Button g_0_buttons_p_0_搜索") >= 0);
        assertTrue(tracked.toString(), tracked.indexOf("click Button g_0_buttons_p_1_管理") >= 0);
    }

    @Test
    public void homeShowsTheErrorViewWhenItsRequestFailsAndReloadsWhenTheNetworkReturns() throws Exception {
        final HomeActivity home;
        // Port 1 on the loopback address takes no connection, so home's request fails; the finally
        // block restores the server URL even if the wait times out, and before the reload below
        // needs it.
        System.setProperty("appstore.server", "http://127.0.0.1:1");
        try {
            home = start(HomeActivity.class, null);
            await(home, new Callable<Boolean>() {
                public Boolean call() {
                    return home.findViewById(R.id.error_view).getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            System.setProperty("appstore.server", server.baseUrl());
        }
        assertEquals(home.getString(R.string.data_load_fail), text(home, R.id.error_text));
        final ViewGroup modules = (ViewGroup) home.findViewById(R.id.focuswrap);
        // Called directly with the network back on Wi-Fi after none, as the screen's network
        // listener would be, which makes home request its data again.
        home.onNetworkChanged(true, NetConnectionType.NONE, NetConnectionType.WIFI);
        await(home, new Callable<Boolean>() {
            public Boolean call() {
                return modules.getChildCount() > 0;
            }
        });
        assertEquals(View.GONE, home.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void typedPageShowsTheModulesOfItsCategoryUnderItsName() throws Exception {
        // Category 101 under the name Games: the name replaces the title image at the top.
        final TypedRecActivity page = start(TypedRecActivity.class,
                new Intent().putExtra("module", "101").putExtra("name", "Games"));
        final ViewGroup modules = (ViewGroup) page.findViewById(R.id.focuswrap);
        await(page, new Callable<Boolean>() {
            public Boolean call() {
                return modules.getChildCount() > 0;
            }
        });
        assertEquals("Games", text(page, R.id.title_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.title_text).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.title_image).getVisibility());
    }

    @Test
    public void categoryListPagesBy50SwitchesOrderAndSearchesInTheCategory() throws Exception {
        final AppListActivity list = start(AppListActivity.class, new Intent()
                .putExtra("catCode", "103").putExtra("catName", "Tools").putExtra("catType", "2"));
        final com.yunos.tv.app.widget.AdapterView<?> grid = (com.yunos.tv.app.widget.AdapterView<?>) list.findViewById(R.id.app_list);
        await(list, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0;
            }
        });
        // The first request brings 50 of the 58 Tools apps, so the adapter holds one page.
        assertEquals(50, grid.getAdapter().getCount());
        assertEquals("Tools", text(list, R.id.app_list_title));
        assertEquals("Weather", text(grid.getChildAt(0), R.id.app_name));

        // a selection within four rows of the end fetches the next page
        grid.setSelection(40);
        await(list, new Callable<Boolean>() {
            public Boolean call() {
                // The second page brings the other 8: 50 plus 8 makes 58.
                return grid.getAdapter().getCount() == 58;
            }
        });

        // Switching the order loads from the first page again, so the count drops back to 50 and
        // the latest app leads.
        list.findViewById(R.id.btn_switch).performClick();
        await(list, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0 && "Step Counter".equals(text(grid.getChildAt(0), R.id.app_name));
            }
        });
        assertEquals(50, grid.getAdapter().getCount());
        // The chosen order's label is shown at full alpha, the other at half.
        assertEquals(1f, list.findViewById(R.id.switch_text3).getAlpha(), 0f);
        assertEquals(0.5f, list.findViewById(R.id.switch_text1).getAlpha(), 0f);

        // The search page is started with the category's type, id and title, so results are kept
        // to that category.
        list.findViewById(R.id.btn_Search).performClick();
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("2", search.getStringExtra("catType"));
        assertEquals("103", search.getStringExtra("catId"));
        assertEquals("Tools", search.getStringExtra("catTitle"));
    }

    @Test
    public void rankingRowsCarryTheActionOfEachStatusAndAnUnknownRankShowsTheError() throws Exception {
        final AppRankingActivity ranking = start(AppRankingActivity.class,
                new Intent().putExtra("rankType", "1").putExtra("rankName", "Hot"));
        final ViewGroup rows = (ViewGroup) ranking.findViewById(R.id.app_list);
        await(ranking, new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the list to be shown with more than three rows before the first row is
                // read.
                return rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 3;
            }
        });
        AppInfoWithActionItemView row = (AppInfoWithActionItemView) rows.getChildAt(0);
        HoriProgressView button = (HoriProgressView) row.findViewById(R.id.action_button);
        assertEquals("立即下载", button.getText());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rank_badge_img).getVisibility());
        Object[][] cases = {
                {AppStatusEnum.DOWNLOAD_COMPLETED, "安装"}, {AppStatusEnum.DOWNLOAD_PROGRESS, "取消"},
                {AppStatusEnum.DOWNLOAD_PAUSED, "继续"}, {AppStatusEnum.DOWNLOAD_WAIT, "等待中"},
                {AppStatusEnum.WAIT_UPDATE, "更新"}, {AppStatusEnum.INSTALLED, "打开"},
                {AppStatusEnum.UNINSTALL_SUCCEED, "立即下载"}};
        // Each status is set on the row's data object and updateAppStatus redraws the button; the
        // status name is the assertion message, so a failure names the case.
        for (Object[] c : cases) {
            row.getObject().setStatus((AppStatusEnum) c[0]);
            row.updateAppStatus();
            assertEquals(c[0].toString(), c[1], button.getText());
        }

        // Rank type 99 is not served, so this screen shows the load failure message instead of
        // rows.
        final AppRankingActivity unknown = start(AppRankingActivity.class,
                new Intent().putExtra("rankType", "99").putExtra("rankName", "None"));
        await(unknown, new Callable<Boolean>() {
            public Boolean call() {
                return unknown.findViewById(R.id.error_view).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(unknown.getString(R.string.data_load_fail), text(unknown, R.id.error_text));
    }

    @Test
    public void aRankingRowReboundBeforeItsIconArrivesKeepsTheNewAppsIconAndRankTitle() throws Exception {
        final AppRankingActivity ranking = start(AppRankingActivity.class,
                new Intent().putExtra("rankType", "1").putExtra("rankName", "Hot"));
        final ViewGroup rows = (ViewGroup) ranking.findViewById(R.id.app_list);
        await(ranking, new Callable<Boolean>() {
            public Boolean call() {
                // Row 1's icon no longer being the default one shows that the icons have loaded
                // and are in the memory cache.
                return rows.getChildCount() > 3 && ((ImageView) rows.getChildAt(1).findViewById(R.id.app_icon))
                        .getDrawable() != LocalResManager.instance().getDefaultAppIcon();
            }
        });
        AppInfoWithActionItemView row = (AppInfoWithActionItemView) rows.getChildAt(0);
        AppServerInfo late = new AppServerInfo();
        late.appIcon = row.getObject().getIconUrl() + "?late"; // not in the memory cache: it loads later
        // The row is bound to an app whose icon is still loading, at position 12, then at once to
        // row 1's app at position 0; the icon shown after the second bind is the one that must
        // stay.
        row.setNewData(new AppInfoWithStateDO.Builder().fromAppServerInfo(late), 12);
        row.setNewData(((AppInfoWithActionItemView) rows.getChildAt(1)).getObject(), 0);
        ImageView icon = (ImageView) row.findViewById(R.id.app_icon);
        Drawable shown = icon.getDrawable();
        // The await returns only once 2 seconds have passed, running the looper all the while, so
        // the late icon has time to arrive.
        final long end = System.currentTimeMillis() + 2000;
        await(ranking, new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertSame("the earlier app's icon arrives later and is dropped", shown, icon.getDrawable());
        // Position 0 of the second bind shows the rank title image, though the first bind was at
        // 12.
        assertEquals(View.VISIBLE, row.findViewById(R.id.app_rank_title_img).getVisibility());
    }

    @Test
    public void anActionButtonMadeInCodeTakesAZeroWidthAndShowsItsText() {
        HoriProgressView button = new HoriProgressView(RuntimeEnvironment.getApplication());
        // Laid out at zero width first, as a button made in code may be, then given its process
        // bitmap and a 200 by 40 layout before the text is set.
        button.layout(0, 0, 0, 40);
        button.setProcessBitmap(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888));
        button.layout(0, 0, 200, 40);
        button.setText("安装");
        Bitmap shot = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(shot));
        // sameAs compares size, config and every pixel with a blank 200 by 40 bitmap, so any pixel
        // drawn makes them differ.
        assertFalse("the text is drawn", shot.sameAs(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void rankingWhoseImagesFailedReloadsWhenTheNetworkReturns() throws Exception {
        final AppRankingActivity ranking;
        // With the image loader told the network is down, the ranking shows its error view; the
        // finally block turns it back on even if the wait fails.
        ImageLoader.setNetworkStatus(false);
        try {
            ranking = start(AppRankingActivity.class, new Intent().putExtra("rankType", "2").putExtra("rankName", "New"));
            await(ranking, new Callable<Boolean>() {
                public Boolean call() {
                    return ranking.findViewById(R.id.error_view).getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            ImageLoader.setNetworkStatus(true);
        }
        final View rows = ranking.findViewById(R.id.app_list);
        // The network returning to Wi-Fi makes the screen load again, this time with images
        // allowed.
        ranking.onNetworkChanged(true, NetConnectionType.NONE, NetConnectionType.WIFI);
        await(ranking, new Callable<Boolean>() {
            public Boolean call() {
                return rows.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, ranking.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void topicShowsItsApps() throws Exception {
        final TopicActivity topic = start(TopicActivity.class,
                new Intent().putExtra("catCode", "201").putExtra("catName", "Family Night"));
        final ViewGroup rows = (ViewGroup) topic.findViewById(R.id.app_list);
        await(topic, new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only at exactly four rows, one per app of the topic.
                return rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 4; // the apps of topic 201
            }
        });
        assertEquals(View.GONE, topic.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void detailShowsInfoShotsRecommendationsAndTheActionOfEachStatus() throws Exception {
        final AppDetailActivity detail = start(AppDetailActivity.class,
                new Intent().putExtra("packageName", "com.example.tv.chess").putExtra("appName", "Chess Master"));
        await(detail, new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.app_info_views).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Chess Master", text(detail, R.id.app_name));
        assertEquals("版本：1.2.0", text(detail, R.id.version));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.recommend_list_1).getVisibility());
        HoriProgressView button = (HoriProgressView) detail.findViewById(R.id.action_button);
        assertEquals("立即下载", button.getText());
        Object[][] cases = {
                {AppStatusEnum.DOWNLOAD_COMPLETED, "安装"}, {AppStatusEnum.DOWNLOAD_START, "取消"},
                {AppStatusEnum.DOWNLOAD_PAUSED, "继续"}, {AppStatusEnum.DOWNLOAD_WAIT, "等待中"},
                {AppStatusEnum.UPDATE_CANCEL, "更新"}, {AppStatusEnum.INSTALLED, "打开"},
                {AppStatusEnum.DOWNLOAD_CANCEL, "立即下载"}};
        for (Object[] c : cases) {
            // Statuses arrive as AppStatus events for the same package, as a download would report
            // them; the last case, DOWNLOAD_CANCEL, puts the label back to 立即下载, which the wait
            // after the click relies on.
            detail.onStatusChanged(new AppStatus("com.example.tv.chess", (AppStatusEnum) c[0]));
            assertEquals(c[0].toString(), c[1], button.getText());
        }
        // the layout hands the click of the info block to onViewClicked, which starts the download
        final HoriProgressView action = button;
        // The wait ends once the label has changed from 立即下载, showing that the download began.
        detail.findViewById(R.id.app_info_container).performClick();
        await(detail, new Callable<Boolean>() {
            public Boolean call() {
                return !"立即下载".equals(action.getText());
            }
        });
        // the viewer that a screenshot opens is in FocusNavigationTest
        assertEquals(3, ((com.yunos.tv.app.widget.AdapterView<?>) detail.findViewById(R.id.list_shot)).getAdapter().getCount());
    }

    @Test
    public void searchTypedOnTheRemoteShowsResultsThatLeadToDetailAndTipsWhenNothingIsFound() throws Exception {
        // The controller is kept so that the screen can later be paused, stopped and restarted as
        // if the user had gone to the detail page.
        ActivityController<SearchActivity> controller = open(SearchActivity.class, new Intent()
                .putExtra("catType", "2").putExtra("catId", "101").putExtra("catTitle", "Games"));
        final SearchActivity search = controller.get();
        final View grid = search.findViewById(R.id.result_gridview);
        final View tips = search.findViewById(R.id.layout_search_nodata);
        assertEquals("Games", text(search, R.id.title_text));
        // Before anything is typed the tips are shown together with a non-empty address for
        // wireless install.
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertTrue(text(search, R.id.wireless_install_address).length() > 0);

        // Letter keys of the remote go straight to the input; each press adds one letter.
        press(search, KeyEvent.KEYCODE_C);
        press(search, KeyEvent.KEYCODE_H);
        assertEquals("ch", text(search, R.id.search_input_key));
        await(search, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getVisibility() == View.VISIBLE;
            }
        });
        // only the category's apps: News Live (category 102) matches too, but is left out
        assertEquals(1, ((ViewGroup) grid).getChildCount());
        assertEquals("Chess Master", text(((ViewGroup) grid).getChildAt(0), R.id.app_name));
        assertEquals("共找到1个相关应用", text(search, R.id.search_result_title));
        // ENTER opens the detail page of the focused result, the only one listed.
        press(search, KeyEvent.KEYCODE_ENTER);
        Intent detail = nextStarted();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.tv.chess", detail.getStringExtra("packageName"));
        // installed from the detail page: back on the search page, its card shows it
        controller.pause().stop();
        // The install reaches the app by broadcast; the wait below ends when AppStatusManager
        // reports the package as installed.
        systemInstalls(RuntimeEnvironment.getApplication(), packageInfo("com.example.tv.chess", 12));
        await(search, new Callable<Boolean>() {
            public Boolean call() {
                return AppStatusManager.getCurrentStatus("com.example.tv.chess") == AppStatusEnum.INSTALLED;
            }
        });
        // Back on the page, the result card shows the installed state.
        controller.restart().resume();
        assertEquals("已安装", text(grid, R.id.install_tips));
        assertEquals(View.VISIBLE, grid.findViewById(R.id.install_tips).getVisibility());

        // DEL removes the last letter, so "ch" becomes "c", and q and x make "cqx", which matches
        // no app: the grid is hidden and the tips show the no-data text.
        press(search, KeyEvent.KEYCODE_DEL);
        press(search, KeyEvent.KEYCODE_Q);
        press(search, KeyEvent.KEYCODE_X);
        assertEquals("cqx", text(search, R.id.search_input_key));
        await(search, new Callable<Boolean>() {
            public Boolean call() {
                return tips.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(search.getString(R.string.search_nodata), text(search, R.id.search_tips_text));
    }
}
