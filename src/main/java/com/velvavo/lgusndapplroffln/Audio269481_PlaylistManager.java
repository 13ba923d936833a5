/*
 * An IntentService that loads, expands and saves one shared Playlist. It handles LOAD, EXPAND,
 * SAVE and CANCEL actions one at a time on its worker thread and reports each outcome as a
 * broadcast. The static currentPlaylist passes work from step to step: LOAD fills it from a file,
 * EXPAND builds a larger playlist from string-array resources and replaces it, and SAVE writes it
 * out. Progress is held in the volatile status field and also persisted to SharedPreferences under
 * "STATUS", so other components can query it through the static helpers. CANCEL is acted on in
 * onStartCommand, which flags whatever store or expander is in flight.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269481_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a service instance. It is shared by the LOAD, EXPAND and SAVE steps
	 * and can also be set from outside through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile store;
	
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. Once set, LOAD requests in this instance report cancellation
	 * after loading, and EXPAND requests stop before building anything.
	 */
	private volatile boolean cancelled;
	
	public Audio269481_PlaylistManager() {
		super("Audio269481_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads into a fresh PlaylistFile held in store, so a CANCEL can mark it. Returns null unless
	 * the load succeeded and the file is young enough. With maxAge 86400000 and a file stamped 25
	 * hours ago, age is 90000000 > maxAge, so the status becomes STALE and null is returned. A
	 * future timestamp (negative age) is also STALE, and a maxAge of 0 or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				// A cancelled load sets no status here. The caller detects it through
				// store.isCancelled().
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex) {
				// This catch must precede the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Works from any ContextWrapper, such as an Activity, and returns UNKNOWN when nothing is
	 * stored. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty fileName, goes straight to ERROR_SAVING and an error
	 * broadcast. On success, PLAYLIST_SAVED is broadcast with the file name and the method returns
	 * before the error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null &&
				!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it. Because status is SAVING at this point,
			// onDestroy leaves this write alone.
			store = new Playlist.PlaylistFile(playlist);
			if (store == null)
				return;
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return; // ok
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// not ok
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Persists with commit(), which writes synchronously, so a getStatus call from another
	 * component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)  {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * The STATUS extra comes from the current status field, so each caller sets the status first.
	 * The file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an EXPAND ends in a save when SAVE_AFTER_EXPANDING is
	 * set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// An active save is not marked cancelled, while loads and expansions still in progress are
		// stopped when the service is destroyed.
		if (status != PlaylistStatus.SAVING) 
			if (store != null && (store.isLoading() || store.isSaving())) 
				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) 
			expander.cancel();
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
            	// The default age limit is 86400000 ms, one day.
            	long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
            					86400000L);
            	if (fileName != null && !"".equals(fileName)) {
            		Playlist playlist = loadPlaylist(fileName, maxAge);
            		// Cancellation is checked before the result, so a cancel outranks any returned
            		// playlist. The expander checked here may be left over from an earlier EXPAND
            		// in this instance.
            		if (cancelled ||
            			(store != null && store.isCancelled()) ||
            			(expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);
            		}
                	else if (playlist != null) {
                		if (playlist != null) {
                			Intent newIntent = new Intent();
                			newIntent.setAction("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// currentPlaylist is replaced only on success and before the broadcast
                			// is sent, so receivers calling getCurrentPlaylist see the new
                			// playlist.
                			currentPlaylist = playlist;
                			newIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
                			sendBroadcast(newIntent);
                		}
                	}
                	else {
                		Intent newIntent = new Intent();
            			newIntent.setAction("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
            			newIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
            			newIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
            			sendBroadcast(newIntent);
                	}
            	}
            	else {
        			// Reached when the FILENAME extra is missing or empty.
        			setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
            	}
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	             	// The four resource ids default to 0, which is not a valid resource id, so
	             	// getStringArray fails unless all four extras are supplied.
	             	int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",0);
	            	int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",0);
	            	int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	            	int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	            	String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
	            	// A null fileName passes this empty check, but savePlaylist then rejects it
	            	// and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(fileName) && 
	            			intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	Playlist expandedPlaylist = null;
	            	// A CANCEL that arrived before this point skips the expansion entirely.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	            	}
	            	else if (playlist != null)  {
	            		Resources res = getResources();
	            		if (res != null) {
		            		// The expander is stored in the field before expanding, so a CANCEL
		            		// from the main thread can reach it while expand runs.
		            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if (expander != null) {
		            			String[] files = res.getStringArray(filesResId);
		            			String[] titles = res.getStringArray(titlesResId);
		            			String[] descriptions = res.getStringArray(descriptionsResId);
		            			String[] trackTypes = res.getStringArray(trackTypesResId);
		            			expander.description = playlist.description;
		            			expander.source = playlist.source;
		            			expander.category = playlist.category;
		            			expander.extras = playlist.extras;
		            			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
		            }
	            	// Cancellation is checked before the result, as in LOAD.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	}
		            else if (expandedPlaylist != null) {
		               	setStatus(PlaylistStatus.EXPANDED);
		               	if (expandedPlaylist != null) {
		        			Intent newIntent = new Intent();
		        			newIntent.setAction("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Replaced before the broadcast, so receivers read the expanded
		        			// playlist.
		        			currentPlaylist = expandedPlaylist;
		        			newIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        			sendBroadcast(newIntent);
		               }
	            	   	// The save runs synchronously on the same worker thread, and status moves
	            	   	// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	            	   	if (saveAfterExpanding)
	            	   		savePlaylist(expandedPlaylist, fileName);
		            }
		            else {
		               	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		            }
            	}
            	else {
            		// No current playlist exists, so a LOAD or setCurrentPlaylist must come before
            		// EXPAND.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever currentPlaylist holds at the moment this intent is handled.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist,
            			intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent processes queued
	 * intents one by one. That lets CANCEL reach a job already running. The CANCEL intent is still
	 * passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && 
			"com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Cancel any in-progress playlist loading
			if (store != null)
				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			// Cancel any in-progress expanding
			if (expander != null)
				expander.cancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
