/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast in the default category.
 * Progress is kept in the volatile status field and also in private SharedPreferences under
 * "STATUS", so the static isLoading, isExpanding and isSaving checks can read it from any context
 * without a service instance. A successful load or expand replaces the static currentPlaylist,
 * which later expand and save requests take as their input. Cancel requests are acted on in
 * onStartCommand, which flags the loader or expander that onHandleIntent is using.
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

public class Audio269470_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. It is replaced by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and it is read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a cancel request sets this, and nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; the broadcasts read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio269470_PlaylistManager() {
		super("Audio269470_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. The stored string is an enum name, so
	 * valueOf maps it back, and a string that names no constant would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
			final String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(name);
		}
		return value;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both busy checks are true
		// during an expand.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Writes the field first and then persists it. commit writes synchronously, so a readStatus
	 * call made afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		// The super call still queues the intent, so the cancel also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not cancelled on destroy, so a save that has
		// started is left to finish; a running or pending expander is always cancelled.
		if (status!=PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 h (24 × 60 × 60 × 1000).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				Playlist playlist = null;
				if (filename!=null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and takes precedence over any
					// playlist it produced.
					if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylistLoaded(this, filename, playlist);
						}
						else {
							// Here status holds what loadPlaylist set. For example, a file 25 h
							// old with the default maximum age gives STALE.
							broadcastPlaylistNotLoaded(this, status, filename);
						}
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// swap the input partway through the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Each resource id defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The cancel flag is checked before any resource arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);					
						return;
					}
					else {
						if (playlist!=null) {
							final Resources res = getResources();
							if (res!=null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander!=null) {
									String[] files=res.getStringArray(filesResId),
											 titles=res.getStringArray(titlesResId),
											 descriptions=res.getStringArray(descriptionsResId);
											 String[] trackTypes=res.getStringArray(trackTypesResId);

									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.info = playlist.info;
									expander.image = playlist.image;
									
									// expand receives four parallel arrays, read from the resource
									// ids above, and build produces the resulting playlist.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else {
						if (expandedPlaylist != null) {
							// EXPANDED is set and broadcast first, and that broadcast replaces
							// currentPlaylist. An optional save then overwrites the status with
							// SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							broadcastPlaylistExpanded(this, expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);						
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The loader is stored in the field so that onStartCommand can cancel it mid-load. A
	 * maxAgeMillisecs of zero or less turns off the staleness check, and a timestamp in the future
	 * (negative age) counts as stale. For example, with a maximum of 86400000 and a file written
	 * 90000000 ms ago, the age is over the limit, so the status is STALE and null is returned.
	 * After a cancelled load the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed()) {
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
	 * Every failure ends in ERROR_SAVING plus an error broadcast: a null playlist, a null or empty
	 * filename, or an IOException from save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(final Context context, final String filename, final Playlist playlist) {
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is not put in the intent. Receivers get it through
			// getCurrentPlaylist, which is why the field is set before sending.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			context.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final Context context, final PlaylistStatus status, final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		context.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final Context context, final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		context.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so receivers get the CANCELLED or ERROR value that
		// was just set.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Context context, final Playlist playlist) {
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with the loaded broadcast, only the id travels in the intent, and the playlist is
			// published through the static field.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * SharedPreferences file name used by both readStatus and setStatus.
	 */
	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager";
	
	/**
	 * Action strings that onHandleIntent dispatches on. CANCEL is also checked in onStartCommand.
	 */
	private static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Actions that receivers filter on. Each one is sent with the default category.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.ERROR";
}
