/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. A loaded or expanded playlist goes into a
 * static field that callers share, and the expand and save actions both work from that field, so
 * they only have a playlist after a load or setCurrentPlaylist has supplied one. Each status
 * change is also written to private shared preferences, so other components can poll progress
 * through the static getStatus helpers. Cancel intents are caught in onStartCommand, which runs on
 * the main thread, so they can flag the job already running before the queue reaches them.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages saving, loading and expanding of playlists. */
public class Audio269654_PlaylistManager extends IntentService {

	/* Intent actions and extras */
	static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.CANCEL";

	/** Specifies the max age (in milliseconds) of a saved playlist file. Defaults to 24 hours */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RESOURCE_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESOURCE_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Constants */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.ERROR";

	private static final String SHARED_PREFERENCES_ID = "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	/**
	 * Shared by every instance and by callers through the static accessors. A successful load or
	 * expansion replaces it. It is read and written without synchronization.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	/**
	 * Holds the value last passed to setStatus. The broadcast extras and the SAVING check in
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio269654_PlaylistManager() {
		super("Audio269654_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the preference key is absent. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		//Set the status as the value stored within the shared preferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_KEY_STATUS)) {
				returnStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean returnValue = false;
		returnValue = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		return returnValue;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean returnValue = false;
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		returnValue = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
		return returnValue;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean returnValue = false;
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		returnValue = (currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING
			);
		return returnValue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}	
	
	/**
	 * This runs before the intent is queued, so a cancel reaches the job that is currently
	 * running. The cancel intent is still handed to super, which queues it; when onHandleIntent
	 * later gets it, that method does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//If the intent is to cancel, cancel the task
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelRequested = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While the status is SAVING the store is left alone, so a save job's store is not marked
	 * cancelled. The expander is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy() {
		//Ensure that the cancelable task is canceled if the service is destroyed...
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if ( playlistStore.isPending() || playlistStore.isRunning() ) {
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day. A value of zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && ! "".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag wins over the result, so a playlist that finished loading is
					// dropped and never reaches currentPlaylist.
					if ( cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							//Broadcast that the playlist was loaded
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The field is assigned before the broadcast is sent, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							//Broadcast that the playlist was not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING; a failed store gives ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				// The id is taken before expanding so that every error broadcast below can still
				// name the playlist.
				final String expandedPlaylistId = (p != null) ? p.id : null;
				Playlist expandedPlaylist = null;
				if (p != null) {
					final int filesId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					//Launch playlist expansion task
					if (cancelRequested) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources res = this.getResources();
						if (res != null) {
							//Build playlist expander
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = p.description;
								expander.category = p.category;
								expander.author = p.author;
								expander.source = p.source;
								final String[] filePathArray = res.getStringArray(filesId);
								final String[] titleArray = res.getStringArray(titlesId);
								final String[] descriptionArray = res.getStringArray(descriptionsId);
								final String[] trackTypeArray = res.getStringArray(trackTypesId);
								expandedPlaylist = expander.expand(filePathArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					//Broadcast what the result of the playlist expansion was
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						//Playlist expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						//Playlist expansion was completed successfully
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, as in the load
							// path.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						//Save the new playlist
						if (saveAfterExpanding) {
							// The save runs on the same worker thread, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and the expanded
							// broadcast comes before the saved one.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// This saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, playlistFilename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it loaded without failure and is fresh, and it records the
	 * reason as a status: FRESH, STALE, ERROR_LOADING or NOT_FOUND. When the store was cancelled
	 * it returns null and leaves the status at LOADING, so the caller's cancel check decides the
	 * outcome.
	 */
	private Playlist loadPlaylist(String savedPlaylistFilename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				//Load the playlist
				final long playlistAgeCalculationStartTimeMillis = System.currentTimeMillis();
				playlistStore.load(Audio269654_PlaylistManager.this, savedPlaylistFilename);
				if ( ! (playlistStore.isCancelled() || playlistStore.hasFailed()) ) {
					//Check if the playlist is too old
					final long playlistAgeMillis = (playlistAgeCalculationStartTimeMillis - playlistStore.timestamp);
					// A negative age, meaning a timestamp later than the start time, also counts
					// as STALE unless the limit is zero or less.
					if ( maxAgeMillis <= 0 || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis) ) {
						//Playlist is OK
						loadedPlaylist = playlistStore.readPlaylist(Audio269654_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * The parameter shadows the static field, so the playlist passed in is saved, not necessarily
	 * currentPlaylist. SAVING is set again here because the expand path reaches this method with
	 * the status at EXPANDED.
	 */
	private void savePlaylist(Playlist currentPlaylist, String playlistFilename) {
		if (currentPlaylist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means that cancel requests and onDestroy now act on this save store
		// instead of any earlier load store.
		playlistStore = new Playlist.PlaylistFile(currentPlaylist);
		if (playlistStore != null) {
			try {
				playlistStore.save(Audio269654_PlaylistManager.this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				//Broadcast that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * The field is updated first, so broadcasts built right after this call carry the same value.
	 * commit writes synchronously, so getStatus in other components sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//Set the status as the value stored within the shared preferences
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra takes the current field, so callers set the failure status before calling
	 * this. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
}
