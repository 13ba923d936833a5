/*
 * Loads, expands and saves a playlist in the background, one request at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. Progress is kept as a
 * PlaylistStatus in a volatile field and also in private SharedPreferences under the key "STATUS",
 * so other components can poll it through readStatus, isSaving, isLoading and isExpanding. A
 * successful load or expansion is stored in a static field that callers share through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND uses that playlist as its template and SAVE
 * writes it, so both depend on an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the request and cancels the reader or expander
 * the worker thread is using.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio269510_PlaylistManager extends IntentService {
    
    /**
     * Mirrors the last value passed to writeStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to say why a request ended, and onDestroy reads it from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and volatile so a CANCEL on the main thread reaches the
     * same object the worker thread is using.
     */
    private volatile Playlist.PlaylistFile reader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand. It is checked after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process and can be read directly
     * by other classes.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static @Nullable Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the same preferences file and key that writeStatus writes, and returns UNKNOWN when
     * nothing has been stored yet. Enum valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    static @NonNull PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Replaces the shared playlist that EXPAND uses as its template and SAVE writes.
     */
    static void setCurrentPlaylist(final Playlist list) {
        currentPlaylist = list;
    }
    
    /**
     * The name passed to super names the worker thread.
     */
    public Audio269510_PlaylistManager() {
        super("Audio269510_PlaylistManager");
    }
    
    /**
     * Returns a playlist only when the reader finished without being cancelled or failing and the
     * file's timestamp is recent enough. In every other case it returns null and leaves a status
     * explaining why.
     */
    private @Nullable Playlist loadPlaylist(@Nullable String filename, long max_age_millis) {
        Playlist playlist = null;
        reader = new Playlist.PlaylistFile();
        if (reader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                reader.load(this, filename);
                if (!reader.isCancelled() && !reader.hasFailed()) {
                    final long age = now - reader.timestamp;
                    // Example with the default one-day limit of 86400000: a file stamped 2 hours
                    // ago has an age of 7200000, which is within the limit, so it is FRESH. A file
                    // stamped 30 hours ago is STALE, and a timestamp in the future gives a
                    // negative age, which is also STALE. A max_age_millis of zero or less turns
                    // the age check off.
                    if (max_age_millis <= 0 || (age >= 0 && age <= max_age_millis)) {
                        playlist = reader.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (reader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. On success the early return skips that error path, and an IOException falls
     * through to it.
     */
    private void savePlaylist(@Nullable Playlist p, @Nullable String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing reader with the writer means a CANCEL during a save targets this object.
            // onDestroy leaves it alone while the status is SAVING.
            reader = new Playlist.PlaylistFile(p);
            if (reader == null) {
                return;
            }
            try {
                reader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(resultIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Callers write their failure status first, so the STATUS extra carries the reason for this
     * failure. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlist_id) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(resultIntent);
    }
    
    /**
     * commit() writes synchronously, so readStatus in any component sees the new value once this
     * returns. The cost is that the worker thread waits on the disk write.
     */
    private void writeStatus(@NonNull PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXPANDING counts as saving here, and also counts as loading in isLoading.
     */
    static boolean isSaving(ContextWrapper w) {
        final PlaylistStatus status = Audio269510_PlaylistManager.readStatus(w);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper w) {
        final PlaylistStatus status = Audio269510_PlaylistManager.readStatus(w);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        
    }
    
    /**
     * True only while an expansion is running. An expansion that goes on to save switches the
     * status to SAVING.
     */
    static boolean isExpanding(ContextWrapper w) {
        final PlaylistStatus status = Audio269510_PlaylistManager.readStatus(w);
        return status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * While not saving, this cancels a reader that is running or pending, and cancels the expander
     * if it is running or done, before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (reader != null && (reader.isRunning() || reader.isPending())) {
                reader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.LOAD".equals(action)) {
                // --------------------
                // LOAD PLAYLIST CONTENT
                // --------------------
                
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // If the intent does not set a maximum age, it defaults to 86400000 ms, which is
                // one day.
                long max_age_millis = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_millis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a CANCEL is still discarded. Because expander is kept from an
                    // earlier EXPAND, a cancelled expansion also turns this load into
                    // CANCELLED_LOADING.
                    if (cancelled || 
                        (reader != null && reader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.EXPAND".equals(action)) {
                // -----------------------
                // EXPAND PLAYLIST CONTENT
                // -----------------------
                
                writeStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static field, so a concurrent setCurrentPlaylist
                // cannot swap the template partway through the expansion.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    final String template_id = template.id;
                    // Each resource id defaults to 0. Since 0 names no resource, getStringArray
                    // throws when an id is missing.
                    int files_resId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_resId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_resId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_resId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save_after_expanding = false;
                    String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test and reads the save flag, and
                    // savePlaylist then rejects it with ERROR_SAVING. An empty filename never
                    // saves.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist p = null;
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from the template's id and title, and the
                            // lines below copy the template's kind, description, extension and
                            // mode, so the expanded playlist keeps the template's identity.
                            expander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(files_resId);
                                final String[] titles = resources.getStringArray(titles_resId);
                                final String[] descriptions = resources.getStringArray(descriptions_resId);
                                final String[] typeNames = resources.getStringArray(track_types_resId);
                                expander.kind = template.kind;
                                expander.description = template.description;
                                expander.extension = template.extension;
                                expander.mode = template.mode;
                                // The four resource arrays are passed together as the track data,
                                // and build() produces the new playlist.
                                p = expander.expand(files, titles, descriptions, typeNames).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled partway
                    // through is never published.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template_id);
                    } else if (p != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as the shared playlist,
                            // and it is also what savePlaylist writes below.
                            currentPlaylist = p;
                            resultIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(resultIntent);
                        }
                        // savePlaylist overwrites EXPANDED with SAVING, then with SAVED or
                        // ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, template_id);
                    }
                } else {
                    // Reached when no current playlist exists to use as a template.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.SAVE".equals(action)) {
                // ---------------------
                // SAVE CURRENT PLAYLIST
                // ---------------------
                writeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist. If none exists, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
	}

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts on the request in
     * progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (reader != null) reader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
