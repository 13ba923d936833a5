/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports
 * progress two ways: a status persisted in private shared preferences and broadcast intents.
 * Loading reads a playlist file and accepts it only if it is fresh enough. Expanding builds a new
 * playlist from the current one plus string-array resources, and can save the result afterwards.
 * Results are published through a static current playlist that package callers read or replace.
 * Cancel requests are handled on the main thread in onStartCommand by flagging the service and
 * marking the in-flight file object and expander, while the worker checks those markers after each
 * step.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio269547_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action.SAVE";

    /**
     * Request extras; FILENAME, STATUS and PLAYLIST_ID are also reused as extras on outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the "STATUS" key that setStatus writes and readStatus reads, so
     * other components can query progress without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager";
    /**
     * Outgoing broadcast actions; every broadcast built here also adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the last status written by setStatus; volatile because the worker writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the file object and expander of the request in progress, replaced per request, so
     * main-thread cancellation reaches the instance the worker is using.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request. Nothing in this class clears it, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Source for expand and save, and the result of successful loads and expansions; shared with
     * package callers through the static accessors.
     */
    static private Playlist currentPlaylist = null;

    public Audio269547_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio269547_PlaylistManager");
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper parent) {
        // UNKNOWN is returned when no status was ever stored. Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
        PlaylistStatus cStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs = parent.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                Context.MODE_PRIVATE);
        if ((appPrefs != null) && appPrefs.contains("STATUS")) {
            cStatus = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.
                    name()));
        }
        return cStatus;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper parent) {
        // Like the two helpers below, this re-reads the persisted status on each call rather than
        // a cached value.
        PlaylistStatus cStatus = readStatus(parent);
        return (cStatus == PlaylistStatus.LOADING || cStatus == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isExpanding(ContextWrapper parent) {
        PlaylistStatus cStatus = readStatus(parent);
        return (cStatus == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus cStatus = readStatus(parent);
        return (cStatus == PlaylistStatus.SAVING || cStatus == PlaylistStatus.EXPANDING);
    }

    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the file object is left alone. Otherwise a file object that is
        // still loading or saving is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isLoading() || storage.isSaving()) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Only a pending or running expander is cancelled; a finished one is left as is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request. The CANCEL intent is still passed to super
        // and later reaches the empty branch in onHandleIntent.
        if (intent != null) {
            String cAction = intent.getAction();
            if (ACTION_CANCEL.equals(cAction)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so status readers see the request as busy while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String cFilename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((cFilename != null) && !("".equals(cFilename))) {
                    final Playlist nPlaylist = loadPlaylist(cFilename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, and any of the three markers
                    // counts, including a cancelled flag left over from an earlier request.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(cFilename, null);
                    } else {
                        // A null playlist means loadPlaylist did not accept the file. The
                        // NOT_LOADED broadcast carries the status it left, so receivers can tell
                        // STALE from NOT_FOUND or ERROR_LOADING.
                        if (nPlaylist != null) {
                            if (nPlaylist != null) {
                                final Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = nPlaylist;
                                bcIntent.putExtra(EXTRA_FILENAME, cFilename);
                                sendBroadcast(bcIntent);
                            }
                        } else {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, cFilename);
                            sendBroadcast(bcIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(cFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist nPlaylist;
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                final Playlist cPlaylist = currentPlaylist;
                if (cPlaylist != null) {
                    final String pID = cPlaylist.id;
                    // Missing extras default to 0, which is not a valid resource id;
                    // Resources.getStringArray throws NotFoundException for it, so callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String cFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a non-empty filename. A null filename passes this
                    // check, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(cFilename)) && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // An earlier cancel stops the expansion before any work and leaves
                    // currentPlaylist unchanged.
                    if (cancelled) {
                        nPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylist.id);
                        return;
                    } else {
                        if (cPlaylist != null) {
                            String[] audioUrls;
                            String[] audioTitles;
                            String[] audioTypes;
                            String[] audioDescriptions;
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before expanding, so
                                // onStartCommand or onDestroy can cancel it mid-run. Metadata is
                                // copied from the source so the built playlist keeps it.
                                expander = new Playlist.PlaylistExpander(cPlaylist.id,
                                        cPlaylist.title);
                                if (expander != null) {
                                    audioUrls = res.getStringArray(filesResId);
                                    audioTitles = res.getStringArray(titlesResId);
                                    audioDescriptions = res.getStringArray(descriptionsResId);
                                    audioTypes = res.getStringArray(typesResId);
                                    expander.description = cPlaylist.description;
                                    expander.author = cPlaylist.author;
                                    expander.category = cPlaylist.category;
                                    expander.version = cPlaylist.version;
                                    // Passes four parallel arrays: URLs, titles, descriptions and
                                    // types, in that order.
                                    nPlaylist = expander.expand(audioUrls, audioTitles,
                                            audioDescriptions, audioTypes).build();
                                } else {
                                    nPlaylist = null;
                                }
                            } else {
                                nPlaylist = null;
                            }
                        } else {
                            nPlaylist = null;
                        }
                    }
                    // Expander cancellation is checked first, so a cancelled run is reported as
                    // cancelled even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pID);
                    } else if (nPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (nPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before broadcasting. Saving starts after the EXPANDED
                            // broadcast, then moves the status on to SAVING and sends its own
                            // SAVED or error broadcast.
                            currentPlaylist = nPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, nPlaylist.id);
                            sendBroadcast(bcIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(nPlaylist, cFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pID);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or an empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = currentPlaylist;
                final String cFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, cFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves a status explaining why. Example: maxAge 86400000 and a file saved 1000 ms before the
     * request gives age 1000, so FRESH. A timestamp in the future gives a negative age, so STALE.
     * With maxAge of 0 or less, age is ignored.
     */
    private Playlist loadPlaylist(String cFilename, long maxAgeMillisecs) {
        Playlist nPlaylist = null;
        long curTimestamp;
        long playlistAge;
        // Assigned to the field before loading so a cancel can mark this exact instance.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                curTimestamp = System.currentTimeMillis();
                storage.load(this, cFilename);
                // On cancellation no status is set here and LOADING remains; onHandleIntent then
                // detects the cancel and reports CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    playlistAge = (curTimestamp - storage.timestamp);
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        nPlaylist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return nPlaylist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, null filename or empty filename is rejected without touching storage.
        if ((p != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new file object held in the field, so onStartCommand can
            // mark it during the save.
            storage = new Playlist.PlaylistFile(p);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcIntent);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, unlike apply, so readStatus in another component sees the new
     * value as soon as this returns. The blocking write happens on the worker thread except where
     * nothing here calls it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences appPrefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
            if (appPrefsEdit != null) {
                appPrefsEdit.putString("STATUS", newStatus.name());
                appPrefsEdit.commit();
            }
        }
    }

    private void broadcastError(String filename, String pID) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers set the failing status before calling.
        // Filename and playlist id are added only when non-null.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pID != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, pID);
        }
        sendBroadcast(bcIntent);
    }

}
