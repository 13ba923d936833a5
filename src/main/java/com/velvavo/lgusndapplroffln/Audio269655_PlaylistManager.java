/*
 * An IntentService that loads, expands or saves one process-wide current playlist on its worker
 * thread, picking the work from the incoming Intent's action. Each step records a PlaylistStatus
 * in the volatile status field and in a private SharedPreferences file, so the static helpers can
 * answer from any Context without holding the service. Results go out as default-category
 * broadcasts that carry the filename, playlist id or status name. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the instance and cancels the loader or expander
 * in use; onHandleIntent checks those flags after the work returns.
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

/**
 * Background service that manages the current playlist. It loads a playlist
 * from a file, expands one from string-array resources, or saves the current
 * one to a file, in response to the actions sent to it.
 * 
 * Progress and results are reported through broadcast Intents, and the
 * current status is also kept in a SharedPreferences file so that other
 * classes can query it without binding to this service.
 */
public class Audio269655_PlaylistManager extends IntentService {

	// Key of the status value in the shared-preferences file.

	private static final String PREFS_STATUS = "STATUS";

	// Actions handled by this service.

	private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.SAVE";

	// Actions of the outgoing broadcasts.

	private static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist; its EXTRA_STATUS then holds whichever of STALE,
	 * NOT_FOUND or ERROR_LOADING loadPlaylist set.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS from the status field, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only
	 * when the caller passes a non-null value.
	 */
	private static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.ERROR";

	// Extras for ACTION_LOAD

	static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";

	// Extras for ACTION_EXPAND

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Private, unlike the other expand extras, so only code in this class can name this key.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extras of the outgoing broadcasts

	static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	// There's only ever one current playlist.

	private static Playlist currentPlaylist;

	// Tracking info for things we need to know about when this is cancelled.

	private volatile boolean cancelled;
	/**
	 * Holds the load helper during ACTION_LOAD and the save helper during a save, so that
	 * onStartCommand and onDestroy can reach whichever is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set when an expansion starts so a cancel request arriving on the main thread can call
	 * cancel() on it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value setStatus last wrote to preferences; broadcastError and the not-loaded
	 * broadcast read their EXTRA_STATUS from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The static field is shared by every caller and written from the worker thread without
	 * locking.
	 */
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}

	
	/**
	 * Opens the same preferences file that setStatus writes and returns UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			"com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(
				prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Counts EXPANDING as loading because a successful expansion replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Counts EXPANDING as saving because an expansion can end in savePlaylist when auto-save is
	 * requested.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Replaces the playlist directly, without changing the stored status or sending a broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {		
		currentPlaylist = playlist;
	}

	
	/**
	 * Every call site runs setStatus first, so the EXTRA_STATUS sent here is the failure or cancel
	 * state just recorded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}

	
	/**
	 * IntentService takes this name for its worker thread.
	 */
	public Audio269655_PlaylistManager() {
		super("Audio269655_PlaylistManager");
	}

	
	/**
	 * Returns the playlist only when the file loads and passes the age check; otherwise it returns
	 * null and leaves a status for the caller. When the loader is cancelled without failing, no
	 * status is set here and onHandleIntent reports the cancellation. FileNotFoundException is
	 * caught before IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field before loading so onStartCommand can mark it cancelled mid-load.
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAgeMillis 86,400,000, a file stamped 2 hours before now has age
					// 7,200,000 and is read as FRESH; one 30 hours old gives 108,000,000 and is
					// STALE.
					long age = now - loader.timestamp;

					if ((maxAgeMillis > 0) && ((age < 0) ||
							(age > maxAgeMillis))) {
						// The file is either too old or dated in the future.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * IntentService feeds queued Intents here one at a time on its worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					24L * 60L * 60L * 1000L);

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one; on any
							// failure the previous playlist stays.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename skips loading and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				Playlist playlist = null;

				if (sourcePlaylist != null) {
					// The expanded playlist is built with the source's id, so error broadcasts
					// name that id.
					final String newId = sourcePlaylist.id;

					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);

					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
						
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A missing filename passes the empty-string test, but savePlaylist then
					// rejects null and reports ERROR_SAVING.
					final boolean autoSave =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The early return skips the resource work and all later broadcasts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while it expands.
							expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								final String files[] =
									res.getStringArray(filesResId);

								final String titles[] =
									res.getStringArray(titlesResId);

								final String descriptions[] =
									res.getStringArray(descriptionsResId);

								final String trackTypes[] =
									res.getStringArray(trackTypesResId);

								// Carry the source playlist's details over to the expanded one.
								final Playlist.PlaylistExpander activeExpander = expander;
								// The expander starts with only the id and title, so the remaining
								// metadata is copied here before building.
								activeExpander.description = sourcePlaylist.description;
								activeExpander.comment = sourcePlaylist.comment;
								activeExpander.author = sourcePlaylist.author;
								activeExpander.created = sourcePlaylist.created;

								playlist = activeExpander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the null test so a cancelled expansion reports
					// CANCELLED_EXPANDING instead of ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcast);
						}

						if (autoSave) {
							// Runs after the expanded broadcast; savePlaylist moves the status to
							// SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// No current playlist exists to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;

				savePlaylist(playlist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		} // intent != null
	}

	
	/**
	 * Runs on the main thread as soon as an Intent arrives, while onHandleIntent may still be busy
	 * with an earlier one; this is the path by which a cancel reaches running work. The cancel
	 * Intent is still handed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Stop any loading or expanding in progress.

			if (loader != null) {
				// The loader is cancelled by setting its state field directly.
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * A loader in use while the status is SAVING is left alone so an ongoing save is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop a loader that is still pending or running, unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	
	/**
	 * Any null playlist, or a null or empty filename, falls through to ERROR_SAVING; only a
	 * completed save returns early after broadcasting.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The playlist is wrapped in a file helper held in the loader field, where onDestroy
			// can see it while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null)
				return;

			try {
				if (false)
					throw new IOException();

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * The field is updated before the preferences so this instance's broadcasts use the new value;
	 * commit() writes synchronously, so getStatus elsewhere sees the value once this returns. The
	 * file name must match the one in getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Put such status in the app preference file.
		SharedPreferences prefs = getSharedPreferences(
			"com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager",
			Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = null;

		if ((prefs == null) || ((editor = prefs.edit()) == null))
			return;

		editor.putString(PREFS_STATUS, status.name());
		editor.commit();
	}
}
