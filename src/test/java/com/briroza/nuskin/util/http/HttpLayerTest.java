/*
 * Exercises the HTTP layer against the stub NuskinServer. It covers the upload address kept by
 * DatabaseHelper, the text data handed over by successful calls, the token header that identifies
 * the caller, and the fallback handling for error codes and for a server that cannot be reached.
 * setUp adds two endpoints to the server: one echoes the caller's username and one always fails
 * with GONE. Logins through AppTestSupport set the token that NuskinHttp sends. Answers arrive
 * asynchronously, so results are awaited with waitUntil.
 */
package com.briroza.nuskin.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.Blob;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.model.Version;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.LoginActivity;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiException;
import stubs.server.Endpoint;
import stubs.server.NuskinServer;
import stubs.server.Request;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    private NuskinApplication mApp;
    private NuskinServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (NuskinApplication) RuntimeEnvironment.getApplication();
        mServer = AppTestSupport.server();
        // Test endpoints: the caller's name from the token header, and a target that is gone.
        mServer.add("t34Caller", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                // request.user() resolves the token sent with the call, so the answer names
                // whichever user logged in last.
                return request.user().getString("username");
            }
        });
        mServer.add("t34Gone", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                throw new ApiException(ApiException.GONE, "This record was deleted");
            }
        });
    }

    @Test
    public void aBlobSavedWithDatabaseHelperIsReadBack() throws Exception {
        AppTestSupport.loginNewUser("13410000001", "Blob");
        DatabaseHelper helper = DatabaseHelper.getInstance(mApp);
        // After login, the blob's upload URL points at the stub server's upload path. upateBlob
        // must then replace it with the new URL.
        assertEquals(mServer.getBaseUrl() + "upload", helper.getBlob().getUploadUrl());
        helper.upateBlob(new Blob(0L, "http://uploads.example/upload"));
        assertEquals("http://uploads.example/upload", helper.getBlob().getUploadUrl());
    }

    @Test
    public void codeZeroHandsTheDataAsTextAndTheTokenNamesTheCaller() throws Exception {
        // Code zero hands the data back as text: a JSON array for the areas, a JSON object for the
        // version check, and an empty string for the verify-code call.
        Area area = JSON.parseArray(AppTestSupport.call(Url.getSelectAreas(), ""), Area.class).get(0);
        assertEquals(mServer.getBaseUrl(), area.url);
        Version version = JSON.parseObject(AppTestSupport.call(Url.getUpdateVersion(),
                "{\"currentVersion\":\"0.9\"}"), Version.class);
        assertEquals("1.0.0", version.newestVersion);
        assertTrue(version.force);
        assertEquals("", AppTestSupport.call(Url.getSendVerifyCode(), "{\"phone\":\"13410000002\",\"type\":1}"));

        // Two users log in one after the other, and the header keeps only the last token. The echo
        // endpoint therefore answers Token Owner, not Someone else.
        AppTestSupport.loginNewUser("13410000003", "Someone else");
        UserMaker owner = AppTestSupport.loginNewUser("13410000004", "Token Owner");
        assertEquals("Token Owner", AppTestSupport.call(mServer.getBaseUrl() + "t34Caller", ""));
        // Logging in again with the stored token returns the same user id and name.
        UserMaker again = JSON.parseObject(AppTestSupport.call(Url.getLoginUrl(),
                "{\"token\":\"" + owner.userinfo.token + "\",\"deviceType\":\"android\"}"), UserMaker.class);
        assertEquals(owner.userinfo.id, again.userinfo.id);
        assertEquals("Token Owner", again.userinfo.username);
    }

    @Test
    public void errorCodesGoToTheDefaultHandlingAndADeadServerToAnException() throws Exception {
        AppTestSupport.loginNewUser("13410000005", "Stale");
        // The unknown token is rejected. The callback leaves the error to the default handling,
        // which logs the user out, sets the token header to an empty string and opens
        // LoginActivity, where a dialog shows the token error.
        NuskinHttp.post(Url.getLoginUrl(), "{\"token\":\"no-such-token\"}", new HttpCallBack(mApp) {
            @Override
            public void onSuccess(String data) {
                throw new AssertionError("logged in with an unknown token");
            }
        });
        AppTestSupport.waitUntil("the logout", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !mApp.isLogin();
            }
        });
        assertEquals("", NuskinHttp.headers.get("token"));
        Intent relogin = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
        assertEquals(login.getString(R.string.token_error_need_login), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.bright.common.R.id.common_dialog_message)).getText().toString());

        ShowPhotoActivity screen = Robolectric.buildActivity(ShowPhotoActivity.class).setup().get();
        // With a screen, GONE shows an alert carrying the server's message. The screen stays open
        // until the positive button is pressed.
        NuskinHttp.get(screen, mServer.getBaseUrl() + "t34Gone", new HttpCallBack(screen) {
            @Override
            public void onSuccess(String data) {
            }
        });
        AppTestSupport.waitUntil("the gone dialog", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This record was deleted", shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so isFinishing is checked only after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Without a screen the message is only shown.
        NuskinHttp.get(mServer.getBaseUrl() + "t34Gone", new HttpCallBack(mApp) {
            @Override
            public void onSuccess(String data) {
            }
        });
        AppTestSupport.waitUntil("the gone toast", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast("This record was deleted");
            }
        });

        // Port 0 asks for any free port. Closing the socket at once leaves that port with nothing
        // listening, so the request below fails to connect.
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        // Holds the message, the code and the exception passed to the callback, read back after
        // waitUntil.
        final Object[] error = new Object[3];
        NuskinHttp.get("http://localhost:" + deadPort + "/getSelectAreas", new HttpCallBack(mApp) {
            @Override
            public void onSuccess(String data) {
                // An answer would store text here, which fails the empty-message check below.
                error[0] = "answered " + data;
            }

            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                error[0] = message;
                error[1] = errorCode;
                error[2] = e;
                return true;
            }
        });
        AppTestSupport.waitUntil("the failure", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return error[0] != null;
            }
        });
        // A connection failure reports an empty message, code -1 and the IOException itself.
        assertEquals("", error[0]);
        assertEquals(-1, error[1]);
        assertTrue(String.valueOf(error[2]), error[2] instanceof IOException);
    }
}
