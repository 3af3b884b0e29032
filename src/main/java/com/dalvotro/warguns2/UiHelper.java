/*
 * Static, stateless helpers that shape a screen's action bar and handle its menu. setupActionBar
 * sets the up arrow and fills the bar with a colour. applyActionBarTheme titles the bar with the
 * manifest label from getAppName, and refreshActionBar turns title display on. handleMenuItem
 * finishes the activity on the home item.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screen's action bar and the menu items no screen handles itself.
 */
final class UiHelper {
    private UiHelper() {
    }

    /**
     * The night-mode bits of the configuration: Configuration.UI_MODE_NIGHT_NO, _YES or
     * _UNDEFINED.
     */
    static int getThemeMode(final Context CONTEXT) {
        // Only the night bits survive the mask, so a night-mode car dock still yields
        // UI_MODE_NIGHT_YES.
        return CONTEXT.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * THEME_VALUE is a colour from ThemeSelector.select; it fills the bar.
     */
    static void setupActionBar(final ActionBar ACTION_BAR, final boolean HOME_AS_UP,
                               final int THEME_VALUE) {
        ACTION_BAR.setDisplayHomeAsUpEnabled(HOME_AS_UP);
        ACTION_BAR.setBackgroundDrawable(new ColorDrawable(THEME_VALUE));
    }

    static void applyActionBarTheme(final Activity ACTIVITY, final ActionBar ACTION_BAR,
                                    final int THEME_MODE) {
        ACTION_BAR.setTitle(getAppName(ACTIVITY, THEME_MODE));
    }

    /**
     * Run on each start: the bar shows its title, the app's name.
     */
    static void refreshActionBar(final ActionBar ACTION_BAR, final int THEME_MODE) {
        // Null means the screen has no bar, and the call then does nothing.
        if (ACTION_BAR != null) {
            ACTION_BAR.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * The application's label from the manifest.
     */
    static String getAppName(final Context CONTEXT, final int THEME_MODE) {
        // Reads the label through the package manager, so a localized label follows the current
        // locale.
        return CONTEXT.getApplicationInfo().loadLabel(CONTEXT.getPackageManager()).toString();
    }

    /**
     * Home (the app icon) finishes the screen. Any other item is left to the caller: false.
     */
    static boolean handleMenuItem(final Activity ACTIVITY, final MenuItem MENU_ITEM) {
        // Returning true marks the item as consumed, so the caller stops looking for a handler.
        if (MENU_ITEM.getItemId() == android.R.id.home) {
            ACTIVITY.finish();
            return true;
        }
        return false;
    }
}
