package com.telsara.music.ladyzamar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: lays out the subclass's content, sets up the action bar (Up
 * only when a parent screen can be reached) and hands the toolbar's colours to the subclass.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Finds whether an activity's parent screen is declared in the app, remembering the answer
     * for each activity class and style.
     */
    public static class ParentChecker {
        /**
         * Keyed by activity class name and style. An answer, once found, is never looked up again.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(AndromoActivity activity, String style) {
            // The style only keeps answers apart; the lookup itself does not use it.
            String key = activity.getClass().getName() + "/" + style;
            Boolean result = reachable.get(key);
            if (result == null) {
                result = false;
                PackageManager packageManager = activity.getPackageManager();
                for (String className : activity.getParentClassNamesArray()) {
                    String parentName = activity.getPackageName() + "." + className;
                    // An activity listing itself as its parent doesn't count as a way up.
                    if (parentName.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // Any one declared parent makes the screen reachable, and the first one
                        // found ends the search.
                        packageManager.getActivityInfo(new ComponentName(activity, parentName), 0);
                        result = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared, so not reachable.
                    }
                }
                reachable.put(key, result);
            }
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass lays out its content before the action bar is set up. With no action bar,
        // neither Up nor hiding applies.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views exist only once its onCreate has run, so the colours follow it.
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        int titleTextColor = -1;
        if (toolbarTheme != 0) {
            titleTextColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        int primary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        // A primary colour of 0 counts as none and is passed as -1, the same way a missing toolbar
        // theme leaves the title colour at -1.
        onToolbarSwatchReady(primary != 0 ? primary : -1, titleTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up ends this screen rather than starting the parent, and only when a parent is
        // reachable. Otherwise the platform handles the item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The options-menu hook: the subclass has inflated its items, and handled says it is done. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // Once the subclass says it handled the menu, the platform's default is not called.
        return handled || super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Stands for the support library's retained-instance call, which passes the subclass's object on. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses retain their object through onRetainCustomNonConfigurationInstance,
        // which gives null by default.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Called when a delayed ad may be loaded now. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's colour and its title's colour, each -1 when the theme gives none. */
    protected abstract void onToolbarSwatchReady(int darkVibrant, int titleTextColor);

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();
}
