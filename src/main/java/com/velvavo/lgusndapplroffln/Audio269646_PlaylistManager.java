/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Each request writes its progress into a status value kept
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static readers. A loaded or expanded playlist is held in a static field shared with the rest of
 * the app, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist left
 * there. CANCEL is caught in onStartCommand on the main thread and flags the running loader and
 * expander.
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

public class Audio269646_PlaylistManager extends IntentService {

	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent sets them on the worker thread; they hold the most recent loader and expander
	 * so that cancellation can reach them.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio269646_PlaylistManager() {
		super("Audio269646_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded fully and passed the age check. Otherwise it
	 * returns null after recording NOT_FOUND, STALE or ERROR_LOADING, or leaves the status at
	 * LOADING when the loader ends up busy or not done.
	 */
	private Playlist loadPlaylist(String fileName,
									long maxAge) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The clock is read before loading, so the time the load takes does not add to the
				// file's age.
				long t = System.currentTimeMillis();
				fileLoader.load(this, fileName);

				if (!fileLoader.isBusy() && fileLoader.isDone()) {

					// With the default maxAge of 86400000 ms, a file stamped 3600000 ms before t
					// has age 3600000 and is read as FRESH. A file stamped after t gets a negative
					// age and is STALE. A maxAge of 0 or less turns the age check off.
					long age = t - fileLoader.timestamp;

					// a file with a negative age or older than maxAge is stale
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
						loadedPlaylist = fileLoader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException x) {

				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status that writeStatus stored in the same preferences file and returns UNKNOWN
	 * when none was ever written; Enum.valueOf throws if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes SAVING, saves through a new PlaylistFile, then writes SAVED and broadcasts
	 * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
	 * instead ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
								String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			writeStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, fileName);
				writeStatus(PlaylistStatus.SAVED);
				Intent bcastError = new Intent();
				bcastError
						.setAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcastError.addCategory(Intent.CATEGORY_DEFAULT);
				bcastError
						.putExtra(
								"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
								fileName);
				sendBroadcast(bcastError);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the in-memory status that broadcastError reports and persists its name. commit
	 * writes synchronously, so a reader in another component sees the new status before any
	 * broadcast that follows.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so callers write the failure status first; the file name
	 * and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String fileName,
								String playlistId) {
		Intent bcastError = new Intent();
		bcastError
				.setAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.ERROR");
		bcastError.addCategory(Intent.CATEGORY_DEFAULT);
		bcastError.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			bcastError
					.putExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
							fileName);
		}
		if (playlistId != null) {
			bcastError
					.putExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}

		sendBroadcast(bcastError);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoading(ContextWrapper cw) {
		// Treats EXPANDING as loading too, so a caller waiting for a load also waits out an
		// expansion.
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING)
				|| (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		// Also true while EXPANDING, which can be followed by a save when SAVE_AFTER_EXPANDING is
		// set.
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING)
				|| (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// On teardown, a running or saving loader is marked cancelled, but not while a save is in
		// progress.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null)
				&& (fileLoader.isRunning() || fileLoader.isSaving())) {
			fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isBusy() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist;

				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent
						.getLongExtra(
								EXTRA_MAX_PLAYLIST_AGE_MS,
								DEFAULT_MAX_AGE_MILLISECS);

				if ((fileName != null) && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAge);
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Checked after the load returns, because CANCEL arrives through onStartCommand
				// while this thread is loading. A loader that is still busy at this point is also
				// treated as cancelled.
				if (cancelled || (fileLoader != null && fileLoader.isBusy())
						|| (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (loadedPlaylist == null) {

					// Sends PLAYLIST_NOT_LOADED with the status loadPlaylist left, such as STALE
					// or NOT_FOUND, so receivers can tell why no playlist came back.
					Intent bcastError = new Intent();
					bcastError
							.setAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcastError.addCategory(Intent.CATEGORY_DEFAULT);
					bcastError
							.putExtra(
									"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS",
									status.name());
					bcastError
							.putExtra(
									"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
									fileName);
					sendBroadcast(bcastError);
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent bcastResult = new Intent();
						bcastResult
								.setAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastResult.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;

						bcastResult
								.putExtra(
										"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
										fileName);
						sendBroadcast(bcastResult);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist already in currentPlaylist; with none it fails with
				// ERROR_EXPANDING and a broadcast with no extras.
				Playlist p = currentPlaylist;
				if (p == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = p.id;

				// Each of these four resource IDs must name a string-array resource; the four
				// arrays are passed together to the expander.
				int resFiles = intent
						.getIntExtra(
								EXTRA_PLAYLIST_FILE_RESOURCE_ID,
								0);
				int resTitles = intent
						.getIntExtra(
								EXTRA_PLAYLIST_TITLE_RESOURCE_ID,
								0);
				int resDescriptions = intent
						.getIntExtra(
								EXTRA_PLAYLIST_DESCRIPTION_RESOURCE_ID,
								0);
				int resTrackTypes = intent
						.getIntExtra(
								EXTRA_PLAYLIST_TRACK_TYPE_RESOURCE_ID,
								0);

				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// A null file name passes this test, so the flag is still read, and savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANSION, false);
				}

				Playlist expandedPlaylist = null;

				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								p.id, p.title);
						if (expander != null) {

							String[] files = res.getStringArray(resFiles);
							String[] titles = res.getStringArray(resTitles);
							String[] descriptions = res.getStringArray(resDescriptions);
							String[] trackTypes = res.getStringArray(resTrackTypes);

							// The expander is built from only the ID and title, so the source
							// fields are copied across from the current playlist before expanding.
							expander.sourceId = p.sourceId;
							expander.sourceName = p.sourceName;
							expander.location = p.location;
							expander.sourceFlag = p.sourceFlag;

							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Cancellation takes precedence over a result: a CANCEL handled during expand
				// discards the expanded playlist.
				if ((expander != null) && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					writeStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						Intent bcastResult = new Intent();
						bcastResult
								.setAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcastResult.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						bcastResult.putExtra(
								"com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(bcastResult);
					}

					// Saves the expanded playlist itself, after the EXPANDED broadcast has been
					// sent.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist writes SAVING again and
				// handles a null playlist or file name.
				writeStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, so it can stop work that
				// onHandleIntent is doing now; the same intent is still queued and then ignored
				// there.
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		// The superclass call queues the intent for onHandleIntent and supplies the restart mode.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions accepted by onHandleIntent; CANCEL takes effect in onStartCommand.
	 */
	public static final String ACTION_LOAD =
			"com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.CANCEL";

	/**
	 * Keys read from incoming intents; the same FILENAME string is also used as the key on
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MS =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILE_RESOURCE_ID =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLE_RESOURCE_ID =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTION_RESOURCE_ID =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPE_RESOURCE_ID =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION =
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final long DEFAULT_MAX_AGE_MILLISECS =
			86400000; // 24 hours

}
