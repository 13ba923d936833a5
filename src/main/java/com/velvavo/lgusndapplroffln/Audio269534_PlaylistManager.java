/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. The playlist that results is kept in one static field,
 * which other code reads through getCurrentPlaylist. Each status change goes to a volatile field
 * and also to SharedPreferences, so the static read helpers can see progress without a service
 * instance. A cancel request is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander while onHandleIntent is still busy with an earlier request. A
 * successful expand can also save the result in the same request.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269534_PlaylistManager
extends IntentService {
	/**
	 * TAG serves as the SharedPreferences file name and as the prefix of every action and
	 * broadcast string.
	 */
	private static final String TAG = "com.velvavo.lgusndapplroffln.Audio269534.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Holds the last value given to writeStatus; broadcastError puts it in its intent, and
	 * onDestroy checks it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_LOAD = TAG + ".action.LOAD";
	public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	public static final String ACTION_SAVE = TAG + ".action.SAVE";
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	
	public static final String PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPANSION_ERROR = TAG + ".broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last PlaylistFile, whether it loads or saves; savePlaylist replaces it, which is
	 * why onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so its value outlives a single service instance; it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio269534_PlaylistManager() {
		super("Audio269534_PlaylistManager");
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist PLAYLIST) {
		currentPlaylist = PLAYLIST;
	}
	
	
	/**
	 * Returns null unless the file loads without cancel or failure and is young enough. Example:
	 * with a max age of 86400000 and a timestamp 90000000 ms before now, the age exceeds the
	 * limit, so the status becomes STALE and null is returned. A max age of 0 or less turns the
	 * age check off, and a timestamp in the future (negative age) counts as stale.
	 */
	private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if(null != loader) {
			try {
				// Taken before the load, so the time the load takes is not counted in the
				// playlist's age.
				final long NOW_MILLISECS = System.currentTimeMillis();
				loader.load(this, FILENAME);
				// On cancel or failure no status is written here, so it stays LOADING and
				// onHandleIntent decides what to report.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long PLAYLIST_AGE_MILLISECS = NOW_MILLISECS - loader.timestamp;
					if(0 < MAX_AGE_MILLISECS && (0 > PLAYLIST_AGE_MILLISECS || PLAYLIST_AGE_MILLISECS > MAX_AGE_MILLISECS)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper CONTEXT_WRAPPER) {
		final PlaylistStatus STATUS = readStatus(CONTEXT_WRAPPER);
		return (STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper CONTEXT_WRAPPER) {
		final PlaylistStatus STATUS = readStatus(CONTEXT_WRAPPER);
		return (STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper CONTEXT_WRAPPER) {
		return readStatus(CONTEXT_WRAPPER) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper CONTEXT_WRAPPER) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences SHARED_PREFS = CONTEXT_WRAPPER.getSharedPreferences(TAG, MODE_PRIVATE);
		if(null != SHARED_PREFS && SHARED_PREFS.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(SHARED_PREFS.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a pending or running load is marked
		// cancelled.
		if(PlaylistStatus.SAVING != status && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent INTENT) {
		if(null != INTENT) {
			final String ACTION = INTENT.getAction();
			
			// Load Playlist
			if(ACTION_LOAD.equals(ACTION)) {
				// Written first so that isLoadingOrExpanding reports true during the whole load.
				writeStatus(PlaylistStatus.LOADING);
				final String PLAYLIST_FILENAME = INTENT.getStringExtra(EXTRA_FILENAME);
				
				// Playlist age limit
				long playlistMaxAgeMillis = INTENT.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist newPlaylist = null;
				if(null != PLAYLIST_FILENAME && !"".equals(PLAYLIST_FILENAME)) {
					newPlaylist = loadPlaylist(PLAYLIST_FILENAME, playlistMaxAgeMillis);
					
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist came back; the expander check also catches an expander left
					// cancelled by an earlier request.
					if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(PLAYLIST_FILENAME, null);
					} else if(null != newPlaylist) {
						if(null != newPlaylist) {
							final Intent NOTIFY_PLAYLIST_LOADED = new Intent();
							NOTIFY_PLAYLIST_LOADED.setAction(PLAYLIST_LOADED);
							NOTIFY_PLAYLIST_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch the new playlist
							// through getCurrentPlaylist.
							currentPlaylist = newPlaylist;
							NOTIFY_PLAYLIST_LOADED.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
							sendBroadcast(NOTIFY_PLAYLIST_LOADED);
						}
					} else {
						final Intent NOTIFY_PLAYLIST_NOT_LOADED = new Intent();
						NOTIFY_PLAYLIST_NOT_LOADED.setAction(PLAYLIST_NOT_LOADED);
						NOTIFY_PLAYLIST_NOT_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported a failure.
						NOTIFY_PLAYLIST_NOT_LOADED.putExtra(EXTRA_STATUS, status.name());
						NOTIFY_PLAYLIST_NOT_LOADED.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
						sendBroadcast(NOTIFY_PLAYLIST_NOT_LOADED);
					}
				} else {
					// Reached for a null or empty filename.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(PLAYLIST_FILENAME, null);
				}
				
			// Expand Playlist
			} else if(ACTION_EXPAND.equals(ACTION)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				// Read into a local once, so the expansion works on one playlist even if the
				// static field changes.
				Playlist thisPlaylist = currentPlaylist;
				
				if(null != thisPlaylist) {
					// Kept for the error broadcasts, since the expanded result carries its own id.
					String oldPlaylistId = thisPlaylist.id;
					
					// resource IDs:
					final int FILES_ARRAY_ID = INTENT.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_ARRAY_ID = INTENT.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_ARRAY_ID = INTENT.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_ARRAY_ID = INTENT.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Filename
					final String PLAYLIST_FILENAME = INTENT.getStringExtra(EXTRA_FILENAME);
					
					// Save after expanding
					boolean saveAfterExpanding = (!"".equals(PLAYLIST_FILENAME) && INTENT.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist result = null;
					// A cancel that arrived earlier stops the expansion before any resources are
					// read; the early return skips the result handling below.
					if(cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if(null != thisPlaylist) {
						final Resources ACTIVITY_RESOURCES = this.getResources();
						if(null != ACTIVITY_RESOURCES) {
							expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if(null != expander) {
								// A missing extra leaves the id at 0, and getStringArray throws
								// Resources.NotFoundException for an id that does not exist.
								final String[] FILES = ACTIVITY_RESOURCES.getStringArray(FILES_ARRAY_ID);
								final String[] TITLES = ACTIVITY_RESOURCES.getStringArray(TITLES_ARRAY_ID);
								final String[] DESCRIPTIONS = ACTIVITY_RESOURCES.getStringArray(DESCRIPTIONS_ARRAY_ID);
								final String[] TRACK_TYPES = ACTIVITY_RESOURCES.getStringArray(TRACK_TYPES_ARRAY_ID);
								// The source playlist's metadata is copied onto the expander
								// before expand and build run.
								expander.title = thisPlaylist.title;
								expander.description = thisPlaylist.description;
								expander.author = thisPlaylist.author;
								expander.category = thisPlaylist.category;
								result = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
							}
						}
					}
					
					// A cancel seen after the expansion also wins over a result that was built.
					if(null != expander && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if(null != result) {
						writeStatus(PlaylistStatus.EXPANDED);
						
						if(null != result) {
							final Intent NOTIFY_PLAYLIST_EXPANDED = new Intent();
							NOTIFY_PLAYLIST_EXPANDED.setAction(PLAYLIST_EXPANDED);
							NOTIFY_PLAYLIST_EXPANDED.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, as in the load branch.
							currentPlaylist = result;
							NOTIFY_PLAYLIST_EXPANDED.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(NOTIFY_PLAYLIST_EXPANDED);
						}
						
						// A null filename passes the empty-string test above, but savePlaylist
						// rejects it and broadcasts ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(result, PLAYLIST_FILENAME);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			// Save Playlist
			} else if(ACTION_SAVE.equals(ACTION)) {
				// Uses whatever is in currentPlaylist at the time; a null playlist ends in
				// ERROR_SAVING inside savePlaylist.
				writeStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String PLAYLIST_FILENAME = INTENT.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, PLAYLIST_FILENAME);
				
			// Cancel expansion
			} else if(ACTION_CANCEL.equals(ACTION)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent INTENT, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, so a cancel takes effect while a
		// load or expand runs; the cancel intent is still queued and does nothing once it reaches
		// onHandleIntent.
		if(null != INTENT && ACTION_CANCEL.equals(INTENT.getAction())) {
			cancelled = true;
			if(null != loader) {	// Cancel playlist load
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if(null != expander) {	// Cancel playlist expansion
				expander.cancel();
			}
		}
		
		return super.onStartCommand(INTENT, flags, startId);
	}
	
	/**
	 * Succeeds only when the playlist is non-null, the filename is non-empty and save throws no
	 * IOException; in every other case the status is ERROR_SAVING and an error is broadcast with
	 * the filename.
	 */
	private void savePlaylist(final Playlist PLAYLIST, final String PLAYLIST_FILENAME) {
		boolean playlistSaved = false;
		
		if(null != PLAYLIST && null != PLAYLIST_FILENAME && !"".equals(PLAYLIST_FILENAME)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(PLAYLIST);
			if(null != loader) {
				try {
					loader.save(this, PLAYLIST_FILENAME);
					writeStatus(PlaylistStatus.SAVED);
					playlistSaved = true;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(playlistSaved) {
			final Intent NOTIFY_PLAYLIST_SAVED = new Intent();
			NOTIFY_PLAYLIST_SAVED.setAction(PLAYLIST_SAVED);
			NOTIFY_PLAYLIST_SAVED.addCategory(Intent.CATEGORY_DEFAULT);
			NOTIFY_PLAYLIST_SAVED.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
			sendBroadcast(NOTIFY_PLAYLIST_SAVED);
		} else {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(PLAYLIST_FILENAME, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus elsewhere sees the new value.
	 */
	private void writeStatus(final PlaylistStatus STATUS) {
		status = STATUS;
		final SharedPreferences SHARED_PREFS = getSharedPreferences(TAG, MODE_PRIVATE);
		if(null != SHARED_PREFS) {
			final SharedPreferences.Editor SHARED_PREFS_EDITOR = SHARED_PREFS.edit();
			if(null != SHARED_PREFS_EDITOR) {
				SHARED_PREFS_EDITOR.putString(PREF_KEY_STATUS, STATUS.name());
				SHARED_PREFS_EDITOR.commit();
			}
		}
	}
	
	/**
	 * Every kind of failure uses the same action, and receivers tell them apart by EXTRA_STATUS;
	 * the filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String PLAYLIST_FILENAME, final String PLAYLIST_ID) {
		final Intent ERROR_INTENT = new Intent();
		ERROR_INTENT.setAction(EXPANSION_ERROR);
		ERROR_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
		ERROR_INTENT.putExtra(EXTRA_STATUS, status.name());
		if(null != PLAYLIST_FILENAME) {
			ERROR_INTENT.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		}
		if(null != PLAYLIST_ID) {
			ERROR_INTENT.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		}
		sendBroadcast(ERROR_INTENT);
	}
	
}
