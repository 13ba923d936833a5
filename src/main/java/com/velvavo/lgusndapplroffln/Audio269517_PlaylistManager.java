/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome by
 * broadcast, and writes a status name to shared preferences. LOAD reads a playlist file, rejects
 * it when it is older than a maximum age, and on success puts it in the static currentPlaylist.
 * EXPAND builds a new playlist from the current one plus four string-array resources and may then
 * save it; SAVE writes currentPlaylist to a file. Broadcasts carry only a filename or playlist ID,
 * so receivers fetch the playlist through getCurrentPlaylist(). CANCEL is handled in
 * onStartCommand before it is queued, so it can stop work the worker thread is already doing.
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

public class Audio269517_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced by a successful LOAD or EXPAND,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, which onDestroy and broadcasts read; other classes read
     * the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, change these objects
     * while the worker thread uses them; each load, save or expansion replaces the previous one.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance sees
     * it as cancelled.
     */
    private volatile boolean cancelled;

    public Audio269517_PlaylistManager() {
        super("Audio269517_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is not too old;
     * otherwise returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
     * LOADING when the loader was cancelled. The loader is stored in the field before loading so
     * that CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long expiryMillis) {
        playlistLoader = new Playlist.PlaylistFile();

        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or failed, nothing to return
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A timestamp later than now gives a negative age.
                    long age = now - playlistLoader.timestamp;

                    // With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier
                    // has an age of 90,000,000 and is STALE. A negative age is also stale, and an
                    // expiryMillis of zero or less turns the check off.
                    if (expiryMillis > 0L && (age < 0L || age > expiryMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is parsed; a STALE result returns null, so the caller
                        // broadcasts PLAYLIST_NOT_LOADED with that status.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is subclass of IOException
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers see it without a service instance; the
     * result is UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = prefs.contains("STATUS") ?
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                    : PlaylistStatus.UNKNOWN.name();
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    /**
     * Sets the playlist that SAVE writes and that EXPAND builds from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. It sends an ERROR
     * broadcast with ERROR_SAVING instead when the playlist is null, the filename is null or
     * empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            // treating filename error as a save error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that CANCEL can set its state; onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // The status and broadcast follow save() only when it returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here. commit() writes synchronously, so a readStatus call
     * made right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so setStatus must run before this call for
     * receivers to see the reason; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String parentPlaylistId) {
        Intent brdcIntent = new Intent();
        brdcIntent.setAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.ERROR");
        brdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdcIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            brdcIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (parentPlaylistId != null) {
            brdcIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", parentPlaylistId);
        }
        sendBroadcast(brdcIntent);
    }

    /**
     * These three helpers test the persisted status, which setStatus writes at the start of each
     * LOAD, EXPAND or SAVE intent.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // abort an unfinished load, but let a running save finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        // an unfinished expansion is always cancelled
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap. A CANCEL reaches here only after the work queued ahead of it, when
        // onStartCommand has already acted on it.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before any check, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

                // magic number 1000 * 60 * 60 * 24 == milliseconds per day
                long expiryMillis = intent.getLongExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // An absent or empty filename fails at once, and the ERROR broadcast carries the
                // filename only if it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, expiryMillis);

                    // Any of three marks counts: the flag set by CANCEL, the loader's state, or an
                    // expander left cancelled by an earlier EXPAND on this instance. A cancelled
                    // load reports CANCELLED_LOADING even when a playlist was returned.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // the playlist itself is kept in currentPlaylist, only the filename is sent
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND, ERROR_LOADING or a null playlist; the
                            // status extra tells receivers which one.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }

            } else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.EXPAND".equals(action)) {
                // Set first, so isExpanding and isLoadingOrExpanding report it for the whole
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist expandablePlaylist = currentPlaylist;
                String playlistId = null;

                if (expandablePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // no filename or playlist ID in intent
                    broadcastError(null, null);
                } else {
                    playlistId = expandablePlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int originalFilesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int originalTitlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int originalDescriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int originalTrackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // An absent filename is null, which passes the empty-string test, so doSave
                    // can be true without a filename; savePlaylist then reports ERROR_SAVING.
                    boolean doSave = (!"".equals(filename)) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // Checked only once, before expansion starts; a CANCEL that arrives later is
                    // seen through playlistExpander.isCancelled() below.
                    if (cancelled) {
                        // don't bother expanding if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // no filename in intent
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    } else if (expandablePlaylist != null) {

                        Resources r = getResources();
                        String[] originalFiles;
                        String[] originalTitles;
                        String[] originalDescriptions;
                        String[] originalTrackTypes;

                        if (r != null) {
                            // Stored in the field before expanding, so CANCEL and onDestroy can
                            // call cancel() on it while expand() runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    expandablePlaylist.id, expandablePlaylist.title);
                            if (playlistExpander != null) {
                                originalFiles = r.getStringArray(originalFilesResId);
                                originalTitles = r.getStringArray(originalTitlesResId);
                                originalDescriptions = r.getStringArray(originalDescriptionsResId);
                                originalTrackTypes = r.getStringArray(originalTrackTypesResId);

                                // The remaining metadata is copied from the source playlist, since
                                // only the id and title go to the constructor.
                                playlistExpander.description = expandablePlaylist.description;
                                playlistExpander.author = expandablePlaylist.author;
                                playlistExpander.category = expandablePlaylist.category;
                                playlistExpander.language = expandablePlaylist.language;

                                expandedPlaylist =
                                        playlistExpander.expand(originalFiles, originalTitles,
                                                originalDescriptions, originalTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled expansion takes precedence over its result, so currentPlaylist
                    // stays unchanged and no save is attempted.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // don't touch actual playlist state or attempt any save
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // no filename in intent
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the playlist itself is kept in currentPlaylist, only its ID is sent
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving comes after the EXPANDED broadcast; the status then moves to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when expansion returned null or getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // no filename in intent
                        broadcastError(null, playlistId);
                    }
                }

            } else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.SAVE".equals(action)) {
                // Persisted before the filename is checked; savePlaylist then replaces it with
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

                // Saves whatever the last LOAD, EXPAND or setCurrentPlaylist left in the static
                // field; a null playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so CANCEL can
        // act while the worker thread is still busy.
        if (intent != null) {
            if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                // abort any load or save that is still in progress
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Not stopped here; the CANCEL intent is still queued by the superclass below.
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
