/*
 * Covers PackageHelperHolder and InstantAppDetector under Robolectric. The first test clears the
 * holder's static helper by reflection. It then checks that the activity and the application get
 * one helper, bound to the application, whose calls return what the package manager reports. The
 * second test flips the package's instant flag to show which contexts get a remembered answer and
 * which ask again.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app/util package: the instant-app answer and the shared PackageHelper. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void oneSharedHelperOnTheApplicationPassesCallsToThePackageManager() throws Exception {
        // The shared holder outlives a test's application in this JVM: start it empty.
        Field shared = PackageHelperHolder.class.getDeclaredField("SHARED_INSTANCE");
        Field helperField = PackageHelperHolder.class.getDeclaredField("packageHelper");
        shared.setAccessible(true);
        helperField.setAccessible(true);
        // Without this reset, helper.context could be an earlier test's application, and the
        // assertSame on it would fail.
        helperField.set(shared.get(null), null);

        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PackageHelper helper = PackageHelperHolder.getPackageHelper(activity);
        // Whichever context asks first, the helper holds the application context, not the
        // activity.
        assertSame(helper, PackageHelperHolder.getPackageHelper(app));
        assertSame(app, helper.context);

        String pkg = app.getPackageName();
        assertEquals(app.getString(www.bceao.bceao.R.string.app_name), helper.getApplicationLabel(pkg).toString());
        assertEquals(pkg, helper.getPackageInfo(pkg, 0).packageName);
        assertEquals(pkg, helper.getApplicationInfo(pkg, 0).packageName);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPermission(Manifest.permission.INTERNET, pkg));
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPermission(Manifest.permission.CAMERA, pkg));
        // The grant is made on the application, so checkCallingOrSelfPermission sees it, while
        // CAMERA stays denied.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkCallingOrSelfPermission(Manifest.permission.CAMERA));
        // A NameNotFoundException for an unknown package reaches the caller as it is.
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getApplicationLabel("no.such.app"));
    }

    @Test
    public void theInstantAppAnswerIsCachedPerApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The activity's application context is app, so this false is the answer remembered for
        // app.
        assertFalse(InstantAppDetector.isInstantApp(activity));

        // The package turns into an instant app: the same application context keeps its answer...
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.privateFlags |=
                ApplicationInfo.PRIVATE_FLAG_INSTANT;
        assertFalse(InstantAppDetector.isInstantApp(app));
        // ...another application context asks again, and so does the first one after it.
        Context other = new ContextWrapper(app) {
            // Returning itself makes this wrapper an application context distinct from app.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue(InstantAppDetector.isInstantApp(other));
        // True here means the answer remembered for app was not kept once another context asked.
        assertTrue(InstantAppDetector.isInstantApp(activity));
    }
}
