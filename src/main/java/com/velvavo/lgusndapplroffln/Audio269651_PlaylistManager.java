/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast with CATEGORY_DEFAULT. Each step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers. A loaded or expanded playlist is kept in a static field that
 * outlives the service instance, and EXPAND and SAVE both work on it, so a LOAD or a
 * setCurrentPlaylist call has to come first. CANCEL bypasses the queue in onStartCommand and sets
 * flags that the running job checks once it returns.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269651_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the status string under STATUS_KEY.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Prefix of every outgoing broadcast action; receivers must match the full action and
	 * CATEGORY_DEFAULT.
	 */
	public static final String PLAYLIST_MANAGER_INTENT_FILTER = "com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.";
	public static final String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_INTENT_FILTER + "PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_INTENT_FILTER + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_INTENT_FILTER + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_INTENT_FILTER + "PLAYLIST_SAVED";

	public static final String PLAYLIST_MANAGER_ERROR_BROADCAST = PLAYLIST_MANAGER_INTENT_FILTER + "ERROR";
	
	public static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	
    private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_LOAD_ACTION = PLAYLIST_MANAGER_INTENT_PREFIX + "LOAD";
    /**
     * Same string as PLAYLIST_MANAGER_FILENAME_EXTRA, so LOAD reads the same extra that EXPAND and
     * SAVE read.
     */
    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA2 = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";    
    /**
     * LOAD defaults this to one day; zero or a negative value turns the staleness check off.
     */
    private static final String PLAYLIST_MANAGER_MAX_AGE_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXPAND_ACTION = PLAYLIST_MANAGER_INTENT_PREFIX + "EXPAND";
	/**
	 * Resource IDs of string arrays for EXPAND; each is read with a default of 0.
	 */
	private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_CANCEL_ACTION = PLAYLIST_MANAGER_INTENT_PREFIX + "CANCEL";
    private static final String PLAYLIST_MANAGER_SAVE_ACTION = PLAYLIST_MANAGER_INTENT_PREFIX + "SAVE";

	/**
	 * The status last set by this instance; broadcastError and the not-loaded broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The volatile fields are written on the worker thread and read or flagged from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and not reset anywhere here, so later LOAD and EXPAND jobs in this instance
	 * also report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile store;

	/**
	 * Static, so it survives between service instances and is shared with callers of the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Load the file in the background thread
	private Playlist loadPlaylist(String filename, long maximumAge) {
		// Returns the playlist only when the file loads and is fresh; otherwise it returns null
		// after setting STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the
		// loader was cancelled or failed.
		Playlist result = null;
		// Stored in the field before loading so that a CANCEL or onDestroy can flag this loader
		// while it is running.
		store = new Playlist.PlaylistFile();
		if ( store != null ) {
			try {
				// Taken before the load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if ( store.isCancelled() || store.hasFailed() ) {
					// Cancelled or aborted, so no playlist is returned
					
				} else { // Task was not cancelled
					long age = now - store.timestamp;
					// Example: maximumAge 86,400,000 and a timestamp 90,000,000 ms before now give
					// an age above the limit, so the result is STALE and null; a timestamp in the
					// future gives a negative age, which also counts as stale.
					if ( (maximumAge > 0) && ((age < 0) || (age > maximumAge)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Read our status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio269651_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if ( (preferences != null) && preferences.contains(Audio269651_PlaylistManager.STATUS_KEY) ) {
			// valueOf throws IllegalArgumentException for a string that names no constant;
			// setStatus only ever stores status.name().
			result = PlaylistStatus.valueOf(preferences.getString(Audio269651_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * An empty or null filename, or a null playlist, fails with ERROR_SAVING without any disk
	 * access; on success it broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load store, so a CANCEL during a save flags this save store; onDestroy
			// leaves it alone while the status is SAVING.
			store = new Playlist.PlaylistFile(playlist);
			if ( store != null ) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
				    i.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST);
				    i.addCategory(Intent.CATEGORY_DEFAULT);
				    i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
				    sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Update our status in SharedPreferences
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that a broadcast sent right afterwards on the same thread
		// carries the new status.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if ( preferences != null ) {
			Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so the status is persisted before the broadcast
				// that follows, and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is always present; the filename and playlist ID are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent i = new Intent();
	    i.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
	    if (filename != null) {
	    	i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
	    }
	    if (playlistId != null) {
	    	i.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
	    }
	    sendBroadcast(i);
	}
	
	// True if status is EXPANDING
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// True if status is LOADING or EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// True if status is SAVING or EXPANDING
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio269651_PlaylistManager() {
		// The string names the worker thread.
		super("Audio269651_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the load, if appropriate
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			// Skipped while SAVING so that shutting down does not cut off a save in progress.
			store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// Cancel the expansion, if appropriate
		if ( (expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents reach this method one at a time on the worker thread, in the order they were
		// queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) { // LOAD request
				// Set before the extras are checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA2);
				// Default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maximumAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_EXTRA, 24L*60L*60L*1000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maximumAge);
					// Cancellation is checked after the load returns; the check includes the
					// expander flag left by an earlier EXPAND, and it overwrites any status that
					// loadPlaylist set.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) { // Check for cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) { // Send broadcast, if applicable
								Intent i = new Intent();
							    i.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST);
							    i.addCategory(Intent.CATEGORY_DEFAULT);
							    i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
							    // Stored before the broadcast so receivers can fetch it through
							    // getCurrentPlaylist; the status stays FRESH.
							    currentPlaylist = playlist;
							    sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
						    i.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST);
						    i.addCategory(Intent.CATEGORY_DEFAULT);
						    // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
						    // or LOADING when the loader failed without throwing.
						    i.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
						    i.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
						    sendBroadcast(i);
						}
					}
				}
			} else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) { // EXPAND request
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured so that error broadcasts can still name the playlist after the
					// local variable is replaced.
					final String playlistId = playlist.id;
					// Callers must supply all four array IDs; 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
					// Example: an empty filename disables saving even when the flag is true; a
					// null filename keeps the flag, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false));
					if (cancelled) { // Cancelled before the expansion started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if ( resources != null ) {
								// Stored in the field before expand runs so that CANCEL can stop
								// it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if ( expander != null ) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.location = playlist.location;
									expander.author = playlist.author;
									expander.image = playlist.image;
									// The metadata copied above carries over into the built
									// playlist; currentPlaylist changes only if the expansion
									// succeeds below.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
									
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					// A cancel raised during expand takes precedence over the result.
					if ((expander != null) && expander.isCancelled()) { // Check for cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else { // Task was not cancelled
						if (playlist == null) { // Expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else { // Expansion succeeded
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) { // Send broadcast, if applicable
								Intent i = new Intent();
							    i.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST);
							    i.addCategory(Intent.CATEGORY_DEFAULT);
							    // Stored before the broadcast so receivers see the expanded
							    // playlist.
							    currentPlaylist = playlist;
								i.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
							    sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// Runs on the same worker thread after the EXPANDED broadcast, so
								// the status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) { // SAVE request
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
			} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) { // CANCEL request
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent, because queued intents wait behind
		// the running request. The flags stop the loader and expander in progress.
		if ((intent != null) && PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction())) { // CANCEL request
			// Running jobs read this flag only after their load or expand returns.
			cancelled = true;
			if (store != null) { // Cancel the load, if appropriate
				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) { // Cancel the expander, if appropriate
				expander.cancel();
			}
		}
		// The super call still queues CANCEL, which then reaches onHandleIntent and does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

}
