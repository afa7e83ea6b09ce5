/*
 * Reads a color attribute from the application's own theme by creating a context for this package,
 * applying the theme id from its ApplicationInfo and resolving the attribute against it.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {

    public static int getThemeColor(Context context, int attrId, int defaultColor) {
        String packageName = context.getPackageName();
        int themeColor = 0;
        Context packageContext = null;
        try {
            packageContext = context.createPackageContext(packageName, 0);

            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext.setTheme(applicationInfo.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[] {attrId});
            // defaultColor is used when the theme lacks the attribute; if the package lookup
            // throws, the trace is printed and 0 is returned instead.
            themeColor = ta.getColor(0, defaultColor);
            // Returns the typed array to the framework's pool.
            ta.recycle();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return themeColor;
    }
}
