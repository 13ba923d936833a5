/*
 * Downloads remote tracks into a cache folder on one background thread and keeps a per-track
 * record (downloaded flag, state, playback position) in a JSON index file under the app's files
 * folder. A screen calls selectCache first; until then changes stay in memory. download queues
 * fetch on the executor, and fetch writes to a ".part" file and renames it into place only on
 * success. Its outcome goes back to the main thread through mainHandler, which updates the record,
 * saves the index and broadcasts. cancelDownload and fetch share cancelRequests across the two
 * threads.
 */
package com.velvavo.lgusndapplroffln;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads remote tracks into the app's cache folder, one at a time, and keeps their CacheItem
 * records in the index file a screen selects (AudioNNN_cache.dat, in the app's files folder).
 * The screens bind to it (ServiceBinder) or start it with the DOWNLOAD and DELETE actions. Progress,
 * completion and failure of a download are broadcast; a download asked to play starts AudioService
 * on the track once its file is in place.
 */
public class AudioCacheService extends Service {

    private static final String ACTION_DOWNLOAD = "com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.velvavo.lgusndapplroffln.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.velvavo.lgusndapplroffln.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.velvavo.lgusndapplroffln.extra.AUTOPLAY";

    static final String BROADCAST_PROGRESS = "com.velvavo.lgusndapplroffln.AudioCache.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.velvavo.lgusndapplroffln.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.AudioCache.broadcast.ERROR";
    // Percent downloaded, in PROGRESS broadcasts
    static final String EXTRA_PROGRESS = "com.velvavo.lgusndapplroffln.extra.PROGRESS";
    static final String EXTRA_ERROR_MESSAGE = "com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE";

    private static final String CACHE_FOLDER = "audio";
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    private final ServiceBinder binder = new ServiceBinder(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so downloads run one after another in the order they were queued.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read on the download thread, hence the synchronized set;
     * fetch removes a request once it acts on it.
     */
    private final Set<String> cancelRequests = Collections.synchronizedSet(new HashSet<String>());

    // The records of the selected index, by track uri
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Null until selectCache is first called, which makes save a no-op.
     */
    private String cacheFileName;

    // Where the cached copy of a track is kept, whether or not it has been downloaded
    static File getCacheFile(final Context context, final String uri) {
        String extension = "";
        final String path = (uri != null) ? uriPath(uri) : "";
        final int dot = path.lastIndexOf('.');
        // An extension is kept only if the dot lies in the last path segment and, with the dot,
        // has at most five characters: "/a/song.mp3" gives ".mp3", while "/a/file.backup" (seven
        // characters) and "/v1.2/track" (dot before the last slash) give none.
        if ((dot != -1) && (dot > path.lastIndexOf('/')) && (path.length() - dot <= 5)) {
            extension = path.substring(dot);
        }
        return new File(new File(context.getCacheDir(), CACHE_FOLDER), hash(uri) + extension);
    }

    private static String uriPath(final String uri) {
        final String path = android.net.Uri.parse(uri).getPath();
        return (path != null) ? path : "";
    }

    private static String hash(final String uri) {
        try {
            // String.valueOf turns a null uri into "null", so a null uri still gets a stable name.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(uri).getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest) {
                // Masking with 0xff keeps negative bytes as two hex digits, giving 40 characters
                // for SHA-1.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Falls back to the shorter String.hashCode in hex if SHA-1 or UTF-8 is unavailable.
            return Integer.toHexString(String.valueOf(uri).hashCode());
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_DOWNLOAD.equals(action)) {
            // Started downloads never replace a file that is already cached.
            download(intent.getStringExtra(EXTRA_FROM_URI), false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        } else if (ACTION_DELETE.equals(action)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts a running fetch and drops any queued ones.
        downloader.shutdownNow();
        super.onDestroy();
    }

    // Makes the named index file the one the records are read from and saved to
    public synchronized void selectCache(final String fileName) {
        // Selecting the current index again keeps the in-memory records instead of rereading the
        // file.
        if (fileName.equals(cacheFileName)) {
            return;
        }
        cacheFileName = fileName;
        items.clear();
        final File file = new File(getFilesDir(), fileName);
        if (file.exists()) {
            try {
                final JSONArray array = new JSONArray(readText(file));
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    final CacheItem item = new CacheItem(object.getString("uri"));
                    item.downloaded = object.optBoolean("downloaded");
                    // A state name that is not a CacheState makes valueOf throw
                    // IllegalArgumentException, which empties the whole index below.
                    item.state = CacheItem.CacheState.valueOf(object.optString("state", CacheItem.CacheState.STOPPED.name()));
                    item.progress = object.optInt("progress");
                    items.put(item.uri, item);
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // An unreadable index starts empty
                items.clear();
            }
        }
    }

    public synchronized boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(final String uri) {
        return items.get(uri);
    }

    public String getPath(final String uri) {
        return getCacheFile(this, uri).getPath();
    }

    public synchronized void setDownloaded(final String uri, final boolean downloaded) {
        obtainItem(uri).downloaded = downloaded;
        save();
    }

    public synchronized void setStatus(final String uri, final CacheItem.CacheState state) {
        obtainItem(uri).state = state;
        save();
    }

    // The saved playback position of the track, in milliseconds
    public synchronized void setProgress(final String uri, final int progress) {
        obtainItem(uri).progress = progress;
        save();
    }

    /**
     * Queues a download of the track. A track already on disk is not fetched again unless replace
     * is set; with autoPlay it is played once its file is in place.
     */
    public synchronized void download(final String uri, final boolean replace, final boolean autoPlay) {
        if (uri == null) {
            return;
        }
        final CacheItem item = obtainItem(uri);
        final File file = getCacheFile(this, uri);
        // All three must hold to skip the fetch, so a record marked downloaded whose file has gone
        // is fetched again.
        if (!replace && item.downloaded && file.exists()) {
            if (autoPlay) {
                playTrack(uri);
            }
            return;
        }
        // Clears a cancel left over from an earlier request, which would otherwise stop this new
        // fetch at its first check.
        cancelRequests.remove(uri);
        // The state stays QUEUED while the download runs and until finish sets STOPPED, which is
        // why cancelDownload can stop a running download too.
        item.state = CacheItem.CacheState.QUEUED;
        save();
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                fetch(uri, file, autoPlay);
            }
        });
    }

    // A queued or running download of the track stops
    public synchronized void cancelDownload(final String uri) {
        final CacheItem item = items.get(uri);
        // Tracks that are not queued or running are left alone, so a stray cancel never lands in
        // cancelRequests.
        if ((item != null) && (item.state == CacheItem.CacheState.QUEUED)) {
            cancelRequests.add(uri);
            item.state = CacheItem.CacheState.STOPPED;
            save();
        }
    }

    // Removes the downloaded file of the track and its record
    public synchronized void deleteCachedFile(final String uri) {
        if (uri == null) {
            return;
        }
        // Stops any queued or running fetch before the file and record are removed.
        cancelDownload(uri);
        getCacheFile(this, uri).delete();
        items.remove(uri);
        save();
    }

    private CacheItem obtainItem(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    // Runs on the download thread
    private void fetch(final String uri, final File file, final boolean autoPlay) {
        // A download cancelled while still queued ends here without connecting.
        if (cancelRequests.remove(uri)) {
            return;
        }
        // Data goes to a ".part" file first, so the cache file exists only once complete, and the
        // exists() checks here and in AudioService never see a partial file.
        final File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Creates the audio folder under the cache folder on first use.
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            // -1 when the server sends no length; then no progress is broadcast.
            final long length = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[8192];
                long total = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect after the current read
                    // returns.
                    if (cancelRequests.remove(uri)) {
                        throw new DownloadCancelled();
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    if (length > 0) {
                        // Multiplying the long total first avoids int overflow and rounds down:
                        // 8192 of 1,000,000 bytes gives 0, and 500,000 gives 50.
                        final int percent = (int) (total * 100 / length);
                        // Broadcasting only on a change limits a download to at most 101 progress
                        // broadcasts.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            sendBroadcast(newBroadcast(BROADCAST_PROGRESS, uri).putExtra(EXTRA_PROGRESS, percent));
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename goes to the error path below, which deletes the ".part" file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Can't write " + file);
            }
            // Records are changed and saved on the main thread; finish is synchronized like the
            // public methods.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(uri, true);
                    sendBroadcast(newBroadcast(BROADCAST_DOWNLOADED, uri));
                    if (autoPlay) {
                        playTrack(uri);
                    }
                }
            });
        } catch (final DownloadCancelled e) {
            partFile.delete();
        } catch (final IOException | RuntimeException e) {
            partFile.delete();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(uri, false);
                    // A null exception message is sent as the text "null".
                    sendBroadcast(newBroadcast(BROADCAST_ERROR, uri).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Any end other than a cancel comes here; a failure also clears the downloaded flag.
     */
    private synchronized void finish(final String uri, final boolean downloaded) {
        final CacheItem item = obtainItem(uri);
        item.downloaded = downloaded;
        item.state = CacheItem.CacheState.STOPPED;
        save();
    }

    private void playTrack(final String uri) {
        final Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_FROM_URI, uri);
        startService(intent);
    }

    // Writes the records to the selected index file; without a selected index they stay in memory
    private void save() {
        if (cacheFileName == null) {
            return;
        }
        try {
            final JSONArray array = new JSONArray();
            for (final CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            // The whole index is rewritten on each change, in the insertion order that
            // LinkedHashMap keeps.
            final OutputStream out = new FileOutputStream(new File(getFilesDir(), cacheFileName));
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            // The records stay in memory; the next change tries again
        }
    }

    private static String readText(final File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length; the loop stops at end of stream, so a
            // shorter read still decodes only the bytes read.
            final byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int count;
            while ((offset < bytes.length) && ((count = in.read(bytes, offset, bytes.length - offset)) != -1)) {
                offset += count;
            }
            return new String(bytes, 0, offset, "UTF-8");
        } finally {
            in.close();
        }
    }

    private Intent newBroadcast(final String action, final String uri) {
        // setPackage limits the broadcast to this app's own receivers.
        return new Intent(action).setPackage(getPackageName()).putExtra(EXTRA_FROM_URI, uri);
    }

    // Thrown on the download thread when cancelDownload stops a download
    private static final class DownloadCancelled extends IOException {
    }
}
