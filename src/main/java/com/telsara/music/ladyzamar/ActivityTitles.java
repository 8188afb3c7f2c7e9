package com.telsara.music.ladyzamar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityTitles {

    /** The activity's label from the manifest, or the app's name when the index is not listed. */
    public static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, negative ones included, falls back to the app's name.
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // Class names in the array are relative to the package. For example, an entry
                // Audio622432 becomes com.telsara.music.ladyzamar.Audio622432.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[activityIndex]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's name stands in.
            }
        }
        return context.getString(R.string.app_name);
    }
}
