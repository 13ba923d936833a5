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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The last
 * status is kept in shared preferences so other components can query it through readStatus()
 * without binding.
 */
public class Audio269519_PlaylistManager extends IntentService {

    /*
     * Broadcast on a successful save operation.
     * String extra.FILENAME - the filename saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /*
	 * Broadcast on a successful load operation.
	 * String extra.FILENAME - the filename loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /*
	 * Broadcast on a failed load operation.
	 * String extra.STATUS - the current status
	 * String extra.FILENAME - the filename of the failed load
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/*
	 * Broadcast on a successful expand operation.
	 * String extra.PLAYLIST_ID - the id of the Playlist that was expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /*
	 * Broadcast on a failed or cancelled load, expand or save operation.
	 * String extra.STATUS - the current status
	 * String extra.FILENAME - the filename of the failed save/load if present
	 * String extra.PLAYLIST_ID - the id of the Playlist being expanded if present
	 */
	private static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.ERROR";
	/*
	 * Action to be used with the PlaylistManager service for loading a playlist.
	 */
	private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.LOAD";
	/*
	 * Action to be used with the PlaylistManager service for expanding a playlist.
	 */
	private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.EXPAND";
	/*
	 * Action to be used with the PlaylistManager service for saving a playlist.
	 */
	private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.SAVE";
	/*
	 * Action to cancel a background task.
	 */
	private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.CANCEL";
	// Extras
	private static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	/**
	 * Long extra for ACTION_LOAD. When it is absent, DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays used by ACTION_EXPAND. A missing extra reads as 0, and
	 * Resources.getStringArray(0) throws NotFoundException.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID =  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/*
	 * Boolean extra indicating whether a Playlist should be saved to
	 * a file after an expand operation finishes. This extra applies only to the
	 * ACTION_EXPAND action.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Default expiry age of the playlist file in millisecs (1 day).
	// > 0 - existing files older than this are reported "STALE" and not loaded
	// <= 0 - no age limit, a "FRESH" status unless it couldn't be loaded
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PREFS_FILE = "com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	// Internal
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the most recent load or save, so a cancel arriving on the main thread can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;

	public Audio269519_PlaylistManager() {
		// Constructor must call super() and supply a non-null name for the
		// helper thread. 
		super("Audio269519_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN if nothing was stored yet. A stored name that is no longer a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(
				prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;		
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled or stale, and records the
	 * reason in the status. The age check uses the time taken before open(), so slow opening does
	 * not age the file.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist result = null;
		
		storage = new Playlist.PlaylistFile();
		if (storage == null) {
			return null;
		}
		
		try {
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasFailed()) {
				// Loading was cancelled or did not complete.
				if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long lastLoadedAge = (now - storage.timestamp);
			// A negative age means a timestamp in the future. It counts as stale unless the limit
			// is disabled (<= 0). For example, with a 1-day limit a file saved 25 hours ago is
			// STALE.
			if ((max_age_millisecs <= 0) || ((lastLoadedAge >= 0) && (lastLoadedAge <= max_age_millisecs))) {
				result = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fnf) {
			// FileNotFoundException must be caught before IOException, because it is a subclass
			// and would otherwise be reported as ERROR_LOADING.
			result = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			result = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * An empty or null filename or playlist is reported as ERROR_SAVING without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistFile(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast the successful save.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status for the PlaylistManager. This will be stored across
	 * application launches in a preferences file.
	 * 
	 * @param newStatus the status to store
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(PREFS_STATUS, newStatus.name());
				// commit() writes synchronously, so a status read right after a broadcast matches
				// the broadcast.
				prefsEd.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must call setStatus() before
		// broadcastError().
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) { 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Saves are left running, so a destroy during SAVING does not leave a half-written file.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
			);
			if (filename != null && !"".equals(filename)) {
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any source (the flag, the file or the expander) suppresses the
				// normal result broadcast.
				if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// Broadcast the result of the load operation.
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers see
						// the new one.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);				
					}
					if (loadedPlaylist == null) {
						// Failed to load.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);				
					}
				} else {
					// Loading was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Expansion builds on whatever playlist was loaded or set last. It fails if there is
			// none.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistToExpandId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Should the expanded playlist be saved?
				final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						final Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.title
							);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] tracktypes = r.getStringArray(tracktypesResId);
								expander.source = playlistToExpand.source;
								expander.version = playlistToExpand.version;
								expander.category = playlistToExpand.category;
								expander.flags = playlistToExpand.flags;
								expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
				}
				
				// A cancel can arrive while addTracks() runs. This check takes priority over a
				// built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast the result of the expand operation.
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);				
					}
					// Any save failure is broadcast separately by savePlaylist(), after EXPANDED
					// was already sent.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Save the current playlist to the file named in the intent extra.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;

			savePlaylist(playlist, filename);
        }
		else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			// Handled here, not in onHandleIntent(), because intents are queued behind the running
			// task. Setting the flags directly lets the worker thread see the cancel during its
			// current operation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
