/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService. LOAD reads a playlist
 * file and accepts it only if its timestamp is within a maximum age. EXPAND builds a new playlist
 * from four string-array resources on top of the current one, and may then save it. SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a volatile field and
 * in shared preferences, so other components can poll it through the static helpers, and sends a
 * broadcast carrying the filename, playlist id or status name. A CANCEL intent is handled in
 * onStartCommand on the main thread before it is queued; it flags the instance and any running
 * loader or expander so the checks in onHandleIntent report a cancelled state.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269515_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file and key where setStatus stores the status name; getStatus reads them
     * through any ContextWrapper, so the status stays readable after this service instance is
     * gone.
     */
    private static final String PREFS_FILE = "com.samplevendor.lgusndapplroffln.Audio269515.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.CANCEL";

    /**
     * ERROR is sent for cancelled runs, missing filenames and failed expands or saves, while a
     * load that returns no playlist sends NOT_LOADED instead.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.ERROR";

    /**
     * The four RES_ID extras are string-array resource ids read with 0 as the default;
     * MAX_AGE_MILLISECS is a long.
     */
    private static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist set by LOAD or EXPAND stays available to getCurrentPlaylist across
     * service instances in the same process; EXPAND uses it as its base and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; loader and expander hold the latest job so a cancel can reach it.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it after a CANCEL sets it, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist e) {
        currentPlaylist = e;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored name is mapped back with
     * valueOf, which throws IllegalArgumentException if the name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;

        preferences = c.getSharedPreferences(PREFS_FILE, 0);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (result);
    }

    /**
     * These helpers check the persisted status, not the instance field, so they work from any
     * Context without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name is used for the IntentService worker thread; the in-memory status starts as
     * UNKNOWN, and the persisted value is left alone until setStatus runs.
     */
    public Audio269515_PlaylistManager() {
        super("Audio269515_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped during a save so the file write can finish; an unfinished load is flagged
        // CANCELLED, and an unfinished expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename goes straight to ERROR_LOADING; the error broadcast
                // gets no filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result because a cancelled load returns
                    // null and would otherwise be reported as NOT_LOADED.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist; loadPlaylist has already
                            // set FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // EXTRA_STATUS carries whatever loadPlaylist set, such as NOT_FOUND, STALE
                        // or ERROR_LOADING, so receivers can tell the cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so the rest of the expand uses one base even if the static field
                // changes meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist;
                    // A missing extra gives id 0, which is not a valid resource id, so the
                    // getStringArray call below would throw Resources.NotFoundException.
                    int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets the extra decide here, but savePlaylist then ends
                    // in ERROR_SAVING.
                    boolean saveAfter = false;
                    if ("".equals(filename)) {
                        saveAfter = false;
                    }
                    else {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {

                        if (basePlaylist != null) {
                            expandedPlaylist = null;

                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so onStartCommand and
                                // onDestroy can cancel it while it runs.
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(resFilesId);
                                    String[] titles = resources.getStringArray(resTitlesId);
                                    String[] descriptions = resources.getStringArray(resDescriptionsId);
                                    String[] trackTypes = resources.getStringArray(resTrackTypesId);

                                    // Copies the base playlist's metadata so the expanded playlist
                                    // keeps its author, source, description and version.
                                    expander.author = basePlaylist.author;
                                    expander.source = basePlaylist.source;
                                    expander.description = basePlaylist.description;
                                    expander.version = basePlaylist.version;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }

                            }

                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion beats a non-null
                    // result and currentPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before the broadcast, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs on this same thread after the EXPANDED broadcast, so the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING, with a second
                        // broadcast.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is no base; the error broadcast
                    // has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or an empty filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Not stopped here: queued requests still run, then IntentService stops itself.
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Example: with now 100000000 and a timestamp of 10000000, age is 90000000, which is above the
     * default 86400000, so the result is STALE and null. A maxAge of 0 or less turns the check
     * off, and a timestamp later than now (negative age) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field so a CANCEL that arrives during load can flag it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load yields null without changing the status, so the caller sets
                // CANCELLED_LOADING once it checks for cancellation; a failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }
                else {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Wraps the playlist in a new PlaylistFile stored as loader; while the status is SAVING,
     * onDestroy leaves it alone, but a CANCEL in onStartCommand still sets its state.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        return;
    }

    /**
     * Sets the field first because broadcastError reads it; commit writes synchronously on the
     * calling thread, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }

        return;
    }

    /**
     * Sends the current status field, so callers must call setStatus before this; each extra is
     * added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
        return;
    }
}
