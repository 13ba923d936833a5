package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on its worker thread, one
 * intent at a time. Each step records its status in memory and in shared preferences and reports
 * the outcome by broadcast.
 */
public class Audio269473_PlaylistManager extends IntentService {
	
	public static final class IntentActions {
		/**
		 * The action indicating we should load a playlist from a file. 
		 */
		public static final String LOAD = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.LOAD";
		/**
		 * The action indicating we should expand the current playlist with the 
		 * string arrays given by resource ids. 
		 */
		public static final String EXPAND = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.EXPAND";	
		/**
		 * The action indicating we should cancel loading or expanding the current 
		 * playlist.
		 */
		public static final String CANCEL = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.CANCEL";
		/**
		 * The action indicating we should save the current playlist to a file.
		 */
		public static final String SAVE = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.SAVE";		
	}
	
	public static final class IntentExtras {
		public static final String FILENAME = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
		public static final String FILES_RES_ID = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";	
		public static final String TITLES_RES_ID = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";	
		public static final String DESCRIPTIONS_RES_ID = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
		public static final String TRACK_TYPES_RES_ID = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";			
    	/**
    	 * If this extra is not set to true, just do the expansion and don't save it.
    	 */
		public static final String SAVE_AFTER_EXPANDING = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
    	/**
    	 * The max age of the playlist file when loading; an older file counts as 
    	 * stale. A value that is not positive means no limit. 
    	 */		
		public static final String MAX_AGE_MILLISECS = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String STATUS = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID = 
    		"com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	}
	
	public static final class IntentBroadcasts {
		/**
		 * The broadcast indicating a problem occurred loading, expanding or saving 
		 * the current playlist or the cancel was successful. The intent extra should 
		 * indicate which case it is. 
		 */
		public static final String ERROR = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.ERROR";
		/**
		 * The broadcast indicating a playlist was just loaded from a file. 
		 */
		public static final String PLAYLIST_LOADED = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_LOADED";
		/**
		 * The broadcast indicating a playlist could not be loaded from a file. 
		 */
		public static final String PLAYLIST_NOT_LOADED = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";		
		/**
		 * The broadcast indicating the current playlist was just expanded. 
		 */		
		public static final String PLAYLIST_EXPANDED = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		/**
		 * The broadcast indicating a playlist was just saved to a file. 
		 */
		public static final String PLAYLIST_SAVED = 
    		"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_SAVED";				
	}	
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance; it is set only after a successful
	 * load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once set, it stays true for the rest of this service instance, so later EXPAND intents in
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the global singleton instance of the current or last played
	 * {@link Playlist} or <code>null</code> if there isn't one. 
	 */
	static Playlist getCurrentPlaylist() {
		return Audio269473_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns the status the {@link Audio269473_PlaylistManager} is currently in. 
	 * 
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// With no stored value the result is UNKNOWN; a stored name that is not a constant of
		// PlaylistStatus makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    		cw.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager", 0); 		
    	if (prefs != null && prefs.contains("STATUS")) {
    		String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(str);
    	}
    	return result;
	}
	
	/**
	 * Checks the status held in {@link SharedPreferences} of the 
	 * {@link Audio269473_PlaylistManager}. If it's {@link PlaylistStatus#EXPANDING}
	 * then we return <code>true</code>. 
	 * 
	 * @param cw The context to read the status from. 
	 * 
	 * @return <code>true</code> if the current playlist is being expanded.  
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the status held in {@link SharedPreferences} of the 
	 * {@link Audio269473_PlaylistManager}. If it's either {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING} then we return <code>true</code>. 
	 * 
	 * @param cw The context to read the status from. 
	 * 
	 * @return <code>true</code> if the current playlist is already loading or 
	 *         expanding. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * Checks the status held in {@link SharedPreferences} of the 
	 * {@link Audio269473_PlaylistManager}. If it's either {@link PlaylistStatus#SAVING}
	 * or {@link PlaylistStatus#EXPANDING} then we return <code>true</code>. 
	 * 
	 * @param cw The context to read the status from. 
	 * 
	 * @return <code>true</code> if the current playlist is already saving or 
	 *         expanding. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw){
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Sets the global singleton instance of the current or last played
	 * {@link Playlist}.
	 * 
	 * @param playlist The instance of {@link Playlist} to be provided by 
	 *                 {@link #getCurrentPlaylist()}. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio269473_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Creates a new instance.
	 */
	public Audio269473_PlaylistManager() {
		super("Audio269473_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save is never interrupted here, so a file being written is not left half done when the
		// service goes away.
		if (status != PlaylistStatus.SAVING && storage != null && 
			(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
			if (IntentActions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(IntentExtras.FILENAME);
				// The default is one day: 1440 minutes * 60 s * 1000 ms = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(
					IntentExtras.MAX_AGE_MILLISECS, 1440 * 60 * 1000);
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge); 				
					// Cancellation is checked before the result, so a cancelled load never
					// replaces the current playlist even if it returned one.
					if (cancelled || (storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { 
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(IntentBroadcasts.PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
								IntentExtras.FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(IntentBroadcasts.PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the file was neither read fully nor
						// cancelled.
						broadcast.putExtra(IntentExtras.STATUS, status.name());
						broadcast.putExtra(
							IntentExtras.FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (IntentActions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist original = getCurrentPlaylist(); 
				if (original != null) {
					// Saved before the work so that the error broadcasts below can still name the
					// playlist.
					final String playlistId = original.id;
					// A missing resource id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, which this method does not catch.
					int filesResId = intent.getIntExtra(IntentExtras.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(IntentExtras.TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(IntentExtras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(IntentExtras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(IntentExtras.FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(IntentExtras.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							Resources resources = getResources();
							if (resources != null) {						
								expander = new Playlist.PlaylistExpander(
									original.id, original.title);
								if (expander != null) {
									String[] files = 
										resources.getStringArray(filesResId);
									String[] titles = 
										resources.getStringArray(titlesResId);
									String[] desc = 										
										resources.getStringArray(descsResId);
									String[] trackType = 
										resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander current = expander;
									current.background = original.background;
									current.folder = original.folder;
									// The expander receives the source id, not the playlist id it
									// was built with.
									current.id = original.sourceId;
									current.total = original.total;
									playlist = current
										.expand(
											files, titles, desc, trackType)
										.build();
								}
							}
						}
					}
					// Cancellation wins over a built playlist, so an expansion cancelled midway is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(IntentBroadcasts.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
								IntentExtras.PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The expanded result is broadcast first, so listeners hear of it even if
						// the save fails.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (IntentActions.SAVE.equals(action)) {
				// Saves whatever playlist is current when this intent is reached, which may be
				// null; savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(IntentExtras.FILENAME));
			} else if (IntentActions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent runs only after the
		// earlier queued intents have finished.
		if (intent != null && IntentActions.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null		) {
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// CANCEL is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	storage = new Playlist.PlaylistFile();
    	if (storage != null) {    		
	    	try {
	    		// The time is taken before loading, so a long load does not count against the
	    		// file's age.
	    		long current = System.currentTimeMillis();
	    		storage.load(this, filename);
	    		if (!(storage.isCancelled() || storage.hasFailed())) {
	    			long age = current - storage.timestamp;
	    			// A negative age means the timestamp is in the future; it is treated as stale
	    			// too. A maxAge of zero or less disables the check.
	    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
    					playlist = storage.readPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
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
	 * Every path that does not reach the return in the try ends with ERROR_SAVING and an error
	 * broadcast, including a null playlist or an empty filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage == null) return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(IntentBroadcasts.PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(IntentExtras.FILENAME, filename);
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
	 * commit writes synchronously, so readStatus from another component sees the new status right
	 * after this returns.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences settings = 
    		getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager", 0);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(IntentBroadcasts.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status already set, so callers must call setStatus before broadcastError.
		broadcast.putExtra(IntentExtras.STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(IntentExtras.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(IntentExtras.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
