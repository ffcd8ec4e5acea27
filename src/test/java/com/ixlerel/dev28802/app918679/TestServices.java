package com.ixlerel.dev28802.app918679;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part for the screen: creates the audio and cache services, hands their
 * binders to bindService, and runs the services the app starts.
 */
final class TestServices {

    static AudioService audio;
    static AudioCacheService cache;

    static void bind() {
        newLocalBroadcastManager();
        Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The audio service binds the cache service as it is created.
        audio = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[]{"START", "PLAY"}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.ixlerel.dev28802.app918679.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
    }

    /**
     * Delivers every started-service intent, and those the services start in turn: the two bound
     * services get onStartCommand (Robolectric records bind intents too: those, without an action,
     * are passed over), an IntentService runs onHandleIntent on this thread.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = nextIntent(app)) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            }
            else {
                Object service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create().get();
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    /**
     * Broadcasts go to this test's receivers only, not to screens left over from other tests.
     */
    static void newLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent nextIntent(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
