/*
 * Lets tests drive the app's services as a device would. The constructor registers each bind
 * intent's binder, run pumps started intents into the matching service until none remain, and
 * waitFor repeats run until a condition holds. All services come from one map, so the app and the
 * test see the same instance; start launches the launcher activity and waits for its rows.
 */
package com.dalvotro.warguns2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves to its user: intents the app starts run in their
 * service (one live instance per service class), bound clients get the service's binder, the
 * media player knows every data source, and the main looper is idled so broadcasts and posted
 * work arrive. The start and the tests share it.
 */
final class Device {
    /**
     * Declared first because binds and the constructor build intents against app, and field
     * initializers run in textual order.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /** The intents the app binds with: the screen's start and the cache. Robolectric records a bind as a start too. */
    private final List<Intent> binds = List.of(new Intent("com.dalvotro.warguns2.soundboard.action.START")
            .setClass(this.app, SoundboardService.class), new Intent(this.app, AudioCacheService.class));

    Device() {
        // Every data source reports a 60000 ms duration and prepares with no delay, so any URL or
        // asset can reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The soundboard's play intent is registered like the bind intents, so a bind with it gets
        // the same binder.
        final Intent play = new Intent(this.service(SoundboardService.class).getPlayAction()).setClass(this.app, SoundboardService.class);
        for (final Intent intent : List.of(play, this.binds.get(0), this.binds.get(1))) {
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    this.service(this.serviceClass(intent)).onBind(intent));
        }
    }

    private Class<? extends Service> serviceClass(final Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    <T extends Service> T service(final Class<T> cls) {
        // computeIfAbsent creates the service and calls onCreate once per class; later calls
        // return that instance, so onStartCommand and onBind reach the same object.
        return cls.cast(this.services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get()));
    }

    /** Runs the started intents in their services and idles the main looper until both are done. */
    void run() {
        Intent intent;
        do {
            // Idling first lets posted work start more services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(this.app).getNextStartedService();
            final Intent started = intent;
            // Binds show up as starts and are skipped; otherwise each bind would also reach
            // onStartCommand.
            if (intent != null && this.binds.stream().noneMatch(started::filterEquals)) {
                // startId counts up across all services, 1, 2, 3 for three started intents.
                this.service(this.serviceClass(intent)).onStartCommand(intent, 0, ++this.startId);
            }
        } while (intent != null);
    }

    /** Runs the device until the condition holds, for five seconds at most; false if it never did. */
    boolean waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 5000;
        while (true) {
            this.run();
            // The condition is checked after each run, so one already true returns at once; the
            // deadline only ends a wait that is still false.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the manifest's launcher activity as the home screen would, and waits for its list. */
    ActivityController<? extends Activity> start() throws ClassNotFoundException {
        final Intent launch = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
        final Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        final ListView list = controller.get().findViewById(android.R.id.list);
        this.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return controller;
    }
}
