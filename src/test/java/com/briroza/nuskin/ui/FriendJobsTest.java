/*
 * Drives the app's friend screens end to end under Robolectric against a stub server, covering
 * search and phone-book lookup, applying, accepting and rejecting, privacy, groups, rankings and
 * refusal messages. Each test creates users through AppTestSupport, switches the current user with
 * as(), and seeds data with direct server calls (applyTo, befriend, weigh, steps, target). It then
 * opens screens with open() or a click followed by nextStarted(), and polls with waitRows,
 * waitDialog, waitFinished or waitUntil until asynchronous loads land. The helpers read list rows
 * through the wrapped adapter, so header and footer views never count as rows.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.as;
import static com.briroza.nuskin.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.AddFriendActivity;
import com.briroza.nuskin.ui.activity.AddGroupFriendsActivity;
import com.briroza.nuskin.ui.activity.AddPhoneBookFriendActivity;
import com.briroza.nuskin.ui.activity.FriendCircleHomeActivity;
import com.briroza.nuskin.ui.activity.FriendFatRecordActivity;
import com.briroza.nuskin.ui.activity.FriendListActivity;
import com.briroza.nuskin.ui.activity.GroupListActivity;
import com.briroza.nuskin.ui.activity.ManagerGroupActivity;
import com.briroza.nuskin.ui.activity.MyFoodRecordActivity;
import com.briroza.nuskin.ui.activity.NewFriendActivity;
import com.briroza.nuskin.ui.activity.PrivacyActivity;
import com.briroza.nuskin.ui.activity.RankingsActivty;
import com.briroza.nuskin.ui.activity.SportRecordActivity;
import com.briroza.nuskin.ui.adapter.RankingAdapter;
import com.github.mikephil.charting.charts.LineChart;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.NuskinServer;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

    /**
     * Stub server from setUp; the rankings test edits its store directly to fix each user's point
     * total.
     */
    private NuskinServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestSupport.server();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void findByKeywordAndFromThePhoneBookThenApply() throws Exception {
        // Ann searches; the other two share her surname so that the keyword matches them.
        UserMaker ann = user("13900000101", "Ann Pinewood");
        user("13900000102", "Bob Pinewood");
        UserMaker cat = user("13900000103", "Cat Pinewood");
        as(ann);
        ActivityController<NewFriendActivity> controller = Robolectric.buildActivity(NewFriendActivity.class).setup();
        NewFriendActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        search(screen, "pinewood");
        // Ann's search lists only Bob and Cat, never Ann herself.
        waitRows(list, R.id.name, "[Bob Pinewood, Cat Pinewood]");
        assertEquals("[Add, Add]", texts(list, R.id.new_friend_action).toString());
        apply(row(list, 0).findViewById(R.id.new_friend_action));
        // Pausing and resuming reloads the list, so the state column shows what the server now
        // holds for Bob.
        controller.pause().resume();
        // Bob's row reads Requested; Cat's state view is hidden, so texts() gives an empty string
        // for it.
        waitRows(list, R.id.new_friend_state, "[Requested, ]");

        // The phone book: the contacts' numbers as the phone keeps them, matched by the server.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Denied, the contacts permission is not asked for again when the screen comes back.
        ActivityController<AddPhoneBookFriendActivity> denied = Robolectric.buildActivity(AddPhoneBookFriendActivity.class).setup();
        // The first setup asks for permissions; the request is kept so its code and names can be
        // answered as denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(denied.get()).getLastRequestedPermission();
        denied.pause();
        // Both requested permissions are answered as denied, matching the two entries of the
        // result array.
        denied.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        denied.resume();
        // assertSame holds only if no newer request was recorded while resuming.
        assertSame(asked, shadowOf(denied.get()).getLastRequestedPermission());
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        Activity book = Robolectric.buildActivity(AddPhoneBookFriendActivity.class).setup().get();
        ListView contacts = (ListView) book.findViewById(R.id.list);
        // Of the three phone-book numbers, only Bob's and Cat's belong to users, so the stranger
        // gets no row despite the odd number formats.
        waitRows(contacts, R.id.name, "[Bob Pinewood, Cat Pinewood]");
        // Bob's row still shows the request sent from the search screen; Cat's is blank.
        assertEquals("[Requested, ]", texts(contacts, R.id.new_friend_state).toString());
        // Row 1 is Cat, so Ann now applies to Cat from the phone book.
        apply(row(contacts, 1).findViewById(R.id.new_friend_action));

        as(cat);
        NewFriendActivity applies = open(new Intent(mApp, NewFriendActivity.class), NewFriendActivity.class);
        // Cat's new-friend screen shows Ann's application sent from the phone book.
        waitRows((ListView) applies.findViewById(R.id.list), R.id.name, "[Ann Pinewood]");
    }

    @Test
    public void aNewSearchReplacesTheRowsLoadedPageByPage() throws Exception {
        UserMaker ann = user("13900000801", "Ann Lake");
        // Makes Reed 10 to Reed 21, twelve users; user() logs each one in, so each new user
        // applies to Ann right after being created.
        for (int i = 10; i < 22; i++) {
            user("139000008" + i, "Reed " + i);
            applyTo(ann, "[1,0,0,0]");
        }
        as(ann);
        NewFriendActivity applies = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
        ListView list = (ListView) applies.findViewById(R.id.list);
        // Null only waits for the first page to load before asking for more.
        waitRows(list, R.id.name, null);
        AppTestSupport.loadMore(list);
        // After one more page all twelve applications are shown.
        assertEquals(12, adapter(list).getCount());
        search(applies, "reed");
        AppTestSupport.answered();
        // A new search replaces the rows instead of appending, and shows only the first page: 10
        // of the 12 matches.
        assertEquals(10, adapter(list).getCount());

        Robolectric.setupContentProvider(ManyContacts.class, ContactsContract.AUTHORITY);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        Activity book = Robolectric.buildActivity(AddPhoneBookFriendActivity.class).setup().get();
        ListView contacts = (ListView) book.findViewById(R.id.list);
        waitRows(contacts, R.id.name, null);
        AppTestSupport.loadMore(contacts);
        // All twelve contact numbers match the Reed users, loaded over two pages as in the
        // applications list.
        assertEquals(12, adapter(contacts).getCount());
        search(book, "reed 2");
        AppTestSupport.answered();
        // "reed 2" narrows the twelve to the two names that contain it, Reed 20 and Reed 21.
        assertEquals("[Reed 20, Reed 21]", texts(contacts, R.id.name).toString());
        // A failed refresh ends its spinner and leaves the rows shown.
        AppTestSupport.serverDown();
        // pullDown returns the header hints seen; a single normal hint means the refresh ended
        // back at rest.
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(contacts));
        // The loading status view is hidden again after the failed refresh.
        assertFalse(book.findViewById(R.id.status_view).isShown());
    }

    @Test
    public void requestsAreAcceptedOrRejectedAndTheUnreadCountDrops() throws Exception {
        UserMaker ann = user("13900000201", "Ann Oak");
        UserMaker bob = user("13900000202", "Bob Oak");
        UserMaker cat = user("13900000203", "Cat Oak");
        as(ann);
        // Ann applies to both Bob and Cat, so each of them has exactly one pending application.
        applyTo(bob, "[1,0,0,0]");
        applyTo(cat, "[1,0,0,0]");
        as(bob);
        // Bob's login response counts one unread application before he opens the screen.
        assertEquals(1, unread());
        ActivityController<NewFriendActivity> controller = Robolectric.buildActivity(NewFriendActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        waitRows(list, R.id.name, "[Ann Oak]");
        // Loading the new-friend list marks Bob's application read, so the login count falls to
        // zero.
        assertEquals(0, unread());
        // Bob's row button is Accept here; apply() runs it through the add screen.
        apply(row(list, 0).findViewById(R.id.new_friend_action));
        controller.pause().resume();
        waitRows(list, R.id.new_friend_state, "[Added]");

        as(cat);
        NewFriendActivity catScreen = open(new Intent(mApp, NewFriendActivity.class), NewFriendActivity.class);
        ListView catList = (ListView) catScreen.findViewById(R.id.list);
        waitRows(catList, R.id.name, "[Ann Oak]");
        // Cat rejects from the row itself, with no add screen in between.
        row(catList, 0).findViewById(R.id.new_friend_reject).performClick();
        waitRows(catList, R.id.new_friend_state, "[Rejected]");

        // Only the accepted pair are friends; Cat's rejection leaves her list empty.
        assertEquals("[Bob Oak]", friendNames(ann));
        assertEquals("[Ann Oak]", friendNames(bob));
        assertEquals("[]", friendNames(cat));
        // A refresh without a network ends its spinner.
        as(bob);
        ListView friends = (ListView) open(new Intent(mApp, FriendListActivity.class), FriendListActivity.class).findViewById(R.id.list);
        waitRows(friends, R.id.name, null);
        AppTestSupport.serverDown();
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(friends));
    }

    @Test
    public void aFriendsPageOpensWhatThePrivacySwitchesAllow() throws Exception {
        UserMaker ann = user("13900000301", "Ann Elm");
        UserMaker bob = user("13900000302", "Bob Elm");
        // Bob accepts with the privacy array [0,1,0,1]; the checks below expect sport and diary to
        // stay closed to Ann while meal and fat rate open.
        befriend(ann, bob, "[0,1,0,1]");
        as(bob);
        // Bob's latest record is today's 76 kg at 28 percent; the older one from three days ago
        // must not be the one shown.
        weigh(3, 80, 30);
        weigh(0, 76, 28);
        // Bob's target is 22 and Ann's is 20, so each chart's target line tells whose profile it
        // read.
        target("Bob Elm", "22");
        as(ann);
        weigh(2, 70, 26);
        weigh(0, 69, 25);
        target("Ann Elm", "20");
        FriendCircleHomeActivity home = openFriendPage("Bob Elm");
        // Null means the tap started no activity, because Bob does not share that record.
        assertNull(clickAndNext(home, R.id.view_sport));
        assertNull(clickAndNext(home, R.id.view_diary));
        assertEquals(MyFoodRecordActivity.class.getName(), clickAndNext(home, R.id.view_meal).getComponent().getClassName());
        home.findViewById(R.id.view_fatrate).performClick();
        FriendFatRecordActivity record = open(nextStarted(), FriendFatRecordActivity.class);
        final ListView values = (ListView) record.findViewById(R.id.list);
        AppTestSupport.waitUntil("the friend's latest record", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Waits for a single row whose texts include Bob's latest weight and fat ratio,
                // formatted with one decimal.
                return adapter(values).getCount() == 1 && AppTestSupport.texts(row(values, 0)).containsAll(Arrays.asList("76.0", "28.0"));
            }
        });
        // Each friend's chart draws that friend's own target line.
        assertEquals(22f, targetLine(record), 0.01f);
        // Day 46 of 90: the running figure ends about half way, and stays there when the screen
        // lays out again.
        View runner = record.findViewById(R.id.running_girl);
        // Lets the running figure's animation play out for three seconds of main-looper time
        // before reading its position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int reached = runner.getLeft();
        assertTrue(reached > 0);
        runner.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh layout pass must not move the figure back to its start.
        assertEquals(reached, runner.getLeft());
        as(bob);
        // Bob opens Ann's record directly by id; her chart draws her own target of 20.
        assertEquals(20f, targetLine(open(new Intent(mApp, FriendFatRecordActivity.class)
                .putExtra("friendUserId", ann.userinfo.id), FriendFatRecordActivity.class)), 0.01f);
    }

    /**
     * Updates the current user's profile with the given name and target fat ratio, and a use-start
     * date 45 days before now. The long literal keeps the product in long arithmetic:
     * 45*24*3600*1000 is 3,888,000,000, which would overflow int.
     */
    private void target(String name, String fatRatio) {
        AppTestSupport.call(Url.getUpdateUserinfo(), "{\"username\":\"" + name + "\",\"tall\":\"170\",\"sex\":1,"
                + "\"birthday\":0,\"useProdDate\":" + (System.currentTimeMillis() - 45 * 24 * 3600 * 1000L)
                + ",\"targetFatRatio\":\"" + fatRatio + "\"}");
    }

    /** The target fat ratio that the fat record's chart draws, once the record is shown. */
    private static float targetLine(Activity record) {
        // Polls until the chart has data, then reads the first entry of its first data set as the
        // target line.
        final LineChart chart = (LineChart) record.findViewById(R.id.chart);
        AppTestSupport.waitUntil("the fat chart", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return chart.getData() != null;
            }
        });
        return chart.getData().getDataSets().get(0).getEntryForIndex(0).getVal();
    }

    @Test
    public void privacyTowardAFriendIsSavedAndAFriendCanBeDeleted() throws Exception {
        UserMaker ann = user("13900000401", "Ann Ash");
        UserMaker bob = user("13900000402", "Bob Ash");
        // Bob accepts with [1,0,0,0]; his sport toggle below changes what Ann may open.
        befriend(ann, bob, "[1,0,0,0]");
        as(bob);
        FriendCircleHomeActivity home = openFriendPage("Ann Ash");
        home.findViewById(R.id.common_top_bar_right).performClick();
        PrivacyActivity privacy = open(nextStarted(), PrivacyActivity.class);
        // Bob flips the sport switch for Ann and saves it; the success dialog confirms that the
        // server took it.
        privacy.findViewById(R.id.toggle_sport).performClick();
        privacy.findViewById(R.id.save).performClick();
        waitDialog(mApp.getString(R.string.update_statue_success));
        as(ann);
        assertEquals(SportRecordActivity.class.getName(),
                clickAndNext(openFriendPage("Bob Ash"), R.id.view_sport).getComponent().getClassName());

        as(bob);
        // Bob opens the privacy screen straight from Ann's id to delete her as a friend.
        privacy = open(new Intent(mApp, PrivacyActivity.class).putExtra("friendUserId", ann.userinfo.id), PrivacyActivity.class);
        privacy.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation; the positive button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        waitFinished(privacy);
        // Ann's friend list is empty once Bob has deleted her.
        assertEquals("[]", friendNames(ann));
        as(ann);
        open(new Intent(mApp, FriendCircleHomeActivity.class).putExtra("friendUserId", bob.userinfo.id), FriendCircleHomeActivity.class);
        // The friendship is gone on both sides, so Ann is refused Bob's page.
        waitDialog("This user is not your friend");
    }

    @Test
    public void groupsAreCreatedRenamedChangedAndDeleted() throws Exception {
        UserMaker ann = user("13900000501", "Ann Fir");
        befriend(ann, user("13900000502", "Bob Fir"), "[1,0,0,0]");
        befriend(ann, user("13900000503", "Cat Fir"), "[1,0,0,0]");
        as(ann);
        ActivityController<GroupListActivity> controller = Robolectric.buildActivity(GroupListActivity.class).setup();
        GroupListActivity groups = controller.get();
        // The top bar's right button opens an empty group editor; saving it right away with no
        // name brings up the empty-name dialog.
        groups.findViewById(R.id.common_top_bar_right).performClick();
        ManagerGroupActivity create = open(nextStarted(), ManagerGroupActivity.class);
        create.findViewById(R.id.common_top_bar_right).performClick();
        waitDialog(mApp.getString(R.string.group_name_empty));
        ((EditText) create.findViewById(R.id.name)).setText("Runners");
        // Position -1 is the last cell of the members grid, whose header view opens the friend
        // picker.
        row((AbsListView) create.findViewById(R.id.members), -1).findViewById(R.id.header).performClick();
        Intent pick = nextStarted();
        AddGroupFriendsActivity picker = open(pick, AddGroupFriendsActivity.class);
        ListView friends = (ListView) picker.findViewById(R.id.list);
        waitRows(friends, R.id.name, "[Bob Fir, Cat Fir]");
        // A search or refresh without a network ends its loading view and spinner.
        AppTestSupport.serverDown();
        // With the server down, the search must still end with the loading view hidden.
        search(picker, "cat");
        AppTestSupport.answered();
        assertFalse(picker.findViewById(R.id.status_view).isShown());
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(friends));
        // Restores the server so that selecting members and saving the group work.
        AppTestSupport.server();
        // Tapping both rows selects Bob and Cat; the picker's right button then sets its result.
        row(friends, 0).performClick();
        row(friends, 1).performClick();
        picker.findViewById(R.id.common_top_bar_right).performClick();
        // Hands the picker's result intent back to the editor, since the two activities were built
        // separately and no result flows between them.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        create.findViewById(R.id.common_top_bar_right).performClick();
        waitFinished(create);
        controller.pause().resume();
        ListView list = (ListView) groups.findViewById(R.id.list);
        waitRows(list, R.id.name, "[Runners]");
        // The group count column reads 2, the two picked friends.
        assertEquals("[2]", texts(list, R.id.count).toString());

        list.performItemClick(null, 0, 0);
        ManagerGroupActivity edit = open(nextStarted(), ManagerGroupActivity.class);
        final EditText name = (EditText) edit.findViewById(R.id.name);
        // The editor loads the group asynchronously, so it waits for the name before editing it.
        AppTestSupport.waitUntil("the group", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return name.getText().toString().equals("Runners");
            }
        });
        name.setText("Walkers");
        // Deletes the member in grid cell 1, so the saved group keeps one member.
        row((AbsListView) edit.findViewById(R.id.members), 1).findViewById(R.id.delete).performClick();
        edit.findViewById(R.id.common_top_bar_right).performClick();
        waitFinished(edit);
        controller.pause().resume();
        waitRows(list, R.id.name, "[Walkers]");
        assertEquals("[1]", texts(list, R.id.count).toString());

        list.performItemClick(null, 0, 0);
        ManagerGroupActivity remove = open(nextStarted(), ManagerGroupActivity.class);
        // Removing asks for confirmation; after it the editor closes and the reloaded list is
        // empty.
        remove.findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        waitFinished(remove);
        controller.pause().resume();
        waitRows(list, R.id.name, "[]");
    }

    @Test
    public void rankingsOrderTheUserAndFriendsByPointsFatLossAndSteps() throws Exception {
        UserMaker ann = user("13900000601", "Ann Yew");
        UserMaker bob = user("13900000602", "Bob Yew");
        UserMaker cat = user("13900000603", "Cat Yew");
        befriend(ann, bob, "[1,1,1,1]");
        befriend(ann, cat, "[1,1,1,1]");
        as(bob);
        weigh(5, 80, 30);
        weigh(0, 76, 28);
        // Bob's 50000 steps from twenty days ago are not in the expected step ranking, which shows
        // only his 3000 from today.
        steps(0, 3000);
        steps(20, 50000);
        as(cat);
        weigh(5, 70, 30);
        weigh(0, 68, 25);
        as(ann);
        // Ann's two recent days sum to 8000 + 4000 = 12000 steps, the top step figure expected
        // below.
        steps(0, 8000);
        steps(1, 4000);
        // Set after the records above, which earn points of their own.
        int[] points = {30, 50, 10};
        UserMaker[] users = {ann, bob, cat};
        for (int i = 0; i < 3; i++) {
            // Overwrites each user's stored total points so the points ranking has known values.
            mServer.getStore().find("users", "id", users[i].userinfo.id).put("totalPoint", points[i]);
        }

        // Points 30, 50 and 10 rank Bob first, Ann second and Cat third. The podium lists 2nd,
        // 1st, 3rd, so it reads Ann, Bob, Cat, and Ann's own line shows 30.0 and rank 2.
        assertEquals("[Ann Yew, 30.0, Bob Yew, 50.0, Cat Yew, 10.0] 30.0 2", ranking(RankingsActivty.TYPE_JIFEN));
        assertEquals("[Bob Yew, 2.7, Cat Yew, 4.0, Ann Yew, 0.0] 0.0 3", ranking(RankingsActivty.TYPE_FAT));
        // Steps rank Ann first with 12000, Bob second with 3000 and Cat third with none, so the
        // podium reads Bob, Ann, Cat and Ann is rank 1.
        assertEquals("[Bob Yew, 3000.0, Ann Yew, 12000.0, Cat Yew, 0.0] 12000.0 1", ranking(RankingsActivty.TYPE_SPORT));
        // Pages count from 1.
        JSONObject second = JSON.parseObject(AppTestSupport.call(Url.getJiFenRanking() + "?pageNo=2&pageSize=2", ""));
        // With three ranked users and two per page, page 2 holds only the third-ranked user, Cat,
        // while countRanks still reports all three.
        assertEquals(3, second.getIntValue("countRanks"));
        assertEquals("Cat Yew", second.getJSONArray("lstUserVO").getJSONObject(0).getString("userName"));
        // A refresh without a network ends its spinner.
        AppTestSupport.serverDown();
        // The server is down before the rankings screen opens, so its first load fails too.
        ListView list = (ListView) open(new Intent(mApp, RankingsActivty.class), RankingsActivty.class).findViewById(R.id.list);
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(list));
    }

    @Test
    public void onlyFriendsSeeEachOthersPagesAndStaleOrRepeatedRequestsAreRefused() throws Exception {
        UserMaker ann = user("13900000701", "Ann Box");
        UserMaker bob = user("13900000702", "Bob Box");
        as(ann);
        applyTo(bob, "[1,0,0,0]");
        // Bob rejects the request while its accept screen is still open.
        as(bob);
        AddFriendActivity stale = open(new Intent(mApp, AddFriendActivity.class).putExtra("friendUserId", ann.userinfo.id)
                .putExtra("activity_type", AddFriendActivity.TYPE_ACCEPT), AddFriendActivity.class);
        // Bob rejects Ann's request (state 2) through the server while the accept screen is
        // already open.
        AppTestSupport.call(Url.acceptOrRejectFriend(), param(ann, 2, "[0,0,0,0]"));
        stale.findViewById(R.id.apply).performClick();
        // The stale accept is refused with a dialog rather than creating a friendship.
        waitDialog("This friend request no longer exists");
        open(new Intent(mApp, FriendCircleHomeActivity.class).putExtra("friendUserId", ann.userinfo.id), FriendCircleHomeActivity.class);
        waitDialog("This user is not your friend");

        // Asked again and accepted; Ann keeps her fat record hidden from Bob.
        as(ann);
        applyTo(bob, "[1,0,0,0]");
        as(bob);
        // Accepted with Bob sharing everything, but Ann's own application sent [1,0,0,0], and the
        // test expects her fat record to stay closed to Bob.
        AppTestSupport.call(Url.acceptOrRejectFriend(), param(ann, 1, "[1,1,1,1]"));
        open(new Intent(mApp, FriendFatRecordActivity.class).putExtra("friendUserId", ann.userinfo.id), FriendFatRecordActivity.class);
        waitDialog("Your friend does not share this record with you");
        // Without an activity_type extra the add screen is in its apply mode, so this asks Ann
        // again.
        AddFriendActivity again = open(new Intent(mApp, AddFriendActivity.class).putExtra("friendUserId", ann.userinfo.id), AddFriendActivity.class);
        again.findViewById(R.id.apply).performClick();
        AppTestSupport.waitUntil("the refusal", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Ann Box is already your friend".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refusal toast leaves the add screen open instead of closing it as a successful apply
        // does.
        assertFalse(again.isFinishing());
    }

    // ---- helpers ----

    private UserMaker user(String phone, String name) throws Exception {
        // Creates a user with the given phone and name and logs in as that user, per
        // AppTestSupport's helper.
        return AppTestSupport.loginNewUser(phone, name);
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails fast when the intent targets a different screen; building with the intent hands
        // its extras to the activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent clickAndNext(Activity activity, int id) {
        // Drains any earlier started intent, so the one returned is the one this click started, or
        // null when it started none.
        nextStarted();
        activity.findViewById(id).performClick();
        return nextStarted();
    }

    private void search(Activity activity, String key) {
        // The search box is a compound view; its EditText sits under the search container.
        EditText input = (EditText) activity.findViewById(R.id.search).findViewById(R.id.input);
        input.setText(key);
        // Focus goes on the input before the editor action is sent, as on a device where the
        // keyboard's search key acts on the focused field.
        shadowOf(activity).setCurrentFocus(input);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps Add or Accept on a row, then the button of the add screen that opens. */
    private void apply(View button) {
        // The row button starts an AddFriendActivity; its apply button sends the request or
        // acceptance, and a successful send finishes the screen.
        button.performClick();
        Activity add = open(nextStarted(), AddFriendActivity.class);
        add.findViewById(R.id.apply).performClick();
        waitFinished(add);
    }

    private void applyTo(UserMaker to, String privacy) {
        // Sends an application from the current user to the given user, with state 1 and the given
        // privacy array.
        AppTestSupport.call(Url.addFriend(), param(to, 1, privacy));
    }

    /**
     * Leaves b as the current user, so callers switch with as() afterwards.
     */
    private void befriend(UserMaker a, UserMaker b, String privacyOfB) {
        as(a);
        applyTo(b, "[1,1,1,1]");
        as(b);
        AppTestSupport.call(Url.acceptOrRejectFriend(), param(a, 1, privacyOfB));
    }

    /**
     * Builds the friend request body: the privacy string is read as a JSON array whose entries 0
     * to 3 become privacyType 0 to 3 with their values, so it needs at least four entries. State 1
     * is used here to apply and to accept, and 2 where a test rejects.
     */
    private String param(UserMaker to, int state, String privacy) {
        JSONArray values = JSON.parseArray(privacy);
        JSONArray list = new JSONArray();
        for (int type = 0; type < 4; type++) {
            JSONObject item = new JSONObject();
            item.put("privacyType", type);
            item.put("privacyValue", values.get(type));
            list.add(item);
        }
        JSONObject param = new JSONObject();
        param.put("friendUserId", to.userinfo.id);
        param.put("state", state);
        param.put("lstPrivacyVO", list);
        return param.toJSONString();
    }

    private int unread() {
        JSONObject param = new JSONObject();
        // Logs in again with the current user's token; the response carries the unread application
        // count.
        param.put("token", ((NuskinApplication) mApp).getCurrentUser().token);
        return JSON.parseObject(AppTestSupport.call(Url.getLoginUrl(), param.toJSONString())).getIntValue("unReadFriendsApply");
    }

    private void weigh(int daysAgo, double weight, double fatRatio) {
        JSONObject param = new JSONObject();
        // daysAgo * 24 * 3600 stays in int, and multiplying by 1000L moves the rest into long; 20
        // days is 1,728,000,000 ms.
        param.put("weighingDate", System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L);
        param.put("currentWeight", weight);
        param.put("fatRatio", fatRatio);
        AppTestSupport.call(Url.getSaveRecord(), param.toJSONString());
    }

    private void steps(int daysAgo, int steps) {
        JSONObject param = new JSONObject();
        // Uploads one day's step count for the current user, dated daysAgo days back, with no
        // sleep time.
        param.put("synchroDate", System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L);
        param.put("stepNum", steps);
        param.put("lightTime", 0);
        param.put("deepTime", 0);
        AppTestSupport.call(Url.uploadSportRecord(), param.toJSONString());
    }

    /** The podium (2nd, 1st, 3rd with values), my value and my rank among friends. */
    private String ranking(int type) {
        // Opens the rankings screen for one ranking type and waits until the adapter reports three
        // real entries: the user and two friends.
        final RankingsActivty screen = open(new Intent(mApp, RankingsActivty.class).putExtra("activity_type", type), RankingsActivty.class);
        final ListView list = (ListView) screen.findViewById(R.id.list);
        AppTestSupport.waitUntil("the ranking", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((RankingAdapter) adapter(list)).getRealCount() == 3;
            }
        });
        // Joins the podium row's texts, the user's own value and the user's rank, with single
        // spaces, into the strings the ranking test compares.
        return AppTestSupport.texts(row(list, 0)) + " " + ((TextView) screen.findViewById(R.id.mine_values)).getText()
                + " " + ((TextView) screen.findViewById(R.id.friend_ranking)).getText();
    }

    private String friendNames(UserMaker user) {
        as(user);
        // Logs in as the user and opens their friend list, waiting until the loading status view
        // is hidden.
        final FriendListActivity screen = open(new Intent(mApp, FriendListActivity.class), FriendListActivity.class);
        AppTestSupport.waitUntil("the friends", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !screen.findViewById(R.id.status_view).isShown();
            }
        });
        List<String> names = texts((ListView) screen.findViewById(R.id.list), R.id.name);
        // The first row is not a friend; dropping it leaves "[]" when the user has no friends.
        names.remove(0);
        return names.toString();
    }

    private FriendCircleHomeActivity openFriendPage(String name) {
        ListView list = (ListView) open(new Intent(mApp, FriendListActivity.class), FriendListActivity.class).findViewById(R.id.list);
        waitRows(list, R.id.name, null);
        // indexOf finds the friend's row by name; a missing name gives -1, which row() reads as
        // the last row.
        row(list, texts(list, R.id.name).indexOf(name)).performClick();
        final FriendCircleHomeActivity home = open(nextStarted(), FriendCircleHomeActivity.class);
        // The page is ready once no dialog is showing; a refusal dialog would stay up and hold the
        // wait.
        AppTestSupport.waitUntil("the friend's privacy", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return home;
    }

    private static Adapter adapter(AbsListView list) {
        // Unwraps a HeaderViewListAdapter, so positions and counts ignore the list's header and
        // footer views.
        Adapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The view of a row; a negative position counts from the end. */
    private static View row(AbsListView list, int position) {
        // Builds a fresh row view from the adapter rather than reading one on screen, so rows off
        // screen can be checked too; -1 with 5 rows gives position 4.
        return adapter(list).getView(position < 0 ? adapter(list).getCount() + position : position, null, list);
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter(list).getCount(); i++) {
            TextView view = (TextView) row(list, i).findViewById(id);
            // Null marks a row without that view and "" one where it is hidden, so "[Requested, ]"
            // means the second row's state is hidden.
            texts.add(view == null ? null : view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }

    /** Waits until the rows' texts at id read as expected (any rows at all when expected is null). */
    private static void waitRows(final ListView list, final int id, final String expected) {
        AppTestSupport.waitUntil("rows " + expected, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // With null it needs more than one row, that is at least one row beyond the first.
                return expected == null ? adapter(list).getCount() > 1 : texts(list, id).toString().equals(expected);
            }
        });
    }

    private static void waitDialog(final String text) {
        AppTestSupport.waitUntil("a dialog saying " + text, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Holds once the latest dialog is showing and one of the texts collected from its
                // window is the given text.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static void waitFinished(final Activity activity) {
        AppTestSupport.waitUntil(activity.getLocalClassName() + " closing", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Polls the screen's finishing flag, which the app sets after its request has gone
                // through.
                return activity.isFinishing();
            }
        });
    }

    /** The phone book: Bob's and Cat's numbers written the ways a phone keeps them, and a stranger. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Nothing to open; the provider serves fixed rows.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query, whatever the uri, projection or selection, with the same
            // single-column cursor of phone numbers.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+86 139-0000-0102"});
            cursor.addRow(new Object[]{"139 0000 0103"});
            // A number that belongs to no user, so it must produce no row.
            cursor.addRow(new Object[]{"13900009999"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Unused by these tests; writes do nothing and report no rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone book of twelve users, more than a page. */
    public static class ManyContacts extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Twelve numbers, 13900000810 to 13900000821, one for each Reed user made in the
            // paging test.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (int i = 10; i < 22; i++) {
                cursor.addRow(new Object[]{"139000008" + i});
            }
            return cursor;
        }
    }
}
