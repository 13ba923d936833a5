/*
 * Runs playlist work on the service's worker thread in response to intents: loading a saved
 * playlist file with an age check, expanding the shared current playlist from string-array
 * resources, and saving a playlist to a file. Each outcome goes out as a broadcast in the default
 * category. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can read the status from any Context without a reference to
 * the service. The current playlist is a static field shared across service instances; a
 * successful load or expand replaces it. Cancel intents are handled in onStartCommand on the main
 * thread, where they flag the running loader or expander instead of waiting in the queue.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles asynchronous requests to load,
 * expand or save playlists.
 */
public class Audio269645_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////
	// CONSTANTS
	////////////////////////////////////////////////////////////

	// Actions
	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus constant name, so receivers can tell which failure or cancel ended
	 * the request.
	 */
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends uncancelled but yields no playlist; the status extra then tells stale,
	 * not found or error apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.ERROR";
	
	////////////////////////////////////////////////////////////
	// MEMBERS
	////////////////////////////////////////////////////////////

	// Playlist singleton
	private static Playlist currentPlaylist = null;
	
	// Other variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the worker objects of the current request so onStartCommand and onDestroy, which run on
	 * the main thread, can cancel them; volatile makes each new assignment visible across those
	 * threads.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel intent on the main thread; the load path checks it after loading finishes,
	 * and the expand path checks it before expansion starts.
	 */
	private volatile boolean cancelled = false;
	
	////////////////////////////////////////////////////////////
	// METHODS
	////////////////////////////////////////////////////////////
	
	public Audio269645_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio269645_PlaylistManager");
	}

	////////////////////////////////////////////////////////////
	
	/*
	 * This method is used to load a playlist that has already expanded and
	 * saved.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is read before the file is loaded, so the age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, no status is set here, so the caller's
				// LOADING status stays in place and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp written 25 hours ago, age is
					// 90000000, which is above maxAge, so the playlist is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also stale.
					// A maxAge of zero or less turns the check off.
					if (maxAge > 0L && (age < 0L || age > maxAge)) { // playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else { // playlist is fresh
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}						
				}
			} catch (FileNotFoundException e) { // playlist is not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { // error loading playlist
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p; 
	}

	////////////////////////////////////////////////////////////

	/*
	 * This method is used to save a playlist to a file.
	 * @param p the playlist to be saved
	 * @param filename the filename where the playlist is to be saved.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips straight to the error path below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(p);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid arguments and when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);				
	}
	
	////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// getStatus reads the same preferences name and "STATUS" key; commit writes synchronously,
		// so a read right after this call sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	////////////////////////////////////////////////////////////

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast carries the reason for the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	////////////////////////////////////////////////////////////
	// STATIC METHODS
	////////////////////////////////////////////////////////////
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	////////////////////////////////////////////////////////////
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	////////////////////////////////////////////////////////////
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	////////////////////////////////////////////////////////////

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, so callers treat an expand
		// as busy for both.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	////////////////////////////////////////////////////////////
	// OVERRIDDEN ANDROID METHODS
	////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	////////////////////////////////////////////////////////////

	@Override
	public void onDestroy() {
		// A save in progress leaves the loader running so the file being written is
		// not left half done.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state field directly.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is 86400000 ms, that is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after the load returns; a flag set on the
					// service, the loader or the expander all count.
					if (cancelled || loader != null && loader.isCancelled() 
						|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = p;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader failed without throwing.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local reference is taken, so the expansion works from one playlist even if the
				// static field is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				String sourceId = sourcePlaylist != null ? sourcePlaylist.id : null;
				// Check if data is available on the current playlist ID and codes
				if (sourcePlaylist != null) {
					// Each resource id defaults to 0 when its extra is absent.
					int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and is rejected later in savePlaylist.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					if (cancelled) { // cancel pressed while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.codes);
							if (expander != null) {
								String[] files = r.getStringArray(filesid);
								String[] titles = r.getStringArray(titlesid);
								String[] descriptions = r.getStringArray(descsid);
								String[] trackTypesStr = r.getStringArray(typesid);
								// These four fields are copied from the source playlist into the
								// expander before expand runs.
								expander.credirection = sourcePlaylist.credirection;
								expander.cuacaza = sourcePlaylist.cuacaza;
								expander.countrylist = sourcePlaylist.countrylist;
								expander.codage = sourcePlaylist.codage;
								p =	expander.expand(
										files,
										titles, 
										descriptions,
										trackTypesStr).build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a cancel during expansion
					// wins over any playlist it produced.
					if (expander != null && expander.isCancelled()) { // cancel pressed
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (p != null) { // expand successful
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or ERROR.
						if (save) {
							savePlaylist(p, filename);
						}
					} else { // expand failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {	// no data available about current playlist ID and/or codes
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, so it can stop work
				// that is already running; the same intent later reaches onHandleIntent, where it
				// does nothing.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
			}
		}
		// The superclass call queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
