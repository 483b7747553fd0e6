/*
 * Robolectric tests that drive the journal screens together with a local test server, checking
 * what each signed-in user sees and what the server stores or refuses. Each test first builds its
 * people and data over HTTP with the helpers at the bottom (befriend, group, post), switching the
 * signed-in user with as(...). It then builds activities, clicks views, and hands result intents
 * from one activity to the next by hand. Server work finishes asynchronously, so assertions wait
 * with waitUntil on adapter data or view state. The only state kept between calls is the
 * application and the time of the last comment send.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.as;
import static com.briroza.nuskin.AppTestSupport.call;
import static com.briroza.nuskin.AppTestSupport.dialogMessage;
import static com.briroza.nuskin.AppTestSupport.error;
import static com.briroza.nuskin.AppTestSupport.text;
import static com.briroza.nuskin.AppTestSupport.waitForDialog;
import static com.briroza.nuskin.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.DailyRecord;
import com.briroza.nuskin.model.Group;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.model.exchanged.DailyRecordResult;
import com.briroza.nuskin.ui.activity.CateListDailyRecordActivity;
import com.briroza.nuskin.ui.activity.DailyRecordDetailActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.PostDailyRecordActivity;
import com.briroza.nuskin.ui.activity.SelectGroupActivity;
import com.briroza.nuskin.ui.activity.SelectShareRangeActivity;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;
import com.briroza.nuskin.ui.activity.UnreadDailyRecordMessageActivity;
import com.briroza.nuskin.ui.adapter.AddPhotoAdapter;
import com.briroza.nuskin.ui.adapter.DailyRecordAdapter;
import com.briroza.nuskin.ui.adapter.DailyRecordDetailAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {

    /**
     * The Robolectric application, used for string resources, the cache directory for test
     * pictures, and replacing the cached user profile.
     */
    private NuskinApplication mApp;
    /**
     * Wall-clock time of the previous send(); it starts at 0, so the first send waits for nothing
     * and later sends are spaced past the input's throttle.
     */
    private long mLastSend;

    @Before
    public void setUp() throws Exception {
        // The same server call is used again after serverDown() in whoSeesAnEntryFiltersAndPaging
        // to make later calls reachable, so every test starts with the server up.
        AppTestSupport.server();
        mApp = (NuskinApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void postWithPhotosToAGroupThatAloneSeesItAndItsServedPhotos() throws Exception {
        UserMaker fay = AppTestSupport.loginNewUser("13101000002", "Fay");
        UserMaker otto = AppTestSupport.loginNewUser("13101000003", "Otto");
        UserMaker mia = AppTestSupport.loginNewUser("13101000001", "Mia");
        // A journal switch of 1 lets each friend see the author's journals. The groups below each
        // hold one friend, so a post limited to one group can be checked against the friend left
        // out.
        befriend(mia, fay, 1);
        befriend(mia, otto, 1);
        group(mia, "Family", fay);
        group(mia, "Work", otto);

        // Submitting with no text must stop at the please_input_content dialog, before any photo
        // or range is chosen.
        PostDailyRecordActivity post = Robolectric.buildActivity(PostDailyRecordActivity.class).setup().get();
        post.findViewById(R.id.common_top_bar_right).performClick();
        assertEquals(mApp.getString(R.string.please_input_content), dialogMessage());

        ((EditText) post.findViewById(R.id.content)).setText("Sunday walk");
        GridView photos = (GridView) post.findViewById(R.id.photos);
        AddPhotoAdapter photoAdapter = (AddPhotoAdapter) photos.getAdapter();
        // With no images yet, the first grid cell is the add cell. Clicking it opens a chooser
        // dialog, and item 1 of that dialog's list starts the album picker for a result.
        photoAdapter.getView(0, null, photos).findViewById(R.id.photo).performClick();
        ((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_content)).getChildAt(0))
                .performItemClick(null, 1, 1);
        // The started intent is kept so the picked photos can be delivered as the answer to that
        // same request.
        ShadowActivity.IntentForResult album = shadowOf(post).getNextStartedActivityForResult();
        // Two file URIs in one ClipData stand for a multiple selection. picture() writes real
        // PNGs, so their bytes can later be compared with what the server serves.
        ClipData clip = ClipData.newRawUri("", picture("a.png", 0xff0000));
        clip.addItem(new ClipData.Item(picture("b.png", 0x00ff00)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(post).receiveResult(album.intent, Activity.RESULT_OK, picked);
        assertEquals(2, photoAdapter.getImages().size());

        // The range choice is a two-level chain: post starts the share range screen, and that
        // screen starts the group screen. Each one is built from the intent its parent started, so
        // the extras carry over.
        post.findViewById(R.id.select_group).performClick();
        ShadowActivity.IntentForResult rangeIntent = shadowOf(post).getNextStartedActivityForResult();
        SelectShareRangeActivity range = Robolectric.buildActivity(SelectShareRangeActivity.class, rangeIntent.intent).setup().get();
        range.findViewById(R.id.range_groups).performClick();
        ShadowActivity.IntentForResult groupsIntent = shadowOf(range).getNextStartedActivityForResult();
        SelectGroupActivity groups = Robolectric.buildActivity(SelectGroupActivity.class, groupsIntent.intent).setup().get();
        final ListView groupList = (ListView) groups.findViewById(R.id.list);
        // Groups arrive from the server asynchronously; both created groups must be listed before
        // one is picked.
        waitUntil("the groups", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return adapter(groupList).getCount() == 2;
            }
        });
        ListAdapter<?, ?> groupAdapter = adapter(groupList);
        // The Family row is found by title, because the order the server lists groups in is not
        // relied on.
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            if ("Family".equals(((Group) groupAdapter.getItem(i)).title)) {
                groupAdapter.getView(i, null, groupList).performClick();
            }
        }
        // Back press makes the group screen set its result. That result is fed to the range
        // screen, and the range screen's result to the post screen, because separately built
        // activities get no results unless they are handed over here.
        groups.onBackPressed();
        shadowOf(range).receiveResult(groupsIntent.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        shadowOf(post).receiveResult(rangeIntent.intent, Activity.RESULT_OK, shadowOf(range).getResultIntent());

        // The second submit has text, two photos and the group range, so the success dialog is
        // expected this time.
        post.findViewById(R.id.common_top_bar_right).performClick();
        waitForDialog(mApp.getString(R.string.post_daily_record_success));

        as(fay);
        // The first item of page 1 is the newest entry visible to the friend in the chosen group.
        DailyRecord seen = feed("{\"pageNo\":1}").list.get(0);
        assertEquals("Sunday walk", seen.content);
        assertEquals("Mia", seen.username);
        assertEquals(2, seen.largeImgs.length);
        for (int i = 0; i < 2; i++) {
            // Each served large image must be byte-for-byte the local file the adapter uploaded,
            // in the same order.
            assertArrayEquals(Files.readAllBytes(new File(photoAdapter.getImages().get(i)).toPath()), download(seen.largeImgs[i]));
        }
        DailyRecordDetailActivity detail = openDetail(seen.id, mia);
        // Position 0 of the detail adapter renders the entry itself with its photo grid. Clicking
        // photo index 1 must open the photo viewer with every URL and start position 1.
        GridView shown = (GridView) adapter(detail).getView(0, null, (ViewGroup) detail.findViewById(R.id.list)).findViewById(R.id.photos);
        shown.getAdapter().getView(1, null, shown).performClick();
        Intent large = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShowPhotoActivity.class.getName(), large.getComponent().getClassName());
        assertArrayEquals(seen.largeImgs, large.getStringArrayExtra("photo_url"));
        assertEquals(1, large.getIntExtra("photo_position", 0));
        // The friend who is only in the other group gets an empty feed.
        as(otto);
        assertEquals(0, feed("{\"pageNo\":1}").count);
    }

    @Test
    public void feedPagesNewestFirstAndItsUnreadBadgeOpensTheMessages() throws Exception {
        UserMaker finn = AppTestSupport.loginNewUser("13102000002", "Finn");
        UserMaker max = AppTestSupport.loginNewUser("13102000001", "Max");
        befriend(finn, max, 1);
        // Eleven posts by one friend plus one by the viewer make 12 entries. The first page holds
        // 10, so loading the second page brings the total to 12.
        for (int i = 1; i <= 11; i++) {
            post(finn, "Day " + i, 0);
        }
        String mine = post(max, "Mine", 0);
        as(finn);
        // One comment and one like from the friend are meant to leave two unread messages for the
        // entry's author.
        call(Url.commentDailyRecord(), "{\"journalId\":\"" + mine + "\",\"type\":0,\"commentId\":\"\",\"content\":\"Well done\"}");
        call(Url.favDailyRecord(), "{\"journalId\":\"" + mine + "\"}");

        as(max);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.friends_circle).performClick();
        // The feed is ready when it has the first 10 entries and the adapter's own unread header
        // row.
        waitUntil("the first page", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) main.findViewById(R.id.list);
                return list != null && list.getAdapter() != null && adapter(list).getData().size() == 10
                        && ((DailyRecordAdapter) adapter(list)).getAdapterHeaderCount() == 1;
            }
        });
        ListView list = (ListView) main.findViewById(R.id.list);
        final DailyRecordAdapter feed = (DailyRecordAdapter) adapter(list);
        // The viewer's own post was made last, so newest first puts it before "Day 11".
        assertEquals("Mine", feed.getItem(0).content);
        assertEquals("Day 11", feed.getItem(1).content);
        assertEquals(View.VISIBLE, main.findViewById(R.id.friends_circle).findViewById(R.id.common_image_text_prompt).getVisibility());
        // list.getAdapter() is the wrapping adapter that includes footer views, so its last
        // position is the load-more footer; clicking it asks for page 2.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitUntil("the second page", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return feed.getData().size() == 12;
            }
        });
        // Index 11 holds the oldest entry, "Day 1", which came in with the second page.
        assertEquals("Day 1", feed.getItem(11).content);

        // getView position 0 renders the unread header row counted by getAdapterHeaderCount, while
        // getItem indexes the data directly; that is why getItem(0) above was an entry.
        View header = feed.getView(0, null, list);
        // The count of 2 is the like plus the comment.
        assertEquals(mApp.getString(R.string.unread_count_new_message, 2), text(header, R.id.content));
        header.findViewById(R.id.container).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        UnreadDailyRecordMessageActivity unread = Robolectric.buildActivity(UnreadDailyRecordMessageActivity.class, next).setup().get();
        final ListView messages = (ListView) unread.findViewById(R.id.unread_list);
        waitUntil("the messages", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return messages.getAdapter() != null;
            }
        });
        // The like was made after the comment, and it is listed first.
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals(mApp.getString(R.string.unread_message_praise, "Finn"), text(messages.getAdapter().getView(0, null, messages), android.R.id.text1));
        assertEquals(mApp.getString(R.string.unread_message_comment, "Finn"), text(messages.getAdapter().getView(1, null, messages), android.R.id.text1));
        // Row 1 is the comment message; opening it must start a screen for the commented entry.
        messages.performItemClick(null, 1, 1);
        assertEquals(mine, shadowOf(unread).getNextStartedActivity().getStringExtra("journalId"));
        // After the messages screen has loaded, the server's unread count is back to 0.
        assertEquals(0, JSON.parseObject(call(Url.getUnReadDailyRecordMessageCount(), "")).getIntValue("count"));
    }

    @Test
    public void detailCommentsRepliesFavouritesAndDeletes() throws Exception {
        UserMaker ben = AppTestSupport.loginNewUser("13103000002", "Ben");
        UserMaker ada = AppTestSupport.loginNewUser("13103000001", "Ada");
        befriend(ada, ben, 1);
        String id = post(ada, "Lunch", 0);

        as(ben);
        DailyRecordDetailActivity detail = openDetail(id, ada);
        // A whitespace-only comment is refused on the phone with a toast and never reaches the
        // list.
        detail.findViewById(R.id.comment).performClick();
        send(detail, "  ");
        waitUntil("the toast", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Please write a comment".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        send(detail, "Looks tasty");
        final DailyRecordDetailAdapter comments = adapter(detail);
        waitUntil("the comment", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return comments.getData().size() == 1;
            }
        });
        assertEquals("Ben", comments.getItem(0).username);
        final View fav = detail.findViewById(R.id.fav);
        // The commenter likes the entry; the wait is on the adapter's record count, then the
        // button must show as selected.
        fav.performClick();
        waitUntil("the like", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return comments.getDailyRecord().praiseNum == 1;
            }
        });
        assertTrue(fav.isSelected());

        as(ada);
        // openDetail does not switch users, so this detail is opened by the author signed in by
        // as(...) above. The author's like makes the count 2.
        DailyRecordDetailActivity own = openDetail(id, ada);
        own.findViewById(R.id.fav).performClick();
        final ViewGroup likes = (ViewGroup) own.findViewById(R.id.fav_list);
        waitUntil("the likes row", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return AppTestSupport.texts(likes).equals(Arrays.asList("2 likes"));
            }
        });
        // Only laid-out ImageViews with a real size count. Three means the tip icon plus one
        // avatar for each of the two likers.
        int shown = 0;
        for (int i = 0; i < likes.getChildCount(); i++) {
            View child = likes.getChildAt(i);
            shown += child instanceof ImageView && child.getWidth() > 0 && child.getHeight() > 0 ? 1 : 0;
        }
        assertEquals("the tip and two avatars", 3, shown);
        ListView list = (ListView) own.findViewById(R.id.list);
        // Data position 0 is the entry, so header count + 1 is the first comment, the commenter's.
        // Clicking it makes the next send a reply to that person.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        send(own, "Thanks");
        final DailyRecordDetailAdapter ownComments = adapter(own);
        waitUntil("the reply", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ownComments.getData().size() == 2;
            }
        });
        // Comments are newest first, so the reply is item 0 and carries the commenter as its
        // addressee.
        assertEquals("Ben", ownComments.getItem(0).toUsername);
        assertEquals("Thanks", ownComments.getItem(0).content);

        as(ben);
        // fav still belongs to the commenter's first detail screen, so clicking it again takes
        // that like back.
        fav.performClick();
        waitUntil("the like taken back", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return comments.getDailyRecord().praiseNum == 1;
            }
        });
        assertTrue(!fav.isSelected());
        DailyRecordDetailActivity again = openDetail(id, ada);
        ListView againList = (ListView) again.findViewById(R.id.list);
        // Comments are now [reply, commenter's comment], so header count + 2 is the commenter's
        // own comment. Clicking it asks for delete confirmation.
        againList.performItemClick(null, againList.getHeaderViewsCount() + 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        final DailyRecordDetailAdapter againComments = adapter(again);
        waitUntil("the comment deleted", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return againComments.getData().size() == 1;
            }
        });
        // The server agrees that one comment is left.
        assertEquals(1, JSON.parseObject(call(Url.getDailyRecordComments(), "{\"journalId\":\"" + id + "\",\"pageNo\":1}"))
                .getJSONArray("list").size());

        as(ada);
        // The author deletes the whole entry from the top bar, with confirmation.
        own.findViewById(R.id.common_top_bar_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        waitForDialog(mApp.getString(R.string.delete_daily_record_success));
        as(ben);
        // The commenter's old screen still shows the entry; liking it now must bring the server's
        // deleted message up as a dialog.
        fav.performClick();
        waitForDialog("This journal has been deleted");
    }

    @Test
    public void theLikesRowDropsItsMoreIconWhenTheLikesFallToFive() throws Exception {
        UserMaker eve = AppTestSupport.loginNewUser("13103000101", "Eve");
        List<UserMaker> fans = new ArrayList<UserMaker>();
        // Six fans (i = 2 to 7), each befriended so the author's entry is visible to them.
        for (int i = 2; i <= 7; i++) {
            fans.add(AppTestSupport.loginNewUser("1310300010" + i, "Fan " + i));
            befriend(eve, fans.get(fans.size() - 1), 1);
        }
        String id = post(eve, "Long run", 0);
        for (UserMaker fan : fans) {
            as(fan);
            call(Url.favDailyRecord(), "{\"journalId\":\"" + id + "\"}");
        }
        // The loop leaves the last fan signed in, so this detail is seen by a fan who has already
        // liked.
        DailyRecordDetailActivity detail = openDetail(id, eve);
        final ViewGroup likes = (ViewGroup) detail.findViewById(R.id.fav_list);
        waitUntil("six likes", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return AppTestSupport.texts(likes).equals(Arrays.asList("6 likes"));
            }
        });
        // That fan's click withdraws their like, 6 → 5.
        detail.findViewById(R.id.fav).performClick();
        waitUntil("five likes", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return AppTestSupport.texts(likes).equals(Arrays.asList("5 likes"));
            }
        });
        // Six laid-out images means the tip plus five avatars, with nothing extra once the count
        // is five.
        assertEquals("the tip and five avatars", 6, shownImages(likes));
    }

    /**
     * Counts the laid-out images in the likes row after running pending main-looper work, so
     * posted layout changes are included. GONE or not yet measured views have zero size and are
     * not counted.
     */
    private static int shownImages(ViewGroup likes) {
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for (int i = 0; i < likes.getChildCount(); i++) {
            View child = likes.getChildAt(i);
            shown += child instanceof ImageView && child.getWidth() > 0 && child.getHeight() > 0 ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void reportAnEntryWithTheChosenReasons() throws Exception {
        UserMaker jon = AppTestSupport.loginNewUser("13104000002", "Jon");
        UserMaker ida = AppTestSupport.loginNewUser("13104000001", "Ida");
        befriend(ida, jon, 1);
        String id = post(ida, "Cheap pills here", 0);

        as(jon);
        DailyRecordDetailActivity detail = openDetail(id, ida);
        detail.findViewById(R.id.report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.yes).performClick();
        // Confirming with no reason checked must stop at the please_select_report_cate dialog.
        assertEquals(mApp.getString(R.string.please_select_report_cate), dialogMessage());
        GridView reasons = (GridView) report.findViewById(R.id.list);
        // Reasons at positions 0 and 3 are ticked through freshly inflated rows.
        for (int i : new int[]{0, 3}) {
            ((CheckBox) reasons.getAdapter().getView(i, null, reasons).findViewById(R.id.cate)).setChecked(true);
        }
        // Scrolled off and back: a row that showed the unchecked second reason now shows the first.
        reasons.getAdapter().getView(0, reasons.getAdapter().getView(1, null, reasons), reasons);
        // The row reused above must not have lost reason 0 or carried reason 1's unchecked state
        // into the report.
        report.findViewById(R.id.yes).performClick();
        waitForDialog(mApp.getString(R.string.report_success));
        // The stored report is read straight from the test server's store. Positions 0 and 3 must
        // arrive as type ids "1" and "4".
        JSONObject stored = AppTestSupport.server().getStore().find("journalReports", "journalId", id);
        assertEquals(jon.userinfo.id, stored.getString("userId"));
        assertEquals(Arrays.asList("1", "4"), stored.getJSONArray("reportTypeIds"));
    }

    @Test
    public void entriesByPersonMineWithPrivateOnesAndAFriendsVisibleOnes() throws Exception {
        UserMaker lou = AppTestSupport.loginNewUser("13105000002", "Lou");
        UserMaker kim = AppTestSupport.loginNewUser("13105000001", "Kim");
        befriend(kim, lou, 1);
        post(kim, "First", 0);
        post(kim, "Just me", 1);
        post(kim, "Second", 0);

        as(kim);
        // Type 1 is the person's own list: all three entries, the private one too, newest first.
        assertEquals(Arrays.asList("Second", "Just me", "First"), contents(openCategory(kim, 1)));
        as(lou);
        // Type 2 is the friend's view of that person: only the range 0 entries.
        CateListDailyRecordActivity friends = openCategory(kim, 2);
        assertEquals(Arrays.asList("Second", "First"), contents(friends));
        ListView list = (ListView) friends.findViewById(R.id.list);
        final ListAdapter<?, ?> rows = adapter(list);
        // This adapter also renders one row before its data, so view position 2 shows item 1,
        // "First".
        View row = rows.getView(2, null, list);
        row.findViewById(R.id.fav).performClick();
        waitUntil("the like", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((DailyRecord) rows.getItem(1)).isPraise == 1;
            }
        });
        assertTrue(row.findViewById(R.id.fav).isSelected());
        // The server's like total confirms the row's like was sent for "First".
        assertEquals(1, JSON.parseObject(call(Url.getDailyRecordDetail(), "{\"journalId\":\""
                + ((DailyRecord) rows.getItem(1)).id + "\"}")).getIntValue("praiseTotal"));

        // Taken back, and before the answer the row is scrolled away and reused for "Second".
        final View fav = row.findViewById(R.id.fav);
        fav.performClick();
        // The row is rebound to item 0, "Second", before the server answers. The click listener
        // coming back on the button marks that the request has finished.
        rows.getView(1, row, list);
        waitUntil("the answer", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return fav.hasOnClickListeners();
            }
        });
        // The answer updates the record that was clicked, "First", while the reused view keeps
        // showing "Second" unselected.
        assertEquals(0, ((DailyRecord) rows.getItem(1)).isPraise);
        assertTrue(!fav.isSelected());
        // Liked again, with the row reused the same way: "Second" stays unliked on it.
        rows.getView(2, row, list);
        fav.performClick();
        rows.getView(1, row, list);
        waitUntil("the like again", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return fav.hasOnClickListeners();
            }
        });
        assertEquals(1, ((DailyRecord) rows.getItem(1)).isPraise);
        assertTrue(!fav.isSelected());

        // A refresh without a network ends its spinner.
        AppTestSupport.serverDown();
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(list));
    }

    @Test
    public void whoSeesAnEntryFiltersAndPaging() throws Exception {
        UserMaker hal = AppTestSupport.loginNewUser("13106000003", "Hal");
        UserMaker sam = AppTestSupport.loginNewUser("13106000004", "Sam");
        UserMaker pat = AppTestSupport.loginNewUser("13106000002", "Pat");
        UserMaker ann = AppTestSupport.loginNewUser("13106000001", "Ann");
        // The journal switch is the first user's setting toward the second, so this friend may see
        // journals and the next friend (0) may not. Sam is never befriended.
        befriend(ann, pat, 1);
        befriend(ann, hal, 0);
        String open = post(ann, "Morning run", 0);
        post(ann, "Diary", 1);
        post(pat, "Evening run", 0);
        // A group owned by the viewer holding the author; filtering by it returns only that
        // author's public entry.
        String runners = group(pat, "Runners", ann);

        as(pat);
        assertEquals(Arrays.asList("Evening run", "Morning run"), contents(feed("{\"pageNo\":1}")));
        assertEquals(Arrays.asList("Morning run"), contents(feed("{\"pageNo\":1,\"groupId\":\"" + runners + "\"}")));
        // The search key differs in case from the content and still matches.
        assertEquals(Arrays.asList("Evening run"), contents(feed("{\"pageNo\":1,\"journalKey\":\"EVENING\"}")));
        // Twelve comments by the viewer. Detail returns the newest 10 (lastPage false), and page 2
        // holds the remaining 2, with "Go 0" the oldest and last.
        for (int i = 0; i < 12; i++) {
            call(Url.commentDailyRecord(), "{\"journalId\":\"" + open + "\",\"type\":0,\"content\":\"Go " + i + "\"}");
        }
        JSONObject first = JSON.parseObject(call(Url.getDailyRecordDetail(), "{\"journalId\":\"" + open + "\"}"))
                .getJSONObject("comments");
        assertEquals(10, first.getJSONArray("list").size());
        assertEquals(false, first.getBooleanValue("lastPage"));
        assertEquals("Go 11", first.getJSONArray("list").getJSONObject(0).getString("content"));
        JSONObject second = JSON.parseObject(call(Url.getDailyRecordComments(), "{\"journalId\":\"" + open + "\",\"pageNo\":2}"));
        assertEquals("Go 0", second.getJSONArray("list").getJSONObject(1).getString("content"));
        assertEquals(true, second.getBooleanValue("lastPage"));
        // More comments asked for without a network: the footer stops loading.
        ListView comments = (ListView) openDetail(open, ann).findViewById(R.id.list);
        AppTestSupport.serverDown();
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_footer_hint_normal)), AppTestSupport.loadMore(comments));
        AppTestSupport.server();

        as(hal);
        assertEquals(0, feed("{\"pageNo\":1}").count);
        // Expected errors pair a result code with the server's message. A friend whose journal
        // switch is off gets code 2 here.
        assertEquals("2 This friend does not share journals with you",
                error(Url.getFriendDailyRecords() + "?pageNo=0&pageSize=10&friendUserId=" + ann.userinfo.id, ""));
        as(sam);
        assertEquals("2 You cannot see this journal", error(Url.getDailyRecordDetail(), "{\"journalId\":\"" + open + "\"}"));
        as(ann);
        // Each of the viewer's 12 comments counts as unread for the author.
        assertEquals(12, JSON.parseObject(call(Url.getUnReadDailyRecordMessageCount(), "")).getIntValue("count"));
        // Posting checks: blank text with no photos, a photo name never uploaded, and group range
        // 2 without groups are each refused with code 3.
        assertEquals("3 Please write something or add a photo", error(Url.postDailyRecrod(), "{\"content\":\" \",\"pics\":[]}"));
        assertEquals("3 The photo x.jpg has not been uploaded", error(Url.postDailyRecrod(), "{\"content\":\"a\",\"pics\":[\"x.jpg\"]}"));
        assertEquals("3 Please choose at least one group", error(Url.postDailyRecrod(), "{\"content\":\"a\",\"range\":2}"));
    }

    @Test
    public void onlyTheAuthorsDeleteAndAGoneEntryAnswersCode2() throws Exception {
        UserMaker rex = AppTestSupport.loginNewUser("13107000002", "Rex");
        UserMaker una = AppTestSupport.loginNewUser("13107000001", "Una");
        befriend(una, rex, 1);
        String id = post(una, "Picnic", 0);
        // The author comments on their own entry, and that adds nothing to their own unread count.
        call(Url.commentDailyRecord(), "{\"journalId\":\"" + id + "\",\"type\":0,\"content\":\"Mine\"}");
        String unas = JSON.parseObject(call(Url.getDailyRecordComments(), "{\"journalId\":\"" + id + "\",\"pageNo\":1}"))
                .getJSONArray("list").getJSONObject(0).getString("id");
        assertEquals(0, JSON.parseObject(call(Url.getUnReadDailyRecordMessageCount(), "")).getIntValue("count"));

        as(rex);
        assertEquals("2 You can only delete your own comments", error(Url.deleteComment() + "?commentId=" + unas, ""));
        assertEquals("2 You can only delete your own journals", error(Url.deleteDailyRecord(), "{\"journalId\":\"" + id + "\"}"));
        // Replying (type 1) to comment id "0", which does not exist, is refused with code 3.
        assertEquals("3 The comment you reply to has been deleted",
                error(Url.commentDailyRecord(), "{\"journalId\":\"" + id + "\",\"type\":1,\"commentId\":\"0\",\"content\":\"Hi\"}"));
        as(una);
        call(Url.deleteDailyRecord(), "{\"journalId\":\"" + id + "\"}");
        as(rex);
        // One body carrying both journalId and content serves every endpoint listed. Each must
        // answer code 2 once the entry is gone.
        for (String url : new String[]{Url.getDailyRecordDetail(), Url.getDailyRecordComments(), Url.favDailyRecord(),
                Url.cancelFavDailyRecord(), Url.commentDailyRecord(), Url.report()}) {
            assertEquals("2 This journal has been deleted", error(url, "{\"journalId\":\"" + id + "\",\"content\":\"Hi\"}"));
        }
        // A comment of a deleted entry now reports itself as deleted rather than as someone
        // else's.
        assertEquals("2 This comment has been deleted", error(Url.deleteComment() + "?commentId=" + unas, ""));
    }

    /**
     * Types text into the detail's comment input and fires the keyboard send action. It first
     * waits until more than 700 ms have passed since the previous send, 100 ms past the throttle;
     * for example, with the last send at t=1000 it waits until t>1700. The time is recorded before
     * typing.
     */
    private void send(DailyRecordDetailActivity detail, String text) {
        // The input ignores a second send within 600 ms.
        final long last = mLastSend;
        waitUntil("the input to take a new send", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return System.currentTimeMillis() - last > 700;
            }
        });
        mLastSend = System.currentTimeMillis();
        EditText input = (EditText) detail.findViewById(R.id.input_comment).findViewById(R.id.input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Opens an entry's detail for whoever is signed in; the author's id is only passed as an
     * extra, so callers switch users with as(...) first. Returns once the adapter has at least the
     * entry row.
     */
    private DailyRecordDetailActivity openDetail(String id, UserMaker author) {
        Intent intent = new Intent(mApp, DailyRecordDetailActivity.class).putExtra("journalId", id)
                .putExtra("userId", author.userinfo.id);
        DailyRecordDetailActivity detail = Robolectric.buildActivity(DailyRecordDetailActivity.class, intent).setup().get();
        final DailyRecordDetailAdapter adapter = adapter(detail);
        waitUntil("the detail", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return adapter.getCount() > 0;
            }
        });
        return detail;
    }

    /**
     * Opens a person's entry list of the given type and waits until it holds data, so it is only
     * used where entries exist.
     */
    private CateListDailyRecordActivity openCategory(UserMaker person, int type) {
        Intent intent = new Intent(mApp, CateListDailyRecordActivity.class).putExtra("userName", person.userinfo.username)
                .putExtra("friendUserId", person.userinfo.id).putExtra("activity_type", type);
        CateListDailyRecordActivity activity = Robolectric.buildActivity(CateListDailyRecordActivity.class, intent).setup().get();
        final ListAdapter<?, ?> rows = adapter((ListView) activity.findViewById(R.id.list));
        waitUntil("the entries", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return rows.getData().size() > 0;
            }
        });
        return activity;
    }

    /**
     * Lists entry contents in the wrapped adapter's data order, which skips any header or footer
     * rows.
     */
    private static List<String> contents(Activity activity) {
        List<String> contents = new ArrayList<String>();
        for (Object record : adapter((ListView) activity.findViewById(R.id.list)).getData()) {
            contents.add(((DailyRecord) record).content);
        }
        return contents;
    }

    private static List<String> contents(DailyRecordResult result) {
        List<String> contents = new ArrayList<String>();
        for (DailyRecord record : result.list) {
            contents.add(record.content);
        }
        return contents;
    }

    /**
     * Only for activities whose list uses the detail adapter.
     */
    private static DailyRecordDetailAdapter adapter(Activity detail) {
        return (DailyRecordDetailAdapter) adapter((ListView) detail.findViewById(R.id.list));
    }

    /**
     * ListView wraps its adapter in HeaderViewListAdapter only when header or footer views were
     * added; every list unwrapped here has them, so the cast holds.
     */
    private static ListAdapter<?, ?> adapter(ListView list) {
        return (ListAdapter<?, ?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** from applies to to, which accepts; from's journal switch toward to is journals, all else on. */
    private void befriend(UserMaker from, UserMaker to, int journals) {
        // The request sets from's privacy toward to; the acceptance sets to's journal switch
        // toward from to on. It ends signed in as from.
        as(from);
        call(Url.addFriend(), friendParam(to, journals));
        as(to);
        call(Url.acceptOrRejectFriend(), friendParam(from, 1));
        as(from);
    }

    /**
     * Builds the friend request body with four privacy entries, types 0 to 3; type 0 takes the
     * journals value and the rest are 1. With journals 0: [{0,0},{1,1},{2,1},{3,1}].
     */
    private static String friendParam(UserMaker to, int journals) {
        JSONArray privacies = new JSONArray();
        for (int type = 0; type < 4; type++) {
            JSONObject privacy = new JSONObject();
            privacy.put("privacyType", type);
            privacy.put("privacyValue", type == 0 ? journals : 1);
            privacies.add(privacy);
        }
        JSONObject param = new JSONObject();
        param.put("state", 1);
        param.put("friendUserId", to.userinfo.id);
        param.put("groupIds", "");
        param.put("lstPrivacyVO", privacies);
        return param.toJSONString();
    }

    /**
     * Creates the group as the owner, then finds its id by listing the groups and matching the
     * title; the first match wins. It throws if none matches and leaves the owner signed in.
     */
    private String group(UserMaker owner, String name, UserMaker... members) {
        as(owner);
        JSONArray ids = new JSONArray();
        for (UserMaker member : members) {
            ids.add(member.userinfo.id);
        }
        JSONObject param = new JSONObject();
        param.put("name", name);
        param.put("lstUserIds", ids);
        call(Url.addOrUpdateGroup(), param.toJSONString());
        for (Group group : JSON.parseArray(call(Url.getGroupList(), ""), Group.class)) {
            if (name.equals(group.title)) {
                return group.id;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** Posts as the author and returns the new journal's id. */
    private String post(UserMaker author, String content, int range) {
        as(author);
        JSONObject param = new JSONObject();
        param.put("content", content);
        param.put("range", range);
        call(Url.postDailyRecrod(), param.toJSONString());
        // The id comes from a one-item page of the author's own entries, which relies on the
        // newest being first. The author stays signed in.
        return JSON.parseObject(call(Url.getMineDailyRecords() + "?pageNo=0&pageSize=1", ""), DailyRecordResult.class).list.get(0).id;
    }

    /**
     * Fetches a feed page as the signed-in user; param can add groupId or journalKey filters.
     */
    private static DailyRecordResult feed(String param) {
        return JSON.parseObject(call(Url.listDailyRecrod(), param), DailyRecordResult.class);
    }

    /**
     * Writes an 8×6 PNG to the cache directory whose one set pixel gives each colour different
     * bytes; the rest stay black.
     */
    private Uri picture(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        File file = new File(mApp.getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    @Test
    public void sharedHomeAndJournalLinksOpenPagesWithTheirUsersOwnData() throws Exception {
        UserMaker ben = AppTestSupport.loginNewUser("13103000201", "Ben");
        // Logged in last, so Ada is the signed-in user for the profile update below.
        AppTestSupport.loginNewUser("13103000202", "Ada");
        // Ada's programme: day 10, 80 kg at 25 % at the start and 76 kg at 23 % now, so 2.5 kg of fat lost.
        mApp.setUser(JSON.parseObject(call(Url.getUpdateUserinfo(), "{\"username\":\"Ada\",\"tall\":\"165\",\"sex\":0,"
                + "\"birthday\":0,\"initialWeigth\":\"80\",\"intialFatRatio\":\"25\",\"useProdDate\":"
                + (System.currentTimeMillis() - 9 * 24 * 3600 * 1000L) + "}"), User.class));
        call(Url.getSaveRecord(), "{\"weighingDate\":" + System.currentTimeMillis() + ",\"currentWeight\":76,\"fatRatio\":23}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so the home screen finishes loading before sharing.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.share).performClick();
        String home = new String(download(sharedLink()), "UTF-8");
        assertTrue(home, home.contains("<h1>Ada</h1>") && home.contains("Day 10 of the programme")
                && home.contains("Fat lost: 2.5 kg"));

        // post leaves Ben signed in, so he is both author and viewer of the shared detail.
        String id = post(ben, "Salad & soup", 0);
        openDetail(id, ben).findViewById(R.id.share).performClick();
        String journal = new String(download(sharedLink()), "UTF-8");
        // The "&" in the content must come back escaped in the served HTML.
        assertTrue(journal, journal.contains("<h1>Ben</h1>") && journal.contains("<p>Salad &amp; soup</p>"));
        // A link to an unknown journal id must answer 404.
        HttpURLConnection missing = (HttpURLConnection) new URL(Url.getBaseUrl() + "share/journal?journalId=999&userId="
                + ben.userinfo.id).openConnection();
        assertEquals(404, missing.getResponseCode());
    }

    /** Shares to Weibo (it needs no client on the phone) from the open share dialog; the link ends the text. */
    private static String sharedLink() {
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Platform.ShareParams> shares = ShareSDK.getPlatform(SinaWeibo.NAME).getShares();
        String text = shares.get(shares.size() - 1).getText();
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /**
     * Reads the whole response body in 4096-byte chunks until read returns -1, then closes the
     * stream.
     */
    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
