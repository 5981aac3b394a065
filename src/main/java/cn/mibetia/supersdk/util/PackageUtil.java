/*
 * Checks whether a package is installed and launches it through its launcher intent.
 */
package cn.mibetia.supersdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageUtil {

    public static boolean isInstalled(Context context, String packageName) {
        // Null or empty names answer false without asking the package manager.
        if (StringUtil.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets the launch work from a non-activity context. A package with no
            // launcher activity yields no intent, and nothing starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
