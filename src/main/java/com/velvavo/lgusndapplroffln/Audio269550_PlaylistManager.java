/*
 * Handles playlist jobs queued as intents, on a worker thread one at a time. LOAD reads a playlist
 * file and keeps it only if it is young enough. EXPAND builds a full playlist from the shared
 * current one and four resource string arrays, and may then save it. SAVE writes the shared
 * playlist to a file. Finished playlists go into a static field read through getCurrentPlaylist,
 * and each of these jobs ends in a broadcast. Each status change is committed to private
 * preferences for getStatus. CANCEL takes effect in onStartCommand by flagging the running loader
 * or expander.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269550_PlaylistManager extends IntentService
{
	/**
	 * One playlist for the whole process. LOAD and EXPAND replace it before their success
	 * broadcasts.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Status held by this instance. Broadcasts copy its name, and onDestroy uses it to spare a
	 * running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The PlaylistFile of the load or save in progress. It is volatile because the main thread
	 * reads it in order to cancel.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	/**
	 * The expander of the latest EXPAND, read on the main thread for cancelling.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Raised on the main thread by CANCEL and checked by the worker thread.
	 */
	private volatile boolean cancelled = false;
	
	public Audio269550_PlaylistManager() {
		super("Audio269550_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent runs later on the worker. A cancel has to act here to reach the current
		// job.
		if(intent != null) 
		{
			String action = intent.getAction();
			if("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// The flags set above make the running task end early.
			}
		}
		// The intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null) 
		{
			String action = intent.getAction();
			if("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored first, so isLoadingOrExpanding is true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// 86400000L ms is one day, the age limit used when the extra is missing.
				long maxAgeMilliseconds = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if(filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation wins over the result: a playlist read before CANCEL is dropped,
					// and CANCELLED_LOADING is broadcast instead.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if(loadedPlaylist != null)
		        		{
							if(loadedPlaylist != null)
							{
								Intent bcast = new Intent();
							    bcast.setAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_LOADED");
							    bcast.addCategory(Intent.CATEGORY_DEFAULT);
							    // Stored before sendBroadcast, so receivers that call
							    // getCurrentPlaylist see it.
							    currentPlaylist = loadedPlaylist;
							    bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
							    sendBroadcast(bcast);
							}
		        		}
		        		else
		        		{
		        			Intent bcast = new Intent();
					        bcast.setAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        bcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
					        bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
					        bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(bcast);
		        		}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename cannot be loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; the static one is written later through the
				// class name.
				Playlist currentPlaylist = Audio269550_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null)
				{
					// Saved now, since error broadcasts must name the source playlist rather than
					// the result.
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String savePath = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// An absent filename gives null, which passes the empty check; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savePath)) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					
					// Expand playlist data into actual playlist
					Resources resources = null;
					Playlist expandedPlaylist = null;
					// Only a cancel seen before expanding starts takes this path; one that arrives
					// during expand is caught below.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null)
					{
						resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null)
							{
								// The four ids default to 0 when missing, and getStringArray
								// throws Resources.NotFoundException for an id it cannot find.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.includePlaylistItems = currentPlaylist.includePlaylistItems;
								currentExpander.created = currentPlaylist.created;
								currentExpander.timestamp = currentPlaylist.timestamp;
								currentExpander.links = currentPlaylist.links;
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING whatever build returned.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(expandedPlaylist != null)
		        		{
							setStatus(PlaylistStatus.EXPANDED);
							if(expandedPlaylist != null)
							{
								Intent bcast = new Intent();
							    bcast.setAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							    bcast.addCategory(Intent.CATEGORY_DEFAULT);
							    // Assigned through the class name because the local of the same
							    // name hides the field.
							    Audio269550_PlaylistManager.currentPlaylist = expandedPlaylist;
							    bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							    sendBroadcast(bcast);
							}
							
							// Save?
							if(saveAfterExpanding)
							{
								// Runs after the expanded broadcast, so receivers hear
								// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
								savePlaylist(expandedPlaylist, savePath);
							}
		        		}
		        		else
		        		{
		        			// Reached when build gave null or when resources were null.
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		        		}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is shared now; if there is none, it ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads without cancel or failure and is within
	 * maximumAge. Otherwise it returns null, with the status telling why.
	 */
	private Playlist loadPlaylist(String filename, long maximumAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null)
		{
			try
			{
				// Taken before load, so the age counts from when loading began.
				long currentMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
    				long ageMilliseconds = currentMilliseconds - loader.timestamp;
    				// A maximumAge of 0 or less disables the check. With 86,400,000 ms, a file
    				// stamped 30 hours ago is 108,000,000 ms old and STALE. A future timestamp
    				// gives a negative age and is STALE as well.
    				if(maximumAge > 0 && (ageMilliseconds < 0 || ageMilliseconds > maximumAge))
    				{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in loader so that a CANCEL during the save can flag it.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bcast = new Intent();
				    bcast.setAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    bcast.addCategory(Intent.CATEGORY_DEFAULT);
				    bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(bcast);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// A failed write reports ERROR_SAVING with the filename, the same as bad
					// arguments do below.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
	    bcast.setAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.ERROR");
	    bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // Uses the status set just before the call, so callers set the error status first. The
	    // filename and id are added only when they are non-null.
	    bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
	    if(filename != null) bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
	    if(playlistId != null) bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. With no STATUS key, the result stays UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager", 0);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus.
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Save status in shared preferences
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager", 0);
		if(prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if(e != null)
			{
				e.putString("STATUS", status.name());
				// commit stores the value before returning, so the status is saved before any
				// broadcast that follows.
				e.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING counts as loading too.
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING counts as saving too, since an expand may end in a save.
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		// Cancel any loading or expanding processes
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			// Loads are flagged cancelled, but a running save is left alone while the status is
			// SAVING.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			// A pending or running expander is cancelled, so the worker sees isCancelled after
			// expand.
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
