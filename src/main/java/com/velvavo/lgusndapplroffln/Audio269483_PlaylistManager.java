/*
 * Runs playlist loading, expansion and saving as queued background requests, reporting progress
 * through a status value and broadcast intents. Callers start it with a LOAD, EXPAND, SAVE or
 * CANCEL action. onHandleIntent handles the first three one at a time on the worker thread, while
 * onStartCommand reacts to CANCEL at once by flagging the current file object and expander. A
 * successful LOAD or EXPAND stores its result in the static current playlist, which SAVE and later
 * EXPAND requests read back. Each step records its status in private shared preferences so the
 * static query methods can report it from any context, and each outcome is sent as a broadcast
 * with filename, playlist ID or status extras.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269483_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by callers through the static accessors. It is replaced only by
     * a successful LOAD or EXPAND or by setCurrentPlaylist, so it keeps the last good result even
     * after a later request fails.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and broadcastError read it
     * rather than the stored preference. Volatile because the worker thread writes it while the
     * main thread may read it.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the most recent load or save, so CANCEL and onDestroy can mark it
     * cancelled from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the most recent EXPAND request, kept so a CANCEL or onDestroy can call
     * cancel on it in the middle of an expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL action in onStartCommand; the LOAD branch checks it after loading and
     * the EXPAND branch checks it before starting.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist()
    {
        return Audio269483_PlaylistManager.currentPlaylist;
    }
    
    /**
     * True only while the stored status, as read through getStatus, is EXPANDING.
     */
    static boolean isExpanding(
            ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING ==
                getStatus(context);
    }
    
    /**
     * Reads the stored status once and compares that single value, so both tests see the same
     * snapshot.
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper context)
    {
        boolean returnVal = false;
        PlaylistStatus s = getStatus(context);
        
        returnVal =
                PlaylistStatus.LOADING == s ||
                PlaylistStatus.EXPANDING == s;
        
        return returnVal;
    }
    
    static boolean isSavingOrExpanding(
            ContextWrapper context)
    {
        boolean returnVal = false;
        PlaylistStatus s = getStatus(context);
        
        returnVal =
                PlaylistStatus.SAVING == s ||
                PlaylistStatus.EXPANDING == s;
        
        return returnVal;
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, which lets code without a
     * reference to the service instance poll progress. Returns UNKNOWN when nothing has been
     * stored yet; a stored value is turned back into the enum by name, so it must match a constant
     * of PlaylistStatus.
     */
    static PlaylistStatus getStatus(
            ContextWrapper context)
    {
        PlaylistStatus rStatus =
                PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        
        if (sp != null)
        {
            if (sp.contains(
                    "STATUS"))
            {
                rStatus = PlaylistStatus.valueOf(
                        sp.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return rStatus;
    }

    /**
     * Lets callers install a playlist directly, since EXPAND and SAVE requests both read this
     * static field.
     */
    static void setCurrentPlaylist(
            Playlist p)
    {
        Audio269483_PlaylistManager.currentPlaylist = p;
    }
    
    public Audio269483_PlaylistManager()
    {
        super("Audio269483_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Stop any background
        // tasks that may be running.
        if (PlaylistStatus.SAVING !=
                this.status)
        {
            // Reached only when the status is not SAVING, so a file object in use for a save is
            // left untouched; a loader that is pending or running is marked CANCELLED.
            if (this.playlistFile != null &&
                    (this.playlistFile.isPending() ||
                     this.playlistFile.isRunning()))
            {
                this.playlistFile.state =
                        Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status, as long as it is pending or running.
        if (this.expander != null &&
                (this.expander.isPending() ||
                 this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        
        // Clean up.
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the request currently in onHandleIntent. The CANCEL intent is
     * still passed on to the superclass and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if ("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.action.CANCEL".equals(action))
            {
                // No check is made of which request is active; whichever of the file object and
                // expander exist at this moment are cancelled.
                this.cancelled = true;
                
                if (this.playlistFile != null)
                {
                    this.playlistFile.state =
                            Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                
            }
        }
        
        // Delegating keeps the IntentService queueing and stop-when-done behaviour for every
        // action, CANCEL included.
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }

    @Override
    protected void onHandleIntent(
            Intent intent)
    {
        if (intent != null)
        {
            // Get the action passed in the intent.
            String action = intent.getAction();
            
            // LOAD needs a non-empty FILENAME extra and takes an optional maximum age for the
            // stored file.
            if ("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(
                        PlaylistStatus.LOADING);
                
                String filename =
                        intent.getStringExtra(
                                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. A caller passing 0 or a
                // negative value turns the age check off in loadPlaylist.
                long maxAgeMillis =
                        intent.getLongExtra(
                                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (1000 * 60 * 60 * 24)); // defaults to 24 hours
                
                // A missing or empty filename fails at once with ERROR_LOADING, before any file
                // object is created.
                if (filename == null ||
                		"".equals(filename))
                {
                    this.setStatus(
                            PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(
                            filename,
                            null);
                }
                else
                {
                    Playlist p =
                            this.loadPlaylist(
                                    filename,
                                    maxAgeMillis);
                    
                    // The result is used only if no cancel arrived, meaning neither the service
                    // flag nor the file object nor any earlier expander reports cancellation.
                    if (!this.cancelled &&
                            (this.playlistFile == null ||
                            !this.playlistFile.isCancelled()) &&
                        (this.expander == null ||
                        !this.expander.isCancelled()))
                    {
                        if (p != null)
                        {
                            if (p != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Published before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                Audio269483_PlaylistManager.currentPlaylist = p;
                                broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // A null result without cancellation means loadPlaylist stopped early.
                            // The STATUS extra carries the status it set, such as STALE or
                            // NOT_FOUND, so receivers can tell why.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A cancelled load is reported through the error broadcast with
                        // CANCELLED_LOADING as its status, and the current playlist stays
                        // unchanged.
                        this.setStatus(
                                PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(
                                filename,
                                null);
                    }
                }
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(
                        PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one first. Otherwise the branch ends with ERROR_EXPANDING and
                // an error broadcast with no filename or ID.
                Playlist originalPlaylist =
                        Audio269483_PlaylistManager.currentPlaylist;
                
                if (originalPlaylist != null)
                {
                    Playlist expandedPlaylist = null;
                    String originalPlaylistId =
                            originalPlaylist.id;
                    
                    // The four resource IDs default to 0, which is never a valid resource, so
                    // getStringArray throws Resources.NotFoundException for any missing one.
                    // Callers must supply all four arrays.
                    int fileResourceID =
                            intent.getIntExtra(
                                    "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                                    0x000000000);
                    int titleResourceID =
                            intent.getIntExtra(
                                    "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                                    0x00000000);
                    int descResourceID =
                            intent.getIntExtra(
                                    "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0x00000000);
                    int trackTypeResourceID =
                    		intent.getIntExtra(
                    				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    				0x00000000);
                    String filename = intent.getStringExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save. A missing one does not, and savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            "".equals(filename) ?
                                    false :
                                    intent.getBooleanExtra(
                                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A CANCEL received before expansion starts ends the request here, reporting
                    // CANCELLED_EXPANDING with the original playlist ID and no filename.
                    if (this.cancelled)
                    {
                        this.setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(
                                (String)null,
                                originalPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources res = this.getResources();

                        if (res != null)
                        {
                            // The new expander is stored in the field before expanding, so a
                            // CANCEL or onDestroy on the main thread can reach it during expand.
                            this.expander =
                                    new Playlist.PlaylistExpander(
                                            originalPlaylist.id,
                                            originalPlaylist.title);
                            
                            if (this.expander != null)
                            {
                                String[] files =
                                        res.getStringArray(
                                                fileResourceID);
                                String[] titles =
                                        res.getStringArray(
                                                titleResourceID);
                                String[] desc =
                                        res.getStringArray(
                                                descResourceID);
                                String[] trackTypes =
                                		res.getStringArray(
                                				trackTypeResourceID);
                                
                                // Carry the original playlist's details over to the expander.
                                Playlist.PlaylistExpander activeExpander = this.expander;
                                activeExpander.description = originalPlaylist.description;
                                activeExpander.author = originalPlaylist.author;
                                activeExpander.category = originalPlaylist.category;
                                activeExpander.image = originalPlaylist.image;
                                
                                // expand takes the four arrays in the order files, titles,
                                // descriptions, track types; build produces the resulting
                                // playlist.
                                expandedPlaylist =
                                        activeExpander.expand(
                                                files,
                                                titles,
                                                desc,
                                                trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, so a cancel during expansion
                    // discards the result even when a playlist was built, and the current playlist
                    // stays the original.
                    if (this.expander != null &&
                            this.expander.isCancelled())
                    {
                        this.setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(
                                (String)null,
                                originalPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // EXPANDED is stored before the broadcast, and the expanded playlist
                            // replaces the current one, so a following SAVE request writes the
                            // expanded version.
                            this.setStatus(
                                    PlaylistStatus.EXPANDED);
                            
                            if (expandedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                Audio269483_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                this.sendBroadcast(broadcast);
                            }
                            
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so receivers may see PLAYLIST_EXPANDED followed by
                            // PLAYLIST_SAVED or an error broadcast.
                            if (saveAfterExpanding)
                            {
                                this.savePlaylist(
                                        expandedPlaylist,
                                        filename);
                            }
                        }
                        else
                        {
                            // A null result without cancellation, for example when no resources
                            // were available, is reported as ERROR_EXPANDING.
                            this.setStatus(
                                    PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(
                                    (String)null,
                                    originalPlaylistId);
                        }
                    }
                }
                else
                {
                	this.setStatus(
                            PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(
                            (String)null,
                            (String)null);
                }
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.action.SAVE".equals(action))
            {
                this.setStatus(
                        PlaylistStatus.SAVING);
                
                // SAVE writes whatever the static current playlist holds. With no playlist or no
                // filename, savePlaylist reports ERROR_SAVING.
                String filename = intent.getStringExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Audio269483_PlaylistManager.currentPlaylist, filename);
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Loads the named file, then uses its timestamp to decide whether the content is fresh enough
     * to read. In every other case it returns null: STALE when the file is too old, NOT_FOUND or
     * ERROR_LOADING on exceptions, and the status stays LOADING when the file object reports
     * cancellation or failure.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillis)
    {
        Playlist returnVal = null;
        this.playlistFile = new Playlist.PlaylistFile();
        
        if (this.playlistFile != null)
        {
            try
            {
                // The clock is read before load, so time spent loading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(
                        this,
                        filename);
                
                if (!playlistFile.isCancelled() &&
                        !playlistFile.hasFailed())
                {
                    // A file stamped 10 hours ago gives 36,000,000 ms, within the 86,400,000 ms
                    // default, so it is read and marked FRESH. One stamped 30 hours ago gives
                    // 108,000,000 ms and is marked STALE. A future timestamp gives a negative age,
                    // which is also stale unless the check is off.
                    long ageMillis = (currentTimeMillis - playlistFile.timestamp);
                    
                    if (maxAgeMillis <= 0 ||
                            (ageMillis >= 0 &&
                            ageMillis <= maxAgeMillis))
                    {
                        // The status becomes FRESH even if readPlaylist returns null, in which
                        // case LOAD sends PLAYLIST_NOT_LOADED with status FRESH.
                        returnVal = this.playlistFile.readPlaylist(this);
                        this.setStatus(
                                PlaylistStatus.FRESH);
                    }
                    else
                    {
                        this.setStatus(
                                PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfEx)
            {
                this.setStatus(
                        PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                this.setStatus(
                        PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return returnVal;
    }
    
    /**
     * Writes p to filename through a new file object and sends PLAYLIST_SAVED. A null playlist, a
     * missing or empty name, or an IOException instead falls through to ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(
            Playlist p,
            String filename)
    {
        if (p != null &&
                filename != null &&
                !"".equals(filename))
        {
            this.setStatus(
                    PlaylistStatus.SAVING);
            // Replacing the field means a later CANCEL or onDestroy targets this save object
            // rather than an earlier loader.
            this.playlistFile =
                    new Playlist.PlaylistFile(p);
            
            if (this.playlistFile == null)
            {
                return;
            }
            
            try
            {
                this.playlistFile.save(
                        this,
                        filename);
                this.setStatus(
                        PlaylistStatus.SAVED);
                
                Intent broadcast = new Intent();
                broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcast);
                // Returning here skips the failure path below, which bad arguments and a failed
                // save share.
                return;
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
            }
        }
        
        this.setStatus(
                PlaylistStatus.ERROR_SAVING);
        this.broadcastError(
                filename,
                null);
    }
    
    /**
     * Updates the in-memory field and the stored preference together, so getStatus in other
     * components matches what this service broadcasts.
     */
    private void setStatus(
            PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        
        if (sp != null)
        {
            SharedPreferences.Editor se = sp.edit();
            
            if (se != null)
            {
                se.putString(
                        "STATUS",
                        status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows; apply would return before the write.
                se.commit();
            }
        }
    }
    
    /**
     * Sends one ERROR broadcast for every failure and cancellation. Receivers tell them apart by
     * the STATUS extra, so setStatus must run first. The filename and playlist ID extras are added
     * only when non-null.
     */
    private void broadcastError(
            String filename,
            String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269483.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS",
                this.status.name());
        
        if (filename != null)
        {
            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                    filename);
        }
        
        if (playlistId != null)
        {
            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        
        this.sendBroadcast(broadcast);
    }
}
