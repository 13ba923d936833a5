/*
 * Runs playlist loading, expansion from resource string arrays and saving as queued IntentService
 * work, reporting each outcome as a broadcast and as a status. The worker thread in onHandleIntent
 * handles LOAD, EXPAND and SAVE one intent at a time. CANCEL is also caught in onStartCommand on
 * the main thread, so it reaches work that is already running. setStatus writes each status to a
 * field and to shared preferences, which lets the static query methods read it without a service
 * instance. The static currentPlaylist carries the result of LOAD or EXPAND into later EXPAND and
 * SAVE requests and to callers of getCurrentPlaylist.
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

public class Audio269662_PlaylistManager extends IntentService
{
	/**
	 * Set on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds the file object of the latest load or save.
	 */
	private volatile Playlist.PlaylistFile fetcher;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single intent; it is replaced by a successful load or expansion, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL action on the main thread; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Audio269662_PlaylistManager()
	{
		super("Audio269662_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
   /**
    * Reads the status that setStatus last stored in the same preferences file, so it works from
    * any context even while no service runs; UNKNOWN comes back until a status has been stored.
    * setStatus stores enum names, so valueOf maps them back.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager", Context.MODE_PRIVATE);
		
      if (prefs != null && prefs.contains("STATUS"))
      {
      	result = PlaylistStatus.valueOf(prefs.getString("STATUS",
      		PlaylistStatus.UNKNOWN.name()));
      }
      
      return result;
   }
   
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}	
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the fetcher belongs to a save, which is left to run; otherwise a
		// pending or running load is marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING && fetcher != null && (fetcher.isPending() || fetcher.isRunning()))
		{
			fetcher.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}	
	
   /**
    * IntentService queues intents for its worker, so a CANCEL handled only there would wait behind
    * the job it should stop; flagging it here lets the running load or expansion see it. The
    * intent is still passed on and reaches onHandleIntent, where it does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
   	if (intent != null)
   	{
         final String action = intent.getAction();
         
         if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.CANCEL".equals(action))
         {
         	cancelled = true;
         	
         	if (fetcher != null)
         	{
         		fetcher.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         	}
         	
         	if (expander != null)
         	{
         		expander.cancel();
         	}
         }
   	}
   	return super.onStartCommand(intent, flags, startId);
   }   

	/**
	 * Opens the file, then reads the playlist only if it is young enough; returns null on
	 * staleness, cancellation or error, leaving the reason in status. With maxAgeMillisecs
	 * 86400000 and a timestamp two days old, diff is 172800000, so status becomes STALE and
	 * nothing is read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist result = null;
		long date = 0;
		
		fetcher = new Playlist.PlaylistFile();
		
		if (fetcher != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				fetcher.load(this, fileName);
				
				// A cancelled open leaves the status at LOADING and returns null; an invalid one sets ERROR_LOADING.
				if (!fetcher.isCancelled() && !fetcher.hasFailed())
				{
					date = fetcher.timestamp;
					long diff = now - date;
					
					// Zero or a negative age turns the age check off; a timestamp later than now
					// gives a negative diff and counts as stale.
					if (maxAgeMillisecs <= 0
						|| (diff >= 0 && diff <= maxAgeMillisecs))
					{
						result = fetcher.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fetcher.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the file name; a
	 * null playlist, a null or empty name, or an IOException sets ERROR_SAVING and sends the error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// SAVING is stored before the fetcher is replaced, so onDestroy leaves the new file object
		// alone.
		setStatus(PlaylistStatus.SAVING);
		fetcher = new Playlist.PlaylistFile(playlist);
		
		if (fetcher != null)
		{
			try
			{
				fetcher.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Keeps the field for broadcastError and mirrors it into shared preferences; commit writes
	 * synchronously, so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so callers set the failure status
	 * first; the file name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
		{
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Cancellation is checked after loading and wins over any result, so a playlist
				// read before the CANCEL arrived is dropped and currentPlaylist stays as it was.
				if (cancelled || (fetcher != null && fetcher.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so receivers that
						// call getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// status here is FRESH, STALE, NOT_FOUND or ERROR_LOADING (also when the
					// file was invalid).
					broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD, an earlier EXPAND or setCurrentPlaylist left
				// here; with none, the request ends at ERROR_EXPANDING and the error broadcast
				// carries no id.
				Playlist inputPlaylist = currentPlaylist;
				
				if (inputPlaylist != null)
				{
					// Captured now so that error broadcasts name the input playlist.
					String playlistId = inputPlaylist.id;
					// Each id names a string array resource; the four arrays go to expand in the
					// order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so if the save extra is true,
					// savePlaylist gets null and reports ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(
						"com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist outputPlaylist = null;
					Resources resources;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist == null || (resources = getResources()) == null)
					{
						// nothing to expand with; reported as an error below
					}
					else
					{
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is built from only an id and a title, so the other
							// metadata is copied over from the input playlist.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = inputPlaylist.description;
							currentExpander.category = inputPlaylist.category;
							currentExpander.author = inputPlaylist.author;
							currentExpander.language = inputPlaylist.language;
							outputPlaylist = currentExpander.expand(
								files,
								titles,
								descriptions,
								trackTypes
							).build();
						}
					}
					
					// A cancel during expansion is reported even when a playlist was built; that
					// playlist is then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (outputPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (outputPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outputPlaylist;
							broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs in this same worker call after the EXPANDED broadcast, so
						// its status replaces EXPANDED.
						if (save)
						{
							savePlaylist(outputPlaylist, fileName);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.SAVE".equals(action))
			{
				// Stored here so that a SAVE request shows SAVING from the start; savePlaylist
				// takes currentPlaylist as it stands when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}
	}
}
