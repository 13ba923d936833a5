/*
 * Runs playlist work on a background worker, one queued intent at a time: it loads a stored
 * playlist file, rebuilds the current playlist from four string-array resources, or saves the
 * current playlist under a filename. Each outcome is announced by a broadcast that carries a
 * filename, a playlist id or a status name. The current playlist is held in a process-wide static.
 * The latest status is written to shared preferences, so the static helpers can answer from any
 * context. Cancel requests are handled in onStartCommand on the main thread, which reaches the
 * loader or expander the worker is using through volatile fields.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it hands intents to a single worker thread in arrival order, so a load, an
 * expand and a save never run at the same time inside one instance.
 */
public class Audio269666_PlaylistManager extends IntentService {

    /**
     * A cancel intent is acted on in onStartCommand before it is queued, so it can interrupt work
     * that is already running instead of waiting behind it.
     */
    public static final String ACTION_CANCEL =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.SAVE";

    /**
     * The four resource-id extras name string arrays that are passed together to the expander;
     * each one reads as 0 when it is absent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Read as a long. When it is absent the age limit is 86400000 ms, which is 24 × 60 × 60 ×
     * 1000, one day; zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Only honoured when the expand intent also carries a filename that is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the name of a PlaylistStatus constant, taken from the in-memory status at the moment
     * the broadcast is built.
     */
    public static final String EXTRA_STATUS =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Every broadcast from this service is sent with CATEGORY_DEFAULT, so receivers need that
     * category in their filters.
     */
    public static final String BROADCAST_EXPANDED =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_LOADED =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_NOT_LOADED =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_SAVED =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the last status under STATUS_PREF_KEY.
     */
    private static final String SHARED_PREFS_KEY =
        "com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static so that activities in the same process can read the last loaded or expanded playlist;
     * it is held only in memory and is not persisted.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only from onStartCommand and not reset here, so once it is set, later loads and expands
     * handled by the same instance see it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, read by broadcastError and by the not-loaded broadcast to
     * fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio269666_PlaylistManager() {
        super("Audio269666_PlaylistManager");
    }

    /**
     * Answers from the persisted status rather than a live instance, so it works from any
     * component, even when no service is running.
     */
    static boolean isLoadingOrExpanding(
        ContextWrapper context
    ) {
        PlaylistStatus status = getStatus(context);
        return (
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(
        ContextWrapper context
    ) {
        // Falls back to UNKNOWN when the preferences file is missing or holds no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                        context.getSharedPreferences(
            SHARED_PREFS_KEY,
            0
        );
        if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a constant.
            status = PlaylistStatus.valueOf(
                prefs.getString(
                    STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()
                )
            );
        }
        return status;
    }

    static boolean isExpanding(
        ContextWrapper context
    ) {
        return (
            getStatus(context) == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(
        ContextWrapper context
    ) {
        PlaylistStatus status = getStatus(context);
        return (
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    static void setCurrentPlaylist(
        Playlist playlist
    ) {
        currentPlaylist = playlist;
    }

    // Keeps the status in memory and persists it so other components can query it.
    private void setStatus(
        PlaylistStatus status
    ) {
        // The field is updated first so that a broadcast built right after this call reports the
        // same status that gets persisted.
        this.status = status;
        SharedPreferences prefs =
                        getSharedPreferences(
            SHARED_PREFS_KEY,
            0
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    STATUS_PREF_KEY,
                    status.name()
                );
                // commit writes synchronously, so a getStatus call made after this returns already
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate(
    ) {
        super.onCreate();
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // Runs on the main thread before the intent is queued, which is what lets a cancel reach
        // work that is already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the flags so the worker thread sees the cancel request
                // when it next checks.
                cancelled = true;
                // The loader is stopped by writing its state directly, while the expander is
                // stopped through its own cancel method.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(
        Intent intent
    ) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // Set before reading the extras so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                                intent.getStringExtra(
                    EXTRA_FILENAME
                );
                final long maxAgeMillisecs =
                                   intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                );
                // A null or empty filename ends the load as ERROR_LOADING without creating a
                // loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                        filename,
                        null
                    );
                }
                else {
                    playlist =
                    loadPlaylist(
                        filename,
                        maxAgeMillisecs
                    );
                    // && binds tighter than ||, so this is true when the flag is set, when the
                    // loader was cancelled, or when an expander stored in this instance was
                    // cancelled.
                    if (
                        cancelled ||
                        (playlistFile != null) &&
                        playlistFile.isCancelled() ||
                        (expander != null) &&
                        expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                            filename,
                            null
                        );
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent =
                                new Intent();
                                broadcastIntent.setAction(
                                    BROADCAST_LOADED
                                );
                                broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                                );
                                // Stored before sending so that receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename
                                );
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Status here is whatever loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            Intent broadcastIntent =
                            new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_NOT_LOADED
                            );
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            broadcastIntent.putExtra(
                                EXTRA_STATUS,
                                status.name()
                            );
                            broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                filename
                            );
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the in-memory current playlist, not on a file.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                String existingPlaylistId = null;
                // Without a current playlist the branch at the end reports ERROR_EXPANDING with
                // neither a filename nor an id.
                if (existingPlaylist != null) {
                    existingPlaylistId =
                    existingPlaylist.id;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist, so callers need to supply all four ids.
                    final int filesResId =
                    intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0
                    );
                    final int titlesResId =
                    intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0
                    );
                    final int descriptionsResId =
                    intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0
                    );
                    final int trackTypesResId =
                    intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0
                    );
                    final String filename =
                                    intent.getStringExtra(
                        EXTRA_FILENAME
                    );
                    // An empty filename disables the save, but null passes this test. For example,
                    // a null filename with the flag set reaches savePlaylist, which rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding =
                                     !"".equals(filename) &&
                                     intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    );
                    // Catches a cancel that arrived before expansion started, so no resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null,
                            existingPlaylistId
                        );
                        playlist = null;
                        return;
                    }
                    else {
                        if (existingPlaylist != null) {
                            Resources resources =
                                               getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs so that onStartCommand or
                                // onDestroy can cancel it mid-run.
                                expander =
                                new Playlist.PlaylistExpander(
                                    existingPlaylistId,
                                    existingPlaylist.title
                                );
                                if (expander != null) {
                                    String[] files =
                                        resources.getStringArray(
                                            filesResId
                                        );
                                    String[] titles =
                                        resources.getStringArray(
                                            titlesResId
                                        );
                                    String[] descriptions =
                                        resources.getStringArray(
                                            descriptionsResId
                                        );
                                    String[] trackTypes =
                                        resources.getStringArray(
                                            trackTypesResId
                                        );
                                    // Copies these settings from the existing playlist so the
                                    // rebuilt one keeps its creation time, genre filter, streaming
                                    // flag and shuffle setting.
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.created =
                                        existingPlaylist.created;
                                    playlistExpander.genreFilter =
                                        existingPlaylist.genreFilter;
                                    playlistExpander.useStreaming =
                                        existingPlaylist.useStreaming;
                                    playlistExpander.shuffleAfterExpanding =
                                        existingPlaylist.shuffleAfterExpanding;
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types, and build turns the expander's
                                    // result into the new playlist.
                                    playlist =
                                    playlistExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                    ).build();
                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    // Checked before the result, so a cancel that lands during expand discards any
                    // playlist that was built.
                    if (
                        (expander != null) &&
                        expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null,
                            existingPlaylistId
                        );
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent =
                            new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_EXPANDED
                            );
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            // Replaced before the broadcast so that receivers see the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id
                            );
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                playlist,
                                filename
                            );
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                            null,
                            existingPlaylistId
                        );
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                        null,
                        null
                    );
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist checks its inputs. A null current playlist or a missing
                // filename then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(
                        EXTRA_FILENAME
                    )
                );
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy(
    ) {
        // A loader that is pending or running is marked cancelled, except while saving, so a save
        // in progress is left to finish.
        if (
            (status != PlaylistStatus.SAVING) &&
            (playlistFile != null) &&
            (
                playlistFile.isPending() ||
                playlistFile.isRunning()
            )
        ) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (
            (expander != null) &&
            (
                expander.isPending() ||
                expander.isRunning()
            )
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Takes EXTRA_STATUS from the status field, so each caller sets the failure status before
     * calling; the filename and id extras are added only when not null.
     */
    private void broadcastError(
        String filename,
        String playlistId
    ) {
        Intent broadcastIntent =
        new Intent();
        broadcastIntent.setAction(
            BROADCAST_ERROR
        );
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        broadcastIntent.putExtra(
            EXTRA_STATUS,
            status.name()
        );
        if (filename != null) {
            broadcastIntent.putExtra(
                EXTRA_FILENAME,
                filename
            );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlistId
            );
        }
        sendBroadcast(broadcastIntent);
    }

    // Returns the stored playlist, or null when it is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillisecs
    ) {
        Playlist playlist =
                 null;
        // Kept in the field rather than a local so a cancel from the main thread can mark this
        // loader while load runs.
        playlistFile =
            new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Read before load so the time spent loading does not count toward the file's age.
                final long nowMillisecs =
                           System.currentTimeMillis();
                playlistFile.load(
                    this,
                    filename
                );
                // On cancel the status stays LOADING and the playlist stays null, and the caller's
                // cancel check reports CANCELLED_LOADING.
                if (playlistFile.isCancelled()) {
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with the default limit of 86400000 ms, a file saved one hour ago
                    // has an age of 3600000 ms and is read. A file saved two days ago is reported
                    // STALE.
                    long ageMillisecs =
                         (
                        nowMillisecs -
                        playlistFile.timestamp
                    );
                    // A negative age, from a timestamp later than now, counts as stale unless the
                    // limit is zero or negative.
                    if (
                        (maxAgeMillisecs <= 0) ||
                        (
                            (ageMillisecs >= 0) &&
                            (ageMillisecs <= maxAgeMillisecs)
                        )
                    ) {
                        playlist =
                        playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (
                FileNotFoundException
                fileNotFoundException
            ) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass, and Java rejects a subclass catch placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    private void savePlaylist(
        Playlist playlist,
        String filename
    ) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error report below.
        if (
            (playlist != null) &&
            (filename != null) &&
            !"".equals(filename)
        ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this file; because the status is SAVING,
            // onDestroy does not cancel it.
            playlistFile =
            new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(
                    this,
                    filename
                );
                setStatus(PlaylistStatus.SAVED);
                Intent intent =
                new Intent();
                intent.setAction(
                    BROADCAST_SAVED
                );
                intent.addCategory(
                    Intent.CATEGORY_DEFAULT
                );
                intent.putExtra(
                    EXTRA_FILENAME,
                    filename
                );
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            }
            catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached when the inputs are rejected or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(
            filename,
            null
        );
    }

}
