/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the activity.
 * Neither action changes any state of the activity.
 */
package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio112334$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio112334 activity;

    public Audio112334$SetRingtoneReceiver(final Audio112334 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!"com.dalvotro.warguns2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dalvotro.warguns2.SetRingtoneService.ERROR".equals(action);
        }
    }
}
