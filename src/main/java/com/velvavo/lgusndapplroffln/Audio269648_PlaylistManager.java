/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can query it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. The static playlist field holds the
 * shared playlist; load and expand replace it before broadcasting, and save writes it out. Cancel
 * requests are acted on in onStartCommand, on the main thread, by flagging the running loader or
 * expander while onHandleIntent is still busy with earlier work.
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

public class Audio269648_PlaylistManager extends IntentService { 
	
	/**
	 * Actions matched in onHandleIntent; ACTION_CANCEL is also handled early in onStartCommand.
	 */
	public  static final String ACTION_LOAD_PLAYLIST 
		         = "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.LOAD";
	public  static final String ACTION_EXPAND_PLAYLIST 
		         = "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.EXPAND";
	public  static final String ACTION_SAVE_PLAYLIST 
		         = "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.SAVE";
	public  static final String ACTION_CANCEL 
         	 = "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.CANCEL";
	public  static final String SHARED_PREFS_NAME 
	           = "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager";
	
	/**
	 * Extras read from incoming intents, except EXTRA_STATUS and EXTRA_PLAYLIST_ID, which are only
	 * written to outgoing broadcasts.
	 */
	public  static final String EXTRA_FILENAME 
		                    = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_MAX_AGE_MILLISECS 
		                    = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID 
		                  = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID 
		                  = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID 
		                  = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING 
		                  = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public  static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT.
	 */
	public  static final String PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269648" 
	                                  + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public  static final String PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269648" 
	                                  + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public  static final String PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269648" 
	                                  + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public  static final String PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269648" 
	                                  + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String ERROR = "com.velvavo.lgusndapplroffln.Audio269648" 
	                                  + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Key under which setStatus stores the status enum name in the SHARED_PREFS_NAME preferences.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist after this service
	 * instance is destroyed.
	 */
	private static Playlist playlist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	public Audio269648_PlaylistManager() {
		super("Audio269648_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { 
		return playlist;
	}
 
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null and sets a status. For example, with maxAgeInMillis
	 * 86400000 and a timestamp 90000000 ms before the start, the age exceeds the limit, so the
	 * status becomes STALE. A maxAgeInMillis of zero or less turns the age check off. A timestamp
	 * after the start time gives a negative age, which also counts as STALE. On cancellation the
	 * status is left unchanged so the caller can detect it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// Taken before load so the time the load takes is not added to the file's age.
				long startTimeMillis = System.currentTimeMillis();
			   	loader.load(this, filename);
			   	
			   	if (!loader.isCancelled() && !loader.hasFailed()) {
			   		long timeStampMillis = loader.timestamp;
			   		long ageMillis = startTimeMillis - timeStampMillis;
			   		 
			   		// check the age
			   		if (maxAgeInMillis <= 0 || 
			   				(ageMillis >= 0 && ageMillis <= maxAgeInMillis)) {
					
			   			loadedPlaylist = loader.readPlaylist(this);
			   			setStatus(PlaylistStatus.FRESH);
			   		}
			   		else
			   			setStatus(PlaylistStatus.STALE);
			   	}
			   	else if (loader.hasFailed())
			   		setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		   
	    }
	   	
		return loadedPlaylist;
	}

	/**
	 * Reads the status from preferences instead of the instance field, so it works from any
	 * context without a reference to the service; UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs 
		     = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs
					.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
        return status;	
	}
	
	static void setCurrentPlaylist(Playlist playlist) { 
		Audio269648_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED only after save returns without an exception. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) { 
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {

				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);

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

	/**
	 * commit writes synchronously, so a getStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs 
		   = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
     	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving below, since an expand may be followed by a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted. The loader is cancelled by setting its state
		// directly, and the expander through cancel.
		if (status != PlaylistStatus.SAVING /* can't interrupt this */ &&   
			loader != null && (loader.isPending() || loader.isRunning())) 
			
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread. Each branch sets a status first and then sends exactly one
	 * outcome broadcast, with expand-then-save possibly adding a second.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before validating the filename, so getStatus reports the attempt even if it
				// is rejected at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel request is discarded.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
					   ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						
						if (loadedPlaylist != null) {
						     	Intent broadcastIntent = new Intent();
						  	broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new one.
							playlist = loadedPlaylist;
							   
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else {
				     	Intent broadcastIntent = new Intent();
				  		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken as a local copy so the whole expand works on one playlist even if
				// setCurrentPlaylist replaces the static field.
				Playlist currentPlaylist = playlist;
				Playlist expandedPlaylist = null;
				
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					
					// Resource ids default to 0 when the extra is absent.
					int filesResId 
			          = intent.getIntExtra(EXTRA_FILES_RES_ID, 
		 		                 0);
					int titlesResId 
			          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
		 		                 0);
					int descriptionsResId 
			          = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
		 		                 0);
					int trackTypesResId 
			          = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
		 		                 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A missing filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding 
			          = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
		 		                 false);

					// Checks for a cancel that arrived before expansion starts; the expander is
					// not created in that case.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							
					       	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					       	if (expander != null) {
					    		String[] files 
					    		    = resources.getStringArray(filesResId);
					    		String[] titles 
								    = resources.getStringArray(titlesResId);
					    		String[] descriptions 
					    		    = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes 
				    			    = resources.getStringArray(trackTypesResId);

					    		// Playlist metadata is copied onto the expander so the built
					    		// playlist keeps the same author, location, description and image.
					    		expander.author = currentPlaylist.author;
					    		expander.location = currentPlaylist.location;
					    		expander.description = currentPlaylist.description;
					    		expander.image = currentPlaylist.image;
					    		
					    		expandedPlaylist = expander.expand(
					    			files, 
					    		    titles, 
					    		    descriptions,
					    		    trackTypes 
					    		   )
					    		   .build();
					       	}
						}
					}
				
					// Expander cancellation wins over any result it may have built.
					if ((expander != null) &&
		 				(expander.isCancelled())
					 ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 		broadcastError(null, playlistId);
				 	}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
						     	Intent broadcastIntent = new Intent();
						  	broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// see the expanded one.
							playlist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after PLAYLIST_EXPANDED is sent, so a save failure arrives
						// as a separate ERROR broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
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
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds at this moment, which may have been set
				// by setCurrentPlaylist.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the running
	 * loader or expander without waiting behind queued intents. super still queues the intent for
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
