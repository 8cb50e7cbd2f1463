/*
 * Persists a cache on IntentService's worker thread while the service holds foreground state. The
 * map comes from AudioCacheService's registry under the same filename it is written to, so
 * AudioCacheLoader can read it back later. Each start promotes the service to the foreground with
 * a quiet notification; after the write the service drops that state and reports the result as a
 * local broadcast.
 */
package com.miletia.burpsounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered as AudioCacheService.getCache(FILENAME) to that file in the app's
 * files folder and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * ContextCompat.startForegroundService, so each start calls startForeground at once.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.miletia.burpsounds.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.miletia.burpsounds.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.miletia.burpsounds.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.miletia.burpsounds.extra.FILENAME";

    /**
     * Not R.id.audio_download_notification: stopping this service's foreground state must not
     * remove AudioCacheService's download notification.
     */
    private static final int NOTIFICATION_ID = 5257531;

    /**
     * Set when the service is stopped: a save that has not begun yet is then reported CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A quiet notification on the "audio_cache" channel for a foreground cache service. The
     * channel is created when AudioCacheService has not made it yet.
     */
    static Notification buildForegroundNotification(Context context, int titleId) {
        // Notification channels exist only from Android O; on earlier versions the channel id
        // passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Created only when missing, so the settings of an existing channel are kept.
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }

        // IMPORTANCE_LOW on the channel and setOnlyAlertOnce keep the notification silent when
        // repeated saves post it again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super on every start, including starts whose intent is handled later,
        // because a service started with startForegroundService must call startForeground promptly
        // or the system raises an error.
        startForeground(NOTIFICATION_ID, buildForegroundNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Also removes the notification when the service ends while a save is still being handled.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        // Checked once before writing; a stop during the write does not interrupt it, and the save
        // is then reported normally.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // When no map is registered under the name, the result stays ERROR.
            result = BROADCAST_ERROR;

            if (map != null) {
                try {
                    map.write(getFileStreamPath(filename));
                    result = BROADCAST_SAVED;
                } catch (IOException e) {
                    // ERROR
                }
            }
        }

        // Foreground state ends after each intent, and the next start calls startForeground again.
        stopForeground(true);

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike AudioCacheLoader's replies, this one carries no merge flag.
        reply.putExtra(EXTRA_FILENAME, filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
