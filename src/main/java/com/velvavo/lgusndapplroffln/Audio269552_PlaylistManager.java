/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast. The playlist in use lives in the static
 * currentPlaylist. LOAD fills it from a file, EXPAND replaces it with an expanded copy built from
 * string-array resources, and SAVE writes it out. So EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist call. Each status change is written to private SharedPreferences under
 * "STATUS", which lets the static query methods read progress without a service instance. CANCEL
 * is caught in onStartCommand on the main thread, and it sets flags that the worker checks after
 * each step.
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

public class Audio269552_PlaylistManager extends IntentService {

    /**
     * Returns the static playlist, which outlives any single service instance in the process and
     * is replaced by successful LOAD and EXPAND requests.
     */
    static Playlist getCurrentPlaylist() {
        return Audio269552_PlaylistManager.currentPlaylist;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * to cancel work that onHandleIntent started on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand; the worker checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status;

    /**
     * Gives a playlist only when the file loads without being cancelled or failing and its
     * timestamp is within maxAge. Otherwise it gives null, and the status is STALE, NOT_FOUND or
     * ERROR_LOADING, or is left as it was if the load was cancelled or failed without an
     * exception.
     */
    private Playlist loadFromFile(String filename, long maxAge) {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                this.playlistFile.load((ContextWrapper) this, filename);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    // Cancelled or failed, nothing to load
                } else {
                    long age = (now - this.playlistFile.timestamp);

                    // A maxAge of zero or less turns the age check off, and a negative age (a
                    // timestamp later than now) counts as stale. Example: with maxAge 86,400,000
                    // and a timestamp two hours old, age is 7,200,000, so the playlist is FRESH;
                    // at 25 hours old, age is 90,000,000, so it is STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.playlistFile.readPlaylist((ContextWrapper) this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status instead of the instance field, so it works from any context even
     * when the service is not running; it gives UNKNOWN if no status has been stored yet. The
     * preferences name must match the one used in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio269552_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * On success this sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save((ContextWrapper) this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(notifyIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only through the failure paths, because the success path returns inside the try
        // block.
        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(filename, null);
    }

    /**
     * Updates the field first and then persists the value. commit() writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("STATUS", status.name());

                prefsEd.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status, so callers set the error status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(notifyIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return Audio269552_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other two helpers, this checks the persisted status, so it reflects whatever
     * request the worker most recently began or finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio269552_PlaylistManager.readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio269552_PlaylistManager.readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to super names the worker thread. The persisted status is left unchanged
     * until the first setStatus call.
     */
    public Audio269552_PlaylistManager() {
        super("Audio269552_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but a save is allowed to finish, since during SAVING
        // playlistFile holds the file being written.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, and queued intents are handled strictly in order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
                // day.
                long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadFromFile(filename, maxAge);

                    // Cancellation wins over the result: a playlist that loaded is dropped and
                    // currentPlaylist is left unchanged. A cancelled expander left over from an
                    // earlier EXPAND on this instance also leads here.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent notifyIntent = new Intent();

                                notifyIntent.setAction("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so that receivers calling
                                // getCurrentPlaylist get the new playlist. The status stays FRESH,
                                // as loadFromFile set it.
                                Audio269552_PlaylistManager.currentPlaylist = playlist;

                                notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(notifyIntent);
                            }
                        } else {
                            // A status still at LOADING means the load was cancelled or failed
                            // without an exception, which is reported as ERROR_LOADING. STALE,
                            // NOT_FOUND and ERROR_LOADING are passed on unchanged in the STATUS
                            // extra.
                            if (this.status == PlaylistStatus.LOADING) {
                                this.setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                            Intent notifyIntent = new Intent();

                            notifyIntent.setAction("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", this.status.name());
                            notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(notifyIntent);
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in place from an earlier LOAD or
                // setCurrentPlaylist.
                Playlist origPlaylist = Audio269552_PlaylistManager.currentPlaylist;
                if (origPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    String origPlaylistId = origPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int itemTitlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int itemDescriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveFilename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts returns here, before any
                    // expander is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        if (origPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander gets the id and title from its constructor; the
                                // remaining metadata is copied onto its fields before expand runs.
                                this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                                if (this.playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] itemTitles = resources.getStringArray(itemTitlesResId);
                                    String[] itemDescriptions = resources.getStringArray(itemDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    this.playlistExpander.description = origPlaylist.description;
                                    this.playlistExpander.info = origPlaylist.info;
                                    this.playlistExpander.author = origPlaylist.author;
                                    this.playlistExpander.location = origPlaylist.location;

                                    expandedPlaylist = this.playlistExpander.expand(files, itemTitles, itemDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns; if the expander was cancelled meanwhile, the
                    // expanded result is dropped and currentPlaylist keeps the original.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, origPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent notifyIntent = new Intent();

                                notifyIntent.setAction("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, and before the optional save,
                                // which then moves the status from EXPANDED through SAVING to
                                // SAVED or ERROR_SAVING.
                                Audio269552_PlaylistManager.currentPlaylist = expandedPlaylist;

                                notifyIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                sendBroadcast(notifyIntent);
                            }
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, origPlaylistId);
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio269552_PlaylistManager.currentPlaylist, filename);
            } else if ("com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. The CANCEL intent is still passed to super, and onHandleIntent later
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.velvavo.lgusndapplroffln.Audio269552.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
