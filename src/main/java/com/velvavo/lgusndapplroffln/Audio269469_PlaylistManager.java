/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and keeps it only if it is within the allowed age, EXPAND rebuilds the current
 * playlist from four string-array resources and can then save it, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus both in the status field and in shared preferences,
 * so other components can poll it through the static getStatus helpers without a service instance.
 * Results and failures go out as broadcasts, and the loaded or expanded playlist is shared through
 * the static currentPlaylist field. CANCEL is caught in onStartCommand on the main thread, which
 * sets flags that the worker checks.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269469_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is read through getCurrentPlaylist; the
	 * intent handlers replace it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this it stays true for the life of this service instance, so any later LOAD
	 * or EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio269469_PlaylistManager() {
		super("Audio269469_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh;
	 * otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING),
	 * or leaves it at LOADING if the loader reports failure or cancel without throwing.
	 */
	private Playlist loadPlaylist(String filename, long expiration) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load, so the file's age is measured from when the request
				// started and a slow read does not make it look older.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long last_modified = loader.timestamp;
					
					long age = now - last_modified;
					// An expiration of zero or less turns off the age check, and a negative age
					// (timestamp in the future) counts as stale. Example: with expiration
					// 86400000, an age of 3600000 is fresh and an age of 90000000 is stale.
					if (expiration <= 0 || (0 <= age && age <= expiration)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last name stored by setStatus and returns UNKNOWN if none was ever stored; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			cw.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(statusName);
			}
		}
		return s;
	}
	
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
	
	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Notify interested parties that we've saved the playlist
					Intent notify = new Intent();
	
					notify.setAction(
						"com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notify.addCategory(
						Intent.CATEGORY_DEFAULT);
					
					notify.putExtra(
						"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",	filename);
					
					sendBroadcast(notify);
					
					// Returning here keeps the success path from reaching the error status and
					// broadcast below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory status and stores its name synchronously with commit, so a getStatus
	 * call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences settings =
			getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent notify = new Intent();
		
		notify.setAction(
			"com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.ERROR");
		notify.addCategory(
			Intent.CATEGORY_DEFAULT);
		
		notify.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			notify.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlist_id != null) {
			notify.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		
		sendBroadcast(notify);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks return true while
	 * an expand runs.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING
			 || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// When status is SAVING, the loader is left alone, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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

			if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Defaults to one day in milliseconds (86400000) when the intent has no max age; a
				// value of zero or less accepts a file of any age.
				long expiration =
					intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, expiration);
					// Cancellation is checked before the result, so a playlist already read when a
					// cancel arrives is dropped and reported as CANCELLED_LOADING.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify interested parties that we've loaded a playlist
							Intent notify = new Intent();

							notify.setAction(
								"com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notify.addCategory(
								Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							
							notify.putExtra(
								"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
								
							sendBroadcast(notify);
						}
					} else {
						// Notify interested parties that we did NOT load a playlist
						Intent notify = new Intent();

						notify.setAction(
							"com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notify.addCategory(
							Intent.CATEGORY_DEFAULT);
						
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND as set by loadPlaylist.
						notify.putExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
						notify.putExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
							
						sendBroadcast(notify);
					}
				} else {
					// Notify interested parties that we did NOT load a playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist input = currentPlaylist;
				if (input != null) {
					String playlist_id = input.id;
					
					// Each id defaults to 0 when its extra is missing, and getStringArray with id
					// 0 throws Resources.NotFoundException, so callers must pass all four ids.
					int files_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so save can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
								&& intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist output = null;
					// Checked once before expanding; a cancel that arrives during expand is caught
					// afterwards through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					} else if (input != null) {
						Resources rs = getResources();

						if (rs != null) {
							expander = new Playlist.PlaylistExpander(input.id, input.title);
							if (expander != null) {
								String[] files = rs.getStringArray(files_res_id);
								String[] titles = rs.getStringArray(titles_res_id);
								String[] descriptions = rs.getStringArray(descriptions_res_id);
								String[] track_types = rs.getStringArray(track_types_res_id);

								// The header fields are carried over from the input playlist,
								// while the track arrays come from the resources.
								expander.description = input.description;
								expander.version = input.version;
								expander.author = input.author;
								expander.created = input.created;
								
								output = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (output != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (output != null) {
							// Notify interested parties that we've expanded the playlist
							Intent notify = new Intent();

							notify.setAction("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the shared playlist before the broadcast so that receivers
							// see the expanded version.
							currentPlaylist = output;
							
							notify.putExtra(
								"com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", output.id);
							
							sendBroadcast(notify);
						}

						// Saving runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(output, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.SAVE".equals(action)) {
				// If the current playlist or the filename is missing, savePlaylist goes straight
				// to ERROR_SAVING and this SAVING status is replaced at once.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"));

			} else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here. This is handled by onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				// Either field may still be null if no job has started in this instance, hence the
				// checks.
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Cancel works here because onHandleIntent handles intents one at a time, so a
				// queued CANCEL would run only after the current job. Setting the flags from the
				// main thread interrupts the work in progress.
			}
		}
		// Passing the intent to super still queues CANCEL for the worker, where onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
