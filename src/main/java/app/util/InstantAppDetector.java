/*
 * Reports whether the app runs as an instant app and caches one answer per application context. On
 * API 26 and above it asks the package manager. Below that, it checks whether a runtime class can
 * be loaded.
 */
package app.util;

import android.content.Context;
import android.os.Build;

public abstract class InstantAppDetector {

    private static Context cachedContext;
    private static Boolean cachedResult;

    /**
     * Synchronized so that concurrent callers cannot interleave the cache reset with the cache
     * write.
     */
    public static synchronized boolean isInstantApp(Context context) {

        Context applicationContext = context.getApplicationContext();

        // The cached answer is reused only for the same application context instance; any other
        // instance recomputes it.
        if (cachedContext != null && cachedResult != null && cachedContext == applicationContext)
            return cachedResult;

        cachedResult = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            cachedResult = applicationContext.getPackageManager().isInstantApp();
        else {
            // Uses the passed context's class loader, not the application context's.
            ClassLoader classLoader = context.getClassLoader();

            try {
                classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = true;
            } catch (ClassNotFoundException e) {
                cachedResult = false;
            }
        }

        cachedContext = applicationContext;

        return cachedResult;
    }
}
