package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service to manage playlists
public class Audio269474_PlaylistManager extends IntentService 
{
  // The status of the playlist
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // The current playlist
  private static Playlist currentPlaylist;
  
  // Whether an operation has been cancelled
  private volatile boolean cancelled;
  
  // The loader object used by a loading or saving operation
  private volatile Playlist.PlaylistFile fileLoader;
  
  // The expander object used by a playlist expansion operation
  private volatile Playlist.PlaylistExpander expander;
  
  // Gets the current playlist
  static Playlist getCurrentPlaylist()
  {
    // The field is static so a playlist set by one intent stays visible to later intents and to
    // callers outside the service instance.
    return Audio269474_PlaylistManager.currentPlaylist;
  }
  
  // Loads a playlist from file. A maxAge of zero or less means a file 
  // of any age will be read
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Stays null when the file is missing, unreadable, stale, or the loader was cancelled or
    // stopped, so the caller cannot tell these apart by the result alone.
    Playlist playlist = null;
    
    // Kept in a field so onDestroy and onStartCommand can set it to CANCELLED while readFile is
    // still running on the worker thread.
    fileLoader = new Playlist.PlaylistFile();
    if (fileLoader != null)
    {
      try
      {
        // Get current time
        long now = System.currentTimeMillis();
        
        // Read playlist file into memory
        fileLoader.load(this, filename);

        // If loading was cancelled or stopped...
        if (   fileLoader.isCancelled()
            || fileLoader.hasFailed())
        {
          // A failed load is reported as a load error; a cancelled one is left to the caller
          if (!fileLoader.isCancelled())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // Get age of file
          long fileAge = now - fileLoader.timestamp;
          
          // Check file age (unless maxAge is zero or less, which indicates 
          // a file of any age can be read)...
          if (   (maxAge > 0)
              && ((fileAge < 0) || (fileAge > maxAge)))
          {
            // It's an old file (or from the future)
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // It's a recent file, so get the playlist out of the loader
            playlist = fileLoader.readPlaylist(this);
            // FRESH is written even if getPlaylist returns null, in which case the caller
            // broadcasts PLAYLIST_NOT_LOADED with status FRESH.
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        // Checked before IOException because FileNotFoundException is a subclass of it and would
        // otherwise be reported as a load error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  // Gets the state of the playlist manager
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // Reads the persisted status, not the field, so callers without the service instance see the
    // last value written by setStatus.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (   (sharedPreferences != null)
        && sharedPreferences.contains("STATUS"))
    {
      String playlistStatusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name no longer matches a
      // PlaylistStatus constant, for example after a rename.
      playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
    }
    return playlistStatus;
  }
  
  // Sets the current playlist
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audio269474_PlaylistManager.currentPlaylist = playlist;
  }
  
  // Saves a playlist to file
  private void savePlaylist(Playlist playlist, String filename)
  {
    // An empty filename is refused as well as null, with ERROR_SAVING broadcast instead of
    // attempting a write.
    if (   (playlist == null)
        || (filename == null)
        || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

      fileLoader = new Playlist.PlaylistFile(playlist);
      if (fileLoader == null)
      {
        return;
      }
      else
      {
        try
        {
          // Write playlist to file
          fileLoader.save(this, filename);
  
          // Broadcast that playlist was saved
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(savedIntent);
          
          // Return (without signalling an error)
          return;
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      // Reached only when writeFile throws; the success path returns before this point.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  // Sets the state of the playlist manager
  private void setStatus(PlaylistStatus plStatus)
  {
    // The volatile field is updated first so onDestroy, on another thread, sees the current state
    // even if the preference write lags.
    status = plStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", plStatus.name());
        // commit writes synchronously, so a caller that reads getStatus right after a broadcast
        // sees the matching state.
        editor.commit();
      }
    }
  }
  
  // Broadcasts an error
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status set just before the call, so setStatus must always come before
    // broadcastError.
    errorIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      errorIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }
  
  // Gets whether the playlist manager is in an expanding state
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  // Gets whether the playlist manager is in a loading or expanding state
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus plStatus = getStatus(contextWrapper);
    return (   (plStatus == PlaylistStatus.LOADING)
            || (plStatus == PlaylistStatus.EXPANDING));
  }
  
  // Gets whether the playlist manager is in a saving or expanding state
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus plStatus = getStatus(contextWrapper);
    return (   (plStatus == PlaylistStatus.SAVING)
            || (plStatus == PlaylistStatus.EXPANDING));
  }
  
  // Constructor
  public Audio269474_PlaylistManager()
  {
    super("Audio269474_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left running so a half-written file is not left behind when the
    // service stops.
    if (   (status != PlaylistStatus.SAVING)
        && (fileLoader != null)
        && (   fileLoader.isPending()
            || fileLoader.isRunning()))
    {
      // Cancel any loader operation in progress (but don't interrupt saving)
      fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (   (expander != null)
        && (   expander.isPending()
            || expander.isRunning()))
    {
      // Cancel any expanding in progress
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Is the service instructed to load a playlist?
      if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to 86400000 ms, so a load accepts files no older than 24 hours
        // unless the sender passes zero or less.
        long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (   (filename == null)
            || ("".equals(filename)))
        {
          // Error
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // Load playlist
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Unless cancelled...
          if (   cancelled
              || (   (fileLoader != null)
                  && fileLoader.isCancelled())
              || (   (expander != null)
                  && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          if (loadedPlaylist != null)
          {
            // OK
            Playlist finalPlaylist = loadedPlaylist;
            if (finalPlaylist != null)
            {
              // Broadcast that playlist loaded successfully
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist get the new one.
              setCurrentPlaylist(finalPlaylist);
              loadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // Broadcast that loading playlist failed
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
          }
        }
      }
      else
      // Is the service instructed to save a playlist?
      if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.SAVE".equals(action))
      {
        // Set here as well as in savePlaylist so the state is SAVING from the moment the intent is
        // picked up.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
        Playlist savePlaylist = getCurrentPlaylist();
        savePlaylist(savePlaylist, filename);
      }
      else
      // Is the service instructed to expand the current playlist?
      if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        String playlistId = null;
        String filename = null;
        boolean saveAfterExpanding = false;
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null)
        {
          playlistId = playlist.id;
          // A resource id of 0 is not a valid id, so getStringArray throws
          // Resources.NotFoundException when an extra is missing.
          int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          // Get filename of file to save to after expanding has been done
          filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
          // Whether to save after expanding
          if (   !("".equals(filename))
              && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          {
            saveAfterExpanding = true;
          }
          
          // Checked once before expansion starts; cancellation during expansion is seen through
          // expander.isCancelled below.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.author = playlist.author;
                playlistExpander.info = playlist.info;
                playlistExpander.location = playlist.location;
                playlistExpander.image = playlist.image;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        
          if (   (expander != null)
              && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          if (expandedPlaylist == null)
          {
            // Expansion failed
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            // OK
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              // Broadcast that playlist has finished expanding
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              expandedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // Save to file?
            if (saveAfterExpanding)
            {
              // Runs after EXPANDED is broadcast, so a save failure is reported separately and
              // does not undo the expansion.
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
        else
        {
          // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      // Is the service instructed to cancel its current operation?
      if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.CANCEL".equals(action))
      {
        // Do nothing; cancellation is done in onStartCommand so it can 
        // get ahead of other pending commands
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    // Handled here on the main thread because onHandleIntent runs queued intents one at a time, so
    // a CANCEL would otherwise wait behind the operation it should stop.
    if (   (intent != null)
        && "com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      // Cancelled
      cancelled = true;
      if (fileLoader != null)
      {
        // Cancel any load or save operation
        fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        // Cancel any expand operation
        expander.cancel();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

}
