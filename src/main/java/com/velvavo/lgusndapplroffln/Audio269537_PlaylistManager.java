/*
 * Runs playlist jobs on the background thread of an IntentService: LOAD reads a saved playlist
 * from a file, EXPAND builds a new playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each job records its progress as a status name in private
 * SharedPreferences and reports its outcome through a broadcast. A playlist that loads or expands
 * is kept in a static field, which EXPAND and SAVE read, so one of those must succeed before
 * either job has anything to work on. CANCEL is handled in onStartCommand on the main thread, so
 * it can stop a job that is already running.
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

public class Audio269537_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, so it is volatile to
	 * keep the write visible across threads.
	 */
	private volatile boolean canceled = false;
	/**
	 * The file and expander in use are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFile storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Copy of the last status given to setStatus; the broadcasts and onDestroy read it, while
	 * other components read the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio269537_PlaylistManager() {
		super("Audio269537_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is running is left to finish, so only loading, or storage flagged as saving
		// under another status, is cancelled.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues each intent and runs them one at a time, so a CANCEL handled
			// only in onHandleIntent would wait behind the job it should stop; reacting here stops
			// that job at once, and the intent still goes to super and reaches the queue.
			if (ACTION_CANCEL.equals(action)) {
				canceled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; a value of 0 or less turns the age check in
				// loadPlaylist off.
				long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so any of the three cancel signals
					// turns a result into a CANCELLED_LOADING error broadcast.
					if (!canceled && (storage == null || !storage.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// could not load playlist
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a LOAD must have succeeded
				// earlier or the ERROR_EXPANDING branch at the end runs.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// These four ids must name string-array resources, which the expander receives
					// in this order.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeStringsRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (canceled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The field is set before expand runs so that a CANCEL arriving during
							// expansion can reach it.
							expander = new Playlist.PlaylistExpander
									(playlist.id, playlist.title);
							if (expander != null) {
								String[] files, titles, descriptions, typeStrs;
								Playlist.PlaylistExpander result = null;
								files = resources.getStringArray(filesRes);
								titles = resources.getStringArray(titlesRes);
								descriptions = resources.getStringArray(descriptionsRes);
								typeStrs = resources.getStringArray(typeStringsRes);
								// copy headers for new playlist
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.extras = playlist.extras;
								// The expander is also the builder: build turns its contents into
								// the new playlist.
								result = expander.expand(files, titles, descriptions, typeStrs);
								playlist = result.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel wins even if a playlist was built, so a cancelled run never
					// replaces the current playlist.
					final boolean wasCanceled = expander != null && expander.isCancelled();
					if (wasCanceled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(playlist);
						// The save comes after the expanded broadcast, so receivers learn of the
						// new playlist before the status moves on to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by SAVE and save-after-expand; the outcome is reported only through status and a
	 * broadcast, because callers get nothing back.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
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
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on cancel, failure, a stale file or a missing file, after storing a status that
	 * tells these cases apart; only FRESH yields a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (storage == null) {
			return null;
		}
		try {
			// The time is taken before load runs, so a slow load does not add to the measured age.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasFailed()) {
				// loading was canceled, or failed
			} else {
				final long age = now - storage.timestamp;
				// For example, a file saved two hours ago with a one-hour limit gives 7,200,000 >
				// 3,600,000, so it is STALE; a timestamp in the future gives a negative age and is
				// also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Static, so this playlist outlives the service instance and can be read by other components
	 * of the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * If no status has been stored yet, the result is UNKNOWN; a stored value always comes from an
	 * enum name written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			final String str = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(str);
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist itself is not put in the intent; it goes into the static field before
		// sending, so receivers read it through getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name goes with every error so receivers can tell a cancel from a failure;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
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

	/**
	 * Also the name of the SharedPreferences file that holds the status.
	 */
	private static final String TAG = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final long MILLISECS_PER_DAY = 86400000L;

	private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	private static Playlist currentPlaylist = null;
}
