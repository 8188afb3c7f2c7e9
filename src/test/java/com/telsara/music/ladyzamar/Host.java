package com.telsara.music.ladyzamar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part that Robolectric leaves out: creates the app's services, binds
 * the bound ones, hands each service the intents started for it, and runs the main looper.
 * Every track plays for two seconds on the shadow media player.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a 2000 ms duration and no preparation delay, so each
                // track shows "0:02" in total and ends after two seconds of looper time.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // Binding with either action reaches the same instance that service(AudioService.class)
        // returns.
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, "com.telsara.music.ladyzamar.AudioCache.action.START");
    }

    // Binding with an intent of one of the actions connects to the service.
    private void bindable(Class<? extends Service> type, String... actions) {
        // The service is created here once, so bound clients, started commands and the tests all
        // reach one instance.
        Service service = service(type);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name because pump looks controllers up by an intent's component class
        // name.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Hands out the started intents and runs the main looper until neither has work. */
    void pump() {
        Intent intent;
        // Idling can start services, and a started command can post looper work, so the loop
        // repeats until a pass finds no started intent.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(classOf(intent));
                // Start ids count up from 1 across every command delivered by this host.
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the condition holds; false when it still does not after ten seconds. */
    boolean runUntil(BooleanSupplier condition) {
        // Wall-clock time rather than looper time, so that the stub server and background threads
        // get time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait counts as the condition not being met.
                return false;
            }
        }
        return false;
    }
}
