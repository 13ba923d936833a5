/*
 * Handles one request per intent on the IntentService worker thread. It checks the item, rejects
 * live streams and unmounted storage, and only then copies the sound. The source is an asset, then
 * the AudioCacheService cache file, then an HTTP download. The copy is registered in the media
 * store, replacing any row with the same path, before it becomes the default. Every failure along
 * the way ends in a single ERROR broadcast rather than an exception.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the matching
 * folder of the external storage, adds it to the media store and makes the new entry the default
 * through RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR with its reason in
 * ERROR_MESSAGE. The screens ask for the storage and write-settings permissions before they start it.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {

    /**
     * Extra and broadcast names carry the full class prefix so they cannot clash with other
     * components' extras.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE";

    /**
     * Milliseconds, used for both the connect and the read timeout, so each step waits at most 15
     * s.
     */
    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // An IntentService can be handed a null intent; there is then nothing to do.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone. typeName feeds only the error messages.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String typeName = getString(typeNameId(type));

        // The checks run in this order, so a missing item is reported before the live-stream and
        // storage checks are made.
        if ((item == null) || (item.uri == null) || (item.uri.length() == 0)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            try {
                final File soundFile = copyToStorage(item, folder, type);
                final Uri soundUri = addToMediaStore(soundFile, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).setPackage(getPackageName()));
            } catch (IOException | RuntimeException e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing inside the error path.
                sendError(String.valueOf(e.getMessage()));
            }
        }
    }

    // Copies the track into the storage folder for its sound type and returns the copy
    private File copyToStorage(final AudioItem item, final String folder, final int type) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // Creates the folder only when it is missing; if it still is not a directory afterwards,
        // the copy stops with an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "sound";
        }
        final File soundFile = new File(directory, name);

        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // Asset paths are relative to the playlist folder when one is given, e.g. folder
            // "tones" and uri "x.mp3" open "tones/x.mp3".
            if (item.isAsset()) {
                in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
            } else {
                final File cached = AudioCacheService.getCacheFile(this, item.uri);
                // A track already in the cache is read from disk and not downloaded again.
                if (cached.exists()) {
                    in = new FileInputStream(cached);
                } else {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // Any status other than 200 fails, e.g. a 404 gives "HTTP 404 " followed by
                    // the server's message.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                    in = connection.getInputStream();
                }
            }
            // The output is closed in its own finally, and the input and connection in the outer
            // one, so all three are released even when the copy fails partway.
            final OutputStream out = new FileOutputStream(soundFile);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return soundFile;
    }

    // Adds the copy to the media store as a sound of the type, replacing an entry for the same file
    private Uri addToMediaStore(final File soundFile, final AudioItem item, final int type) throws IOException {
        final String path = soundFile.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same DATA path first stops a second set of the same file from
        // leaving two entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : soundFile.getName());
        values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
        // The MIME type is guessed from the extension. A name without a known one, such as
        // "sound", is stored as audio/mpeg.
        final String mimeType = URLConnection.guessContentTypeFromName(soundFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Only the flag that matches the requested type is set to true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri soundUri = getContentResolver().insert(contentUri, values);
        // A null insert result is turned into an IOException so it reaches the ERROR broadcast.
        if (soundUri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return soundUri;
    }

    /**
     * Any type other than notification or alarm is stored under the ringtones folder.
     */
    private static String directoryFor(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Uses the same fallback as directoryFor, so unknown types are named as a ringtone.
     */
    private static int typeNameId(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private void sendError(final String message) {
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(BROADCAST_ERROR).setPackage(getPackageName()).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
