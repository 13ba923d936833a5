/*
 * Runs playlist work for the app on the IntentService worker thread, one intent at a time: LOAD
 * reads a playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes the current playlist to a file, each reporting its outcome by broadcast. Progress is kept
 * in the status field and mirrored to SharedPreferences by setStatus, so the static isLoading,
 * isSaving and isExpanding helpers can read it from any context. The result is held in the static
 * playlist field, and EXPAND and SAVE both start from it, so a LOAD or setCurrentPlaylist must run
 * first. CANCEL is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269663_PlaylistManager extends IntentService {
	// Playlist manager
	
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so activities can read the last loaded or expanded playlist through getCurrentPlaylist()
	 * after this service has stopped.
	 */
	private static Playlist playlist;
	
	/**
	 * Assigned only through setStatus; the broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio269663_PlaylistManager() {
		super("Audio269663_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}	

	/**
	 * Returns a playlist only when the file loads and its timestamp is within maxAgeMillisecs;
	 * zero or less skips the age check. A cancelled or failed load returns null without a new
	 * status, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			// Taken before the load, so the age is measured from the start of this request, not
			// from when the load finishes.
			long now_ = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return null;
			}
			// A timestamp two hours old gives 7,200,000 ms, under the default 86,400,000, so
			// FRESH; a future timestamp gives a negative age and counts as STALE.
			long age_ = now_ - playlistFile.timestamp;
			if (maxAgeMillisecs <= 0) {
				p = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else if (age_ < 0 || age_ > maxAgeMillisecs) {
				setStatus(PlaylistStatus.STALE);
			} else {
				p = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// File not found - error
			setStatus(PlaylistStatus.NOT_FOUND);
			return p;
		} catch (IOException e) {
			// Error loading from file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return p;
		}
		return p;
	}

	/**
	 * UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status_ = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status_;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		playlist = p;
	}	

	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise reports ERROR_SAVING with
	 * whatever filename it got, possibly null.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(p);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * commit writes synchronously, so the persisted status is in place before any broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the failing status, such as NOT_FOUND or CANCELLED_EXPANDING, so
	 * receivers can tell the cases apart; the filename and id extras appear only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast_error = new Intent();
		broadcast_error.setAction("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.ERROR");
		broadcast_error.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_error.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast_error.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast_error.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast_error);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left running while a save is in progress so the write is not cut short;
		// otherwise it is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
				// even if a playlist came back; a cancelled expander from an earlier EXPAND also
				// counts.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p == null) {
					Intent broadcast_not_loaded = new Intent();
					broadcast_not_loaded.setAction("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_not_loaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
					broadcast_not_loaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast_not_loaded);
				} else if (p != null) {
					Intent broadcast_loaded = new Intent();
					broadcast_loaded.setAction("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast_loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist changes only on a successful load.
					playlist = p;
					broadcast_loaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast_loaded);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a setCurrentPlaylist call during the expand
				// does not change the base.
				Playlist base_playlist = playlist;
				if (base_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String base_playlist_id = base_playlist.id;
				// Missing ids default to 0, which getStringArray cannot resolve, so callers must
				// pass all four array ids.
				final int files_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int track_types_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base_playlist.id);
					return;
				} else if (base_playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							expander.description = base_playlist.description;
							expander.author = base_playlist.author;
							expander.category = base_playlist.category;
							expander.image = base_playlist.image;
							result = expander.expand(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Cancellation wins over both failure and success.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base_playlist_id);
				} else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, base_playlist_id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						Intent broadcast_expanded = new Intent();
						broadcast_expanded.setAction("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast_expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the expanded playlist.
						playlist = result;
						broadcast_expanded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(broadcast_expanded);
					}
					// Runs after EXPANDED is broadcast, so the status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (save_after_expanding) {
						savePlaylist(result, filename);
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared playlist holds at this point, which may be null and is
				// then reported as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
