/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast intent. onHandleIntent picks a path by intent action:
 * LOAD reads a file through a PlaylistFile, EXPAND builds a new playlist from string-array
 * resources through a PlaylistExpander, and SAVE writes the static current playlist. Each step
 * writes a PlaylistStatus name into private shared preferences, so the static helpers can query
 * progress from any ContextWrapper. CANCEL is caught in onStartCommand on the main thread, where
 * it sets a flag and cancels the active loader or expander while the worker is still busy.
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

public class Audio269659_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single intent and service instance within the process; LOAD and
	 * EXPAND replace it on success and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; each load and save creates a new one.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, by a CANCEL intent, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	public Audio269659_PlaylistManager() {
		super("Audio269659_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; readStatus reads preferences, which may still
		// hold the status left by an earlier instance.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus current = readStatus(ctx);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus current = readStatus(ctx);
		return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is young enough; the status it sets
	 * tells the caller which case happened. Age is measured from the time taken before loading
	 * started.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nowMillis - loader.timestamp;
					// A max age of zero or less turns the age check off. With the one-day default
					// of 86400000, a file stamped 90000000 ms ago is STALE, and a timestamp in the
					// future gives a negative age that is also STALE.
					if ((maxAgeMillis <= 0L) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips saving and goes straight to
		// ERROR_SAVING with an error broadcast.
		boolean goodToGo = ((playlist != null) && (fileName != null) && !"".equals(fileName));
		if (goodToGo) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Clearing the flag sends the failure through the same ERROR_SAVING branch as
					// bad input.
					goodToGo = false;
				}
			} else {
				return;
			}
		}
		if (!goodToGo) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus elsewhere sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always attached; the file name and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			errorIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled, but not while saving, so a save can
		// finish; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// With no max-age extra, files older than one day (86400000 ms) are STALE.
				long maxAgeMillis = intent.getLongExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				boolean goodToGo = ((fileName != null) && !"".equals(fileName));
				if (goodToGo) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				}
				if (!goodToGo) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.broadcast.PLAYLIST_LOADED");
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						successIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(successIntent);
					}
				} else {
					// The status extra holds what loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					Intent failIntent = new Intent();
					failIntent.setAction("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
					failIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(failIntent);
				}
			} else if ("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String errorID = null;
				boolean goodToGo = (playlist != null);
				if (goodToGo) {
					errorID = playlist.id;
					Resources resources = getResources();
					int filesID = intent.getIntExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesID = intent.getIntExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsID = intent.getIntExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesID = intent.getIntExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A missing file name is null, which passes the empty-string test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before expansion starts returns at once with
					// CANCELLED_EXPANDING and the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist == null) {
						playlist = null;
					} else if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// The four arrays are read by the resource IDs from the intent and
							// passed to expand in the order files, titles, descriptions, track
							// types.
							String[] files = resources.getStringArray(filesID);
							String[] titles = resources.getStringArray(titlesID);
							String[] descriptions = resources.getStringArray(descriptionsID);
							String[] trackTypes = resources.getStringArray(trackTypesID);
							// Copies the source playlist's metadata so the built playlist keeps it
							// alongside the expanded tracks.
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expander.image = playlist.image;
							expander.author = playlist.author;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// An expander cancelled during expand wins over any result it returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							successIntent.putExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(successIntent);
						}
						// Saving runs only after the EXPANDED broadcast, so status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, and ERROR_SAVING when it
				// is not.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.acmestudio.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent is busy with the queued request on the worker
			// thread; this runs at once on the main thread. The intent still goes to super and is
			// queued, where onHandleIntent ignores it.
			if ("com.acmestudio.lgusndapplroffln.Audio269659.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
