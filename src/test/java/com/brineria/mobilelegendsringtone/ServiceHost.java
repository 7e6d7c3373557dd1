package com.brineria.mobilelegendsringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * The part of Android that Robolectric leaves to the host: it runs the services the app starts
 * and binds, and gives MediaPlayer three seconds of sound for every source.
 */
final class ServiceHost {
    final Application app;
    final AudioService audio;

    ServiceHost(Application app) {
        this.app = app;
        // Every data source gets 3000 ms of sound and a preparation delay of 0, so whatever the
        // app plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands out this one instance's binder, so bound calls and
        // delivered intents reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** Hands every started service its intent, as Android would, and lets the main thread run. */
    void deliver() {
        // Runs work posted so far, such as an activity's setup, so the services it starts are
        // queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService is not rebuilt: the shared instance keeps its state between
                // deliveries.
                audio.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
                            .create().get();
                    if (service instanceof IntentService) {
                        // Looked up on IntentService, where it is declared; invoke still runs the
                        // subclass's override, here on the test thread, not a worker.
                        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        service.onStartCommand(intent, 0, 1);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            // Services started by this one join the queue and are delivered in this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
