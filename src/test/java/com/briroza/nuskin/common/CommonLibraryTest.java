/*
 * Drives the app's screens, adapters and HTTP helper under Robolectric to check behaviour they get
 * from the shared common library. Each test builds activities with Robolectric.buildActivity. It
 * then either reads views directly or idles the main looper, so that posted work, fragment
 * transactions and answered requests run before the asserts. The HTTP test starts the in-process
 * server through AppTestSupport and tags requests with screens. It records in a shared list which
 * callbacks ran and on which thread, so an empty list proves that destroyed screens' answers were
 * dropped.
 */
package com.briroza.nuskin.common;

import static com.briroza.nuskin.AppTestSupport.clickDialogYes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.common.widget.BottomBar;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;
import com.briroza.nuskin.ui.activity.TwBodyIndicatorsSyncActivity;
import com.briroza.nuskin.ui.adapter.NewFriendAdapter;
import com.briroza.nuskin.ui.adapter.RankingAdapter;
import com.briroza.nuskin.ui.fragment.FriendsCircleFragment;
import com.briroza.nuskin.ui.fragment.HomeFragment;
import com.briroza.nuskin.ui.fragment.MineFragment;
import com.briroza.nuskin.ui.fragment.RecordFragment;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** The rules of com.briroza.common that the screens rest on, seen through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

    @Test
    public void screensReadTheirDataBeforeTheirViewsAndTheFinishingDialogClosesTheScreen() {
        // Three photo URLs with position 1. The position counts from zero, so the index label is
        // expected to read one-based over the count: 1 + 1 = 2, giving "2/3".
        Intent photos = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class)
                .putExtra("photo_url", new String[]{"a.png", "b.png", "c.png"}).putExtra("photo_position", 1);
        ShowPhotoActivity screen = Robolectric.buildActivity(ShowPhotoActivity.class, photos).setup().get();
        assertEquals("2/3", ((TextView) screen.findViewById(R.id.photo_index)).getText().toString());

        // An ordinary message dialog's positive button only dismisses it, so the screen must still
        // be running afterwards, unlike the sync screen's dialog below.
        screen.dialog("Just a note");
        clickDialogYes();
        assertFalse(screen.isFinishing());

        // Without Bluetooth the sync screen says so, and its OK closes the screen.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity sync = Robolectric.buildActivity(TwBodyIndicatorsSyncActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message view id comes from the library's own R class and is read from the latest
        // dialog, the one the sync screen opened during setup.
        assertEquals(sync.getString(R.string.device_no_support),
                ((TextView) dialog.findViewById(com.bright.common.R.id.common_dialog_message)).getText().toString());
        // Checked before the tap, so the later isFinishing result is caused by the positive button
        // and not by setup.
        assertFalse(sync.isFinishing());
        clickDialogYes();
        assertTrue(sync.isFinishing());
    }

    @Test
    public void pagingCountersStartAndResetAtTheAdaptersFirstPage() {
        // The friend-request adapter counts pages from 0: two increments give pageNo=2 and reset
        // returns to 0, while pageSize stays 10.
        NewFriendAdapter applies = new NewFriendAdapter(RuntimeEnvironment.getApplication());
        applies.setUrl("http://server/applies");
        assertEquals("http://server/applies?pageNo=0&pageSize=10", applies.getParam());
        applies.plusPagerNumber();
        applies.plusPagerNumber();
        assertEquals("http://server/applies?pageNo=2&pageSize=10", applies.getParam());
        applies.resetPagerNumber();
        assertEquals("http://server/applies?pageNo=0&pageSize=10", applies.getParam());

        // The ranking adapter starts its pages at 1 instead, so one increment reaches 2 and reset
        // goes back to 1, not 0.
        RankingAdapter ranking = new RankingAdapter(RuntimeEnvironment.getApplication());
        ranking.setUrl("http://server/ranks");
        assertEquals("http://server/ranks?pageNo=1&pageSize=10", ranking.getParam());
        ranking.plusPagerNumber();
        assertEquals("http://server/ranks?pageNo=2&pageSize=10", ranking.getParam());
        ranking.resetPagerNumber();
        assertEquals("http://server/ranks?pageNo=1&pageSize=10", ranking.getParam());
    }

    @Test
    public void bottomBarTabsShowTheirFragments() throws Exception {
        // MainActivity needs a logged-in user. loginNewUser also waits until the login's own calls
        // are answered, so none of them lands during the tab checks.
        AppTestSupport.loginNewUser("13310000001", "Tabs");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomBar bar = (BottomBar) main.findViewById(R.id.bottom_bar);
        // Home is the tab selected at start, both as the shown fragment and as the bar's selected
        // id.
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals(R.id.home, bar.getSelectedId());

        main.findViewById(R.id.mine).performClick();
        assertTrue(shown(main) instanceof MineFragment);
        assertTrue(main.findViewById(R.id.mine).isSelected());
        assertFalse(main.findViewById(R.id.home).isSelected());

        // A new intent carrying activity_type switches tabs on an activity that already exists.
        // The test then switches by method and by the bar itself, and each path must clear the tab
        // selected before it.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("activity_type", R.id.record));
        assertTrue(shown(main) instanceof RecordFragment);
        main.setSelectedFragment(R.id.friends_circle);
        assertTrue(shown(main) instanceof FriendsCircleFragment);
        bar.setSelectedId(R.id.home);
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals(R.id.home, bar.getSelectedId());
        assertFalse(main.findViewById(R.id.friends_circle).isSelected());
    }

    /**
     * Idles first because fragment changes are committed through the main looper. Without that,
     * the fragment manager could still return the previous tab's fragment from the content
     * container.
     */
    private static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * A screen's requests are dropped when it is destroyed, whether still running or already
     * answered but not yet delivered; other requests answer on the main thread.
     */
    @Test
    public void cancelTagDropsAScreensRequestsAndOthersAnswerOnTheMainThread() throws Exception {
        // Points the app at the in-process server, so the area and version requests get real
        // answers.
        AppTestSupport.server();
        List<String> answers = new ArrayList<>();
        ActivityController<ShowPhotoActivity> sent = Robolectric.buildActivity(ShowPhotoActivity.class).setup();
        // The request is tagged with the screen, and the screen is destroyed at once while the
        // call is still running off the main thread.
        NuskinHttp.get(sent.get(), Url.getSelectAreas(), recorder("sent", answers));
        sent.pause().stop().destroy();

        ActivityController<ShowPhotoActivity> answered = Robolectric.buildActivity(ShowPhotoActivity.class).setup();
        // This request is left to finish, so its answer is already waiting on the main thread when
        // its screen is destroyed.
        NuskinHttp.post(answered.get(), Url.getUpdateVersion(), "{}", recorder("answered", answers));
        // The answer waits on the main thread's queue, under the screen as its token.
        long end = System.currentTimeMillis() + 10000;
        // Real time is used because the HTTP call runs on its own thread. hasMessages(0, screen)
        // finds the delivery posted with what 0 and the screen as its token, and the loop fails
        // after 10 s.
        while (!OkHttpUtils.getInstance().getDelivery().hasMessages(0, answered.get())) {
            assertTrue("the answer did not arrive", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Destroying the screen now must remove the queued delivery, so onSuccess never runs for
        // it.
        answered.pause().stop().destroy();

        final List<String> others = new ArrayList<>();
        // Without a screen the request has no tag, so nothing cancels it and it must reach its
        // callback.
        NuskinHttp.get(Url.getSelectAreas(), recorder("other", others));
        AppTestSupport.waitUntil("the untagged answer", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !others.isEmpty();
            }
        });
        assertEquals("[other on main]", others.toString());
        // Neither tagged request reached onSuccess or onError, since either callback would have
        // added an entry to this list.
        assertEquals("[]", answers.toString());
    }

    private static HttpCallBack recorder(final String name, final List<String> answers) {
        return new HttpCallBack(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(String data) {
                // Records the callback's name and whether it ran on the main looper's thread, so
                // the test can check the delivery thread as well as the arrival.
                answers.add(name + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
            }

            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                answers.add(name + " failed " + errorCode + " " + e);
                return true;
            }
        };
    }
}
