/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with a broadcast. The static currentPlaylist carries a playlist from
 * one request to the next: LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE can use
 * it. Each status change is committed to SharedPreferences, so the static readStatus helpers can
 * query progress from any context. CANCEL is handled in onStartCommand on the main thread, which
 * marks the running storage or expander as cancelled; the worker checks those flags after loading
 * or expanding.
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
 * A service that manages loading, saving, and expanding playlist data
 * with minimal effect on the UI thread.
 */
public class Audio269548_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value setStatus persists; broadcastError reads it, so the status must be set
	 * before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand assigns this, always to true, and nothing here resets it for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	
	public Audio269548_PlaylistManager() {
		super("Audio269548_PlaylistManager");
	}
	
	/**
	 * Returns the current Playlist object.
	 * 
	 * @return Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever no usable playlist results: cancelled or unfinished load, stale data,
	 * missing file or I/O error, each leaving a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		
		if (storage != null) {
			try {
				// Taken before the load, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Returns without changing status, so it stays LOADING, as set by onHandleIntent.
				if ((storage.isCancelled()) || (!storage.isDone())) return playlist;
				long age = now - storage.timestamp;							
				// A maxAge of zero or less turns the age check off; a timestamp in the future
				// gives a negative age and also counts as stale. Example: maxAge 86400000 and data
				// saved 90000000 ms earlier gives age 90000000, so STALE and null.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status of the PlaylistManager service.
	 * 
	 * @param context a ContextWrapper to be used to access PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Gives UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if
		// the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
						"com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Sets the current Playlist object after it has been loaded and/or
	 * expanded.
	 * 
	 * @param playlist the Playlist object to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);		
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				// On success this returns before reaching the error path; an IOException falls
				// through to it.
				setStatus(PlaylistStatus.SAVED);
				
				Intent localIntent = new Intent();
				localIntent.setAction("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(localIntent);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// The error broadcast carries ERROR_SAVING, since status is set first.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager", Context.MODE_PRIVATE);	
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}	
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers set the failure status first.
		localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(localIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers in other components check for running work through the shared preferences
	 * rather than through this instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// cancel a running file operation unless the status says a save is in progress
		if ((status != PlaylistStatus.SAVING) && (storage != null) &&
				((storage.isLoading()) || (storage.isSaving()))) {
			// Sets the loader state directly to stop a load or a non-protected save when the
			// service is torn down.
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// loading, expanding and saving run here on the service's worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A missing or empty filename goes to the ERROR_LOADING branch below.
				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"); 
				// defaults to one day
				long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);					
					// Cancellation wins over any loaded result, so a finished playlist is dropped
					// if cancel arrived.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}					
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(localIntent);
						}
					}
					else {
						Intent localIntent = new Intent();
						localIntent.setAction("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the load
						// stopped unfinished without cancelling.
						localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(localIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever LOAD or setCurrentPlaylist last stored; without one, status
				// becomes ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
		    	if (playlist != null) {
		    		String playlistId = playlist.id;
			    	// The four ids must name string-array resources; the default 0 is not a valid
			    	// resource id.
			    	int tracksResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
			    	// A null filename still passes this check; savePlaylist then rejects it and
			    	// reports ERROR_SAVING.
			    	boolean saveAfterExpanding = ((!"".equals(filename)) &&
			    			(intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
			    	
			    	Playlist expandedPlaylist = null;
			    	if (!cancelled) {
			    		if (playlist != null) {
			    			Resources res = getResources();
			    			if (res != null) {
			    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.location);
			    				if (expander != null) {
			    					String[] tracks = res.getStringArray(tracksResId);
			    					String[] titles = res.getStringArray(titlesResId);
			    					String[] descriptions = res.getStringArray(descriptionsResId);
			    					String[] trackTypes = res.getStringArray(trackTypesResId);
			    					// Copies the source metadata so the built playlist keeps
			    					// timestamp, title, location and description.
			    					expander.timestamp = playlist.timestamp;
					    			expander.title = playlist.title;
					    			expander.location = playlist.location;
					    			expander.description = playlist.description;
					    			expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
			    				}
			    			}
			    		}
			    	}
			    	else {
			    		// Cancel arrived before expansion began, so no expander is created.
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		return;
			    	}			    	
			    	// Checked even when a playlist was built, so cancelling during expansion
			    	// discards its result.
			    	if ((expander != null) && (expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    		return;
			    	}		    	
			    	if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED); 
			    		if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, so a following
							// save writes the expanded version.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(localIntent);
						}	    		
			    		if (saveAfterExpanding)  {
			    			// Status then moves from EXPANDED to SAVING and to SAVED or
			    			// ERROR_SAVING.
			    			savePlaylist(expandedPlaylist, filename);
			    		}
			    	}
			    	else {			    		
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
		    	}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.action.CANCEL".equals(action)) {
		    	// All cancel work is done in onStartCommand; the queued copy only reaches here
		    	// after earlier requests finish.
		    	return;
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can interrupt the request the
		// worker is handling now instead of waiting behind it.
		if ((intent != null) && ("com.velvavo.lgusndapplroffln.Audio269548.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {	
			cancelled = true;			
			if (storage != null) {
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// The superclass still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
