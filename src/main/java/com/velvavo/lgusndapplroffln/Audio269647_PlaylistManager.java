/*
 * Runs playlist work one intent at a time on a background worker thread: loading a saved playlist
 * from a file, expanding a template playlist from string-array resources, and saving a playlist to
 * a file. Load and expand results are kept in the static currentPlaylist. A later EXPAND or SAVE
 * intent works on that playlist, so a load or a call to setCurrentPlaylist has to come first. Each
 * step writes its status to the field and to SharedPreferences, so the static helpers can read it
 * from other components. Outcomes go out as broadcasts. Cancel intents are handled in
 * onStartCommand so they can reach a loader or expander that is already running.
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
 * Audio269647_PlaylistManager is a Service that loads, expands and saves
 * playlists in the background.
 * 
 * Audio269647_PlaylistManager can perform two functions. It can either load a playlist from disk, or read 
 * a playlist template from resources and expand that template into a full playlist. 
 * A playlist template is a minimal representation of the playlist.
 * 
 * A third function, saving, can be performed on its own or following an expansion. 
 *
 */

/**
 * The PlaylistManager service is called using intents with the following "actions":
 * "ACTION_LOAD"
 * "ACTION_EXPAND"
 * "ACTION_SAVE"
 * "ACTION_CANCEL"
 */
public class Audio269647_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.action.LOAD";
	/**
	 * EXPAND expands whatever currentPlaylist holds when the intent is handled, copying that
	 * playlist's id, title and metadata into the result.
	 */
	public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand on the main thread, not in onHandleIntent, which has no
	 * branch for it.
	 */
	public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.action.CANCEL";
	
	// Extras
	public static final String EXTRA_FILENAME = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	/**
	 * The four resource-id extras default to 0 when absent, and every id is passed to
	 * getStringArray, so a caller of EXPAND has to supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carried by the EXPANDED broadcast and by expand errors; it holds the playlist's id, not a
	 * resource id.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the name of a PlaylistStatus constant, so receivers can tell for example STALE from
	 * NOT_FOUND.
	 */
	public static final String EXTRA_STATUS = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	/**
	 * Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, or one day. A value of 0 or less turns
	 * off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	public static final String BROADCAST_ERROR = 
		  "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		  "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		  "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		  "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		  "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Preferences
	static final String PREFERENCES_ID = 
		  "com.velvavo.lgusndapplroffln.Audio269647.PlaylistManager";
	/**
	 * Stores PlaylistStatus.name(), which getStatus turns back into the constant with valueOf.
	 */
	final static String PREF_KEY_STATUS = "STATUS";

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Flag indicating that the user has cancelled the current process
	private volatile boolean cancelled;
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// Playlist loader (also used for saving)
	private volatile Playlist.PlaylistFile loader;
	
	// Playlist expander
	private volatile Playlist.PlaylistExpander expander;


	/**
	 * Audio269647_PlaylistManager()
	 */
	public Audio269647_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread.
		super("Audio269647_PlaylistManager");
	}

	/**
	 * onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * onDestroy()  
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader unless we are in the midst of saving
		// (in which case the save will complete regardless)
		if (status != PlaylistStatus.SAVING) {
			// A loader being used to save is left alone, so a save started before destruction
			// still runs to the end.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// A loader is cancelled by setting its state field directly, while an expander
					// has its own cancel() method.
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;		// Cancel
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
	
	
  /**
   * onHandleIntent()
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, so the load, expand and save branches never overlap with each
    // other.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = 
            intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs = 
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                86400000L);
        // Both a null and an empty filename are load errors, and the error broadcast carries the
        // filename as given.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
          // returns null except on FRESH.
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // The result counts as cancelled if the cancelled flag is set, or if the new loader or
          // the expander left in the field by an earlier EXPAND reports cancelled, even when a
          // playlist was read.
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                // Broadcast result
                Intent outIntent = new Intent();
                outIntent.setAction(
                    BROADCAST_PLAYLIST_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful load, so a failed load keeps
                // the previous playlist for later EXPAND or SAVE intents.
                currentPlaylist = playlist;
                outIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(outIntent);
              }
            } else {
              // Result: not found or error
              // Broadcast result
              Intent outIntent = new Intent();
              outIntent.setAction(
                  BROADCAST_PLAYLIST_NOT_LOADED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // For example, a file saved two days ago loaded with the default age limit gives
              // STALE, so the broadcast carries STATUS "STALE" and the receiver can tell it from
              // NOT_FOUND.
              outIntent.putExtra(EXTRA_STATUS, status.name());
              outIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(outIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Resources resources;
        // Copied into a local so that a setCurrentPlaylist call during expansion cannot change
        // which playlist is expanded.
        final Playlist toExpand = currentPlaylist;
        Playlist expanded = null;
        if (toExpand != null) {
          final String playlistId = toExpand.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = 
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = 
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          final boolean saveAfterExpanding;
          // An empty filename turns saving off. A null filename does not, so savePlaylist later
          // reports ERROR_SAVING.
          if ("".equals(filename)) {
            saveAfterExpanding = false;
          } else {
            saveAfterExpanding = 
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that came in before expansion starts ends the intent here, with no expander
          // created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
            return;
          } else if (toExpand != null &&
              (resources = getResources()) != null) {
            // Kept in the field so that onStartCommand and onDestroy, on other threads, can cancel
            // it while expand runs.
            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = 
                  resources.getStringArray(descriptionsResId);
              String[] trackTypes = 
                  resources.getStringArray(trackTypesResId);
              // The template's location, description, format and category carry over to the
              // expanded playlist.
              expander.location = toExpand.location;
              expander.description = toExpand.description;
              expander.format = 
                  toExpand.format;
              expander.category = toExpand.category;
              // The four arrays are read from the four resource ids and passed to expand in files,
              // titles, descriptions, track-types order, and build produces the new Playlist.
              expanded = 
                  expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
          // Cancellation is checked before the null result, so a cancelled expansion reports
          // CANCELLED_EXPANDING and not ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // Broadcast result
            if (expanded != null) {
              Intent outIntent = new Intent();
              outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the template as currentPlaylist, so a later SAVE
              // writes the expanded form.
              currentPlaylist = expanded;
              outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(outIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
            // SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
        } else {
          // Reached when nothing was loaded or set beforehand; the error broadcast then carries
          // neither filename nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }	
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist checks for a null playlist or filename and sets SAVING again before
        // writing.
        savePlaylist(currentPlaylist, filename);
      }		
    }
  }
  
  /**
   * onStartCommand()
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, which lets a cancel
    // reach work already running on the worker thread.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
      }
    }
    // The superclass queues every intent, cancel included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }	
	
  /**
   * loadPlaylist()
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist r = null;
    long loadedPlaylistTime;
    // Kept in the field so that a cancel arriving during load can set its state.
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from when the load began.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with the default limit of 86400000 and a timestamp 90000000 ms before the
          // load began, the age exceeds the limit and the status is STALE. A negative age, from a
          // timestamp later than the current time, is also STALE unless the limit is 0 or less.
          loadedPlaylistTime = currentTime - loader.timestamp;
          if (maxAgeMilliSecs <= 0 || 
              (loadedPlaylistTime >= 0 && 
              loadedPlaylistTime <= maxAgeMilliSecs)) {					
            r = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            // Playlist is too old
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException f) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }		
    return r;
  }
  
  /**
   * setStatus()
   */
  private void setStatus(PlaylistStatus status) {
    // commit writes synchronously, so getStatus in another component sees the new value once
    // setStatus returns.
    this.status = status;
    // Save status in preferences
    SharedPreferences pref = 
        getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString(PREF_KEY_STATUS, status.name());
        edit.commit();
      }
    }
  }
  
  /**
   * broadcastError()
   */
  private void broadcastError(String filename, String playlistId) {
    Intent outIntent = new Intent();
    outIntent.setAction(BROADCAST_ERROR);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status set just before the call names the kind of error, for example CANCELLED_LOADING
    // or ERROR_SAVING.
    outIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      outIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(outIntent);
  }
  
  /**
   * savePlaylist()
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Both checks are needed: SAVE passes currentPlaylist, which may never have been set, and
    // EXPAND may pass a null filename.
    if (playlist == null || filename == null ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save uses the same loader field as loading, which is why onDestroy tests for SAVING
      // before cancelling it.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      } else {
        try {
          // SAVED is set and broadcast only when save returns without an IOException.
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Broadcast result
          Intent outIntent = new Intent();
          outIntent.setAction(
              BROADCAST_PLAYLIST_SAVED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          outIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(outIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * isLoadingOrExpanding()
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean r;
    // Reads the persisted status, so it reflects the last value written even when the service is
    // not running.
    final PlaylistStatus s = getStatus(context);
    if (s == PlaylistStatus.LOADING ||
        s == PlaylistStatus.EXPANDING) {
      r = true;
    } else {
      r = false;
    }
    return r;
  }	
	
  /**
   * isSavingOrExpanding()
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean r;
    final PlaylistStatus s = getStatus(context);
    if (s == PlaylistStatus.SAVING ||
        s == PlaylistStatus.EXPANDING) {
      r = true;
    } else {
      r = false;
    }
    return r;
  }
  
  /**
   * isExpanding()
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status and is true only for EXPANDING.
    return (getStatus(context) == 
        PlaylistStatus.EXPANDING);
  }	
	
  /**
   * setCurrentPlaylist()
   */
  static void setCurrentPlaylist(Playlist p) {
    // Lets a caller supply a template playlist for EXPAND, or a playlist for SAVE, without a load.
    currentPlaylist = p;
  }

  /**
   * getCurrentPlaylist()
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * getStatus()
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // UNKNOWN is returned while no status has ever been stored.
    PlaylistStatus r = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = 
        context.getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
    // Status is only read if it has been stored
    if (pref != null && pref.contains(PREF_KEY_STATUS)) {
      r = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, 
          PlaylistStatus.UNKNOWN.name()));
    }	
    return r;
  }
  
}
