/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, which handles
 * one intent at a time, and reports each outcome as a broadcast in the default category. The
 * current status is kept in a volatile field and also written to SharedPreferences, so the static
 * getStatus helpers can read it from any Context. The working playlist lives in a static field
 * that outlives the service instance: load and expand replace it, save writes it out, and callers
 * reach it through getCurrentPlaylist and setCurrentPlaylist. Cancel intents are acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander; onHandleIntent
 * checks those flags after each long step.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service for playlist management tasks that take longer time than what's advisable in the UI thread. */
public class Audio269657_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.EXPAND";

	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PREFS_FILE_NAME = "com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist stays available after the service stops itself once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Holds the PlaylistFile from the most recent load or save, so onStartCommand and onDestroy
	 * can flag it as cancelled while it runs.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel intent in onStartCommand.
	 */
	private volatile boolean cancelled;

	public Audio269657_PlaylistManager() {
		super("Audio269657_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty name goes straight to ERROR_LOADING; with a null name the error
				// broadcast has no EXTRA_FILENAME.
				if (fileName != null && !"".equals(fileName)) {

					final Playlist p = loadPlaylist(fileName, maxAge); // long task

					// Check whether loading or expanding has been cancelled
					// while the playlist was being loaded.

					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

						// Cancellation wins even if a playlist was read; that playlist is dropped
						// and loadedPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}

					else if (p != null) {

						if (p != null) {

							// Broadcast the loaded (and therefore current) playlist.

							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced only on a successful, uncancelled
							// load, and the status stays FRESH as loadPlaylist set it.
							loadedPlaylist = p;

							notification.putExtra(EXTRA_FILENAME, fileName);

							sendBroadcast(notification);
						}
					}

					else {

						// Reached when loadPlaylist returned null without a cancel, so
						// EXTRA_STATUS carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed without throwing.
						final Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);

						notification.putExtra(EXTRA_STATUS, this.status.name());
						notification.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(notification);
					}
				}

				else {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already in place, from an earlier load or from
				// setCurrentPlaylist.
				final Playlist p_in = loadedPlaylist;

				if (p_in != null) {

					// Kept so every error broadcast below can name the playlist, even after p_out
					// is replaced.
					final String error_playlist_id = p_in.id;

					// All four array ids must be supplied, because the default of 0 is not a valid
					// resource id and getStringArray would throw for it.
					final int int_filesArrId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int int_titlesArrId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int int_descriptionsArrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int int_trackTypesArrId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// An empty name turns saving off, but a null name passes this test;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist p_out = null;

					// Handles a cancel that arrived before expanding began.
					if (cancelled) {

						// Expanding was cancelled before it started.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p_in.id);
						return;
					}

					else if (p_in != null) {

						final Resources res = this.getResources();

						if (res != null) {

							// The expander is stored in the field before expand runs, so a cancel
							// from onStartCommand can reach it mid-run.
							playlistExpander = new Playlist.PlaylistExpander(p_in.id, p_in.title);

							if (playlistExpander != null) {

								final String[] files_arr = res.getStringArray(int_filesArrId);
								final String[] titles_arr = res.getStringArray(int_titlesArrId);
								final String[] desc_arr = res.getStringArray(int_descriptionsArrId);
								final String[] trackTypes_arr = res.getStringArray(int_trackTypesArrId);

								// The expander is built from the id and title alone, so the other
								// metadata is copied over from the loaded playlist.
								playlistExpander.description = p_in.description;
								playlistExpander.info = p_in.info;
								playlistExpander.author = p_in.author;
								playlistExpander.location = p_in.location;

								// The four arrays are passed to expand as parallel lists of files,
								// titles, descriptions and track types.
								p_out = playlistExpander.expand(files_arr, titles_arr, desc_arr, trackTypes_arr).build();
							}
						}
					}

					// Checked before p_out, so a cancel during expand throws away whatever result
					// was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						// Expanding was cancelled in the middle of this task.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, error_playlist_id);
					}

					else if (p_out != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (p_out != null) {

							// Broadcast the expanded (and therefore current) playlist.

							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is replaced before the optional save below, so
							// savePlaylist and any later ACTION_SAVE write the expanded version.
							loadedPlaylist = p_out;

							notification.putExtra(EXTRA_PLAYLIST_ID, p_out.id);
							sendBroadcast(notification);
						}

						if (saveAfterExpanding) {

							// savePlaylist moves the status on to SAVING, and then to SAVED or
							// ERROR_SAVING, in place of EXPANDED.
							savePlaylist(p_out, fileName);
						}
					}

					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, error_playlist_id);
					}
				}

				else {

					// With no playlist loaded, the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; if none is loaded, this ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent works through the queue
	 * in order, so a cancel must act here to reach the task in progress. The cancel intent is
	 * still passed on and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is handled directly to abort the current task.

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (playlistLoader != null) {

				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through its cancel method.
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {

				playlistExpander.cancel();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is not flagged, so a save in progress is allowed to finish; the
		// expander is flagged in any status.
		if (status != PlaylistStatus.SAVING) {

			if (playlistLoader != null) {

				// Flag a running loader for abort when the service is destroyed.

				if (playlistLoader.isPending() || playlistLoader.isRunning()) {

					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {

			if (playlistExpander.isPending() || playlistExpander.isRunning()) {

				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh. Example:
	 * with maxAge 86400000 and a timestamp two days before loadTime, fileAge is 172800000, which
	 * exceeds maxAge, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {

		Playlist p = null;

		// Stored in the field rather than a local, so a cancel can flag it during load.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) {

			return p;
		}

		try {

			// The time is taken before loading, so the age is measured from when loading started.
			final long loadTime = System.currentTimeMillis();
			playlistLoader.load(this, fileName);

			// If the loader was cancelled or failed without throwing, the status stays LOADING and
			// null is returned.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

				final long fileAge = loadTime - playlistLoader.timestamp;

				// A negative age means the timestamp lies in the future, and such a file is also
				// treated as stale.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {

					setStatus(PlaylistStatus.STALE);

				}

				else {

					p = playlistLoader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			}
		}

		catch (FileNotFoundException e) {

			// This must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}

		catch (IOException e) {

			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Every failure (a null playlist, a null or empty name, or an IOException) falls through to
	 * the single ERROR_SAVING broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist p, String fileName) {

		if (p != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);

			// This replaces playlistLoader, so a cancel that arrives during a save flags this
			// PlaylistFile.
			playlistLoader = new Playlist.PlaylistFile(p);
			if (playlistLoader == null) {

				return;
			}

			try {

				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the saved playlist.

				final Intent notification = new Intent();
				notification.setAction(BROADCAST_PLAYLIST_SAVED);
				notification.addCategory(Intent.CATEGORY_DEFAULT);

				notification.putExtra(EXTRA_FILENAME, fileName);

				sendBroadcast(notification);

				return;
			}

			catch (IOException e) {

				e.printStackTrace();
			}
		}

		// If we reach this point it's an error

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Puts the current status name in the broadcast and adds the file name or playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String fileName, String expandedPlayListId) {

		final Intent notification = new Intent();
		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);

		notification.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null) {

			notification.putExtra(EXTRA_FILENAME, fileName);
		}

		if (expandedPlayListId != null) {

			notification.putExtra(EXTRA_PLAYLIST_ID, expandedPlayListId);
		}

		sendBroadcast(notification);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;

		// Persist status so it can be read through getStatus()

		final SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, 0);

		if (preferences != null) {

			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, which remains after the service is destroyed, and returns
	 * UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = ctx.getSharedPreferences(PREFS_FILE_NAME, 0);

		if (preferences != null
				&& preferences.contains(STATUS)) {

			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers compare the persisted status, so they work without holding a reference to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {

		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {

		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {

		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the static field directly, with no synchronisation against the worker thread.
	 */
	static Playlist getCurrentPlaylist() {

		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {

		loadedPlaylist = p;
	}
}
