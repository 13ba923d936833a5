/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, taking queued
 * intents one at a time and reporting each outcome by broadcast. The last playlist loaded or
 * expanded lives in a static field that other code in the package reads and replaces. The current
 * status is kept in memory and also written to private SharedPreferences, so the static query
 * methods can read it from any context. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flips volatile flags and the running loader or expander so the busy worker
 * thread sees it mid-job.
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

public class Audio269546_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service and by callers that never bind to
     * it; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing sets it back to false, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; onDestroy and broadcastError read this rather than the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel the loader that the worker thread
     * is running; savePlaylist also reuses it.
     */
    private volatile Playlist.PlaylistFile playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
    
    static Playlist getCurrentPlaylist()
    {
    	return (currentPlaylist);
    }
    
    /**
     * Returns UNKNOWN when no status has ever been written, since the key is checked before it is
     * read.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager", Context.MODE_PRIVATE);
    	if(sharedPrefs != null)
    	{
    		if(sharedPrefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return (status);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	SharedPreferences sharedPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager", Context.MODE_PRIVATE);
    	if(sharedPrefs != null)
    	{
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if(editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    public Audio269546_PlaylistManager()
    {
        super("Audio269546_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs before the intent is queued, so a cancel reaches a job that is
    	// already running; the CANCEL intent itself is still queued and later does nothing in
    	// onHandleIntent.
    	if(intent != null && "com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    	{
			cancelled = true;
			
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			
			if(playlistExpander != null)
				playlistExpander.cancel();
    	}
    	
    	return (super.onStartCommand(intent, flags, startId));
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader that is saving is left to finish, so a save is not cut off when the service is
    	// destroyed; the expander is cancelled in any state.
    	if(status != PlaylistStatus.SAVING)
    	{
    		if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
    			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	
    	if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String playlistFilename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
            	
            	Playlist playlist = null;
            	// Default maximum age is 86400000 ms, one day.
            	final long maxAgeMillisecs = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if(playlistFilename != null && !"".equals(playlistFilename))
            	{
            		playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            	
	            	// Cancellation is checked before the result, so a playlist that did load is
	            	// thrown away if a cancel arrived while loading.
	            	if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(playlistFilename, null);
	            	}
	            	else
	            	{
	            		if(playlist != null)
	            		{
	            			if(playlist != null)
	    					{
	    						final Intent broadcastIntent = new Intent();
	    						broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						
	    						currentPlaylist = playlist;
	    						
	    						broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", playlistFilename);
	    						
	    						sendBroadcast(broadcastIntent);
	    					}
	            		}
	            		else
	            		{
		            		final Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		
		            		// Carries the status loadPlaylist left, for example STALE for a file
		            		// older than the maximum age, or NOT_FOUND.
		            		broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		            		broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", playlistFilename);
		            		
		            		sendBroadcast(broadcastIntent);
	            		}
	            	}
            	}
            	else
            	{
            		// Reached when the filename extra is missing or empty.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFilename, null);
            	}
            }
            else if("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expanding builds on whatever playlist is current, so a LOAD or
            	// setCurrentPlaylist must come first.
            	final Playlist oldPlaylist = Audio269546_PlaylistManager.currentPlaylist;
            	if(oldPlaylist != null)
            	{
	            	final String playlistId = oldPlaylist.id;
	            	
	            	final int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
	            	// An empty filename turns saving off even when the flag is true.
	            	final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	            	
	            	Playlist playlist = null;
	            	if(cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            	}
	            	else
	            	{
		            	if(oldPlaylist != null)
		            	{
		            		final Resources resources = getResources();
		            		if(resources != null)
		            		{
		            			// The expander takes only the id and title, so the other metadata
		            			// is copied onto it field by field before expand runs.
		            			this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
		            			if(this.playlistExpander != null)
		            			{
				            		final String[] files = resources.getStringArray(filesResId);
				            		final String[] rawTitles = resources.getStringArray(titlesResId);
				            		final String[] descriptions = resources.getStringArray(descriptionsResId);
				            		final String[] trackTypeValues = resources.getStringArray(trackTypesResId);
				            		
				            		final Playlist.PlaylistExpander expander = this.playlistExpander;
				            		expander.description = oldPlaylist.description;
				            		expander.category = oldPlaylist.category;
				            		expander.author = oldPlaylist.author;
				            		expander.created = oldPlaylist.created;
				            		playlist = expander.expand(files, rawTitles, descriptions, trackTypeValues).build();
		            			}
		            		}
		            	}
	            	}
	            	
	            	// Catches a cancel that arrived during expand; the status check stops a second
	            	// error broadcast when the early cancel branch already sent one.
	            	if(cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
	            	{
	            		if(status != PlaylistStatus.CANCELLED_EXPANDING)
	            		{
	            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            			broadcastError(null, playlistId);
	            		}
	            	}
	            	else
	            	{
	            		if(playlist != null)
	            		{
		            		// Set before the broadcast; a later save moves the status on to SAVING
		            		// and then SAVED or ERROR_SAVING.
		            		setStatus(PlaylistStatus.EXPANDED);
		            		
		            		if(playlist != null)
		            		{
		            			final Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		
			            		Audio269546_PlaylistManager.currentPlaylist = playlist;
			            		
			            		broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            		
			            		sendBroadcast(broadcastIntent);
		            		}
		            		
		            		// Runs after the expanded broadcast, so receivers hear
		            		// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
		            		if(saveAfterExpand)
		            			savePlaylist(playlist, filename);
	            		}
	            		else
	            		{
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			broadcastError(null, playlistId);
	            		}
	            	}
            	}
            	else
            	{
            		// No current playlist, so there is no id to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.SAVE".equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the current playlist; a null playlist or an empty filename ends in
            	// ERROR_SAVING and an error broadcast.
            	savePlaylist(Audio269546_PlaylistManager.currentPlaylist, intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"));
            }
            else if("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh;
     * every other path returns null with the status set to explain why. Example: with
     * maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before now, the age exceeds the
     * limit, status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	
    	// Stored before load starts so a cancel arriving on the main thread can reach it.
    	this.playlistLoader = new Playlist.PlaylistFile();
    	
    	if(playlistLoader != null)
        {
    		try
    		{
    			// Taken before load, so the time spent loading is not counted in the file's age.
    			final long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
    			
        		if(!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
        		{
	        		final long filesAgeMillisecs = now - playlistLoader.timestamp;
	        		// A maximum age of zero or less turns the check off; a negative age, meaning a
	        		// timestamp later than now, is treated as stale.
	        		if(maxAgeMillisecs > 0l && (filesAgeMillisecs < 0l || filesAgeMillisecs > maxAgeMillisecs))
	        			setStatus(PlaylistStatus.STALE);
	        		else
	        		{
	        			playlist = playlistLoader.readPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        		}
        		}
        		else if(playlistLoader.hasFailed())
        			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
            catch(FileNotFoundException fnfe)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	
    	return (playlist);
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Needs a playlist and a non-empty filename; otherwise control falls to the error tail at
    	// the end.
    	if(playlist != null && filename != null & !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// While this save runs the status is SAVING, so onDestroy leaves this loader alone.
    		this.playlistLoader = new Playlist.PlaylistFile(playlist);
    		
    		if(playlistLoader != null)
            {
    			try
    			{
    				playlistLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				
    				broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
    				
    				sendBroadcast(broadcastIntent);
    				
    				// Returning here skips the error status and broadcast below, which only failed
    				// saves reach.
    				return;
    			}
            	catch(IOException ioe)
            	{
            		ioe.printStackTrace();
            	}
            }
    	}
    	
    	// Reached on bad arguments or after an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The broadcast carries the current status name, so callers set the status first; the filename
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
    	if(playlistId != null)
    		broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
    }
}
