/*
 * Stands in for the Android system around the app. The constructor resets statics left by earlier
 * tests, creates AudioService and AudioCacheService, and registers their binders, so a bind from
 * the activity connects to these exact instances. settle is the pump the tests rely on: it
 * alternates idling the main looper, delivering one recorded startService intent, and running
 * AsyncTasks parked in the paused executor, stopping once all three are empty. Started intents for
 * the two bound services go to their onStartCommand with rising start ids, while any other
 * component is built as a fresh IntentService for each intent and destroyed after handling it.
 */
package com.miletia.burpsounds;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Hosts the app under Robolectric as Android would: Robolectric only records started and bound
 * services, so this runs them. The two bound services live for the whole test; each started
 * IntentService runs its intent on the test thread. AsyncTasks wait in an executor until run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * Every AsyncTask waits here and runs only when settle calls runAll, so background work never
     * runs concurrently with the test thread.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * A single counter feeds start ids to both bound services, beginning at 1.
     */
    private int startId;

    Host() {
        // statics outlive a test, and receivers of an earlier test must not hear this one
        Audio525753_PlaylistManager.setCurrentPlaylist(null);
        try {
            // LocalBroadcastManager keeps its singleton in the private static field mInstance;
            // clearing it makes getInstance build a new one with no receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Registering null under both cache file names drops caches an earlier service registered,
        // so each Host's service starts from what is on disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio525753_cache.dat", null);
        // Set before the services are built, so any task they start in onCreate is parked as well.
        ShadowPausedAsyncTask.overrideExecutor(background);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();

        // Each binder is obtained once and returned for every bind to that component, so the
        // activity and the tests see the same service object.
        bind(new Intent("com.miletia.burpsounds.audio.action.START", null, app, AudioService.class), audio.get().onBind(null));
        bind(new Intent("com.miletia.burpsounds.AudioCache.action.START", null, app, AudioCacheService.class), cache.get().onBind(null));
    }

    private void bind(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Opens the launcher activity that the manifest names, and lets it settle.
     */
    ActivityController<Audio525753> start() {
        // Uses the launch intent the package manager derives from the manifest, so the activity
        // receives what a real launch would pass.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio525753> controller = Robolectric.buildActivity(Audio525753.class, launch).setup();
        settle();
        return controller;
    }

    /**
     * Runs everything pending: main-thread messages, started services and background tasks,
     * until nothing is left.
     */
    void settle() {
        // Capped at 100 rounds so services that keep starting one another cannot hang a test;
        // reaching the cap returns without failing.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();

            // Only one intent is delivered per round and the looper is idled first, so anything
            // one service posts is handled before the next intent.
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent != null) {
                dispatch(intent);
            } else if (background.runAll() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Intent intent) {
        String name = intent.getComponent().getClassName();

        if (name.equals(AudioService.class.getName())) {
            audio.get().onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.get().onStartCommand(intent, 0, ++startId);
        } else {
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                // A new IntentService is built for each intent, and handleIntent runs its work
                // synchronously on the test thread, so that work is done when dispatch returns.
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Collects the local broadcasts that match filter, in the default category, into the list.
     */
    void listen(IntentFilter filter, final List<Intent> into) {
        // An intent that carries CATEGORY_DEFAULT matches only a filter listing it, while an
        // intent with no categories still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the instance the constructor reset and never unregistered; the next Host's
        // reset drops the receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /**
     * Managed dialogs as Android keeps them. Robolectric's ShadowActivity keeps them in a map of
     * its own, so removeDialog dismisses nothing and no dialog is saved for recreation. A test
     * class that needs them asks with {@code @Config(shadows = Host.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call reaches the real Activity method rather than this shadow, so the
            // framework's own managed-dialog bookkeeping runs.
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            // Routed through the Bundle overload, so both entry points share one path.
            showDialog(id, null);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
