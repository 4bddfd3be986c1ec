/*
 * Gives out one PackageHelper per holder, created lazily on the first request. The static entry
 * point uses a single shared holder, so the first caller's context decides the helper's context.
 */
package app.util;

import android.content.Context;

public class PackageHelperHolder {

    private static final PackageHelperHolder SHARED_INSTANCE = new PackageHelperHolder();

    public static PackageHelper getPackageHelper(Context context) {
        return SHARED_INSTANCE.getOrCreate(context);
    }

    private PackageHelper packageHelper;

    public PackageHelperHolder() {
        super();
        this.packageHelper = null;
    }

    /**
     * Synchronized so two first calls cannot create two helpers. Once a helper exists, the context
     * passed in is ignored.
     */
    public final synchronized PackageHelper getOrCreate(Context context) {

        if(this.packageHelper == null) {
            Context helperContext;

            // Prefers the application context, falling back to the given context when
            // getApplicationContext returns null.
            if(context.getApplicationContext() == null)
                helperContext = context;
            else
                helperContext = context.getApplicationContext();

            this.packageHelper = new PackageHelper(helperContext);
        }

        return this.packageHelper;
    }
}
