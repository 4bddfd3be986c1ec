/*
 * Forwards permission checks and package lookups to a Context and its PackageManager. Each method
 * makes one direct call and passes its result, or a NameNotFoundException, through unchanged.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageHelper {

    protected final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    @SuppressWarnings("SameParameterValue")
    public int checkCallingOrSelfPermission(String permission) {
        // Checks the caller of the current IPC, or this app itself when no IPC is in progress.
        return context.checkCallingOrSelfPermission(permission);
    }

    @SuppressWarnings("SameParameterValue")
    public int checkPermission(String permission, String packageName) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named package.
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    @SuppressWarnings("SameParameterValue")
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the application info with flags 0 first, so an unknown package throws
        // NameNotFoundException before any label is read.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @SuppressWarnings("SameParameterValue")
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
