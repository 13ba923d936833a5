/*
 * Runs playlist work one Intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes
 * it to a file, each reporting its outcome by broadcast. Every status change is kept in the
 * volatile field and also written to private SharedPreferences under "STATUS", so the static
 * helpers can query progress from any component with a Context. The loaded or expanded playlist
 * lives in a static field, which EXPAND and SAVE read, so one of them needs a prior successful
 * LOAD or a setCurrentPlaylist call. CANCEL is seen in onStartCommand on the main thread and acts
 * through the flags and the loader and expander objects.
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
 * Loads, expands and saves the current playlist in the background, as requested in the Intents
 * passed to the service, and broadcasts the outcome.
 */
public class Audio269573_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes and reads these on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;

  /**
   * Kept in fields so a CANCEL or onDestroy can reach the file operation or expansion currently
   * running.
   */
  private volatile Playlist.PlaylistFile store;
  private volatile Playlist.PlaylistExpander expander;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the load finished, was not cancelled and is fresh enough;
   * otherwise returns null with the status set. Example: maxAgeMillis 86400000 (24 h) and a
   * timestamp 25 h old give an age of 90000000, which exceeds the limit, so the status is STALE
   * and the result is null. A maxAgeMillis of zero or less skips the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
	  Playlist	rc = null;
  	long		now, lastModified;

    // Assigned to the field before loading so a cancel arriving meanwhile can mark this store.
    store = new Playlist.PlaylistFile();
    if	(store == null)	return	(rc);

    try
    {
      // Taken before the load, so the age is measured from when loading began. A timestamp later
      // than this gives a negative age, which also counts as stale.
      now = System.currentTimeMillis();
      store.load(this,filename);
      if  ((!store.isCancelled()) && (!store.hasFailed()))
      {
        lastModified = now - store.timestamp;
        if	((maxAgeMillis > 0) && ((lastModified < 0) || (lastModified > maxAgeMillis)))
        {
          // The loaded playlist was too old.
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          rc = store.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
      else if  (!store.isCancelled())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return	(rc);
  }

  /**
   * Reads the persisted status, not the in-memory field, so it works from any component; UNKNOWN
   * when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
  	PlaylistStatus			rc;
   	SharedPreferences		prefs;
    
    rc = PlaylistStatus.UNKNOWN;
    prefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager",MODE_PRIVATE);
    if  ((prefs != null) && prefs.contains("STATUS"))
    {
			rc = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
    }
    return	(rc);
 }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

	/**
	 * A null or empty filename, or an IOException while saving, ends with ERROR_SAVING and an
	 * error broadcast carrying the filename; success ends with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
  {
    if	((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistFile(playlist);
      if	(store != null)
      {
				try
				{
					store.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a playlistSaved.
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistExpandedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistExpandedIntent);
					return;
				}
				catch (IOException e)
				{
				  e.printStackTrace();
				}
      }
      else
      {
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so readStatus in other components sees the new status before the
   * next step runs.
   */
  private void setStatus(final PlaylistStatus status)
  {
  	SharedPreferences			prefs;
  	SharedPreferences.Editor	editor;

  	this.status = status;
    prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager",MODE_PRIVATE);
    if	(prefs != null)
    {
    	editor = prefs.edit();
    	if	(editor != null)
    	{
    		editor.putString("STATUS",status.name());
    		editor.commit();
    	}
    }
  }

  /**
   * Sends the current status field, so callers must set the failure status before calling this.
   */
  private void broadcastError(final String attemptedFilename, final String playlistId)
  {
    final Intent statusChangedIntent = new Intent();
    statusChangedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.ERROR");
    statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusChangedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
    if  (attemptedFilename != null) statusChangedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", attemptedFilename);
    if  (playlistId != null) statusChangedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(statusChangedIntent);
  }
  
  static boolean isExpanding(final ContextWrapper context)
  {
	  return	(readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
  	PlaylistStatus	status;
  	
  	status = readStatus(context);
	  return	((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
  	PlaylistStatus	status;
  	
  	status = readStatus(context);
	  return	((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
	
	/**
	 * Default constructor. Sets status to {@link com.velvavo.lgusndapplroffln.PlaylistStatus#UNKNOWN}.
	 */
  public Audio269573_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio269573_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
  	// A store that is loading or saving is marked cancelled unless the status is SAVING, so a save
  	// in progress is left to finish.
  	if	(
  	      (status != PlaylistStatus.SAVING) &&
  	      (store != null) && (store.isLoading() || store.isSaving())
  	    ) store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    if	(expander != null)
    {
    	if	((expander.isRunning()) || (expander.isPending()))
    	{
    		expander.cancel();
    	}
    }

    super.onDestroy();
  }

  /**
   * Reacts to the LOAD, EXPAND and SAVE Intent actions; the CANCEL action is handled in
   * {@link #onStartCommand(Intent, int, int)}.
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if  (intent != null)
    {
      final String			action = intent.getAction();

      // LOAD: a missing MAX_AGE extra defaults to 86400000 ms, that is 24 hours.
      if  ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.LOAD".equals(action))
      {
      	Playlist					playlist;
      	String						filename;
      	long							maxAgeInMillis;
        final Intent	playlistLoadedIntent = new Intent();
        
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
        maxAgeInMillis = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if	((filename != null) && (!"".equals(filename)))
        {
	        playlist = loadPlaylist(filename,maxAgeInMillis);
	        // Cancellation is checked before the result, so a playlist loaded just as a cancel
	        // arrived is still reported as CANCELLED_LOADING.
	        if	((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled())))
	        {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	        }
	        else if	(playlist != null)
	        {
		        // Broadcast a playlistLoaded.
		        playlistLoadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	// The shared playlist is replaced only on a successful load.
	        	setCurrentPlaylist(playlist);
		        playlistLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		        sendBroadcast(playlistLoadedIntent);
	        }
	        else
	        {
	          playlistLoadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          // Carries the status loadPlaylist left, for example STALE or NOT_FOUND, so receivers
	          // can tell why nothing was loaded.
	          playlistLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
	          playlistLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
	          sendBroadcast(playlistLoadedIntent);
	        }
        }
        else
        {
          // A missing or empty filename is reported as a load error without touching the file
          // system.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if  ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on the shared playlist; when none is set it reports ERROR_EXPANDING with
        // neither filename nor id.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist	source = Audio269573_PlaylistManager.currentPlaylist;
        if  (source != null)
        {
	        final String	sourcePlaylistId = source.id;
	        final int			filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
	        final int			titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
	        final int			descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        final int			trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	      	final String	filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
	      	// An empty filename turns saving off; a null filename passes this check, and
	      	// savePlaylist then reports ERROR_SAVING.
	      	final boolean	saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
	      	final Resources								resources;
	      	Playlist															rc = null;
	      	Playlist.PlaylistExpander							builder;
	      	String[]															files,titles,descriptions,trackTypes;
	
	        // A cancel received before this point stops the expansion before any resource is read.
	        if  (cancelled)
	        {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError((String)null, source.id);
	          return;
	        }
	        else if	(source != null)
	        {
	        	resources = getResources();
	        	if	(resources != null)
	        	{
	        	  // Stored in the expander field so CANCEL and onDestroy can stop this expansion.
	        	  builder = expander = new Playlist.PlaylistExpander(source.id,source.title);
				  if  (builder != null)
				  {
	        	  files = resources.getStringArray(filesResId);
	        	  titles = resources.getStringArray(titlesResId);
	        	  descriptions = resources.getStringArray(descriptionsResId);
	        	  trackTypes = resources.getStringArray(trackTypesResId);
					// Copy over the shared metadata.
					builder.timestamp = source.timestamp;
					builder.trackType = source.trackType;
					builder.description = source.description;
					builder.trackCount = source.trackCount;
					// Build the expanded playlist from the string-array resources.
					rc = builder.expand(files, titles, descriptions, trackTypes).build();
			          }
	        	}
	        }
	        // Cancellation is checked before the result, so an expansion cancelled mid-way reports
	        // CANCELLED_EXPANDING even if a playlist was built.
	        if	((expander != null) && (expander.isCancelled()))
	        {
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError((String)null, sourcePlaylistId);
	        }
	        else if	(rc != null)
	        {
				  setStatus(PlaylistStatus.EXPANDED);
				  // Broadcast a playlistExpanded.
				  if  (rc != null)
				  {
					  final Intent	broadcast = new Intent();
					  broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					  // The shared playlist is replaced before broadcasting so receivers calling
					  // getCurrentPlaylist get the expanded one.
					  setCurrentPlaylist(rc);
					  broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", rc.id);
					  sendBroadcast(broadcast);
				  }
				  // The save follows the EXPANDED broadcast, so the status then moves on to SAVING
				  // and then SAVED or ERROR_SAVING.
				  if	(saveAfterExpanding)
				  {
				  	savePlaylist(rc, filename);
				  }
	        }
	        else
	        {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError((String)null, sourcePlaylistId);
	        }
        }
        else
        {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError((String)null,(String)null);
        }
      }
      else if  ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes the shared playlist; when none is set, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"));
      }
      else if  ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Reacts to the CANCEL Intent action; every Intent (or a null one) is then passed on to
   * {@link android.app.IntentService}.
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the Intent is queued, so a CANCEL reaches the
    // running work while the worker thread is busy. Only this code sets cancelled, and only to
    // true, so later LOAD and EXPAND Intents in the same service instance also report
    // cancellation.
    if  ((intent != null) && ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if  (store != null) store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      if  (expander != null) expander.cancel();
    }
    // The CANCEL Intent is still queued, and onHandleIntent does nothing with it.
    return (super.onStartCommand(intent, flags, startId));
  }

}
