/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load reads a saved file and keeps it only if it is
 * younger than a maximum age. An expand builds a new playlist from the current one plus four
 * parallel string-array resources, and can then save it. A save writes the current playlist. The
 * static currentPlaylist is shared with callers and replaced after a successful load or expand,
 * and every status change is committed to SharedPreferences so the static getters can report
 * progress. A cancel intent is acted on in onStartCommand, on the main thread, by setting flags
 * that the busy worker checks.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269551_PlaylistManager extends IntentService {
	/**
	 * Load needs EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS; its result arrives as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or STATUS_FAILED.
	 */
	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String STATUS_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Expand reads four string-array resource ids; EXTRA_FILENAME with EXTRA_SAVE_AFTER_EXPANDING
	 * also saves the result.
	 */
	public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.SAVE";
	public static final String STATUS_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.CANCEL";

	/**
	 * Carries EXTRA_STATUS and, when known, the filename or playlist id.
	 */
	public static final String STATUS_FAILED = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance; readers reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark these cancelled
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// status of playlist stored in SharedPreferences
	// used by UI to figure out how to respond to user actions
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that matches no constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = Enum.valueOf(PlaylistStatus.class, statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and in isSaving as saving too, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio269551_PlaylistManager() {
		super("Audio269551_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The file loader is left alone while saving, so a write in progress is not marked
		// cancelled; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because that method only sees this intent
		// after the current job finishes; the intent is still queued and later does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// broadcast result
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(STATUS_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(STATUS_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				boolean alsoSave = false;
				playlist = null;
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;	// used in error messages
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					alsoSave = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null){
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes its id, title and metadata from the source, and
							// expand pairs the four arrays entry by entry.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(fileRes);
								String[] titles = resources.getStringArray(titleRes);
								String[] descriptions = resources.getStringArray(descRes);
								String[] typeStrings = resources.getStringArray(typeRes);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.image = sourcePlaylist.image;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.location = sourcePlaylist.location;
								playlist = playlistExpander.expand(fileNames, titles, descriptions, typeStrings).build();
							}
						}
					}
					// Checked after expand because a cancel can arrive while it runs; cancellation
					// wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// final checks before broadcasting
						// check to see if we were cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						// expansion succeeded, broadcast the result
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(STATUS_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (alsoSave) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, savePath);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; in every other case it returns
	 * null with the reason in status. A cancel without failure leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// first try to load the saved file
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// cancelled or failed, nothing to return
					if (playlistFile.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the default of 86400000 ms, a file saved 2 hours ago has age
					// 7200000 and is FRESH, and one saved 25 hours ago is STALE. A max age of 0 or
					// less accepts any age, and a negative age (a future timestamp) counts as
					// stale.
					long age = now - playlistFile.timestamp;
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						// file is within timelimit
						playlist = playlistFile.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						// file is too old
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass of IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and STATUS_FAILED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader reference, so onDestroy and cancel requests act on this save
			// from now on.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(STATUS_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// nothing to save or error writing to file
		updateStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field is set first because the broadcasts read it. commit writes synchronously, so
	 * getStatus already sees the new value when the following broadcast goes out.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers must call updateStatus before calling this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(STATUS_FAILED);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
