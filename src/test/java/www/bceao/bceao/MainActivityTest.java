/*
 * Drives the splash activity through its notification permission request, push token fetch and
 * topic subscription, and checks in each test that it hands over to the home screen. Before each
 * test the static registration id and the FirebaseMessaging token and topics are reset, and a
 * ContentServer is started on a fresh temporary folder; its recorded registrations show what the
 * app posted. Two nested shadows, switched on per test through Config, make the token task fail or
 * make Play services report unavailable. nextScreen and Host.waitFor wait in real time on the main
 * looper, because Volley and task callbacks come from other threads.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import contentserver.ContentServer;

/** The splash, push registration, then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh empty folder per test, so data files and server state from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so a token or topic left by an earlier test would
        // change this test's path through the splash.
        MainActivity.registrationId = "";
        FirebaseMessaging.token = "";
        FirebaseMessaging.topics.clear();
        // The port comes from the app's base_url, so the app's requests reach this server and not
        // the network.
        server = Host.startServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Stopping frees the port for the next test's server.
        server.stop();
    }

    /** The next activity the app starts, past the system's permission prompt. */
    private Intent nextScreen() {
        // A one-slot array, because the lambda can't assign a local; it holds the last intent
        // taken.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents with no component,
        // such as the permission prompt's, are taken and skipped until one names an activity.
        Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private String storedId() {
        // Null means nothing was ever stored, so the "" checks below tell an empty id that was
        // stored apart from no write at all.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.code_app_reg_id), null);
    }

    @Test
    public void mainActivityStartsAndTheHomeScreenOpens() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first launch with the permission not granted, the splash asks for
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric doesn't answer the prompt, so the grant is recorded and the result delivered
        // to the activity by hand.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        splash.onRequestPermissionsResult(21, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // No token issued yet: the empty id is stored, "global" subscribed, and the timer opens home.
        Intent home = nextScreen();
        assertEquals(AccueilActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("", storedId());
        assertTrue(FirebaseMessaging.topics.contains("global"));
        // Building home from the very intent the splash sent shows that the intent is enough to
        // open it with its side menu button visible.
        assertTrue(Robolectric.buildActivity(AccueilActivity.class, home).setup().get().findViewById(R.id.sideMenuBurgerButton).isShown());

        // The push host issues the token later: it is stored and posted.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("tok-1");
        // The post runs on Volley's threads, so the test waits until the server has recorded it.
        Host.waitFor(() -> !server.registrations().isEmpty());
        // The server records each registration as its form fields: the token under reg_id and
        // mobile set to "1".
        assertEquals(Map.of("reg_id", "tok-1", "mobile", "1"), server.registrations().get(0));
        assertEquals("tok-1", storedId());
    }

    @Test
    public void theFlowGoesOnWhateverThePermissionAnswer() {
        // With a token already set, the fetch succeeds at once and the splash doesn't wait for
        // onNewToken.
        FirebaseMessaging.token = "tok-2";
        // Refused: the token is fetched all the same and, already there, leads straight to home.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        splash.onRequestPermissionsResult(21, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AccueilActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The fetched token lands in MainActivity's static registrationId even though the
        // permission was refused.
        assertEquals("tok-2", MainActivity.registrationId);

        // Already granted: no prompt, Play services say available, home opens.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null shows that no permission request was made, because the permission was granted
        // before this launch.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(AccueilActivity.class.getName(), nextScreen().getComponent().getClassName());
        // With a token in hand, "global" is subscribed and the token stored and posted.
        assertTrue(FirebaseMessaging.topics.contains("global"));
        // After both launches in this test, the server holds exactly one registration.
        assertEquals(List.of(Map.of("reg_id", "tok-2", "mobile", "1")), server.registrations());
        assertEquals("tok-2", storedId());
    }

    /** The push host can't be reached: the token task fails. */
    @Implements(FirebaseMessaging.class)
    public static class NoToken {
        @Implementation
        protected Task<String> getToken() {
            // An already failed task, so the splash's failure path runs without any network.
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }

    /**
     * Shadows act only on classes Robolectric instruments, hence the Firebase messaging package is
     * named here.
     */
    @Test
    @Config(shadows = NoToken.class, instrumentedPackages = "com.google.firebase.messaging")
    public void aFailedTokenFetchStillLeavesTheSplash() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AccueilActivity.class.getName(), nextScreen().getComponent().getClassName());
        // With no token, the stored id is still the empty string, as in the first test.
        assertEquals("", storedId());
    }

    /** A device without Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Any result other than success makes the splash treat Play services as missing.
            return 1;
        }
    }

    @Test
    @Config(shadows = NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheSplashStillLeads() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AccueilActivity.class.getName(), nextScreen().getComponent().getClassName());
        // Without Play services no topic is subscribed, yet home still opens.
        assertTrue(FirebaseMessaging.topics.isEmpty());
    }
}
