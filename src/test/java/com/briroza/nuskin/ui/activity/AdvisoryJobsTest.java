/*
 * Robolectric tests drive the advisory article screens, the help screens and the about screen
 * against the stub server that AppTestSupport provides, logging in a fresh user before most of
 * them. Each test builds an activity with Robolectric, waits with AppTestSupport.waitUntil until
 * an asynchronous load shows up in the views, then taps a view and replays the next started intent
 * into a new activity for the following screen. The shared helpers count data rows without list
 * headers and footers, read row texts by building each row from the adapter, open an article while
 * watching its stored view count, toggle the favourite, and close an error dialog. The paging test
 * inserts articles straight into the server store and removes the same objects in a finally block.
 */
package com.briroza.nuskin.ui.activity;

import static com.briroza.nuskin.AppTestSupport.dialogMessage;
import static com.briroza.nuskin.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Area;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.NuskinServer;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class AdvisoryJobsTest {

    /**
     * Handle on the stub server, used to read and change its store and to compare its base URL.
     */
    private NuskinServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Later calls to AppTestSupport.server() inside a test bring the network back after
        // serverDown or after the server URL was pointed elsewhere.
        mServer = AppTestSupport.server();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void articlesFromCategoriesToListToDetailWithFavourites() throws Exception {
        AppTestSupport.loginNewUser("13130000001", "Reader");
        AdvisoryCateActivity cates = Robolectric.buildActivity(AdvisoryCateActivity.class).setup().get();
        final ListView cateList = (ListView) cates.findViewById(R.id.list);
        // The categories arrive asynchronously, so the test waits until the adapter holds all
        // three before it reads any row.
        AppTestSupport.waitUntil("the categories", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return cateList.getAdapter().getCount() == 3;
            }
        });
        assertEquals("[Healthy eating, Exercise, Weight management]", rowTexts(cateList, R.id.cate).toString());
        // Position 1 with id 1 picks the second category, "Exercise"; Robolectric only records the
        // start request, so nextStarted hands its intent to a newly built AdvisoryListActivity.
        cateList.performItemClick(null, 1, 1);
        AdvisoryListActivity list = Robolectric.buildActivity(AdvisoryListActivity.class, nextStarted()).setup().get();
        ListView rows = waitForRows(list, 2);
        assertEquals("[Stretch after exercise, Ten thousand steps a day]", rowTexts(rows, R.id.title).toString());

        // Favourite the newest article, then the older one; un-favourite the older one again.
        AdvisoryDetailActivity stretch = openDetail(rows, 0, "Stretch after exercise");
        // The count is read on opening and the checks are relative to it, so articles whose
        // favourite count is not zero still pass.
        int stretchCount = favCount(stretch);
        tapFav(stretch, true);
        assertEquals(stretchCount + 1, favCount(stretch));
        AdvisoryDetailActivity steps = openDetail(rows, 1, "Ten thousand steps a day");
        int stepsCount = favCount(steps);
        tapFav(steps, true);
        // A second tap must undo the first, so the count ends where it started rather than one
        // higher.
        tapFav(steps, false);
        assertEquals(stepsCount, favCount(steps));

        // Opened again, the article shows the kept count and this user's praise.
        AdvisoryDetailActivity again = openDetail(rows, 0, "Stretch after exercise");
        // This is a new activity, so the selected state and the count shown come from the server,
        // not from the screen used earlier.
        assertTrue(again.findViewById(R.id.fav).isSelected());
        assertEquals(stretchCount + 1, favCount(again));
    }

    @Test
    public void theListPagesFromZeroAndAWithdrawnArticleAnswersCodeTwo() throws Exception {
        AppTestSupport.loginNewUser("13130000002", "Pager");
        Store store = mServer.getStore();
        List<JSONObject> added = new ArrayList<>();
        try {
            // Eleven articles are one more than the ten rows the first page is expected to show,
            // which leaves a next page; createDate grows with i, so "Weekly tip 11" is the newest
            // and comes first.
            for (int i = 1; i <= 11; i++) {
                JSONObject article = new JSONObject();
                article.put("newType", "3");
                article.put("newTitle", "Weekly tip " + i);
                article.put("content", "<p>Tip " + i + "</p>");
                article.put("createDate", 1500000000000L + i);
                // The stored objects are kept so that the finally block removes exactly these rows
                // and the eleventh can be withdrawn later.
                added.add(store.insert("advisories", article));
            }
            // The list is opened straight with category id "3" rather than through the category
            // screen.
            AdvisoryListActivity list = Robolectric.buildActivity(AdvisoryListActivity.class,
                    new Intent(mApp, AdvisoryListActivity.class).putExtra("id", "3")).setup().get();
            ListView rows = waitForRows(list, 10);
            assertEquals("Weekly tip 11", rowTexts(rows, R.id.title).get(0));
            // The footer asks for the next page.
            rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
            // Twelve rows: the eleven inserted articles plus one article already stored in
            // category 3, which sorts last and is checked at index 11.
            waitForRows(list, 12);
            assertEquals("Weigh yourself at the same time", rowTexts(rows, R.id.title).get(11));
            // A refresh without a network ends its spinner.
            AppTestSupport.serverDown();
            // With the server down, pullDown is expected to return only the normal header hint,
            // which shows the refresh went back to idle after the failed request.
            assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(rows));
            AppTestSupport.server();

            // An article withdrawn while it is open: the favourite tap shows the server's message and closes.
            AdvisoryDetailActivity detail = openDetail(rows, 0, "Weekly tip 11");
            // Removing the article after its detail has loaded makes the next server call about it
            // answer that it is withdrawn.
            store.table("advisories").remove(added.get(10));
            detail.findViewById(R.id.fav).performClick();
            assertDialogAndClose(detail, "This article has been withdrawn");
            // Opening it again answers the same; so does a category that no longer exists.
            AdvisoryDetailActivity reopened = Robolectric.buildActivity(AdvisoryDetailActivity.class,
                    new Intent(mApp, AdvisoryDetailActivity.class).putExtra("journalId", detail.mAdvisoryId)).setup().get();
            assertDialogAndClose(reopened, "This article has been withdrawn");
            // "99" names no category in the store.
            AdvisoryListActivity gone = Robolectric.buildActivity(AdvisoryListActivity.class,
                    new Intent(mApp, AdvisoryListActivity.class).putExtra("id", "99")).setup().get();
            assertDialogAndClose(gone, "This category no longer exists");
        } finally {
            // Runs even when an assertion fails, so the eleven inserted rows never stay in the
            // store.
            store.table("advisories").removeAll(added);
        }
    }

    @Test
    public void recordScreensOpenTheSportAndEatingArticlesOncePreloaded() throws Exception {
        AppTestSupport.loginNewUser("13130000003", "Mover");
        // While the server cannot be reached the preload fails, and the button explains.
        Area unreachable = new Area();
        // Port 1 on localhost is used as an address where the preload request cannot connect.
        unreachable.url = "http://localhost:1/";
        Url.setServerUrl(unreachable);
        MineSportActivity sport = Robolectric.buildActivity(MineSportActivity.class).setup().get();
        sport.findViewById(R.id.advisory).performClick();
        // Tapping the advisory button before any preload has succeeded shows the
        // get_advisory_error text.
        assertEquals(mApp.getString(R.string.get_advisory_error), dialogMessage());

        // The manager retries every two seconds until the server answers.
        AppTestSupport.server();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        AppTestSupport.waitUntil("the retried preload", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Each check moves the main looper clock on by two seconds so that a retry
                // scheduled that far ahead can run; the preload counts as done once the cached
                // category info is stored in the default shared preferences.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return !preferences.getString("key_cache_sport_advisory_cate_info", "").isEmpty();
            }
        });
        sport.findViewById(R.id.advisory).performClick();
        Intent sportList = nextStarted();
        // The sport button carries category "2", the same list whose second row the first test
        // read.
        assertEquals("2", sportList.getStringExtra("id"));
        ListView sportRows = waitForRows(Robolectric.buildActivity(AdvisoryListActivity.class, sportList).setup().get(), 2);
        assertEquals("Ten thousand steps a day", rowTexts(sportRows, R.id.title).get(1));

        MyFoodRecordActivity food = Robolectric.buildActivity(MyFoodRecordActivity.class).setup().get();
        AppTestSupport.waitUntil("the eating category", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !preferences.getString("key_cache_eating_advisory_cate_info", "").isEmpty();
            }
        });
        // On the food record screen the top bar's right button opens the eating category list.
        food.findViewById(R.id.common_top_bar_right).performClick();
        ListView foodRows = waitForRows(Robolectric.buildActivity(AdvisoryListActivity.class, nextStarted()).setup().get(), 2);
        assertEquals("[Protein at breakfast, Five colours on every plate]", rowTexts(foodRows, R.id.title).toString());
    }

    @Test
    public void helpCategoriesOpenTheirEntries() throws Exception {
        AppTestSupport.loginNewUser("13130000004", "Helped");
        HelpCatesActivity cates = Robolectric.buildActivity(HelpCatesActivity.class).setup().get();
        final ListView list = (ListView) cates.findViewById(R.id.list);
        AppTestSupport.waitUntil("the help categories", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 3;
            }
        });
        // Position 1 is the second help category, whose list screen is titled "Scale and band".
        list.performItemClick(null, 1, 1);
        HelpListActivity scale = Robolectric.buildActivity(HelpListActivity.class, nextStarted()).setup().get();
        assertEquals("Scale and band", ((TextView) scale.findViewById(R.id.common_top_bar_title)).getText().toString());
        assertEquals("[The scale is not found, My steps are not updated]",
                rowTexts((ListView) scale.findViewById(R.id.help_list), android.R.id.text1).toString());
        list.performItemClick(null, 0, 0);
        HelpListActivity account = Robolectric.buildActivity(HelpListActivity.class, nextStarted()).setup().get();
        List<String> answers = rowTexts((ListView) account.findViewById(R.id.help_list), android.R.id.text2);
        assertEquals(2, answers.size());
        assertTrue(answers.get(0).startsWith("Open Mine, then Settings"));
    }

    @Test
    public void aboutShowsTheVersionAndFiveQuickTapsShowTheServerAddress() throws Exception {
        // No user is logged in for this screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        View title = about.findViewById(R.id.common_top_bar_title);
        // Taps more than a second apart start the count again.
        for (int i = 0; i < 5; i++) {
            // Idling 1.5 seconds after each tap makes every gap longer than a second, so none of
            // the five taps counts as quick and no dialog opens.
            title.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertNull(ShadowDialog.getLatestDialog());
        for (int i = 0; i < 5; i++) {
            // With no idling in between, the looper clock does not move, so these five taps count
            // as quick and the fifth opens the dialog.
            title.performClick();
        }
        String text = dialogMessage();
        // The message ends with two spaces and then the server's base URL, and the app's Url
        // reports the same base URL.
        assertTrue(text, text.endsWith("  " + mServer.getBaseUrl()));
        assertEquals(mServer.getBaseUrl(), Url.getBaseUrl());
    }

    /**
     * Counts only data rows, so the same count works whether or not the list has a header or a
     * footer; returns the list found under R.id.list.
     */
    private static ListView waitForRows(Activity activity, final int count) {
        final ListView rows = (ListView) activity.findViewById(R.id.list);
        AppTestSupport.waitUntil(count + " rows", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == count;
            }
        });
        return rows;
    }

    /** The text of the view with the id in each data row of the list. */
    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so the texts don't
            // depend on which rows are laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps the row, opens the article and waits for its detail and its counted view. */
    private AdvisoryDetailActivity openDetail(ListView rows, int row, String title) {
        // The row is a data index; adding the header count turns it into an adapter position.
        int position = rows.getHeaderViewsCount() + row;
        rows.performItemClick(null, position, position);
        Intent intent = nextStarted();
        // The article is looked up in the store by the "journalId" extra, and its "pv" is read
        // before the activity is built so the wait can see it rise by exactly one.
        final JSONObject article = mServer.getStore().find("advisories", "id", intent.getStringExtra("journalId"));
        final int views = article.getIntValue("pv");
        final AdvisoryDetailActivity detail = Robolectric.buildActivity(AdvisoryDetailActivity.class, intent)
                .setup().get();
        AppTestSupport.waitUntil("the article and its view", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Both must hold: the server counted this opening, and the WebView received its
                // HTML through loadDataWithBaseURL.
                return article.getIntValue("pv") == views + 1
                        && shadowOf((WebView) detail.findViewById(R.id.content)).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertEquals(title, ((TextView) detail.findViewById(R.id.title)).getText().toString());
        return detail;
    }

    /**
     * Throws NumberFormatException if the count view does not hold a whole number.
     */
    private static int favCount(Activity detail) {
        return Integer.parseInt(((TextView) detail.findViewById(R.id.fav_count)).getText().toString());
    }

    /**
     * Clicks once, then waits until the selected state equals the expected value instead of
     * reading it right after the click.
     */
    private static void tapFav(Activity detail, final boolean selected) {
        final View fav = detail.findViewById(R.id.fav);
        fav.performClick();
        AppTestSupport.waitUntil("the favourite", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return fav.isSelected() == selected;
            }
        });
    }

    /**
     * Waits for a showing dialog with exactly this message, taps its positive button and checks
     * that the activity is finishing.
     */
    private static void assertDialogAndClose(Activity activity, final String message) {
        AppTestSupport.waitUntil("the message", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && message.equals(dialogMessage());
            }
        });
        // The user taps OK.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app's own dialog layout supplies common_dialog_positive; when that view is absent,
        // the dialog is treated as an AlertDialog and its standard positive button is used.
        View ok = dialog.findViewById(R.id.common_dialog_positive);
        (ok != null ? ok : ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Runs the work the click posted to the main looper before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
