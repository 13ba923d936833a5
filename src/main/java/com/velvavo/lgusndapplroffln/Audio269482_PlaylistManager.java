/*
 * Background service that loads, expands and saves a playlist in response to LOAD, EXPAND, SAVE
 * and CANCEL intents, keeping the working playlist in the static currentPlaylist that other
 * components read and set. LOAD reads a stored playlist file and checks its age. EXPAND builds a
 * fuller playlist from the current one plus four string-array resources and can save the result,
 * and SAVE writes the current playlist to a named file. Each step writes its PlaylistStatus to
 * shared preferences, so the static isLoading, isExpanding and isSaving checks work from any
 * context, and outcomes are reported by broadcasts. CANCEL is acted on in onStartCommand, which
 * flags the running loader or expander, while onDestroy cancels a running expansion and, unless a
 * save is under way, an active loader.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269482_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and callers through the static accessors; LOAD and a
     * successful EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader or saver of the current step, held in a field so onStartCommand and onDestroy on
     * the main thread can mark it cancelled while onHandleIntent runs on the worker thread;
     * volatile makes the new reference visible across those threads.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * The expander of the current EXPAND step, volatile for the same reason as store so a cancel
     * from the main thread reaches it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and checked by onHandleIntent after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and onDestroy read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio269482_PlaylistManager() {
        super("Audio269482_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it needs no running service; returns UNKNOWN
     * when nothing has been stored. valueOf maps the stored name back to the enum and would throw
     * IllegalArgumentException on a string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
     * with the reason left in the status, except a cancelled load, which leaves the status for the
     * caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        store = new Playlist.PlaylistFile();

        if (store != null) {
            try {
                // The time is taken before loading, so the age below is measured from when the
                // load began.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled()
                        || store.hasFailed()) {
                    // loading was cancelled or failed
                    if (!store.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - store.timestamp;
                // A maxAgeMillis of zero or less turns the age check off. With the default of
                // 86,400,000 ms, a file stamped 90,000,000 ms earlier gives age 90,000,000 >
                // 86,400,000, so the status is STALE and null is returned; a negative age, from a
                // timestamp later than now, is treated as stale too.
                if ((age < 0 || age > maxAgeMillis)
                        && maxAgeMillis > 0) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Unexpected I/O error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
     * error; a null playlist or a null or empty filename fails before any file is touched.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the new store is assigned, and onDestroy leaves the store alone
        // while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(p);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(
                    "com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(intent);

        } catch (IOException e) {
            // Unexpected I/O error.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the enum name under STATUS with commit(), which writes
     * synchronously, so readStatus called right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(
                "com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status name, so callers set the failing
     * status first; the filename and playlistId extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS",
                        status.name());
        if (filename != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These status checks read the persisted value through readStatus rather than the field, so
     * they need no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        if (s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        if (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        if (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a LOAD, EXPAND or SAVE
     * finishes before the next queued intent starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.LOAD".equals(
                action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
            // Defaults to 24*60*60*1000 = 86,400,000 ms, one day, when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(
                    "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            if (filename != null
                    && !"".equals(filename)) {
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel sources wins over the load result, so a playlist read
                // just before a CANCEL is dropped rather than made current.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        final Intent i = new Intent();
                        i.setAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before the
                        // broadcast is sent, so receivers can fetch it with getCurrentPlaylist.
                        currentPlaylist = p;
                        i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(i);
                    }
                } else {
                    // Reached with a null playlist and no cancel, so the status left by
                    // loadPlaylist, such as NOT_FOUND or STALE, is passed on as the reason.
                    final Intent i = new Intent();
                    i.setAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS",
                            status.name());
                    i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(i);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.EXPAND".equals(
                action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist held from an earlier LOAD or setCurrentPlaylist;
            // without one it ends with ERROR_EXPANDING and an error broadcast with no id.
            Playlist p = currentPlaylist;
            if (p != null) {
                // The id is kept before p is replaced by the expanded result or null, so the error
                // broadcasts below still name the source playlist.
                String playlistId = p.id;
                // The four resource ids default to 0 and are later passed to
                // Resources.getStringArray, which throws Resources.NotFoundException for an id
                // that names no string array, so callers must supply all four.
                final int filesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int namesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int typesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                final boolean save;
                // An empty filename turns saving off; a null filename still reads the extra, and
                // if that asks to save, savePlaylist then fails with ERROR_SAVING.
                if ("".equals(filename)) {
                    save = false;
                } else {
                    save = intent.getBooleanExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // A CANCEL that arrived before expansion starts ends the step here without
                // building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is given the source playlist's id, title, description,
                        // genre, author and comment before it expands with the four resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(namesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(typesId);
                            expander.description = p.description;
                            expander.genre = p.genre;
                            expander.author = p.author;
                            expander.comment = p.comment;
                            p = expander.expand(files, titles, descriptions, types).build();
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                }
                // A cancel during expansion is checked before the result, so a playlist built
                // after a cancel is discarded.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (p != null) {
                        final Intent i = new Intent();
                        i.setAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before any save, and a
                        // save then moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        currentPlaylist = p;
                        i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
                                p.id);
                        sendBroadcast(i);
                    }
                    if (save) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.SAVE".equals(
                action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is currently shared; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(this.currentPlaylist, filename);
        } else if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.CANCEL".equals(
                action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * CANCEL is caught here on the main thread because onHandleIntent would only see it after the
     * running work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag covers steps not yet started, while marking the store and expander reaches
            // work already running.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
        }
        // Calling super still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
