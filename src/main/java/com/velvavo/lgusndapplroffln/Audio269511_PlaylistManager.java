/*
 * Runs playlist load, expand and save jobs as an IntentService: each action intent is handled in
 * turn on a worker thread, which loads a playlist file, expands the compact playlist from resource
 * string arrays, or writes one out, and then reports the outcome by broadcast. The result lives in
 * the static currentPlaylist, which load and expand replace and save reads. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static
 * readStatus helpers can query progress without a service instance. A CANCEL intent is caught in
 * onStartCommand before queuing, so it can flag the job already running.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269511_PlaylistManager extends IntentService {

	private static final String PREFS_FILENAME = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager";

	private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVE_COMPLETED_ACTION = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_ERROR_ACTION = "com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age of a loaded playlist: 86,400,000 ms, that is 24 hours.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance; set by load and expand results and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
	 * CANCELLED while the worker thread loads or saves with it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Audio269511_PlaylistManager() {
		super("Audio269511_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN if the key was never written; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper serviceContext) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = serviceContext.getSharedPreferences(
				PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			value = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return value;
	}

	static boolean isExpanding(final ContextWrapper serviceContext) {
		return readStatus(serviceContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper serviceContext) {
		final PlaylistStatus status = readStatus(serviceContext);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper serviceContext) {
		final PlaylistStatus status = readStatus(serviceContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so only a pending or running load is marked
		// cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so the flags reach the job
			// now on the worker; the CANCEL intent itself later reaches onHandleIntent and does
			// nothing there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Written before the work starts, so isLoadingOrExpanding reports true while the
				// file is read.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				// A missing or empty filename ends as ERROR_LOADING; when it is null the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag wins over a loaded playlist, so currentPlaylist is left
					// unchanged on cancel.
					if (cancelled
							|| playlistFile != null && playlistFile.isCancelled()
							|| expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						if (pl != null) {
							// broadcast load
							final Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else { // pl == null
						// pl is null for STALE, NOT_FOUND or ERROR_LOADING, and for a load that
						// failed without an exception, where the status is still LOADING; the
						// status extra lets receivers tell these apart.
						final Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the playlist left by an earlier load or setCurrentPlaylist;
				// with none it ends as ERROR_EXPANDING.
				final Playlist compactPlaylist = currentPlaylist;
				if (compactPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String compactPlaylistId = compactPlaylist.id;
					// Absent ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must pass all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;
					} else if (compactPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									compactPlaylist.id, compactPlaylist.title);
							if (expander != null) {
								final String[] filenames = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expander.primaryUrl = compactPlaylist.primaryUrl;
								expander.alternateUrl = compactPlaylist.alternateUrl;
								expander.secondaryUrl = compactPlaylist.secondaryUrl;
								expander.fallbackUrl = compactPlaylist.fallbackUrl;

								expandedPlaylist = expander.expand(filenames, titles,
										descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander's own cancel flag wins over the result. The earlier `cancelled`
					// branch has already broadcast and returned, so it is not
					// broadcast twice.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);
					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, compactPlaylistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// broadcast
							final Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the compact one, so a later SAVE
							// writes the expanded form.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its
							// own broadcast after the EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else { // compactPlaylist == null
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the only thing that tells receivers the cause, for example
	 * CANCELLED_LOADING versus ERROR_LOADING; null arguments are left out of the extras.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		// broadcast
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		// Assigned to the field before loading so a CANCEL or onDestroy on the main thread can
		// mark this loader cancelled mid-read.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()) {
					// cancelled
				} else if (playlistFile.hasFailed()) {
					// error
				} else {
					final long ageMillisecs = currentTimeMillisecs
							- playlistFile.timestamp;
					// A maxAgeMillisecs of 0 or less turns the check off. With the default, a file
					// stamped 25 hours ago has age 90,000,000 > 86,400,000 and is STALE; a future
					// timestamp gives a negative age and is STALE too. A stale file is never read,
					// so null is returned.
					if (maxAgeMillisecs > 0L
							&& (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistFile.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private void savePlaylist(final Playlist playlistToSave,
			final String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING below; only success returns early.
		if (playlistToSave != null && filename != null) {
			if (!"".equals(filename)) {
				updateStatus(PlaylistStatus.SAVING);

				// Replaces the loader field, so a CANCEL can reach this save, while onDestroy
				// skips it as long as the status is SAVING.
				playlistFile = new Playlist.PlaylistFile(playlistToSave);
				if (playlistFile == null) {
					return;
				}
				try {
					playlistFile.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_SAVE_COMPLETED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME,
							filename);
					sendBroadcast(broadcast);

					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
