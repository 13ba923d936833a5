/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a file and, if it is recent enough,
 * publishes it in the static currentPlaylist. EXPAND adds tracks from four string-array resources
 * to that current playlist, republishes it and can then save it. SAVE writes the current playlist
 * to a file. Every status change goes through setStatus, which also writes it to SharedPreferences
 * so the static status queries work without a service instance, and a CANCEL intent is acted on in
 * onStartCommand by flagging the running loader or expander.
 */
package com.velvavo.lgusndapplroffln;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269471_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by all code in the process; LOAD and EXPAND set it before broadcasting so receivers
	 * can read it at once, and EXPAND and SAVE end with an error status when it is null.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio269471_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, as an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status that setStatus writes, returning UNKNOWN when none was ever stored; any
	 * context can call it, not only the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * loader and expander hold the work in progress so onStartCommand and onDestroy, on the main
	 * thread, can cancel it; volatile makes the worker thread's assignments visible there.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	
	/**
	 * Returns the playlist only when the file loads without cancel or failure and is within
	 * maxAge; otherwise returns null, recording STALE, NOT_FOUND or ERROR_LOADING where those
	 * apply.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check, and a future timestamp
					// gives a negative age that counts as stale. With the default one-day maxAge,
					// a file stamped two hours earlier has age 7,200,000 ms and is read, while one
					// stamped two days earlier is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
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

		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise it writes through a new PlaylistFile, which becomes the cancellable loader, then
	 * broadcasts PLAYLIST_SAVED with the filename, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				{
					final Intent intent = new Intent();
					intent.setAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the error status first; the filename
	 * and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.ERROR");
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

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is stored before the filename is checked, so a bad filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel seen after loading wins over any result, so a loaded playlist is
				// dropped and not published.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					final Intent intentLoaded = new Intent();
					intentLoaded.setAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					intentLoaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentLoaded);
				} else {
					final Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra tells receivers why nothing loaded, for example STALE for
					// an old file or NOT_FOUND for a missing one.
					intentNotLoaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
					intentNotLoaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentNotLoaded);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist published by an earlier LOAD or EXPAND.
				Playlist preexpanded = getCurrentPlaylist();
				if (preexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The ID is kept so error broadcasts can still name the playlist if expansion
				// yields null.
				String playlistId = preexpanded.id;
				
				// These four extras are resource IDs of the string arrays passed to expand as
				// files, titles, descriptions and track types.
				final int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

				// An empty filename turns saving off; a null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preexpanded.id);
					return;
				} else {
					playlist = preexpanded;
					
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's ID and folder and
							// copies its title, author, description and track type, so the built
							// playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.trackType = playlist.trackType;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
				}
				
				// Checked again after expand returns, as a CANCEL from onStartCommand can arrive
				// while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						final Intent intentLoaded = new Intent();
						intentLoaded.setAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// a later SAVE writes the expanded version.
						setCurrentPlaylist(playlist);
						intentLoaded.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(intentLoaded);
					}
					
					// Saving follows the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVING and SAVED.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist is current; a null one ends as ERROR_SAVING in
				// savePlaylist.
				final Playlist playlist = getCurrentPlaylist();

				final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio269471_PlaylistManager() {
		super("Audio269471_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		
		// While saving, the loader holds the save in progress and is left alone; otherwise a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
			
		
		// An expansion still running when the service is destroyed is cancelled.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
}
