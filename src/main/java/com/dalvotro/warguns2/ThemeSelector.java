/*
 * Looks up a theme's colour by name through resource lookup at run time.
 */
package com.dalvotro.warguns2;

import android.content.Context;
import android.content.res.Resources;

/**
 * Themes are named; a theme's value is its action bar colour, the colour resource
 * "theme_" + name.
 */
final class ThemeSelector {
    int select(final Context CONTEXT, final String NAME) {
        final Resources RESOURCES = CONTEXT.getResources();

        // getIdentifier gives 0 when no colour resource has that name, and getColor(0) then throws
        // Resources.NotFoundException.
        final int COLOR_ID = RESOURCES.getIdentifier("theme_" + NAME, "color",
                CONTEXT.getPackageName());

        return RESOURCES.getColor(COLOR_ID, null);
    }
}
