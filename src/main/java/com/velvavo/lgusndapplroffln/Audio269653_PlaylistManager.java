/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, picked by the action suffix LOAD, EXPAND or SAVE. CANCEL is handled earlier, in
 * onStartCommand on the main thread, by flagging the running loader or expander. Each step writes
 * a status through setStatus into shared preferences, so other components can query it through the
 * static getStatus and isLoading-style helpers without holding the service. Results go out as
 * broadcasts named broadcast plus a suffix. The static currentPlaylist is filled by LOAD and
 * EXPAND and read by EXPAND and SAVE, so the usual order is LOAD, then EXPAND, then SAVE.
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

public class Audio269653_PlaylistManager extends IntentService
{
	/**
	 * Last status set on this instance. broadcastError copies it into its STATUS extra, and
	 * onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Static, so the playlist outlives each service instance and is shared with any caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static  Playlist currentPlaylist;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile  boolean cancelled;
	/**
	 * Held in fields so that CANCEL handling and onDestroy, which run on the main thread, can
	 * reach work in progress on the worker thread.
	 */
	private volatile  Playlist.PlaylistFile playlistFile;
	private volatile  Playlist.PlaylistExpander playlistExpander;

	/**
	 * Prefixes that get a suffix appended: for example, broadcast plus "ERROR" is the error
	 * broadcast action, and extra plus "FILENAME" is the file-name extra key.
	 */
	static final String broadcast = "com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.";
	static final String extra = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.";
	static final String action = "com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.action.";
	
	public Audio269653_PlaylistManager()
	{

		super("Audio269653_PlaylistManager");
		// Only the in-memory field starts as UNKNOWN. The stored status stays as it is until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;

	}

	static Playlist getCurrentPlaylist()
	{

		return currentPlaylist;

	}

	/**
	 * Returns a playlist only when the file loads without failure and is not too old. Otherwise it
	 * returns null and leaves the reason in the status: NOT_FOUND, STALE or ERROR_LOADING. After a
	 * cancelled load the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{

		Playlist p = null;

		playlistFile = new Playlist.PlaylistFile();

		if(playlistFile!=null)
		{

			try
			{

				// The time is taken before the load, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if(playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if(!playlistFile.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{



					// Example: with maxAge 86400000 (one day) and a file stamped two days ago, age
					// is 172800000, which is more than maxAge, so the result is STALE. A timestamp
					// in the future gives a negative age, which is also STALE unless maxAge is
					// non-positive.
					long age = now - playlistFile.timestamp;

					// A non-positive maximum age means the saved playlist never goes stale.
					if((maxAge<=0)||((age>=0)&&(age<=maxAge)))
					{

						p = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}

				}

			}

			catch(FileNotFoundException e)
			{

				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it. A missing file is reported as NOT_FOUND rather than as a
				// load error.
				setStatus(PlaylistStatus.NOT_FOUND);

			}

			catch(IOException e)
			{

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return(p);

	}

	/**
	 * Reads the status that setStatus stored, and gives UNKNOWN when none has been stored yet.
	 * valueOf throws if the stored text is not a constant name; setStatus only ever writes
	 * ps.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{

	PlaylistStatus ps = PlaylistStatus.UNKNOWN;

	// This preferences name must match the one in setStatus, or readers would never see the
	// written status.
	SharedPreferences sp = cw.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager", Context.MODE_PRIVATE);

	 if((sp!=null)&&sp.contains("STATUS"))
	 {

	 	ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

	 }

	 return(ps);

	}

	static void setCurrentPlaylist(Playlist p)
	{

		currentPlaylist = p;

	}

	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then SAVED, followed by a PLAYLIST_SAVED
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist p, String filename)
	{

		if((p==null) || (filename==null) || ("".equals(filename)))
		{

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
		else
		{

			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile makes this save the target of any CANCEL. onDestroy, however,
			// skips the loader while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(p);

			if(playlistFile==null)
			{
			}
			else
			{

				try
				{

					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(Audio269653_PlaylistManager.broadcast + "PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "FILENAME", filename);

					sendBroadcast(broadcastIntent);

				}

				catch(IOException e)
				{

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}

			}

		}

	}
			
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows.
	 * A receiver that calls getStatus therefore sees it.
	 */
	private void setStatus(PlaylistStatus ps)
	{

		status = ps;

		SharedPreferences sp = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager", Context.MODE_PRIVATE);

		if(sp==null)
		{
		}
		else
		{

			SharedPreferences.Editor spe = sp.edit();

			if(spe==null)
			{
			}
			else
			{

				spe.putString("STATUS", ps.name());
				spe.commit();

			}

		}

	}

	/**
	 * The STATUS extra comes from the current field, so callers set the failure status before
	 * calling this. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Audio269653_PlaylistManager.broadcast + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "STATUS", status.name());

		if(filename!=null)
		{

			broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "FILENAME", filename);

		}

		if(id!=null)
		{

			broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "PLAYLIST_ID", id);

		}

		sendBroadcast(broadcastIntent);

	}

	static boolean isExpanding(ContextWrapper cw)
	{

		return(getStatus(cw)==PlaylistStatus.EXPANDING);

	}

	static boolean isLoading(ContextWrapper cw)
	{

		PlaylistStatus ps = getStatus(cw);

		// EXPANDING also counts as loading here.
		return((ps==PlaylistStatus.LOADING) || (ps==PlaylistStatus.EXPANDING));

	}

	static boolean isSaving(ContextWrapper cw)
	{

		PlaylistStatus ps = getStatus(cw);

		// EXPANDING also counts as saving, whether or not a save was requested after the
		// expansion.
		return((ps==PlaylistStatus.SAVING) || (ps==PlaylistStatus.EXPANDING));

	}

	@Override
	public void onCreate()
	{

		super.onCreate();

	}

	@Override
	public void onDestroy()
	{

		// A loader that is still running or pending is flagged as cancelled unless a save is
		// underway, so a write in progress is left to finish.
		if(status!=PlaylistStatus.SAVING)
		{

			if(playlistFile!=null)
			{

				if(playlistFile.isRunning() || playlistFile.isPending())
				{

					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				}

			}

		}

		if(playlistExpander!=null)
		{

			if(playlistExpander.isRunning() || playlistExpander.isPending())
			{

				playlistExpander.cancel();

			}

		}

		super.onDestroy();

	}

	/**
	 * Runs on the worker thread. A null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{

		if(intent==null)
		{
		}
		else
		{

			String intentAction = intent.getAction();

			if((Audio269653_PlaylistManager.action + "LOAD").equals(intentAction))
			{

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio269653_PlaylistManager.extra + "FILENAME");

				// 24 × 60 × 60 × 1000 = 86400000 ms, the default maximum age when the intent gives
				// none. A value of 0 or less turns the age check off.
				final long MILLISECS_PER_DAY = 86400000;
				long maxAge = intent.getLongExtra(Audio269653_PlaylistManager.extra + "MAX_AGE_MILLISECS", MILLISECS_PER_DAY);

				if((filename==null) || ("".equals(filename)) )
				{

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
				else
				{

					Playlist p = loadPlaylist(filename, maxAge);

					// Cancellation is tested before the null result, so a cancelled load is
					// reported as CANCELLED_LOADING and not as not-loaded.
					if(cancelled || ((playlistFile!=null) && playlistFile.isCancelled()) || ((playlistExpander!=null) && playlistExpander.isCancelled()))
					{

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}
					else if(p==null)
					{

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(Audio269653_PlaylistManager.broadcast + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The STATUS extra holds whatever loadPlaylist set, for example NOT_FOUND
						// or STALE, so the receiver can tell why nothing was loaded.
						broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "STATUS", status.name());
						broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "FILENAME", filename);

						sendBroadcast(broadcastIntent);

					}
					else if(p!=null)
					{

						if(p!=null)
						{

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(Audio269653_PlaylistManager.broadcast + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is stored before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(p);

							broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "FILENAME", filename);

							sendBroadcast(broadcastIntent);

						}

					}

				}

			}
			else if((Audio269653_PlaylistManager.action + "EXPAND").equals(intentAction))
			{

				// Builds a new playlist from currentPlaylist plus four string arrays, whose
				// resource ids arrive as extras. Callers must supply all four ids.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = currentPlaylist;

				if(sourcePlaylist==null)
				{

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
				else
				{

					String id = sourcePlaylist.id;

                    int filesResId = intent.getIntExtra(Audio269653_PlaylistManager.extra + "FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra(Audio269653_PlaylistManager.extra + "TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra(Audio269653_PlaylistManager.extra + "DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId = intent.getIntExtra(Audio269653_PlaylistManager.extra + "TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra(Audio269653_PlaylistManager.extra + "FILENAME");

					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(Audio269653_PlaylistManager.extra + "SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before the expansion began stops the work here, before
					// any expander is created.
					if(cancelled)
					{

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
						return;

					}
					else
					{

						if(sourcePlaylist==null)
						{
						}
						else
						{

							Resources r = getResources();

							if(r==null)
							{
							}
							else
							{

								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

								if(playlistExpander==null)
								{
								}
								else
								{

									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);

									// The source playlist's metadata is copied onto the expander
									// so that the built playlist carries it.
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.info = sourcePlaylist.info;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.image = sourcePlaylist.image;

									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

								}

							}

						}

					}

					// A cancelled expander takes priority over a null result, matching the order
					// used for LOAD.
					if((playlistExpander!=null)&&(playlistExpander.isCancelled()))
					{

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);

					}
					else if(expandedPlaylist==null)
					{

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);

					}
					else
					{

						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist!=null)
						{

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(Audio269653_PlaylistManager.broadcast + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);

							broadcastIntent.putExtra(Audio269653_PlaylistManager.extra + "PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(broadcastIntent);

						}

						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get
						// that first and then PLAYLIST_SAVED or ERROR.
						if(saveAfterExpanding)
						{

							savePlaylist(expandedPlaylist, filename);

						}

					}

				}

			}
			else if((Audio269653_PlaylistManager.action + "SAVE").equals(intentAction))
			{

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(Audio269653_PlaylistManager.extra + "FILENAME");

				// Saves whatever the shared playlist is when this intent is handled, which may
				// have been set by an earlier LOAD or EXPAND.
				savePlaylist(currentPlaylist, filename);

			}
			else if((Audio269653_PlaylistManager.action + "CANCEL").equals(intentAction))
			{

				// Handled in onStartCommand.

			}

		}

	}

	/**
	 * Runs on the main thread as soon as each intent arrives, before it is queued. That lets
	 * CANCEL flag the loader or expander currently working on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if(intent!=null)
		{

			String intentAction = intent.getAction();

			// Cancel requests take effect as they arrive instead of waiting in the intent queue.

			if((Audio269653_PlaylistManager.action + "CANCEL").equals(intentAction))
			{

				cancelled = true;

				if(playlistFile!=null)
				{

					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				}

				if(playlistExpander!=null)
				{

					playlistExpander.cancel();

				}

			}

		}

		// The super call still queues every intent, CANCEL included; onHandleIntent then ignores
		// the queued CANCEL.
		return(super.onStartCommand(intent, flags, startId));

	}

}
