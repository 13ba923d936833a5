/*
 * Tests SetRingtoneService by running its onHandleIntent directly on the test thread and reading
 * back the last broadcast it sent. A ContentProvider registered under the media store authority
 * records the last row inserted and gives it id 7, so the test can check the file, columns and URI
 * the service wrote. Each test begins with mounted external storage and no recorded row. The
 * success case follows an asset from copy to media store row to default ringtone. The failure
 * cases check the error action and the exact message for a live stream and for unmounted storage.
 */
package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

// SetRingtoneService: an asset set as the ringtone through the media store; a live stream and missing storage refused
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    // Stand-in for the system media store: keeps the rows it is given
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance; setUp clears it so a row from
         * an earlier test can't pass a check.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            inserted = values;
            // Every insert gets id 7, which the test later expects at the end of the default
            // ringtone URI.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(final Uri uri) {
            // Answers with the MIME type of the last inserted row, or null when nothing has been
            // inserted yet.
            return (inserted != null) ? inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
            return null;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        MediaStoreProvider.inserted = null;
        // Registered under MediaStore.AUTHORITY, so the service's content resolver calls on media
        // store URIs reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Storage starts mounted; the refusal test unmounts it to reach the no-storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // Starts the service as the screens do and returns its last broadcast
    private Intent setAsSound(final AudioItem item, final int type) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
        // The folder extra is present but null.
        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
        // The service is created first, so its context is attached, then onHandleIntent runs
        // synchronously; its broadcasts are recorded by the shadow application by the time it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The final broadcast is taken as the service's result, either RINGTONE_SET or ERROR.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void setsAnAssetAsTheDefaultRingtone() {
        final Intent result = setAsSound(new AudioItem("Tone A", "", "Audio269470/tone_a.wav", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET", result.getAction());

        // The DATA column holds the path of the copied file, which must exist after the call.
        final File copy = new File(MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(copy.isFile());
        // The copy goes into a folder named like Environment.DIRECTORY_RINGTONES.
        assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
        assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals("Tone A", MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.TITLE));

        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
        // Expected URI: the media store content URI for the copy's path, with the id 7 the
        // provider returned, appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 7), ringtone);
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        // The item is marked STREAM; the message names the notification sound because the type is
        // TYPE_NOTIFICATION.
        Intent result = setAsSound(new AudioItem("Radio", "", "http://127.0.0.1:9/live", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR", result.getAction());
        assertEquals("A live stream can't be set as the notification sound",
                result.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE"));

        // Unmounted storage with an asset and TYPE_ALARM must give the alarm sound's no-storage
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        result = setAsSound(new AudioItem("Tone A", "", "Audio269470/tone_a.wav", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM);
        assertEquals("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR", result.getAction());
        assertEquals("Unable to set the alarm sound: no external storage",
                result.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE"));
    }
}
