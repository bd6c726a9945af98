/*
 * Resolves a screen title from an index into the activity_000_classes string array. The class name
 * there is joined to the package name, the activity is looked up with PackageManager and its label
 * is loaded. An index outside the array, or a class the package does not declare, yields the app's
 * label instead.
 */
package com.sytaza.maesmadrina;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at index of activity_000_classes; the app's label when the index
     * names none.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds names relative to the package, so an entry "Main" is looked up
                // as "<package>.Main".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
