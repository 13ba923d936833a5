package com.velvavo.lgusndapplroffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Test helper: runs the app's services for its screens under Robolectric, which neither creates a
// bound service nor hands a started one its intents by itself
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ServiceHost() {
        bind(new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(final Intent intent, final Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    // Hands each intent the app has started to its service, until none is left
    @SuppressWarnings("unchecked")
    void deliver() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (serviceClass == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs the main looper and delivers started services until the condition holds (10 s at most)
    boolean await(final BooleanSupplier condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
            Thread.sleep(20);
            deliver();
        }
        return condition.getAsBoolean();
    }
}
