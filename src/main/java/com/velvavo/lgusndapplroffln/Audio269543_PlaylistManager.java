/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the result in
 * one static playlist shared by all instances in the process. onStartCommand runs on the main
 * thread and acts on CANCEL at once by setting a flag and cancelling the running file or expander
 * task; it then queues every intent for onHandleIntent, which handles LOAD, EXPAND and SAVE one
 * after another. Each step records a PlaylistStatus in a volatile field and in SharedPreferences,
 * so the static helpers can read it from any context. Outcomes go out as default-category
 * broadcasts carrying the file name, playlist id or status name.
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

public class Audio269543_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel the running load or save.
	 */
	private volatile Playlist.PlaylistFile loadSaveTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	// Status of current playlist file operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set on the main thread by a CANCEL intent; the LOAD and EXPAND branches check it after their
	 * work so that a cancel arriving mid-task is seen.
	 */
	private volatile boolean cancelled;
	// Currently loaded/expanded/etc. playlist available from all service instances
	private static Playlist currentPlaylist;
	
	private static final String SHARED_PREF_FILE = 
		"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// Actions
	public static final String ACTION_CANCEL = 
		"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = 
		"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = 
		"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.EXPAND";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.velvavo.lgusndapplroffln.PlaylistManager";
	
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	// Maximum age of a loaded playlist file before it counts as stale
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	// Intent broadcasts
	private static final String BROADCAST_PREFIX =
		"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast";
	
	public static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long; it
	 * is the LOAD default when EXTRA_MAX_AGE_MILLISECS is absent.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	public Audio269543_PlaylistManager() {
		super("Audio269543_PlaylistManager");
	}
	
	/**
	 * The field is set first for broadcastError and onDestroy; commit writes synchronously, so
	 * getStatus called from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {			
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and the status it
	 * leaves behind tells callers which case happened.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
		Playlist pl = null;
		
		loadSaveTask = new Playlist.PlaylistFile();
		
		if(loadSaveTask == null)
			return null;
		
		try {
			// Taken before loading, so the age is measured against the time of the request rather
			// than the time the load finished.
			long now = System.currentTimeMillis();
			loadSaveTask.load(this, file);
			
			if(loadSaveTask.isCancelled() || loadSaveTask.hasFailed()) {
				if(loadSaveTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Make sure this playlist isn't too old 	
			long age = now - loadSaveTask.timestamp;

			// Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms ago, the age
			// exceeds the limit and the result is STALE; a negative age (timestamp in the future)
			// is also stale, and a limit of 0 or less turns the check off.
			if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				// Invalid age or older than requested
				setStatus(PlaylistStatus.STALE);
				// Leave pl null so stale reason can be deduced
				return pl; 
			}

			// The playlist is read only after the age check passes, so a stale file never becomes
			// the current playlist.
			pl = loadSaveTask.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;		
	}

	/**
	 * A null playlist, a null or empty file name, and an IOException all end in ERROR_SAVING plus
	 * an error broadcast; only success returns early with a SAVED broadcast.
	 */
	private void savePlaylist(Playlist pl, String file) {
		if(pl != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			
			loadSaveTask = new Playlist.PlaylistFile(pl);
			
			if(loadSaveTask == null)
				return;
			
			try {
				loadSaveTask.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast an intent for interested parties
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				// Note that a category must be specified during registration to 
				// filter these intents
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, file);
				sendBroadcast(i);
				return;
			} catch(IOException e) {
				e.printStackTrace();
				// fall through
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this; the file and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(file != null)
			i.putExtra(EXTRA_FILENAME, file);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * Reads the persisted status, which is UNKNOWN when no status has been stored yet; the stored
	 * string always comes from name() in setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_FILE, 
				Context.MODE_PRIVATE);
		
		if(prefs != null)
			if(prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static so a playlist loaded by one service instance is available to later instances and to
	 * other components in the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a running task
		// instead of waiting behind it in the queue.
		if(intent != null) {
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loadSaveTask != null) {
					loadSaveTask.state 
						= Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if(expandTask != null)
					expandTask.cancel();
				
				// Not stopped here; the cancel intent is still passed on and queued.
			}
		}

		// The superclass queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less disables the age check in loadPlaylist.
				final long maxAgeMilliSecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);			
				
				Playlist pl = null;
				
				if(file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					pl = loadPlaylist(file, maxAgeMilliSecs);
					
					// Checked after loading so a cancel that arrived during the load wins over a
					// successful result.
					if(cancelled || (loadSaveTask != null && loadSaveTask.isCancelled()) || 
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						return;
					}

					if(pl != null) {
						if(pl != null) {
							// Broadcast an intent for interested parties
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							// Note that a category must be specified during registration to 
							// filter these intents
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers of the broadcast can fetch the
							// playlist with getCurrentPlaylist.
							Audio269543_PlaylistManager.currentPlaylist = pl;
							i.putExtra(EXTRA_FILENAME, file);
							sendBroadcast(i);
						}

					} else {
						// Broadcast an intent for interested parties
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Note that a category must be specified during registration to 
						// filter these intents
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, as left by
						// loadPlaylist, so receivers can tell why nothing was loaded.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, file);
						sendBroadcast(i);
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPl = null;
				// Expanding works on the current playlist, so a successful LOAD or a
				// setCurrentPlaylist call must come first; otherwise the else branch reports
				// ERROR_EXPANDING with no id.
				Playlist pl = Audio269543_PlaylistManager.currentPlaylist;
				
				if(pl != null) {
					// Saved before expanding so the cancel and error broadcasts below can name the
					// playlist.
					String id = pl.id;
					int filesResId;
					int titlesResId;
					int trackTypesResId;
					int descriptionsResId;
					String outputFile;
					boolean saveAfterExpanding;
					
					// Get resource reference IDs for playlist to expand
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					
					outputFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null output file passes this test, but savePlaylist rejects it and reports
					// ERROR_SAVING; an empty name disables saving outright.
					saveAfterExpanding = !"".equals(outputFile) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
											
					// Checked before any resources are read, so a cancel that came before this
					// intent was handled skips the expansion.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if(pl != null) {
						final Resources res = getResources();
						
						if(res != null) {
							expandTask = new Playlist.PlaylistExpander(pl.id, 
									pl.title);
							if(expandTask != null) {	
								final String[] files = 
									res.getStringArray(filesResId);
								final String[] titles = 
									res.getStringArray(titlesResId);
								final String[] descriptions = 
									res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								
								// Copies metadata from the current playlist so the built playlist
								// keeps its author, description, location and creation time.
								expandTask.author = pl.author;
								expandTask.description = pl.description;
								expandTask.location = pl.location;
								expandTask.created = pl.created;

								newPl = expandTask.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation during expand takes precedence over a built result, so a
					// cancelled expansion never replaces the current playlist.
					if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if(newPl != null){
						setStatus(PlaylistStatus.EXPANDED);
						if(newPl != null) {
							// Broadcast an intent for interested parties
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							// Note that a category must be specified during registration to 
							// filter these intents
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes the expanded version.
							Audio269543_PlaylistManager.currentPlaylist = newPl;
							i.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							sendBroadcast(i);
						}
						
						// Saving follows the EXPANDED broadcast, moving the status through SAVING
						// to SAVED or ERROR_SAVING, each with its own broadcast.
						if(saveAfterExpanding)
							savePlaylist(newPl, outputFile);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio269543_PlaylistManager.currentPlaylist, file);
				
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The file task is left alone while the status is SAVING so that a write in progress is not
	 * cut off, while a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress
		if(status != PlaylistStatus.SAVING) {
			if(loadSaveTask != null && (loadSaveTask.isLoading() || loadSaveTask.isSaving())) {
				loadSaveTask.state 
					= Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();

		super.onDestroy();
	}
}
