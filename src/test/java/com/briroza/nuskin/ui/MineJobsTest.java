/*
 * Drives the Mine tab, the profile form, settings, language, sharing and the version update
 * through real screens under Robolectric, with the app's HTTP calls answered by the in-process
 * server that AppTestSupport.server() starts. Each test registers fresh users with loginNewUser,
 * so the user logged in last is the app's current user, and then builds activities, clicks views
 * and waits with AppTestSupport.waitUntil until the looper and pending calls settle. Some tests
 * change the server's store directly or alter NuskinHttp.headers to provoke failures. setUp runs
 * before each test, and tearDown clears InitService's static update flag, which newProcess does
 * not reset.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.as;
import static com.briroza.nuskin.AppTestSupport.clickDialogYes;
import static com.briroza.nuskin.AppTestSupport.dialogMessage;
import static com.briroza.nuskin.AppTestSupport.findList;
import static com.briroza.nuskin.AppTestSupport.text;
import static com.briroza.nuskin.AppTestSupport.texts;
import static com.briroza.nuskin.AppTestSupport.waitForDialog;
import static com.briroza.nuskin.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.DownloadManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.Version;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.CateListDailyRecordActivity;
import com.briroza.nuskin.ui.activity.ForgetOrModifyPasswordActivity;
import com.briroza.nuskin.ui.activity.FriendListActivity;
import com.briroza.nuskin.ui.activity.HelpCatesActivity;
import com.briroza.nuskin.ui.activity.LanguageSettings;
import com.briroza.nuskin.ui.activity.LoginActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.MessageCenterActivity;
import com.briroza.nuskin.ui.activity.MyFoodRecordActivity;
import com.briroza.nuskin.ui.activity.MyQuestionActivity;
import com.briroza.nuskin.ui.activity.NotificationSettings;
import com.briroza.nuskin.ui.activity.AboutActivity;
import com.briroza.nuskin.ui.activity.PersonInfoActivity;
import com.briroza.nuskin.ui.activity.RankingsActivty;
import com.briroza.nuskin.ui.activity.SettingsActivity;
import com.briroza.nuskin.ui.service.InitService;
import com.briroza.nuskin.ui.widget.MineButton;
import com.briroza.nuskin.ui.widget.dialog.UpdateVersionDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bright.share.modle.Share;
import com.briroza.nuskin.ui.widget.pickview.DateTimePicker;
import com.briroza.nuskin.ui.widget.pickview.WheelView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;
import stubs.server.NuskinServer;

@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * The application Robolectric creates for this test. It is cast so that tests can read and
     * replace the current user.
     */
    private NuskinApplication mApp;
    /**
     * Started once and shared by all tests. Its store is edited directly where a test needs data
     * the app cannot create.
     */
    private NuskinServer mServer;

    /**
     * server() must run before any screen is built: for a new application it resets the app's
     * static state and points Url at the server.
     */
    @Before
    public void setUp() throws Exception {
        mApp = (NuskinApplication) RuntimeEnvironment.getApplication();
        mServer = AppTestSupport.server();
        // commit rather than apply, so the flag is written before the first activity reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("show_new_guide", false).commit();
    }

    /**
     * InitService keeps its version flag in static state that outlives the application, so a test
     * that found an update would otherwise leave it set for the next test.
     */
    @After
    public void tearDown() {
        InitService.setVersionUpdate(false);
    }

    @Test
    public void mineTabShowsNameCountersAndBadgeAndOpensItsEntries() throws Exception {
        // Ann registers last, so after these three calls she is the app's current user.
        UserMaker bob = AppTestSupport.loginNewUser("13170000102", "Bob");
        UserMaker cat = AppTestSupport.loginNewUser("13170000103", "Cat");
        UserMaker ann = AppTestSupport.loginNewUser("13170000101", "Ann");
        as(bob);
        // Bob and Cat each ask Ann for friendship while logged in as themselves.
        AppTestSupport.call(Url.addFriend(), "{\"friendUserId\":\"" + ann.userinfo.id + "\"}");
        as(cat);
        AppTestSupport.call(Url.addFriend(), "{\"friendUserId\":\"" + ann.userinfo.id + "\"}");
        as(ann);
        // state 1 accepts Bob. Cat's request stays open, which gives a friend count of 1 and a
        // pending request.
        AppTestSupport.call(Url.acceptOrRejectFriend(), "{\"friendUserId\":\"" + bob.userinfo.id + "\",\"state\":1}");
        // Written straight into the server's user record, so the points counter has a known value,
        // 25.
        mServer.getStore().find("users", "id", ann.userinfo.id).put("totalPoint", 25);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMineTab(main);
        // The root view also holds the points button, which is looked up from here.
        final View mine = main.findViewById(R.id.friend).getRootView();
        waitForText(main, R.id.name, "Ann");
        final MineButton friend = (MineButton) main.findViewById(R.id.friend);
        // Both counters load from the server, so the test polls until the friend count reads "1"
        // (Bob only) and the points read "25".
        AppTestSupport.waitUntil("the counters", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return texts(friend).contains("1") && texts(mine.findViewById(R.id.jifen)).contains("25");
            }
        });
        // Cat's request is not answered yet: the friend button and the tab show the dot.
        assertTrue(friend.isShowTips());
        // The dot is the prompt image inside the tab's own button, not inside the friend button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mine).findViewById(R.id.common_image_text_prompt).getVisibility());

        // Pairs of a clickable view id and the activity that clicking it must start.
        Object[][] entries = {{R.id.mine_info, PersonInfoActivity.class}, {R.id.mine_qa, MyQuestionActivity.class},
                {R.id.mine_meal, MyFoodRecordActivity.class}, {R.id.mine_message, MessageCenterActivity.class},
                {R.id.friend, FriendListActivity.class}, {R.id.jifen, RankingsActivty.class},
                {R.id.header, CateListDailyRecordActivity.class}, {R.id.common_top_bar_right, SettingsActivity.class}};
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            // getNextStartedActivity pops the oldest unread start. If a click started nothing,
            // intent is null and the next line fails.
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            if (entry[1] == RankingsActivty.class) {
                // The rankings screen gets type 10 and the user's name as extras.
                assertEquals(10, intent.getIntExtra("activity_type", 0));
                assertEquals("Ann", intent.getStringExtra("userName"));
            } else if (entry[1] == CateListDailyRecordActivity.class) {
                // The header opens the daily record list for the current user's own id.
                assertEquals(ann.userinfo.id, intent.getStringExtra("friendUserId"));
            }
        }

        // Offline, with no user in memory yet, the tab opens and shows no one.
        mApp.removeUser();
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMineTab(offline);
        // With no user in memory and no network, the name field stays empty rather than the screen
        // failing.
        assertEquals("", text(offline, R.id.name));
    }

    @Test
    public void personInfoSavesTheProfileWithAvatarAndTheMineTabShowsIt() throws Exception {
        // This user only serves as the follower to look up. Dora, registered after, becomes the
        // current user.
        AppTestSupport.loginNewUser("13170000202", "Follow Me");
        final UserMaker me = AppTestSupport.loginNewUser("13170000201", "Dora");
        final PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();

        // A mistake first: a follower number that nobody has gives the server's message.
        type(info, R.id.follow_people_number, "13170000299");
        // The follower lookup runs after the text is typed, and the server's message comes back in
        // a dialog.
        waitForDialog("No user with the phone number 13170000299 is registered");
        // The error dialog is dismissed so that the next dialog wait reads a new one.
        clickDialogYes();
        type(info, R.id.follow_people_number, "13170000202");
        AppTestSupport.waitUntil("the follower's name", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // The name field is filled from the server's answer for that phone number.
                return "Follow Me".equals(input(info, R.id.follow_people_name));
            }
        });

        type(info, R.id.name, "Dora Lee");
        type(info, R.id.height, "168");
        ((RadioButton) info.findViewById(R.id.girl)).performClick();
        // Clicking the birth row opens the date picker as the latest dialog.
        info.findViewById(R.id.birth).findViewById(R.id.person_item_input).performClick();
        Calendar birth = Calendar.getInstance();
        // Calendar months are zero-based, so MAY gives "1990-05-20" in the later assertion.
        birth.set(1990, Calendar.MAY, 20, 12, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DateTimePicker) picker.findViewById(R.id.date_time_picker)).setDate(birth.getTimeInMillis());
        // OK copies the picked date into the birth field.
        picker.findViewById(R.id.date_time_picker_ok).performClick();
        type(info, R.id.target_fatrate, "24");
        // A weight that is no number gets the range message when the field is left, and is cleared.
        info.findViewById(R.id.target_weight).findViewById(R.id.person_item_input).requestFocus();
        type(info, R.id.target_weight, ".");
        info.findViewById(R.id.height).findViewById(R.id.person_item_input).requestFocus();
        // "." parses as no number, and leaving the field shows the range message.
        assertEquals("The weight must be between 20 and 300.", dialogMessage());
        clickDialogYes();
        assertEquals("", input(info, R.id.target_weight));
        // Saving with the weight empty is refused with the missing-weight dialog.
        info.findViewById(R.id.common_top_bar_right).performClick();
        waitForDialog(info.getString(R.string.please_input_targetweight));
        clickDialogYes();
        type(info, R.id.target_weight, "55");

        // The avatar: the album hands back a picture, here the server's share picture.
        File picture = new File(mApp.getCacheDir(), "album.png");
        // Any picture would do. The share picture is fetched from the server and written where the
        // album result can point.
        Files.write(picture.toPath(), download(Url.sharePicURL()));
        info.findViewById(R.id.header_content).performClick();
        // The chooser is the latest dialog, and its item at position 1 is the album, as the action
        // check below confirms.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        // The album is started for a result, so its intent is read from the activity, not from the
        // application.
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The file URI is handed back as a successful album result.
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final ImageView preview = (ImageView) info.findViewById(R.id.header);
        AppTestSupport.waitUntil("the picked picture's preview", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // A GlideDrawable appears only once Glide has loaded the picked file into the
                // preview.
                return preview.getDrawable() instanceof GlideDrawable;
            }
        });
        // An upload that fails (here the login expired meanwhile) leaves no loading dialog over the form.
        String token = NuskinHttp.headers.get("token");
        // An unknown token makes the server reject the upload.
        NuskinHttp.headers.put("token", "gone");
        info.findViewById(R.id.common_top_bar_right).performClick();
        waitForDialog(info.getString(R.string.upload_header_fail));
        // Every dialog shown so far is checked, because a loading dialog left open would sit under
        // the failure dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof LoadingDialog && shown.isShowing());
        }
        clickDialogYes();
        // The real token is restored before the second save, which must succeed.
        NuskinHttp.headers.put("token", token);
        info.findViewById(R.id.common_top_bar_right).performClick();
        waitForDialog(info.getString(R.string.update_userinfo_success));

        User user = mApp.getCurrentUser();
        assertEquals("Dora Lee", user.username);
        assertEquals(me.userinfo.token, user.token);
        // The "girl" button is stored as sex 0.
        assertEquals(0, user.getSex());
        assertEquals("1990-05-20", new SimpleDateFormat("yyyy-MM-dd").format(user.getBirthDay()));
        // The follower's name is the one the server looked up by phone number.
        assertEquals("Follow Me", user.follower);
        // The avatar was uploaded and stored on the server, not kept as a local file URI.
        assertTrue(user.headPic, user.headPic.startsWith(mServer.getBaseUrl()));
        byte[] uploaded = download(user.headPic);
        // A PNG begins with 0x89 and a JPEG with 0xff, so the stored avatar is not the picked PNG
        // file as it was.
        assertEquals((byte) 0xff, uploaded[0]);

        // The Mine tab reloads the user from the server with the token.
        mApp.getCurrentUser().username = "stale";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMineTab(main);
        waitForText(main, R.id.name, "Dora Lee");
        // Fields the tab does not display are also replaced by the server's copy.
        assertEquals("168", mApp.getCurrentUser().tall);
        assertEquals("55", mApp.getCurrentUser().targetWeight);
        assertEquals(user.headPic, mApp.getCurrentUser().headPic);
    }

    @Test
    public void theBirthdayPickerSetToALeapDayEndsFebruaryOnTheTwentyEighthInACommonYear() throws Exception {
        AppTestSupport.loginNewUser("13170000203", "Leap");
        PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
        info.findViewById(R.id.birth).findViewById(R.id.person_item_input).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        DateTimePicker date = (DateTimePicker) picker.findViewById(R.id.date_time_picker);
        // This overload takes months counted from 1, so 2 is February, as the expected "02" shows.
        date.setDate(1992, 2, 29);
        // The year wheel is turned one year back.
        WheelView year = (WheelView) date.getChildAt(0);
        // 1991 has no 29 February, so the day is lowered to 28.
        year.setCurrentItem(year.getCurrentItem() - 1);
        picker.findViewById(R.id.date_time_picker_ok).performClick();
        assertEquals("1991-02-28", input(info, R.id.birth));
    }

    @Test
    public void settingsOpenTheirScreensAndLogOutAfterConfirming() throws Exception {
        UserMaker me = AppTestSupport.loginNewUser("13170000301", "Eve");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Pairs of a settings row and the screen that clicking it must start.
        Object[][] entries = {{R.id.settings_language, LanguageSettings.class},
                {R.id.settings_notification, NotificationSettings.class},
                {R.id.settings_modify_password, ForgetOrModifyPasswordActivity.class},
                {R.id.settings_help, HelpCatesActivity.class}, {R.id.settings_about, AboutActivity.class}};
        for (Object[] entry : entries) {
            settings.findViewById((Integer) entry[0]).performClick();
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
        }

        settings.findViewById(R.id.settings_logout).performClick();
        // Logout only asks first. The dialog's message is the confirmation text.
        assertEquals(settings.getString(R.string.settings_logout_ensure), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_negative).performClick();
        // Declining starts nothing and keeps the user.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertNotNull(mApp.getCurrentUser());

        settings.findViewById(R.id.settings_logout).performClick();
        // Confirming removes the user and goes back to the login screen.
        clickDialogYes();
        assertEquals(LoginActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertNull(mApp.getCurrentUser());
        // post returns "code message" as its second element. Code 1 shows that the server also
        // dropped the old token.
        assertEquals("1 Your login has expired, please log in again",
                AppTestSupport.post(Url.getLoginUrl(), "{\"token\":\"" + me.userinfo.token + "\"}")[1]);
    }

    @Test
    public void languageSwitchChangesTheTextsAndTheLanguageHeader() throws Exception {
        AppTestSupport.loginNewUser("13170000401", "Fay");
        // Saves language 4, which the header check below shows is English, so the first screen
        // starts with English checked.
        LanguageManager.init(mApp).update(4);
        chooseLanguage(R.id.english, R.id.simplified_chinese);
        // The language header follows the choice at once: 1 for simplified Chinese.
        assertEquals("1", NuskinHttp.headers.get("language"));
        assertEquals(Arrays.asList("首页", "连接设备", "个人信息", "身高", "请输入身高。", "语言", "退出登录"), screenTexts());

        chooseLanguage(R.id.simplified_chinese, R.id.traditional_chinese_hk);
        assertEquals("2", NuskinHttp.headers.get("language"));
        // The HK choice also switches the application's resource locale, not only the header.
        assertEquals(new Locale("zh", "HK"), mApp.getResources().getConfiguration().locale);
        assertEquals(Arrays.asList("首頁", "連接裝置", "個人資料", "身高", "請輸入身高。", "語言", "登出"), screenTexts());

        chooseLanguage(R.id.traditional_chinese_hk, R.id.english);
        assertEquals("4", NuskinHttp.headers.get("language"));
        assertEquals(Arrays.asList("Home", "Connect device", "Profile", "Height", "Please enter your height.",
                "Language", "Log out"), screenTexts());
    }

    @Test
    public void homeShareListsThePlatformsAndSendsTheAppTextWithTheSharePicture() throws Exception {
        UserMaker me = AppTestSupport.loginNewUser("13170000501", "Hal");
        // The server profile is completed before the home screen is built.
        AppTestSupport.call(Url.getUpdateUserinfo(), "{\"username\":\"Hal\",\"tall\":\"180\",\"sex\":1,"
                + "\"birthday\":631152000000,\"initialWeigth\":\"80\",\"targetWeight\":\"75\","
                + "\"intialFatRatio\":\"25\",\"targetFatRatio\":\"20\"}");
        // Keeps the in-memory user's name equal to the server's, since the share text below is
        // built with "Hal".
        mApp.getCurrentUser().username = "Hal";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper so that the home screen's posted work is done before the share
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView platforms = (GridView) dialog.findViewById(R.id.list);
        List<String> labels = new ArrayList<>();
        // The labels come from each adapter item's string resource, in adapter order.
        for (int i = 0; i < platforms.getAdapter().getCount(); i++) {
            labels.add(main.getString(((Share) platforms.getAdapter().getItem(i)).getLabelRes()));
        }
        assertEquals(Arrays.asList(main.getString(R.string.wechat_moments), main.getString(R.string.sina_weibo),
                main.getString(R.string.qzone)), labels);

        // WeChat needs its client on the phone.
        int before = ShareSDK.getPlatform(WechatMoments.NAME).getShares().size();
        // Position 0 is WeChat Moments. With no WeChat package installed, the app only shows a
        // toast.
        platforms.performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.wechat_client_inavailable), ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing a package with WeChat's name is enough for the app's client check to pass.
        shadowOf(mApp.getPackageManager()).installPackage(wechat);
        platforms.performItemClick(null, 0, 0);
        AppTestSupport.waitUntil("the share answer", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return mApp.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        List<Platform.ShareParams> shares = ShareSDK.getPlatform(WechatMoments.NAME).getShares();
        // Counting against the size taken before the click proves that exactly one share was sent.
        assertEquals(before + 1, shares.size());
        Platform.ShareParams moments = shares.get(shares.size() - 1);
        String desc = main.getString(R.string.str_share_content, main.getString(R.string.app_name_release), "Hal");
        // The shared link is the server's home page for this user's id.
        String page = Url.getBaseUrl() + "share/home?userId=" + me.userinfo.id;
        assertEquals(desc, moments.getTitle());
        assertEquals(page, moments.getUrl());
        assertEquals(Url.sharePicURL(), moments.getImageUrl());
        byte[] picture = download(moments.getImageUrl());
        // Bytes 1 to 3 of a PNG file spell "PNG" in the file signature.
        assertEquals("PNG", new String(picture, 1, 3, "US-ASCII"));

        // Position 1 is Weibo, which gets no separate title and link: the text is the description,
        // a space and the link.
        platforms.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Platform.ShareParams> weibo = ShareSDK.getPlatform(SinaWeibo.NAME).getShares();
        assertEquals(desc + " " + page, weibo.get(weibo.size() - 1).getText());
        assertEquals(Url.sharePicURL(), weibo.get(weibo.size() - 1).getImageUrl());
    }

    @Test
    public void aNewerVersionOffersTheUpdateOnTheNextScreensAndDownloadsThePackage() throws Exception {
        AppTestSupport.loginNewUser("13170000601", "Ivy");
        // The version is set below the one the server offers, so the check finds an update.
        setVersionName("0.9.8");
        checkVersion();
        // The offer waits for the next screen that is opened, not for the service itself.
        Dialog offer = openScreenAndGetDialog();
        assertEquals(mApp.getString(R.string.update_version_content), text(offer, R.id.message));
        // A visible cancel button means the update is optional.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.cancel).getVisibility());

        // "Cancel" ignores this version: the next check offers nothing.
        offer.findViewById(R.id.cancel).performClick();
        // Cancelling clears the flag and records this version as ignored.
        assertFalse(InitService.isVersionUpdate());
        checkVersionUntil(new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // This check waits until the stored update detail is gone, since the flag never
                // gets set for an ignored version.
                return !PreferenceManager.getDefaultSharedPreferences(mApp).contains("key_detail");
            }
        });
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // The latest dialog is still the dismissed offer, so no new offer was shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Below the oldest supported version the update is forced, even when ignored before.
        setVersionName("0.9");
        checkVersion();
        final Dialog force = openScreenAndGetDialog();
        assertEquals(mApp.getString(R.string.update_version_force_content), text(force, R.id.message));
        // A forced update hides cancel.
        assertEquals(View.GONE, force.findViewById(R.id.cancel).getVisibility());
        force.findViewById(R.id.update).performClick();
        // The download address is the one the version check stored under "key_detail".
        final String url = JSON.parseObject(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("key_detail", ""), Version.class).androidDownload;
        AppTestSupport.waitUntil("the download", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return DownloadManager.getInstance(mApp).getDownloadState(url) == DownloadManager.DOWNLOAD_SUCCESS;
            }
        });
        File apk = DownloadManager.getInstance(mApp).getDownloadFile(url);
        // The file on disk must match the server's bytes exactly.
        assertTrue(Arrays.equals(download(url), Files.readAllBytes(apk.toPath())));
        ZipFile zip = new ZipFile(apk);
        assertTrue(new Scanner(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF"))).useDelimiter("\\A").next()
                .contains("Version-Name: 1.0.0"));
        zip.close();
        // A finished download starts the installer with the package file itself.
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // After the download the dialog stays up, with its button turned into "install" and the
        // progress hidden.
        assertEquals(mApp.getString(R.string.install), text(force, R.id.update));
        assertEquals(View.VISIBLE, force.findViewById(R.id.update).getVisibility());
        assertEquals(View.GONE, force.findViewById(R.id.progress).getVisibility());
        // Install again: the downloaded package, not the browser.
        force.findViewById(R.id.update).performClick();
        // A second click reuses the file already downloaded and starts the same installer intent.
        assertEquals(install.getData(), shadowOf(mApp).getNextStartedActivity().getData());
    }

    @Test
    public void aFailedDownloadOffersTheForcedUpdateAgain() throws Exception {
        AppTestSupport.loginNewUser("13170000602", "Jo");
        setVersionName("0.9");
        checkVersion();
        // The package is no longer at its address.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        Version detail = JSON.parseObject(preferences.getString("key_detail", ""), Version.class);
        // The address is changed both locally, for the wait below, and in the stored detail that
        // the dialog reads.
        final String url = detail.androidDownload = detail.androidDownload + ".gone";
        preferences.edit().putString("key_detail", JSON.toJSONString(detail)).commit();
        Dialog force = openScreenAndGetDialog();
        force.findViewById(R.id.update).performClick();
        // The update button is hidden while the download runs.
        assertEquals(View.GONE, force.findViewById(R.id.update).getVisibility());
        AppTestSupport.waitUntil("the failed download", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return DownloadManager.getInstance(mApp).getDownloadState(url) == DownloadManager.DOWNLOAD_ERROR;
            }
        });
        // After the failure the button returns, so the user can try again from the same forced
        // dialog.
        assertEquals(View.VISIBLE, force.findViewById(R.id.update).getVisibility());
        assertEquals(View.GONE, force.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theServerChecksTheProfileAndAnExpiredTokenLeadsBackToTheLogin() throws Exception {
        // Its placeholders, in order, are name, height, birthday in ms, e-mail and follower phone,
        // then extra raw JSON fields placed before the closing brace.
        String form = "{\"username\":\"%s\",\"tall\":\"%s\",\"sex\":0,\"birthday\":%d,\"targetWeight\":\"60\","
                + "\"targetFatRatio\":\"22\",\"email\":\"%s\",\"followerPhone\":\"%s\",\"follower\":\"Anyone\"%s}";
        AppTestSupport.loginNewUser("13170000702", "Kim");
        // Kim takes this e-mail first, so Lou's use of it below is refused.
        AppTestSupport.call(Url.getUpdateUserinfo(), String.format(form, "Kim", "160", 0L, "kim@example.com", "", ""));
        UserMaker me = AppTestSupport.loginNewUser("13170000701", "Lou");
        // Each refusal comes back as code 3 with the server's message, in the form "code message".
        assertEquals("3 This e-mail is already used by another account", AppTestSupport.post(Url.getUpdateUserinfo(),
                String.format(form, "Lou", "170", 0L, "kim@example.com", "", ""))[1]);
        assertEquals("3 No user with the phone number 13170000799 is registered", AppTestSupport.post(Url.getUpdateUserinfo(),
                String.format(form, "Lou", "170", 0L, "", "13170000799", ""))[1]);
        // The picture's address is on the server, but nothing was uploaded under that name.
        assertEquals("3 The picture kim.jpg has not been uploaded", AppTestSupport.post(Url.getUpdateUserinfo(),
                String.format(form, "Lou", "170", 0L, "", "", ",\"headPic\":\"" + Url.getBaseUrl() + "kim.jpg\""))[1]);
        // 86400000 ms is one day, so the birthday falls tomorrow.
        assertEquals("3 The birthday cannot be in the future", AppTestSupport.post(Url.getUpdateUserinfo(),
                String.format(form, "Lou", "170", System.currentTimeMillis() + 86400000L, "", "", ""))[1]);
        assertEquals("3 Please enter the height in whole centimetres", AppTestSupport.post(Url.getUpdateUserinfo(),
                String.format(form, "Lou", "170.5", 0L, "", "", ""))[1]);
        // The follower lookup returns the registered name as its data.
        assertEquals("Kim", AppTestSupport.post(Url.getGetFollower(), "{\"phone\":\"13170000702\"}")[0]);

        // The follower's name is the server's, whatever the form says.
        User saved = JSON.parseObject(AppTestSupport.call(Url.getUpdateUserinfo(),
                String.format(form, "Lou", "170", 0L, "lou@example.com", "13170000702", "")), User.class);
        assertEquals("Kim", saved.follower);
        assertEquals(me.userinfo.token, saved.token);
        assertEquals("lou@example.com", saved.email);

        // The logout ends the token on the server, while the app still holds Lou with that token.
        AppTestSupport.post(Url.logout(), "");
        mApp.setUser(me.maker());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the Mine tab reloads the user, so the now unknown token is met here.
        openMineTab(main);
        AppTestSupport.waitUntil("the way back to the login", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Each poll pops one started intent, so starts of other screens are skipped until
                // the login screen appears.
                Intent intent = shadowOf(mApp).getNextStartedActivity();
                return intent != null && LoginActivity.class.getName().equals(intent.getComponent().getClassName());
            }
        });
        assertNull(mApp.getCurrentUser());
    }

    /** Settings → Language: the saved choice is checked; choosing another restarts MainActivity. */
    private void chooseLanguage(int saved, int choice) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_language).performClick();
        // The language screen is built from the intent that the click started, as the system would
        // do.
        LanguageSettings language = Robolectric.buildActivity(LanguageSettings.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        assertTrue(((RadioButton) language.findViewById(saved)).isChecked());
        language.findViewById(choice).performClick();
        // The new language restarts MainActivity, which is popped here so later checks see only
        // new starts.
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /** Home tab and its connect button, the profile's title, label and missing-height dialog, Settings' rows. */
    private List<String> screenTexts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first text inside each of the two views is their label.
        List<String> texts = new ArrayList<>(Arrays.asList(texts(main.findViewById(R.id.home)).get(0),
                texts(main.findViewById(R.id.connect_device)).get(0)));
        PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
        // Saving the empty new form shows the missing-height dialog, whose message is read below.
        info.findViewById(R.id.common_top_bar_right).performClick();
        texts.addAll(Arrays.asList(text(info, R.id.common_top_bar_title), texts(info.findViewById(R.id.height)).get(0),
                dialogMessage()));
        openMineTab(main);
        main.findViewById(R.id.common_top_bar_right).performClick();
        // Settings is opened through the Mine tab's top-bar button, from the intent that the click
        // started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        texts.addAll(Arrays.asList(text(settings, R.id.settings_language), text(settings, R.id.settings_logout)));
        return texts;
    }

    /**
     * The click only posts the tab change, and idling the looper runs it.
     */
    private static void openMineTab(MainActivity main) {
        main.findViewById(R.id.mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setVersionName(String versionName) {
        // This changes the version that the package manager reports for the app, which is what the
        // update check compares.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = versionName;
    }

    private void checkVersion() {
        // Cleared first, so the wait below sees this check's result and not an earlier one.
        InitService.setVersionUpdate(false);
        checkVersionUntil(new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return InitService.isVersionUpdate();
            }
        });
    }

    private void checkVersionUntil(AppTestSupport.Condition condition) {
        // Creating the service and delivering one start command runs the version check, with flags
        // 0 and start id 1.
        Robolectric.buildService(InitService.class).create().startCommand(0, 1);
        AppTestSupport.waitUntil("the version check", condition);
    }

    private Dialog openScreenAndGetDialog() {
        // The update offer appears when a screen is opened, and Settings serves here.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateVersionDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Fetches with the JDK's URL connection, not the app's HTTP client, so the app's call queue
     * and headers play no part.
     */
    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream, and each chunk may be shorter than
            // the buffer.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }


    /**
     * Every profile row holds its editable field under the same inner id, person_item_input.
     * setText leaves the focus where it was.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id).findViewById(R.id.person_item_input)).setText(text);
    }

    /**
     * Reads the same inner field as type, so rows that are not EditText, such as the birth row,
     * can be read too.
     */
    private static String input(Activity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.person_item_input)).getText().toString();
    }
}
