/*
 * Builds a plain AlertDialog titled with the app name that UiHelper picks for the current theme
 * mode; the OK button has no listener, so clicking it only dismisses the dialog.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * Dialog 0: the app's name with an OK button that dismisses it.
     */
    static Dialog create(final Activity ACTIVITY) {
        return new AlertDialog.Builder(ACTIVITY)
                .setTitle(UiHelper.getAppName(ACTIVITY, UiHelper.getThemeMode(ACTIVITY)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
