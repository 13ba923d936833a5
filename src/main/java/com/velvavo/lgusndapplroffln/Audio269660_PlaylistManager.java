/*
 * Loads, expands and saves one process-wide Playlist on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a broadcast. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE: LOAD stores what it reads in the static currentPlaylist, EXPAND builds a
 * new playlist from that one using string-array resources and can then save it, and SAVE writes it
 * out. CANCEL is acted on in onStartCommand, which sets a flag and cancels the cached loader and
 * expander that the worker code checks after its work. Every status change goes through setStatus,
 * which also writes it to shared preferences so the static readers can query it from other
 * components.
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

public class Audio269660_PlaylistManager
        extends IntentService {

    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it, while EXPAND, SAVE
     * and the static accessors read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Cached PlaylistFile loader object.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Cached PlaylistExpander object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether or not a cancellation has been requested.
     */
    private volatile boolean cancelled;

    /**
     * Current status of this service.
     */
    private volatile PlaylistStatus status;

    /**
     * The name given to super names the worker thread; status starts as UNKNOWN in memory only,
     * and preferences keep whatever was last written until setStatus runs.
     */
    public Audio269660_PlaylistManager() {
        super("Audio269660_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio269660_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename, which may be null; success sets SAVED and sends
     * PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the shared loader field lets onStartCommand reach it, while
            // onDestroy skips it because status is then SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError and onDestroy, and commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns; this blocks the calling thread, which is the
     * worker thread for onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status name, so callers set the status first; receivers use it to
     * tell, for example, CANCELLED_LOADING from ERROR_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    // <editor-fold defaultstate="collapsed" desc="Service status methods">

    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if
        // the stored string matches no PlaylistStatus constant.
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }

    /**
     * EXPANDING satisfies both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    // </editor-fold>

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running when status is SAVING, so a write in progress
        // is not marked cancelled; otherwise a pending or running load is cancelled by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so a CANCEL only reaches running work through onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a value of zero or less turns off the
                // staleness test in loadPlaylist.
                final long maxAgeMs = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // The result is reported only when no cancellation came from the flag, the
                    // loader or the expander; the flag is never reset, so after one CANCEL every
                    // later LOAD on this instance ends in CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // A null playlist here carries the status loadPlaylist left behind,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers learn why.
                            Intent i = new Intent();
                            i.setAction("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported without trying a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it
                // reports ERROR_EXPANDING with no id.
                final Playlist original = currentPlaylist;
                Playlist playlist = null;
                if (original != null) {
                    final String title = original.id;
                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an unknown id, including the default
                    // 0.
                    final int filesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving, but a null one passes this test; with
                    // the flag set, savePlaylist then receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The flag is read once before expanding; after that, cancellation is seen
                    // only through the expander's own state.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it part-way; it takes the
                            // original id and title, and the remaining metadata is copied below.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                final String[] fileUrls = res.getStringArray(filesId);
                                final String[] fileLabels = res.getStringArray(titlesId);
                                final String[] fileDescriptions = res.getStringArray(descriptionsId);
                                final String[] fileTypes =
                                        res.getStringArray(trackTypesId);
                                expander.description = original.description;
                                expander.category = original.category;
                                expander.author = original.author;
                                expander.copyright = original.copyright;
                                playlist = expander.expand(fileUrls,
                                        fileLabels, fileDescriptions, fileTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so currentPlaylist keeps the
                    // original.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, title);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, title);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
        // job is still on the worker; super still queues the intent, where onHandleIntent ignores
        // it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so load time is not counted in the age. For
                // example, a file stamped 1000 ms earlier is fresh under the 86400000 ms default,
                // while a stamp in the future gives a negative age and counts as stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        // A stale file is not read, so LOAD broadcasts PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
