/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time. LOAD reads a stored playlist by filename and age, EXPAND builds a larger playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * Requests hand playlists to each other through the static current playlist. Every status change
 * is kept in a field and in shared preferences, which the static queries read from other
 * components. Outcomes go out as broadcasts, and CANCEL acts in onStartCommand on the main thread
 * by flagging the running loader or expander.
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

public class Audio269514_PlaylistManager extends IntentService {
    /**
     * Holds what the last successful LOAD or EXPAND, or a direct setCurrentPlaylist call, stored;
     * null until then, and being static it outlives any one service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it needs no service instance; UNKNOWN when no
     * STATUS key exists, while a stored name matching no PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences pref;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        if ((pref = contextWrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager", Context.MODE_PRIVATE)) != null) {
            if (pref.contains("STATUS")) {
                String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(status);        
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both this and isSavingOrExpanding true; an EXPAND request can end by saving
     * its result.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);    
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);    
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The system creates an IntentService through a no-argument constructor; the name given to
     * super names its worker thread.
     */
    public Audio269514_PlaylistManager() {
        super("Audio269514_PlaylistManager");
    }

    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The loader or saver of the request now running, replaced by each load and save so
     * onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist = null;

    /**
     * Carries the current status name, so receivers tell failed loads, saves, expansions and
     * cancellations apart; filename and id are added only when non-null, so a cancelled load of a
     * named file sends CANCELLED_LOADING plus that filename but no id.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load succeeded and the file is young enough, with status
     * FRESH; otherwise returns null with STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets
     * no status here and leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // Taken before the load, so reading time does not count toward the file's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // A stored playlist older than maxAge (when maxAge > 0) is not used
                    long elapsedTime = now - store.timestamp;
                    // A future timestamp gives a negative elapsed time and is treated as stale
                    // too. Example with the default maxAge 86400000: a file stamped 25 hours ago
                    // gives 90000000, which exceeds it, so STALE and null; maxAge 0 accepts any
                    // age.
                    if ((maxAge > 0L) && ((elapsedTime < 0L) || (elapsedTime > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!store.isCancelled()) {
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
    
    /**
     * A null playlist or a null or empty filename fails at once; otherwise a fresh PlaylistFile
     * writes the file, success announces PLAYLIST_SAVED with the filename, and an IOException ends
     * in ERROR_SAVING plus an ERROR broadcast like bad input.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so a broadcast sent right after carries the new status; commit writes
     * synchronously, so getStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not marked cancelled, so a write under way
        // continues; a pending or running load is. A pending or running expander is cancelled in
        // either case.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra the limit is 86400000 ms, one day.
                long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancelled load also returns null, so cancellation must be tested first to
                    // report CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled || 
                               ((store != null) && store.isCancelled()) || 
                               ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist gets
                        // the loaded playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // Each resource-id extra defaults to 0, which is not a valid resource id, so
                    // all four must be supplied for getStringArray to succeed.
                    int filenamesResID = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int artistsResID = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // Needs SAVE_AFTER_EXPANDING true and a filename other than empty; a null
                    // filename passes here and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so CANCEL can reach it while expand runs;
                            // description, creation time, author and image are copied from the
                            // current playlist onto it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filenamesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(artistsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.created = playlist.created;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the result, so an expansion stopped by CANCEL reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                        // after PLAYLIST_EXPANDED has gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist nothing can be expanded, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // A null current playlist makes savePlaylist set ERROR_SAVING and broadcast the
                // error.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            } 
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Work already running sees the cancel flags; requests already queued still run.
            }
        }
        return super.onStartCommand(intent, flags, startId);        
    }
}
