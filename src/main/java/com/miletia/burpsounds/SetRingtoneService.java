/*
 * Runs on IntentService's single worker thread, one intent at a time. onHandleIntent reads the
 * item, folder and type and calls setSound. setSound opens the bytes with openSound and copies
 * them into shared storage, through addToMediaStore on Android 10 and later or
 * addToPublicDirectory before it. It then points the type's default at the new entry. Any
 * IOException or RuntimeException along that path turns the reply into an ERROR broadcast instead
 * of RINGTONE_SET.
 */
package com.miletia.burpsounds;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies the sound (an
 * asset or a remote file) into the shared Ringtones, Notifications or Alarms folder as a media
 * store entry and sets that as the default of its type (a Settings.System value). Then broadcasts
 * (locally, category DEFAULT) RINGTONE_SET or ERROR; both carry the RINGTONE_TYPE. The activity
 * has checked the permissions and refused live streams.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The AudioItem to use, a parcelable.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.miletia.burpsounds.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist's folder in the APK's assets, where an ASSET item lies.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.miletia.burpsounds.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (the default), TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.miletia.burpsounds.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.miletia.burpsounds.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.miletia.burpsounds.SetRingtoneService.ERROR";

    /**
     * Applied separately to connecting and to each read of a remote sound, so a slow but steady
     * download can take longer than this in total.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Read before the try so that both the success and the error broadcast carry it; an intent
        // without the extra is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;

        // A missing AUDIO_ITEM extra makes setSound fail with a NullPointerException on its first
        // use of the item, which the catch below reports as ERROR like any other failure.
        try {
            setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);

            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
        }

        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);

        // Sent through LocalBroadcastManager, so only receivers registered with it inside this
        // process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directoryName = publicDirectoryName(type);
        String name = fileName(item);

        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name, e.g. "burp1.wav".
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // For the three known types exactly one of these flags is true; any other type sets none
        // of them, while publicDirectoryName files it under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Opened before the copy and closed in the finally below, on either storage path and also
        // when the copy throws.
        InputStream in = openSound(item, folder);
        Uri uri;

        try {
            // VERSION_CODES.Q is Android 10; the check keeps addToMediaStore, which uses Q-only
            // columns, from running on older releases.
            uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    addToMediaStore(in, name, directoryName, values) : addToPublicDirectory(in, name, directoryName, values);
        } finally {
            in.close();
        }

        // Reached only when the copy and the media store insert both succeeded, because any
        // earlier throw skips it.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset from the playlist's folder, anything else from its URL.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.url);
        }

        // A plain URLConnection, so any scheme that java.net.URL handles is accepted; a malformed
        // url throws MalformedURLException, an IOException.
        URLConnection connection = new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);

        return connection.getInputStream();
    }

    /**
     * From Android 10 apps add shared files through the media store only: it names the file
     * (in the folder that RELATIVE_PATH gives, e.g. "Ringtones/") and the sound is written
     * through the new entry, which stays pending, hidden from other apps, until it is complete.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri addToMediaStore(InputStream in, String name, String directoryName, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // Inserted into the primary external volume's audio table; the returned content URI is
        // what the default sound setting will point at.
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        // A null URI means the insert was refused; the IOException makes onHandleIntent broadcast
        // ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }

        OutputStream out = resolver.openOutputStream(uri);

        if (out == null) {
            throw new IOException("Could not write " + uri);
        }

        try {
            copy(in, out);
        } finally {
            out.close();
        }

        // Clearing first makes this update change only IS_PENDING, leaving the name, folder and
        // flags from the insert untouched.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);

        return uri;
    }

    /**
     * Before Android 10 the file is written into the shared folder and its path is handed to the
     * media store.
     */
    private Uri addToPublicDirectory(InputStream in, String name, String directoryName, ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);

        // Fails only when the folder neither exists nor can be created; an existing folder is
        // reused as is.
        if ((directory == null) || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("No " + directoryName + " folder on the shared storage");
        }

        // FileOutputStream truncates an existing file of the same name, so setting the same sound
        // twice overwrites it.
        File file = new File(directory, name);
        OutputStream out = new FileOutputStream(file);

        try {
            copy(in, out);
        } finally {
            out.close();
        }

        String path = file.getAbsolutePath();
        // Before Android 10 the media store learns of the file through its absolute DATA path,
        // e.g. ending in "Ringtones/burp1.wav".
        values.put(MediaStore.MediaColumns.DATA, path);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);

        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }

        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until end of stream; neither stream is closed here, because the
        // callers close them in their finally blocks.
        byte[] buffer = new byte[8192];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The url's last path segment, e.g. "burp1.wav" for the asset "burp1.wav" or the remote
     * "http://host/sounds/burp1.wav?x=1".
     */
    private static String fileName(AudioItem item) {
        // For a remote URL, Uri.parse drops the query and fragment. A URL with no path segment
        // yields null, which fails in mimeType with a NullPointerException and so ends as ERROR.
        return item.isAsset() ? item.url.substring(item.url.lastIndexOf('/') + 1) : Uri.parse(item.url).getLastPathSegment();
    }

    /**
     * By the file's extension; MP3 when it has none that is known (the media store then adds
     * ".mp3" to the name).
     */
    private static String mimeType(String fileName) {
        // lastIndexOf gives -1 for a name without a dot, so the whole name is looked up as an
        // extension; e.g. "burp" finds no type and gets audio/mpeg.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return (mimeType != null) ? mimeType : "audio/mpeg";
    }

    /**
     * Every type other than notification or alarm, unknown values included, is filed under
     * Ringtones.
     */
    private static String publicDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
