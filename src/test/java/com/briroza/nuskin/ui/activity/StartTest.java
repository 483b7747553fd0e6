/*
 * Drives the app through Robolectric from the splash screen onward. The first test follows a first
 * run through splash, guide and login, picks an area, then starts splash again and expects it to
 * skip the guide and show the same area. The second test opens every activity the manifest
 * declares, with a logged-in user. Both tests rely on the stub server started in setUp. Both also
 * use nextActivityAfter, which moves the paused main looper's clock forward and then takes the
 * next activity the application started.
 */
package com.briroza.nuskin.ui.activity;

import static com.briroza.nuskin.AppTestSupport.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.briroza.nuskin.AppTestSupport;
import com.alibaba.fastjson.JSON;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.NuskinApplication;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Starts the stub server that the screens talk to, before any activity is built.
        AppTestSupport.server();
    }

    /**
     * Returns null when nothing was started within that time. Each call consumes the intent it
     * returns, so successive calls see only newer starts.
     */
    private static Intent nextActivityAfter(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheGuideThenLoginAndLaterRunsGoStraightToLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // On a first run, splash waits between two and three seconds: nothing has started at 2 s,
        // and the guide has started once one more second has passed, 3 s in total.
        assertEquals(null, nextActivityAfter(Duration.ofSeconds(2)));
        Intent guide = nextActivityAfter(Duration.ofSeconds(1));
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // The guide's top-bar right button moves on to login at once, so no looper time has to
        // pass.
        guideActivity.findViewById(R.id.common_top_bar_right).performClick();
        final Intent login = nextActivityAfter(Duration.ZERO);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        final Application app = RuntimeEnvironment.getApplication();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The area picker needs the server's areas, and AreaManager reports them only after they
        // have arrived, so clicking earlier would find nothing to pick.
        AppTestSupport.waitUntil("the server's areas", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return AreaManager.getInstance(app).getAllAreaString() != null;
            }
        });
        loginActivity.findViewById(R.id.common_top_bar_right).performClick();
        // Clicking the top bar opens a dialog whose list holds the areas. Picking row 1, the
        // second area, must put that area's name on the button.
        ListView areas = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Area picked = (Area) areas.getAdapter().getItem(1);
        areas.performItemClick(null, 1, 1);
        assertEquals(picked.name, topBarRight(loginActivity));

        // A second splash in the same app skips the guide and goes to login after 3 s. That screen
        // shows the area picked above, so the choice was kept between runs.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent second = nextActivityAfter(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(picked.name, topBarRight(Robolectric.buildActivity(LoginActivity.class, second).setup().get()));
    }

    private static String topBarRight(Activity activity) {
        return ((TextView) activity.findViewById(R.id.common_top_bar_right)).getText().toString();
    }

    @Test
    public void everyActivityOfTheManifestOpensForALoggedInUser() throws Exception {
        User user = AppTestSupport.loginNewUser("13800000001", "Screens").maker();
        NuskinApplication app = (NuskinApplication) RuntimeEnvironment.getApplication();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        StringBuilder failed = new StringBuilder();
        // Each activity is built inside its own try so that one failure does not hide the others.
        // All failures are gathered into one message.
        for (ActivityInfo info : activities) {
            // The login and splash screens log out a logged-in user who has not chosen auto-login.
            app.setUser(user);
            try {
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                // LoginActivity hands the chosen area to the screens it opens.
                Intent intent = new Intent(app, type).putExtra("key_area",
                        JSON.toJSONString(AreaManager.getInstance(app).getArea()));
                Robolectric.buildActivity(type, intent).setup();
                // Half a second of looper time lets tasks the screen posts during setup run inside
                // the try, so their errors are caught and recorded too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            } catch (Throwable e) {
                e.printStackTrace();
                failed.append(info.name).append(": ").append(e).append('\n');
            }
        }
        // Requiring more than 60 guards against a manifest read that finds few or no activities,
        // which would leave failed empty and let the test pass.
        assertTrue(activities.length > 60);
        // Comparing with an empty string makes a failing run print every failing class together
        // with its error.
        assertEquals("", failed.toString());
    }
}
