package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velvavo.lgusndapplroffln.Playlist.PlaylistExpander;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistFile;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the loading, expansion, and saving of playlists in the background.
 * 
 * This service sends the following broadcast intents, all in the default category, to notify the
 * calling activity of its progress.
 * 
 * <ul>
 * <li>PLAYLIST_LOADED (com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_LOADED) -
 * The loaded playlist becomes the current one. The only extra is the filename, as a String.</li>
 * <li>PLAYLIST_NOT_LOADED (com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED) -
 * The extras are the status name and the filename.</li>
 * <li>PLAYLIST_EXPANDED (com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_EXPANDED) -
 * The expanded playlist becomes the current one. The only extra is the playlist ID, as a String.</li>
 * <li>PLAYLIST_SAVED (com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_SAVED) -
 * The only extra is the filename, as a String.</li>
 * <li>ERROR (com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.ERROR) -
 * The extras are the status name and, when known, the filename and the playlist ID.</li>
 * </ul>
 * 
 * The latest status is also kept in the shared preferences and can be read using
 * getStatus(ContextWrapper).
 */
public class Audio269539_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance; IntentService stops itself after
	 * every queue drains, and activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses this on the worker thread.
	 */
	private volatile PlaylistFile loader;

	private volatile PlaylistExpander expander;

	/** Whether a cancel request has been received. */
	private volatile boolean cancelled;

	/** The last status set by this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Audio269539_PlaylistManager() {
		// The name labels the single worker thread; intents are handled one at a time in arrival
		// order.
		super("Audio269539_PlaylistManager");
	}

	/**
	 * Return the current playlist, if any, as a Playlist object, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load the playlist stored under the specified filename.
	 * 
	 * @param filename
	 *            The chosen file name.
	 * @param maxAgeMillisecs
	 *            If positive, the stored playlist is reported as stale and not returned when it is
	 *            older than this many milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		long currentTimeMillisecs;
		long cacheAgeMillisecs;

		loader = new PlaylistFile();
		if (loader != null) {
			try {
				currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status as it was and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is taken before load(), so a slow load does not add to the measured
					// age.
					cacheAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					// A non-positive limit disables the age check. A negative age (stored
					// timestamp in the future) counts as stale. Example: limit 86400000, age
					// 90000000 gives STALE and a null result.
					if ((maxAgeMillisecs <= 0)
							|| ((cacheAgeMillisecs >= 0) && (cacheAgeMillisecs <= maxAgeMillisecs))) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Return the current status of the service, as a PlaylistStatus.
	 * 
	 * Returns UNKNOWN if no value has been stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		// The same preferences name and STATUS key are written by setStatus, so any context can
		// read the worker's status.
		prefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager", 0);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Set the current playlist to the one specified.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		// An empty filename is rejected like null, with ERROR_SAVING and an ERROR broadcast
		// without a playlist ID.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			// Lets the compiler accept the IOException handler below.
			if (false) {
				throw (IOException) null;
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status and save it in the persistent preferences for later retrieval.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// Set before the commit so broadcastError, which reads the field, always sees the newest
		// value.
		status = newStatus;
		prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager", 0);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a status read right after this call already
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Return whether the service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether the service is currently loading a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);

		// EXPANDING also counts as loading and as saving, so either check is true during an
		// expansion.
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}

	/**
	 * Return whether the service is currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);

		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is never cancelled on destroy, so a partly written file is not left
		// behind.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		String action;
		String filename;
		Intent intnt;
		long maxAgeMillisecs;
		Playlist playlist = null;
		String playlistId;
		Resources rsc;
		int fileId;
		String[] fileNames;
		int titleId;
		String[] titles;
		String[] descriptions;
		int descriptionId;
		String[] trackTypesStr;
		int typesId;
		boolean save;

		if (intent != null) {
			action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the caller gives no age limit.
				maxAgeMillisecs = intent.getLongExtra(
						"com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel flag is checked after loading, so a cancel that arrives during
					// the load still gives CANCELLED_LOADING instead of LOADED.
					if (cancelled || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							intnt = new Intent();
							intnt.setAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers already find the new playlist
							// through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							intnt.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intnt);
						}
					} else {
						intnt = new Intent();
						intnt.setAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intnt.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds whatever loadPlaylist set, such as STALE or NOT_FOUND; it
						// stays LOADING when the load was merely marked failed.
						intnt.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
						intnt.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intnt);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept before expansion replaces playlist, so error broadcasts still carry the
					// original ID.
					playlistId = playlist.id;
					// A missing resource ID stays 0, and getStringArray then throws
					// Resources.NotFoundException.
					fileId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					titleId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					save = ((!"".equals(filename)) && (intent
							.getBooleanExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						rsc = getResources();
						if (rsc != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								fileNames = rsc.getStringArray(fileId);
								titles = rsc.getStringArray(titleId);
								descriptions = rsc.getStringArray(descriptionId);
								trackTypesStr = rsc.getStringArray(typesId);
								expander.author = playlist.author;
								expander.created = playlist.created;
								expander.description = playlist.description;
								expander.location = playlist.location;
								playlist = expander.expand(fileNames, titles, descriptions,
										trackTypesStr).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked before the null test so a cancel during expansion reports
					// CANCELLED_EXPANDING, not a plain error.
					if (((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							intnt = new Intent();
							intnt.setAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intnt.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(intnt);
						}
						// Saving happens only after EXPANDED has been broadcast, so the status
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
			/* Cancelling is handled in onStartCommand. */
			else if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if ((action != null)
					&& ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.CANCEL".equals(action))) {
				// Handled here on the main thread because onHandleIntent would only see CANCEL
				// after the queued work ahead of it finishes.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Not stopped here: queued requests still run, then IntentService stops itself.
			}
		}
		// The CANCEL intent still goes on the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
