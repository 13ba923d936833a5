/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. The finished playlist is kept in a static field that
 * all instances and static callers share. Every status change is also committed to private
 * SharedPreferences, so other components can read progress through the static helpers without
 * binding. LOAD reads a file and applies a maximum age, EXPAND builds a larger playlist from
 * string-array resources around the current one and may then save it, and SAVE writes the current
 * playlist. CANCEL is handled on the main thread in onStartCommand, which flags the loader or
 * expander the worker may be using.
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

public class Audio269540_PlaylistManager extends IntentService {
	
	/**
	 * Process-wide result slot, set by a successful LOAD or EXPAND or by setCurrentPlaylist, and
	 * read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Once CANCEL sets this, nothing shown resets it, so every later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio269540_PlaylistManager() {
		super ("Audio269540_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and is young enough; otherwise
	 * it returns null with the reason left in status. A cancelled load sets no status here, and
	 * the caller detects it through storage. With maxAge 86400000 and a file written 90000000 ms
	 * before now, age exceeds maxAge and the result is STALE. A timestamp in the future gives a
	 * negative age, which is also stale, and maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// Taken before loading so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = storage.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException nfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status has been written yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all reach ERROR_SAVING and an
	 * error broadcast; only success returns early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Uses commit rather than apply, so the status is written before the next step and readStatus
	 * in another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus has to run first; every caller does so.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is left running so a partly written file is not abandoned, while a
	 * pending or running load and expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // Cancel if it is running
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// The expander is checked as well because one left from an earlier EXPAND in
					// this instance may have been cancelled.
					if (cancelled
						|| ((storage != null) && storage.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept because playlist is replaced by the expanded result or by null before
					// the outcome is reported.
					String playlistId = playlist.id;
					// Callers have to supply all four array ids; an omitted one defaults to 0.
					int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check, so with the flag set a save is
					// still tried and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id, title and
							// metadata, and the four arrays supply the tracks for the built
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.image = playlist.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked before the null test so a cancelled expansion is reported as
					// cancelled even if it built a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);							
						}
						if (saveAfterExpanding) {
							// Moves the status on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.CANCEL".equals(action)) {
				; // Handled by onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Not stopped here: queued requests still run, then IntentService stops itself.
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
