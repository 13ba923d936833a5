/*
 * Runs playlist jobs (expand, load, save) one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so activities can poll it through the static helpers without holding
 * a reference to the service. The static currentPlaylist is the shared hand-off: EXPAND and SAVE
 * read it, and a successful expand or load replaces it before its broadcast goes out. CANCEL
 * bypasses the job queue by flagging the running loader or expander from onStartCommand.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269650_PlaylistManager extends IntentService {
	/**
	 * Holds the PlaylistFile of the latest load or save; volatile because the main thread marks it
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread on CANCEL and checked by the worker before an expand starts and
	 * after a load finishes.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so every instance and every caller of the static accessors shares one playlist.
	 */
	private static Playlist currentPlaylist;
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for cancel action in the intent
		final String action = (intent != null) ? intent.getAction() : null;
		// onStartCommand runs on the main thread before the intent is queued, so cancelling here
		// reaches the job already running instead of waiting behind it; the intent still goes to
		// super and onHandleIntent then ignores it.
		if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.CANCEL".equals(action)) {
			cancelRequested = true;
			if (loader != null) { loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone so the file write can finish, while a
		// pending or running expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/** constructor **/
	public Audio269650_PlaylistManager() {
		super("Audio269650_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = (intent != null) ? intent.getAction() : null;
		if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist srcList = getCurrentPlaylist();
			if (srcList != null) {
				// Captured before expanding so the cancel and error broadcasts below can name the
				// source list.
				final String playlistId = srcList.id;
				// parse the expand parameters
				final String  filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Each resource id falls back to 0 when its extra is absent.
				final int files_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int types_id = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// Saving after the expand needs both the extra set to true and a filename that is
				// not the empty string.
				final boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist result = null;
				// A cancel that arrives before the expand starts reports CANCELLED_EXPANDING and
				// returns without building an expander.
				if (!cancelRequested) {
					final Resources res = getResources();
					if (res != null) {
						// create a playlist expander
						expander = new Playlist.PlaylistExpander(srcList.id, srcList.category);
						if (expander != null) {
							final String[] files = res.getStringArray(files_id);
							final String[] titles = res.getStringArray(titles_id);
							final String[] descriptions = res.getStringArray(descriptions_id);
							final String[] types = res.getStringArray(types_id);
							expander.options = srcList.options;
							expander.settings = srcList.settings;
							expander.title = srcList.title;
							expander.description = srcList.description;
							// The expander takes the source list's options, settings, title and
							// description, so the built list keeps them.
							result = expander.expand(files, titles, descriptions, types).build();
						}
					}
				} else {
					// canceled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcList.id);
					return;
				}
				// A cancel during the expand wins over any result, and the partial result is
				// thrown away.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						// send a broadcast 
						final Intent bcast = new Intent();
						bcast.setAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so a
						// receiver that calls getCurrentPlaylist sees the new list.
						currentPlaylist = result;
						bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(bcast);
					}
					if (saveWhenDone) {
						// savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING, and sends its own broadcast.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Neither a filename nor a playlist id exists here, so the error broadcast carries
				// only the status.
				broadcastError(null, null);
			}
		} else if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// parse the filename/path of the playlist file to load
			final String  filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
			// The default applies only when the caller gives no max age; a value of 0 or less
			// turns the age check off in loadPlaylistFile.
			final long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265C00);
			Playlist result = null;
			if (filename != null && !"".equals(filename)) {
				result = loadPlaylistFile(filename, maxAge);
				// Any of the three cancel signals counts, because the cancel flag can be set while
				// the loader is still being created.
				if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else  if (result != null) {
					if (result != null) {
						// send a broadcast 
						final Intent bcast = new Intent();
						bcast.setAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				} else {
					// send a 'not-loaded' broadcast
					final Intent bcast = new Intent();
					// The status set by loadPlaylistFile (STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING after a cancel) lets receivers tell why nothing was loaded.
					bcast.setAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
					bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// parse the filename/path of where to save the current playlist
			final String  filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
			// A null current playlist or a missing filename goes to the ERROR_SAVING branch of
			// savePlaylist.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/** loads the playlist file with the given filename/path **/
	private Playlist loadPlaylistFile(final String filename, final long maxAge) {
		Playlist retVal = null;
		// The new loader replaces the field, so a CANCEL from onStartCommand targets this load.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not make the file look
				// older.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAge = loadTime - loader.timestamp;
					// Example: with maxAge 1000, loadTime 5000 and timestamp 3000, the age is
					// 2000, which is over the limit, so the status becomes STALE and null is
					// returned; a timestamp of 6000 gives an age of -1000, and a timestamp in the
					// future also counts as stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {	
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map it to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	/** saves the given playlist to the given file. The filename can include a relative or absolute path **/
	private void savePlaylist(Playlist list, String path) {
		if (list == null || path == null || "".equals(path)) {
			// set proper status
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send broadcast message
			broadcastError(path, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy does not cancel this loader.
		loader = new Playlist.PlaylistFile(list);
		if (loader != null) {
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				// send a broadcast 
				final Intent bcast = new Intent();
				bcast.setAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", path);
				sendBroadcast(bcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	/** set our internal status and add the current status to our shared preferences **/
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes the preferences synchronously, so getStatus sees the new value as soon as
		// this method returns.
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/** broadcast the "ERROR" message; saves the given filename and/or playlistId to the intent **/
	private void broadcastError(final String filename, final String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		// Only the non-null values are added, so receivers must check that an extra is present.
		if (filename != null) {
			bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcast);
	}
	
	/** returns the pl manager status from shared preferences, or {@link PlaylistStatus#UNKNOWN} if it was not found **/
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	/** returns true if the playlist manager is currently loading or expanding a playlist **/
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		// This reflects the last stored status, which stays LOADING or EXPANDING only until the
		// job sets its next status.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/** returns true if the playlist manager is currently expanding a playlist **/
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/** returns true if the playlist manager is currently saving the current playlist or expanding a playlist **/
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/** static accessor to set the current playlist **/
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist set here becomes the source for the next EXPAND or SAVE intent.
		currentPlaylist = playlist;
	}

	/** static accessor to get the current playlist **/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
