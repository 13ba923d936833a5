/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist and checking its
 * age, expanding the held playlist from four string-array resources, and saving a playlist to a
 * file. Each job reports its progress through setStatus, which keeps the status in a volatile
 * field and also in private SharedPreferences, so static helpers such as isLoading can read it
 * from any context. Results go out as broadcasts, and the static loadedPlaylist carries the data
 * between them. A load or expand stores its playlist there before broadcasting, and expand and
 * save read it back, so a load or setCurrentPlaylist must come first. Cancel intents are acted on
 * in onStartCommand on the main thread, by flagging the running storage or expander.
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

public class Audio269649_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager";
    private static final String STATUS_SHARED_PREF = "STATUS";
    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts carry only
     * a filename or id, so receivers read the playlist itself from here through
     * getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and the
     * expand branch, while onStartCommand and onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value passed to setStatus on this instance; broadcasts read it for
     * EXTRA_STATUS, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio269649_PlaylistManager() {
        super("Audio269649_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can ask without
     * reaching the service; gives UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_SHARED_PREF)) {
            String statusName = sharedPref.getString(STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts here and in isSaving as well, so a stored EXPANDING makes isLoading,
     * isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code place a playlist for ACTION_EXPAND or ACTION_SAVE to work on, since neither
     * of them reads a playlist from the intent.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Audio269649_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage job is flagged cancelled unless the status is SAVING, so a save under way is
        // not flagged; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
                // loadPlaylist treats zero or a negative value as no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the result: a cancel during the load
                    // gives CANCELLED_LOADING and an error broadcast even if a playlist was read.
                    // The expander test also matches a cancelled expander left from an earlier
                    // expand.
                    if (cancelRequested || ((playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The not-loaded broadcast carries the status that loadPlaylist left, such
                        // as STALE or NOT_FOUND; if the load reported failure without throwing,
                        // that status is still LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist last loaded, expanded or set through setCurrentPlaylist;
                // with none, the job ends in ERROR_EXPANDING and an error broadcast with no id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // The resource IDs default to 0, for which getStringArray throws
                    // Resources.NotFoundException, so the sender must supply all four.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, so doSave can be true with a null name,
                    // and savePlaylist then reports ERROR_SAVING; an empty name turns the save
                    // off.
                    boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // The expander takes id and title in its constructor and the other
                                // metadata as fields, so those fields must be set before expand
                                // runs.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand reaches the expander through onStartCommand, so this
                    // is checked before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // The status moves to EXPANDED and the expanded playlist replaces
                        // loadedPlaylist before any save, so a save writes the expanded version
                        // and moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at the moment this intent is handled.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // that carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can flag it; onDestroy leaves it alone while the
            // status is SAVING.
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without being cancelled or failing and is
     * fresh enough; otherwise it returns null, with the status naming the reason where one was
     * set.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // The clock is read before loading, so time spent in load does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.timestamp;
                    // a non-positive maxAge accepts a playlist of any age
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.readPlaylist(this);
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

        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is readable through getStatus before any
     * broadcast that follows the call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sendBroadcast, so receivers calling getCurrentPlaylist
        // get this one.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, this publishes the playlist through the static field first;
     * the intent carries only its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name, but filename and playlist id are
     * added only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }

}
