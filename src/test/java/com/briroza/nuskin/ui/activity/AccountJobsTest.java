/*
 * Drives the app's account screens under Robolectric against a stub server: area choice,
 * registration, login, auto-login by token, password reset and change, phone change, the agreement
 * page and logout. Each test opens activities, types into fields, clicks, and then checks the
 * dialogs shown, the intents started, the preferences and the server's own store. Started intents
 * and dialogs arrive asynchronously, so the helpers wait on conditions through
 * AppTestSupport.waitUntil. Server codes are read from the stub's store and passed back into the
 * screens. Most flows run twice, and only one pass also tries the failing inputs.
 */
package com.briroza.nuskin.ui.activity;

import static com.briroza.nuskin.AppTestSupport.clickDialogYes;
import static com.briroza.nuskin.AppTestSupport.findList;
import static com.briroza.nuskin.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.FoodReminder;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.receiver.FoodReminderRecreiver;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.NuskinServer;

/**
 * Tests share the application and the stub server, so phone numbers differ per test and per loop
 * pass, which keeps registrations from colliding.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The running Robolectric application, which holds the current user checked by most
     * assertions.
     */
    private NuskinApplication mApp;
    /**
     * Stub backend whose store exposes sent verification codes and sessions, so the tests can read
     * codes and end tokens directly.
     */
    private NuskinServer mServer;

    @Before
    public void setUp() throws Exception {
        // Resets the current area to the first one the server lists, so every test starts from the
        // same base URL and area before any screen is built.
        mApp = (NuskinApplication) RuntimeEnvironment.getApplication();
        mServer = AppTestSupport.server();
        AreaManager.getInstance(mApp).setArea(
                JSON.parseArray(AppTestSupport.call(Url.getSelectAreas(), ""), Area.class).get(0));
    }

    @Test
    public void areaIsChosenOnTheLoginAndRegisterScreens() {
        // Picking an area needs the area list loaded, so this waits until the manager has it.
        AppTestSupport.waitUntil("the server's areas", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return AreaManager.getInstance(mApp).getAllAreaString() != null;
            }
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.common_top_bar_right).performClick();
        // List position 1 is Hong Kong with area id "2", as the next asserts show; the base URL
        // stays the stub server's and the language header follows the language manager.
        pickArea(1);
        assertEquals("Hong Kong", text(login, R.id.common_top_bar_right));
        assertEquals("2", AreaManager.getInstance(mApp).getArea().id);
        assertEquals(mServer.getBaseUrl(), Url.getBaseUrl());
        assertEquals(String.valueOf(LanguageManager.getInstance().getLanguageType()), NuskinHttp.headers.get("language"));

        login.findViewById(R.id.register).performClick();
        // The register screen opens from the intent the login screen started, so it inherits the
        // area chosen there (Hong Kong, code 852); position 3 then switches it to Macao, id "4",
        // code 853.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started(RegisterActivity.class)).setup().get();
        assertEquals("Hong Kong", text(register, R.id.select_area));
        assertEquals("852", text(register, R.id.area_id));
        register.findViewById(R.id.select_area).performClick();
        pickArea(3);
        assertEquals("Macao", text(register, R.id.select_area));
        assertEquals("853", text(register, R.id.area_id));
        assertEquals("4", AreaManager.getInstance(mApp).getArea().id);
    }

    @Test
    public void registerWithAVerificationCode() {
        // Two passes register 13700001001 and 13700001002; only the first also checks the
        // empty-name dialog and a wrong code before the right one.
        for (int i = 1; i <= 2; i++) {
            String phone = "1370000100" + i;
            RegisterActivity register = openRegister();
            if (i == 1) {
                register.findViewById(R.id.next).performClick();
                assertEquals("The user name is empty or too long.", dialog());
            }
            type(register, R.id.name, "Register " + i);
            type(register, R.id.phone_number, phone);
            String code = requestCode(register, 1, phone);
            // After a code is requested, the get-code button stays disabled.
            assertFalse(register.findViewById(R.id.get_verify_code).isEnabled());
            type(register, R.id.password, "secret1");
            type(register, R.id.ensure_password, "secret1");
            register.findViewById(R.id.agree_agreement).performClick();
            if (i == 1) {
                type(register, R.id.input_verify_code, wrong(code));
                register.findViewById(R.id.next).performClick();
                waitForDialog("Registration failed: Wrong verification code");
            }
            type(register, R.id.input_verify_code, code);
            register.findViewById(R.id.next).performClick();
            // A successful registration opens the personal info screen with activity_type 2 and
            // leaves the new user current; a null loginError proves the password works on the
            // server.
            Intent next = started(PersonInfoActivity.class);
            assertEquals(2, next.getIntExtra("activity_type", 0));
            assertEquals(phone, mApp.getCurrentUser().phone);
            assertEquals("Register " + i, mApp.getCurrentUser().username);
            assertNull(loginError(phone, "secret1"));
        }
        // 13700001001 was registered in the first pass, so asking for a code for it again fails at
        // the code step.
        RegisterActivity again = openRegister();
        type(again, R.id.phone_number, "13700001001");
        again.findViewById(R.id.get_verify_code).performClick();
        waitForDialog("Verification code: This phone number is already registered");
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        for (int i = 1; i <= 2; i++) {
            String phone = "1370000200" + i;
            // Creates the account on the server; the login screen then opens with no current user.
            AppTestSupport.loginNewUser(phone, "Login " + i);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertNull(mApp.getCurrentUser());
            // The first pass checks validation in order: empty account, then empty password, then
            // a wrong password that reaches the server and fails with its message.
            if (i == 1) {
                type(login, R.id.account, "");
                login.findViewById(R.id.login).performClick();
                assertEquals("Please enter your user name.", dialog());
                type(login, R.id.account, phone);
                type(login, R.id.password, "");
                login.findViewById(R.id.login).performClick();
                assertEquals(login.getString(R.string.please_input_password), dialog());
                type(login, R.id.password, "wrong11");
                login.findViewById(R.id.login).performClick();
                waitForDialog("Login failed: Wrong account or password");
            }
            type(login, R.id.account, phone);
            type(login, R.id.password, "secret1");
            login.findViewById(R.id.login).performClick();
            started(MainActivity.class);
            assertEquals(phone, mApp.getCurrentUser().phone);
            assertEquals("Login " + i, mApp.getCurrentUser().username);
        }
    }

    @Test
    public void autoLoginByTokenAtTheNextStart() throws Exception {
        String phone = "13700003001";
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first start goes from splash to the guide screen after idling three seconds of
        // main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(GuideActivity.class);
        AppTestSupport.loginNewUser(phone, "Auto");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.account, phone);
        type(login, R.id.password, "secret1");
        // Ticking auto-login before logging in is what stores the token in the default
        // preferences.
        login.findViewById(R.id.auto_login).performClick();
        login.findViewById(R.id.login).performClick();
        started(MainActivity.class);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String token = prefs.getString("token", null);
        assertNotNull(token);

        // The next start: the user is loaded again by token, and the login screen moves straight on.
        prefs.edit().remove("key_user_cache").commit();
        // With the cached user removed, the second start can only get the user back by fetching it
        // with the stored token, so the wait ends once the cache is written again.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.waitUntil("the user by token", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return prefs.getString("key_user_cache", null) != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = started(LoginActivity.class);
        // Created with the splash's intent, the login screen finishes at once and goes on to the
        // main screen, with the token header still set.
        assertTrue(Robolectric.buildActivity(LoginActivity.class, next).create().get().isFinishing());
        started(MainActivity.class);
        assertEquals(phone, mApp.getCurrentUser().phone);
        assertEquals(token, NuskinHttp.headers.get("token"));

        // A token the server no longer knows: back to the login screen with its dialog.
        mServer.getStore().endSession(token);
        // After the server ends the session, the splash sends the user to login with KEY_RELOGIN
        // set and the stored token cleared, and that login screen shows the session-expired
        // dialog.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next = started(LoginActivity.class);
        assertTrue(next.getBooleanExtra(LoginActivity.KEY_RELOGIN, false));
        assertNull(prefs.getString("token", null));
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertEquals("Your session has expired. Please log in again.", dialog());
    }

    @Test
    public void forgotPasswordSetsANewOneWithACode() throws Exception {
        for (int i = 1; i <= 2; i++) {
            String phone = "1370000400" + i;
            AppTestSupport.loginNewUser(phone, "Forgot " + i);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.forgot_password).performClick();
            // The forgot-password link opens the shared password screen with activity_type 10; its
            // codes are type 2.
            Intent intent = started(ForgetOrModifyPasswordActivity.class);
            assertEquals(10, intent.getIntExtra("activity_type", 0));
            Activity forgot = Robolectric.buildActivity(ForgetOrModifyPasswordActivity.class, intent).setup().get();
            type(forgot, R.id.phone_or_email, phone);
            String code = requestCode(forgot, 2, phone);
            type(forgot, R.id.password, "newpass" + i);
            type(forgot, R.id.ensure_password, "newpass" + i);
            // First pass only: submitting without a code gives a local dialog, and a wrong code
            // gives a server error dialog.
            if (i == 1) {
                forgot.findViewById(R.id.submit).performClick();
                assertEquals("Please enter the verification code.", dialog());
                type(forgot, R.id.input_verify_code, wrong(code));
                forgot.findViewById(R.id.submit).performClick();
                waitForDialog("Reset password failed: Wrong verification code");
            }
            type(forgot, R.id.input_verify_code, code);
            forgot.findViewById(R.id.submit).performClick();
            waitForDialog("Your password has been reset.");
            clickDialogYes();
            // Confirming the success dialog closes the screen; afterwards the old password fails
            // with code 3 and the new one logs in.
            assertTrue(forgot.isFinishing());
            assertEquals("3 Wrong account or password", loginError(phone, "secret1"));
            assertNull(loginError(phone, "newpass" + i));
        }
    }

    @Test
    public void modifyPasswordFromTheSettings() throws Exception {
        for (int i = 1; i <= 2; i++) {
            String phone = "1370000500" + i;
            AppTestSupport.loginNewUser(phone, "Modify " + i);
            Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_modify_password).performClick();
            Intent intent = started(ForgetOrModifyPasswordActivity.class);
            // From the settings the same screen opens with activity_type 11 and asks for the old
            // password instead of a code.
            assertEquals(11, intent.getIntExtra("activity_type", 0));
            Activity modify = Robolectric.buildActivity(ForgetOrModifyPasswordActivity.class, intent).setup().get();
            type(modify, R.id.password, "changed" + i);
            type(modify, R.id.ensure_password, "changed" + i);
            if (i == 1) {
                modify.findViewById(R.id.submit).performClick();
                assertEquals("Please enter your old password.", dialog());
                type(modify, R.id.old_password, "notmine1");
                modify.findViewById(R.id.submit).performClick();
                waitForDialog("Change password failed: The old password is wrong");
                // The error dialog is dismissed so the next waitForDialog sees the success dialog
                // and not this one.
                clickDialogYes();
            }
            type(modify, R.id.old_password, "secret1");
            modify.findViewById(R.id.submit).performClick();
            waitForDialog("Your password has been changed.");
            clickDialogYes();
            assertEquals("3 Wrong account or password", loginError(phone, "secret1"));
            assertNull(loginError(phone, "changed" + i));
        }
    }

    @Test
    public void modifyPhoneFromTheSettingsThenLogInWithTheNewNumber() throws Exception {
        for (int i = 1; i <= 2; i++) {
            String phone = "1370000600" + i;
            String newPhone = "1370000610" + i;
            // The token is kept to show later that the server rejects it once the phone has
            // changed.
            String token = AppTestSupport.loginNewUser(phone, "Phone " + i).userinfo.token;
            Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_modify_phone).performClick();
            Activity modify = Robolectric.buildActivity(ModifyPhoneActivity.class, started(ModifyPhoneActivity.class)).setup().get();
            assertEquals("Current phone number: 86 " + phone, text(modify, R.id.now_phone));
            // The second pass checks the refusals first: its own number is blocked locally, and
            // 13700006101 is blocked by the server because the first pass moved its account to it.
            if (i == 2) {
                type(modify, R.id.phone_number, phone);
                modify.findViewById(R.id.get_verify_code).performClick();
                assertEquals("The new phone number is the same as the current one.", dialog());
                clickDialogYes();
                type(modify, R.id.phone_number, "13700006101");
                modify.findViewById(R.id.get_verify_code).performClick();
                waitForDialog("Verification code: This phone number is already registered");
                clickDialogYes();
                assertTrue(modify.findViewById(R.id.phone_number).isEnabled());
            }
            type(modify, R.id.phone_number, newPhone);
            // Phone-change codes are type 3 and are sent to the new number.
            String code = requestCode(modify, 3, newPhone);
            if (i == 2) {
                modify.findViewById(R.id.submit).performClick();
                assertEquals("Please enter the verification code.", dialog());
                clickDialogYes();
            }
            type(modify, R.id.input_verify_code, code);
            modify.findViewById(R.id.submit).performClick();
            assertEquals("Change the phone number of your account?", dialog());
            clickDialogYes();

            // Confirming the change sends the user to the login screen with the new number filled
            // in. The old number then fails with code 3, and a token login with the old token gets
            // an error code starting with 1.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
            assertEquals(newPhone, text(login, R.id.account));
            type(login, R.id.password, "secret1");
            login.findViewById(R.id.login).performClick();
            started(MainActivity.class);
            assertEquals(newPhone, mApp.getCurrentUser().phone);
            assertEquals("3 Wrong account or password", loginError(phone, "secret1"));
            assertTrue(AppTestSupport.post(Url.getLoginUrl(), "{\"token\":\"" + token + "\"}")[1].startsWith("1 "));
        }
    }

    @Test
    public void theAgreementIsTheServersHtml() {
        // Opened with no extra, the agreement screen loads the HTML itself, so the test waits
        // until the WebView has data.
        final Activity direct = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        AppTestSupport.waitUntil("the agreement", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return agreementShown(direct) != null;
            }
        });
        assertTrue(agreementShown(direct).contains("<h3>User agreement</h3>"));

        final RegisterActivity register = openRegister();
        final Intent[] intent = new Intent[1];
        // The register screen hands over the agreement once it has loaded it.
        AppTestSupport.waitUntil("the agreement on the register screen", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                register.findViewById(R.id.agreement).performClick();
                intent[0] = started(AgreementActivity.class);
                return intent[0].getStringExtra(AgreementActivity.KEY_AGREEMENT) != null;
            }
        });
        Activity passed = Robolectric.buildActivity(AgreementActivity.class, intent[0]).setup().get();
        // The passed text must render the same HTML as the directly loaded one.
        assertEquals(agreementShown(direct), agreementShown(passed));
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        for (int i = 1; i <= 2; i++) {
            final String token = AppTestSupport.loginNewUser("1370000700" + i, "Logout " + i).userinfo.token;
            // Logging in schedules the breakfast reminder, so its pending intent exists before
            // logout.
            assertNotNull(reminder());
            Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // First pass only: the negative button leaves the same user and token in place.
            if (i == 1) {
                settings.findViewById(R.id.settings_logout).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_negative).performClick();
                assertEquals(token, mApp.getCurrentUser().token);
            }
            settings.findViewById(R.id.settings_logout).performClick();
            assertEquals("Log out of this account?", dialog());
            clickDialogYes();
            started(LoginActivity.class);
            // A confirmed logout clears the current user, the stored token and the breakfast
            // reminder.
            assertNull(mApp.getCurrentUser());
            assertNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString("token", null));
            assertNull(reminder());
            // The server-side end of the session is waited for rather than asserted at once;
            // afterwards a token login with the old token returns an error code starting with 1.
            AppTestSupport.waitUntil("the server forgets the token", new AppTestSupport.Condition() {
                @Override
                public boolean holds() {
                    return mServer.getStore().userByToken(token) == null;
                }
            });
            assertTrue(AppTestSupport.post(Url.getLoginUrl(), "{\"token\":\"" + token + "\"}")[1].startsWith("1 "));
        }
    }

    @Test
    public void verificationCodesAndTokensAreChecked() throws Exception {
        String phone = "13700008001";
        String token = AppTestSupport.loginNewUser(phone, "Rules").userinfo.token;
        // Type 2 (reset) needs a registered phone and type 3 (phone change) needs an unregistered
        // one; both refusals come back as code 3 with a message.
        assertEquals("3 This account is not registered",
                AppTestSupport.post(Url.getSendVerifyCode(), "{\"phone\":\"13700008999\",\"type\":2}")[1]);
        assertEquals("3 This phone number is already registered",
                AppTestSupport.post(Url.getSendVerifyCode(), "{\"phone\":\"" + phone + "\",\"type\":3}")[1]);

        // A code is good for one use only.
        assertNull(AppTestSupport.post(Url.getSendVerifyCode(), "{\"phone\":\"" + phone + "\",\"type\":2}")[1]);
        JSONObject reset = new JSONObject();
        reset.put("phone", phone);
        reset.put("code", mServer.getStore().getVerifyCode(2, phone));
        reset.put("password", EncryptUtils.md5("again11"));
        // The first reset with the code succeeds and the second with the same code is refused as
        // expired.
        assertNull(AppTestSupport.post(Url.getForgetPasswordUrl(), reset.toJSONString())[1]);
        assertEquals("3 The verification code has expired, please get a new one",
                AppTestSupport.post(Url.getForgetPasswordUrl(), reset.toJSONString())[1]);

        // Password and phone changes need a session.
        NuskinHttp.headers.put("token", "");
        assertTrue(AppTestSupport.post(Url.getModifyPasswordUrl(), "{\"password\":\"x\",\"newpassword\":\"y\"}")[1].startsWith("1 "));
        assertTrue(AppTestSupport.post(Url.changePhone(), "{\"phone\":\"13700008101\",\"code\":\"1\"}")[1].startsWith("1 "));
        NuskinHttp.headers.put("token", token);
        // The real token is put back so later requests in this process keep the session; "again11"
        // still works, so only the reset changed the password.
        assertNull(loginError(phone, "again11"));
    }

    /**
     * Builds a fresh login screen and follows its register button, so the register screen gets the
     * intent the app itself starts.
     */
    private RegisterActivity openRegister() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        return Robolectric.buildActivity(RegisterActivity.class, started(RegisterActivity.class)).setup().get();
    }

    /** Taps "get code", confirms the sent dialog and returns the code the server's SMS log shows. */
    private String requestCode(Activity activity, int type, String phone) {
        activity.findViewById(R.id.get_verify_code).performClick();
        waitForDialog("The verification code has been sent.");
        clickDialogYes();
        // The code is read from the server store by its type (1 register, 2 reset, 3 phone change,
        // as used in these tests) and phone.
        return mServer.getStore().getVerifyCode(type, phone);
    }

    /**
     * Returns a six-digit code guaranteed to differ from the real one: "111111" unless the real
     * code is "111111", then "222222".
     */
    private static String wrong(String code) {
        return "111111".equals(code) ? "222222" : "111111";
    }

    private PendingIntent reminder() {
        Intent intent = new Intent(mApp, FoodReminderRecreiver.class);
        // With FLAG_NO_CREATE the call returns null unless a matching broadcast is already
        // registered, so it reports whether the breakfast reminder is scheduled without creating
        // one.
        return PendingIntent.getBroadcast(mApp, FoodReminder.Key.TYPE_BREAKFAST, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String agreementShown(Activity activity) {
        WebView content = (WebView) activity.findViewById(R.id.content);
        // Null until the WebView has had loadDataWithBaseURL called, otherwise the HTML of the
        // last such load.
        return shadowOf(content).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(content).getLastLoadDataWithBaseURL().data;
    }

    /** Null when the phone and password log in, else the error code and message. */
    private String loginError(String phone, String password) {
        JSONObject param = new JSONObject();
        param.put("username", phone);
        param.put("password", EncryptUtils.md5(password));
        param.put("deviceType", "android");
        // The password is sent MD5-hashed like the app sends it. Index 1 of the result is null on
        // success, or for example "3 Wrong account or password".
        return AppTestSupport.post(Url.getLoginUrl(), param.toJSONString())[1];
    }

    /** Posts through the app's NuskinHttp: {data, "code message"}. */

    private Intent started(final Class<?> type) {
        // An array so the anonymous condition can hand back the matching intent.
        final Intent[] found = new Intent[1];
        AppTestSupport.waitUntil(type.getSimpleName() + " started", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                Intent intent;
                // Each check drains the queue of started activities, and intents for other classes
                // are consumed and lost, so a test must ask for the screens in the order they
                // start.
                while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Sets the text directly; it throws ClassCastException if the id is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The showing dialog's "title: message", or null. */
    private static String dialog() {
        // Only the latest dialog is read, so an earlier dialog that is still open is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.common_dialog_message);
        if (message == null || !dialog.isShowing()) {
            return null;
        }
        TextView title = (TextView) dialog.findViewById(R.id.common_dialog_title);
        // The title is prefixed only when visible: title "Login failed" and message "Wrong account
        // or password" give "Login failed: Wrong account or password".
        return (title.getVisibility() == View.VISIBLE ? title.getText() + ": " : "") + message.getText();
    }

    /**
     * Waits until the latest showing dialog reads exactly this text, in the "title: message" form
     * from dialog().
     */
    private static void waitForDialog(final String text) {
        AppTestSupport.waitUntil("dialog " + text, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return text.equals(dialog());
            }
        });
    }

    private static void pickArea(int position) {
        // The area picker is the latest dialog; its list is found in the window's view tree, and
        // the position doubles as the item id.
        ListView areas = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        areas.performItemClick(null, position, position);
    }
}
