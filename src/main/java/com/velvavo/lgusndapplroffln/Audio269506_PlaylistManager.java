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
 * A service that loads, expands and saves playlists. The work is done in the background thread
 * of this intent service. When a playlist has been loaded or expanded successfully, it is stored
 * in a static variable inside this service.
 * <p>
 * This way other components can access the current playlist without having to reload it.
 * <p>
 * The current status of the service is stored in shared preferences, so components can check
 * it before issuing requests.
 */
public class Audio269506_PlaylistManager extends IntentService {

    /**
     * Receivers match these actions with CATEGORY_DEFAULT added, so every broadcast sent here also
     * adds that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.ERROR";

    /**
     * Load playlist from file, specified in the extra parameter filename.
     */
    public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.LOAD";
    /**
     * Expand current playlist with tracks from resources specified in the action's extra parameters
     */
    public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.EXPAND";
    /**
     * Save playlist to file specified in the extra parameter filename.
     */
    public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.SAVE";
    /**
     * Cancel playlist load, expand or save operation
     */
    public static final String CANCEL = "com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.CANCEL";

    /**
     * Contains the name of the playlist file to load or save.
     */
    static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
    /**
     * Contains the maximum age of the file to load, in milliseconds.
     * If the age of the playlist is greater than max age then the playlist is considered
     * stale and is not loaded.
     * Default maximum age is 24 hours as specified by ONE_DAY_IN_MILLIS.
     */
    static final String EXTRA_MAX_AGE = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * int extra telling expander which resource array contains file names to expand playlist with
     */
    static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
    /**
     * int extra telling expander which resource array contains track titles to expand playlist with
     */
    static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * int extra telling expander which resource array contains track descriptions to expand playlist with
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * int extra telling expander which resource array contains track types to expand playlist with
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * boolean input extra telling expander whether to save playlist after expanding playlist
     */
    static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * id of current playlist, reflected in output parameter of broadcast message
     */
    static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * status of load, expand or save operation, can be included in a broadcast
     */
    static final String EXTRA_ERROR_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";

    /**
     * one day, in milliseconds
     */
    public static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * The current loaded playlist. Can be null.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current status of the service. Change it through setStatus, so that
     * the status in the shared preferences is updated as well.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * a reference to the playlist loader for saving and loading a playlist
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * a reference to the playlist expander for expanding a playlist with resources
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * true if current operation has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * IntentService runs onHandleIntent on a single worker thread, so load, expand and save
     * requests are handled one at a time in arrival order.
     */
    public Audio269506_PlaylistManager() {
        super("Audio269506_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives this service instance and can be read after the service has
     * stopped; it stays null until a load or an expand succeeds.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or the load was cancelled or
     * failed; the status set here tells the caller which case it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            // instantiate loader
            loader = new Playlist.PlaylistFile();
            if (loader != null) {
                // The time is taken before reading, so a slow read does not count toward the
                // playlist's age.
                long timeNowMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled load leaves the status at LOADING and returns null; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // get age of playlist
                    long ageInMillis = timeNowMillis - loader.timestamp;

                    // the playlist is fresh if no max age is given or if its age lies between 0 and the max age
                    if ((maxAgeMillis <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAgeMillis))) {
                        // With maxAgeMillis of zero or less, any age is accepted, including a save
                        // time in the future. With the default of one day, a file saved 25 hours
                        // ago is stale.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // status is stale, return null
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND rather than as a loading error, so callers
            // can tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read playlist status from shared preferences
     *
     * @param context a context for instantiating shared preferences
     * @return the playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // default status is unknown
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // the status is stored in and can be retrieved from shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN; a stored name that no longer matches an enum constant makes
        // valueOf throw IllegalArgumentException.
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Only the worker thread writes this during normal use; the field is not volatile, so readers
     * on other threads may see an older value.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Returns here so that the error path below runs only when the save did not
                // complete.
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // when we get to this point status couldn't be set to saved, so there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast reads the status field, so ERROR_SAVING must be set before it is
        // sent.
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then written with commit, which blocks until the preference
     * is on disk, so another component calling readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // the status is stored in shared preferences for later retrieval
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Listeners get the current status name as the error reason, so callers must call setStatus
     * before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the shared preference rather than the field, so they work from other
     * components without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel any loader or expander operation, but don't interrupt saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Setting the state directly marks the loader cancelled, so the load result is
                    // dropped.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // signal user interface that we're about to load a playlist
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age extra defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    // load the playlist from filesystem
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // don't send the result when the operation was cancelled
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is stored before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist already get the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The reason is the status that loadPlaylist left, for example STALE
                            // or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // remember the id of the playlist that is expanded
                    playlistId = currentPlaylist.id;

                    // load resource ids from action extras
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives resource id 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // get filename from action extras
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // check if service should save filename after expanding
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false);

                    // expand playlist using expander
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // load arrays of file names, titles, descriptions and track types
                                String[] nameFiles = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypes = res.getStringArray(resIdTrackTypes);

                                // These settings are copied from the current playlist so the
                                // expanded playlist keeps its position and limits.
                                expander.currentIndex = currentPlaylist.getCurrentIndex();
                                expander.maxNrTracks = currentPlaylist.maxNrTracks;
                                expander.numTrackModulo = currentPlaylist.numTrackModulo;
                                expander.outdatedRecentTrackMillis = currentPlaylist.outdatedRecentTrackMillis;

                                playlist = expander.expand(nameFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // don't send the result when the expanding was cancelled
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist is replaced before listeners are told it has
                                // been expanded.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // This runs after the EXPANDED broadcast, so listeners see the
                                // expanded playlist before the save finishes, and a failed save
                                // does not undo it.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, so this only matters for the instant before
                // that.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel runs here on the main thread, because onHandleIntent would only see it after
            // the current job finishes.
            if (CANCEL.equals(intent.getAction())) {
                // cancel any loading, expanding or saving operation
                cancelled = true;

                // cancel any loader or expander operation
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
