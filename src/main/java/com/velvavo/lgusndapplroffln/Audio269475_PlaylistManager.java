/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome as a broadcast with
 * status, filename or playlist id extras. The loaded or expanded playlist lives in a static field
 * that other components read and replace through the static accessors. Each status change goes
 * both to a volatile field and to private SharedPreferences, so the static status queries can read
 * it from any context without a service instance. A CANCEL intent is acted on in onStartCommand on
 * the main thread by flagging the running loader or expander, and the queued work checks those
 * flags once its synchronous step returns.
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
 * An {@link IntentService} subclass for handling asynchronous playlist load,
 * expand and save operations.
 */
public class Audio269475_PlaylistManager extends IntentService {
	/**
	 * Shared by all callers; replaced after a successful load or expansion, and read by SAVE and
	 * EXPAND as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status passed to setStatus, used when building error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after loading and both before and after expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio269475_PlaylistManager() {
		super("Audio269475_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status name, falling back to UNKNOWN when the preferences or the STATUS
	 * key are absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the file synchronously and returns the playlist only when its timestamp is within
	 * ageLimitMillis of the time taken just before loading; otherwise returns null with the status
	 * set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status for the caller
	 * to set.
	 */
	private Playlist loadPlaylist(String filename, long ageLimitMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// synchronous read...
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A limit of zero or less turns the age check off. Example: with a limit of
					// 86400000 and a timestamp 1000 ms before now, age is 1000 and the playlist is
					// read; a timestamp in the future gives a negative age and counts as STALE.
					if (ageLimitMillis <= 0 || age >= 0 && age <= ageLimitMillis) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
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
	/**
	 * Writes the playlist synchronously, then sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				// synchronous write...
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send notification broadcast...
				Intent intent = new Intent()
					.setAction(
							"com.velvavo.lgusndapplroffln.Audio269475"
							+ ".PlaylistManager.broadcast.PLAYLIST_SAVED")
				    .addCategory(Intent.CATEGORY_DEFAULT)
				    .putExtra(
				    		"com.velvavo.lgusndapplroffln"
				    		+ ".PlaylistManager.extra.FILENAME", 
				    		filename);
				
				sendBroadcast(intent);
				// Returning here keeps the success path away from the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Broadcasts the ERROR action carrying the current status name; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent()
		.setAction("com.velvavo.lgusndapplroffln"
				+ ".Audio269475.PlaylistManager.broadcast.ERROR")
	    .addCategory(Intent.CATEGORY_DEFAULT)
	    .putExtra(
	    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", 
	    		status.name());
		if (filename != null) {
		    intent.putExtra(
		    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
		    		filename);
		}
		if (playlistId != null) { 
			intent.putExtra(
					"com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
	    
		sendBroadcast(intent);
		
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as saving, just as isLoading counts it as loading, because an expansion may
	 * be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A file write in progress is left to finish, while a pending or running load and any pending
	 * or running expansion are marked cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null 
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD reads FILENAME and MAX_AGE_MILLISECS, whose default of 86400000 is 24 hours.
			if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.velvavo.lgusndapplroffln"
					+ ".PlaylistManager.extra.FILENAME");
				final long ageLimitMillis = intent.getLongExtra(
						"com.velvavo.lgusndapplroffln"
					+ ".PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, ageLimitMillis);
					// Cancellation wins over a result: even a playlist already read is dropped and
					// CANCELLED_LOADING is reported.
					if (cancelled
							|| playlistFile != null && playlistFile.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent()
							.setAction(
								"com.velvavo.lgusndapplroffln"
							+ ".Audio269475.PlaylistManager.broadcast.PLAYLIST_LOADED")
						    .addCategory(Intent.CATEGORY_DEFAULT);
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcast.putExtra(
								"com.velvavo.lgusndapplroffln"
							+ ".PlaylistManager.extra.FILENAME", 
							filename);
						}
						sendBroadcast(broadcast);
					} else {
						// Reached for a stale, missing or unreadable file; the STATUS extra
						// carries the reason loadPlaylist set.
						Intent broadcast = new Intent()
							.setAction(
								"com.velvavo.lgusndapplroffln"
							+ ".Audio269475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
						    .addCategory(Intent.CATEGORY_DEFAULT)
						    .putExtra(
								"com.velvavo.lgusndapplroffln"
							+ ".PlaylistManager.extra.STATUS", 
							status.name())
						    .putExtra(
								"com.velvavo.lgusndapplroffln"
							+ ".PlaylistManager.extra.FILENAME", 
							filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean opened = false;
				String playlistId = null;
				Playlist expanded = null;
				// Local copy of the shared playlist, so the expansion works on one object even if
				// currentPlaylist is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four string-array resource ids default to 0 when absent and are passed
					// as given to getStringArray.
					final int filesId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln"
						+ ".PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln"
						+ ".PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln"
						+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln"
						+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.velvavo.lgusndapplroffln"
						+ ".PlaylistManager.extra.FILENAME");
					// A null FILENAME still passes the empty-string test, so with
					// SAVE_AFTER_EXPANDING set, savePlaylist rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.velvavo.lgusndapplroffln"
								+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					// A cancel that arrived before this point is reported here, and opened stays
					// false so the branch below does not report it again.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							opened = expander != null;
							if (opened) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = 
									resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(typesId);
								// Metadata not taken by the expander's constructor is copied over
								// from the source playlist before expansion.
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.format = playlist.format;
								expanded = 
									expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					if (cancelled && !opened) {
						// The cancellation was already reported before expanding began.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// The expanded playlist replaces the shared one and PLAYLIST_EXPANDED goes
						// out before any save, so that broadcast is sent even if the save then
						// fails.
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent()
							.setAction(
								"com.velvavo.lgusndapplroffln"
							+ ".Audio269475.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
						    .addCategory(Intent.CATEGORY_DEFAULT);
						if (expanded != null) {
							currentPlaylist = expanded;
							broadcast.putExtra(
								"com.velvavo.lgusndapplroffln"
							+ ".PlaylistManager.extra.PLAYLIST_ID", 
							expanded.id);
						}
						sendBroadcast(broadcast);
						if (save) { 
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment; a null playlist ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.velvavo.lgusndapplroffln"
					+ ".PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a CANCEL reach a job already
	 * running on the worker thread. The intent is still passed on, and onHandleIntent ignores it
	 * when its turn comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && 
				"com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
