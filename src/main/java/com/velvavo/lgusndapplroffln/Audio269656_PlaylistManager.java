/*
 * Runs playlist load, expand and save jobs in the background as an IntentService, one queued
 * intent at a time on its worker thread, and reports each outcome as a broadcast. A cancel intent
 * is handled early in onStartCommand on the main thread, so it can flag and stop a job that
 * onHandleIntent is already running; the volatile fields carry that signal across threads. Every
 * status change is written to SharedPreferences, so the static readStatus and is* helpers can
 * check progress without a reference to the service. The static currentPlaylist is the shared
 * hand-off: a successful load or expand replaces it before broadcasting, and expand and save read
 * from it.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269656_PlaylistManager extends IntentService
{
    /**
     * Preferences file that holds one key, PREF_STATUS, whose value is always a PlaylistStatus
     * constant name written by updateStatus.
     */
    private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these fields on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with any caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise returns the constant last
     * written by updateStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Restore preferences
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a constant, so
                // the stored value must come only from status.name().
                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio269656_PlaylistManager()
    {
        super("Audio269656_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A running save is left alone so the file is not abandoned half-written; a pending or running
     * load or expansion is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null)
        {
            if (this.playlistStorage.isPending() || this.playlistStorage.isRunning())
            {
                this.playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null)
        {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
            {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 86,400,000 ms, which is 24 hours.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails at once with ERROR_LOADING and an error broadcast
            // that has no filename extra when it was null.
            if (filename == null || "".equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation from the flag, the loader or the expander wins over any result, so a
            // playlist loaded just before a cancel is discarded.
            if (this.cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            if (loadedPlaylist != null)
            {
                if (loadedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // The status extra tells receivers why nothing was loaded, for example STALE or
                // NOT_FOUND as set by loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);

            // A local copy keeps the playlist being expanded fixed even if setCurrentPlaylist is
            // called meanwhile.
            Playlist toExpand = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (toExpand != null)
            {
                String playlistId = toExpand.id;

                // All four resource ids must be supplied, because getStringArray is called with
                // each one and 0 is not a valid resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before expansion starts stops the job with no work done.
                if (this.cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (toExpand != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        this.playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                        if (this.playlistExpander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The source playlist's duration and interleaving settings are copied
                            // so the expanded playlist keeps them.
                            this.playlistExpander.durationMillisecs = toExpand.durationMillisecs;
                            this.playlistExpander.isInterleavingAllowed = toExpand.isInterleavingAllowed;
                            this.playlistExpander.interleaveAssetAtPosition = toExpand.interleaveAssetAtPosition;
                            this.playlistExpander.interleavingAssetId = toExpand.interleavingAssetId;

                            // The four resource arrays are passed in this order to expand, and the
                            // result is built into a new Playlist.
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }

                // A cancel during expansion discards whatever expand produced.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // On success the status becomes EXPANDED and the id is broadcast; an optional save
                // then moves the status on to SAVING and SAVED or ERROR_SAVING.
                if (expandedPlaylist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    if (save) savePlaylist(expandedPlaylist, filename);

                    return;
                }

                // Reached when the resources or the expander gave no playlist.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else
            {
                // With no current playlist there is nothing to expand, so the error broadcast has
                // no filename and no id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist itself reports ERROR_SAVING when currentPlaylist or the filename is
            // null or the filename is empty.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }

    /**
     * Called on the main thread before the intent is queued, so a cancel reaches the running job
     * immediately; the cancel intent is still queued and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.playlistStorage != null)
                {
                    this.playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled, and is fresh; otherwise
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist result = null;

        // Kept in a field so onStartCommand and onDestroy can reach the loader to cancel it.
        this.playlistStorage = new Playlist.PlaylistFile();
        if (this.playlistStorage != null)
        {
            try
            {
                // The time is taken before loading so a slow load does not add to the file's age.
                final long currentMilliseconds = System.currentTimeMillis();

                this.playlistStorage.load(this, filename);

                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed())
                {
                    // Example: now 100000 and timestamp 40000 give an age of 60000; with a maximum
                    // of 50000 the file is STALE and nothing is read. A maximum of 0 or less turns
                    // the check off, and a negative age from a timestamp in the future also counts
                    // as stale.
                    final long fileAge = currentMilliseconds - this.playlistStorage.timestamp;
                    if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = this.playlistStorage.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.playlistStorage.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfex)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Broadcasts PLAYLIST_SAVED with the filename on success, or an error broadcast with the
     * filename on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replacing the field with a saving loader means onDestroy, which checks for SAVING, will
        // not cancel it.
        this.playlistStorage = new Playlist.PlaylistFile(playlist);
        if (this.playlistStorage == null) return;

        try
        {
            this.playlistStorage.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after a later broadcast arrives sees
     * this status.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;

        // Persist the status so that readStatus() can see it
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra identifies which failure or cancellation happened; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
