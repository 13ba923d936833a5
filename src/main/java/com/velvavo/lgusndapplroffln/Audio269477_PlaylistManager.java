/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each outcome to the app through broadcasts in category
 * DEFAULT. Every outcome also passes through setStatus, which stores the status name in a private
 * SharedPreferences file so the static getStatus, isLoading, isExpanding and isSaving can read it
 * from any context. A successful load or expand puts its playlist in the static currentPlaylist,
 * which a later EXPAND or SAVE takes as input, so a playlist must be loaded or set before either
 * can succeed. CANCEL is handled in onStartCommand on the main thread, because in onHandleIntent
 * it would wait behind the running request.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269477_PlaylistManager extends IntentService
{
    /**
     * Static so that activities can read the result through getCurrentPlaylist after a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast; it is replaced only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or saver for the current request, replaced by each loadPlaylist and savePlaylist;
     * onStartCommand and onDestroy mark it CANCELLED from outside the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Created for each EXPAND request and kept afterwards, so the cancel check after a later LOAD
     * also looks at this expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never reset, so every later load or expand on this instance reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio269477_PlaylistManager()
    {
        super("Audio269477_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Reads the status name that setStatus wrote to the same preferences file and returns UNKNOWN
     * when nothing is stored. Because the value lives in preferences, it still holds the last
     * request's outcome after the service is destroyed.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // Must match the name used in setStatus, or readers only ever see UNKNOWN.
        final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager";
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS"))
        {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(statusName);
        }
        return ps;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both methods
     * return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean loading = false;
        PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            loading = true;
        }
        return loading;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            saving = true;
        }
        return saving;
    }

    @Override public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets
     * CANCEL reach the job that onHandleIntent is running. Every intent, CANCEL included, is still
     * passed to super and queued.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // Marks whichever loader or saver is current as CANCELLED and cancels the expander
                // if one exists.
                if(playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, handling one intent at a time in arrival order. Each
     * branch records a working status first and reports its outcome by broadcast; an expand that
     * also saves sends a second broadcast for the save.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        String filename;
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxage = intent.getLongExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING, and the loader is
                // never created.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist p = loadPlaylist(filename, maxage);
                    // Cancellation takes precedence over a result: a playlist that did load is
                    // dropped if the flag or either helper was cancelled in the meantime.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(p != null)
                    {
                        if(p != null)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancel, with status
                        // STALE, NOT_FOUND or ERROR_LOADING; receivers read which one from the
                        // STATUS extra.
                        Intent bcast = new Intent();
                        bcast.setAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                }
            }
            else if("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist the last load, expand or setCurrentPlaylist left. With
                // none, the request fails with ERROR_EXPANDING and an error broadcast that carries
                // neither a file name nor an id.
                Playlist p = currentPlaylist;
                if(p != null)
                {
                    String id = p.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent.
                    int files_resid = intent.getIntExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_resid = intent.getIntExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descr_resid = intent.getIntExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int types_resid = intent.getIntExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a name that
                    // is not empty. A null name passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean savep = !"".equals(filename) && intent.getBooleanExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if(p != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            // A new expander for each request, stored in the field so that
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if(playlistExpander != null)
                            {
                                // Looks up the four string arrays named by the resource ids from
                                // the intent.
                                String[] files = res.getStringArray(files_resid);
                                String[] titles = res.getStringArray(titles_resid);
                                String[] descrs = res.getStringArray(descr_resid);
                                String[] types = res.getStringArray(types_resid);
                                playlistExpander.description = p.description;
                                playlistExpander.info = p.info;
                                playlistExpander.author = p.author;
                                playlistExpander.image = p.image;
                                // The expanded playlist keeps the original playlist's id, title,
                                // description, info, author and image.
                                expandedPlaylist = playlistExpander.expand(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null test, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, currentPlaylist is replaced before the broadcast,
                            // and the optional save that follows writes this expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(bcast);
                        }
                        // The save runs on the same worker thread after the PLAYLIST_EXPANDED
                        // broadcast, so the status goes from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if(savep)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves the shared currentPlaylist; a null playlist or a null or empty name fails
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.CANCEL".equals(action))
            {
                // Done in onStartCommand.
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the specific error
     * status before calling it. The file name and playlist id extras are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent bcast = new Intent();
        bcast.setAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if(id != null)
        {
            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(bcast);
    }

    @Override public void onDestroy()
    {
        // When the service is torn down, a loader that is pending or running is marked CANCELLED
        // unless the status is SAVING, which leaves a save to finish. A pending or running
        // expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads and is fresh. Otherwise it returns null with
     * the status set to STALE, ERROR_LOADING or NOT_FOUND, or left unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxage)
    {
        Playlist rc = null;
        playlistStore = new Playlist.PlaylistFile();
        if(playlistStore != null)
        {
            try
            {
                // The clock is read before load, so time spent loading does not count toward the
                // file's age.
                long currTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // With maxage 86400000, a timestamp 90000000 ms old gives dt 90000000, which
                    // is greater than maxage, so the status is STALE; a timestamp in the future
                    // gives a negative dt and is stale too.
                    long dt = currTime - playlistStore.timestamp;
                    // A non-positive maximum age means the saved playlist never goes stale.
                    if(maxage > 0 && (dt < 0 || dt > maxage))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // readPlaylist runs only for fresh files; a stale file is never read, so
                        // rc stays null.
                        rc = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // FileNotFoundException is caught before its superclass IOException so that a
                // missing file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new store that cancellation can reach, saves it, and broadcasts PLAYLIST_SAVED
     * or ERROR.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if(p == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(p);
            if(playlistStore != null)
            {
                try
                {
                    // If save throws, the SAVED status and its broadcast are skipped, and the
                    // catch reports ERROR_SAVING instead.
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcast = new Intent();
    				bcast.setAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(bcast);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences file together. commit writes synchronously on the
     * worker thread, so getStatus called elsewhere in the process sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;
        final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }
}
