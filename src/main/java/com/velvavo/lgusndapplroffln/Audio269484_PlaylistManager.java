/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. Every status change goes both to a volatile
 * field and to private SharedPreferences, so other components can query progress through the
 * static getStatus helpers without binding. The loaded or expanded playlist is held in a static
 * field that expand reads as its source and save writes out. Cancel intents are caught in
 * onStartCommand, which runs on the main thread while a queued job may be running, and they flag
 * cancellation and cancel the current loader or expander.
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

public class Audio269484_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL_PLAYLIST_OP = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD_PLAYLIST = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.SAVE";

	public static final String ERROR_BROADCAST_STATUS = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.ERROR";
	public static final String LOAD_1_BROADCAST_STATUS = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String LOAD_0_BROADCAST_STATUS = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPAND_BROADCAST_STATUS = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String SAVE_BROADCAST_STATUS = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance. Replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the persisted status; broadcastError reads it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Current load or save job, kept in a field so that cancellation from onStartCommand or
	 * onDestroy can reach it mid-operation.
	 */
	private volatile Playlist.PlaylistFile loaderFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio269484_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio269484_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio269484_PlaylistManager()
	{
		super("Audio269484_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled on destroy, because loaderFile is reused for
		// saving.
		if ((status != PlaylistStatus.SAVING) && (loaderFile != null) && (loaderFile.isPending() || loaderFile.isRunning()))
		{
			loaderFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					Playlist result = loadPlaylist(filename, maxAge);

					// Cancellation from any source wins over the result: even a loaded playlist is
					// dropped and CANCELLED_LOADING is broadcast.
					if (!cancelled && ((loaderFile == null) || !loaderFile.isCancelled())
							&& ((expander == null) || !expander.isCancelled()))
					{
						if (result != null)
						{
							if (result != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(LOAD_1_BROADCAST_STATUS);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// The status has already been set by loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING, and is passed on so receivers can tell
							// why.
							Intent broadcast = new Intent();
							broadcast.setAction(LOAD_0_BROADCAST_STATUS);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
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
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist source = getCurrentPlaylist();
				String playlistId = null;
				if (source != null)
				{
					playlistId = source.id;

					Playlist result = null;

					// A missing extra yields 0 for each resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The flag is read once, so the report below matches the branch taken here
					// even if a cancel arrives during expansion.
					final boolean cancelledEarly = cancelled;
					if (cancelledEarly)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else
					{
						if (source != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Assigned to the field before expanding, so a concurrent cancel
								// can stop this expander.
								expander = new Playlist.PlaylistExpander(source.id, source.title);

								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);

									// The expanded playlist inherits the source's metadata; only
									// the tracks come from the resource arrays.
									expander.author = source.author;
									expander.location = source.location;
									expander.description = source.description;
									expander.version = source.version;

									result = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					if (cancelledEarly)
					{
						// already reported above
					}
					else if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// set playlist and broadcast message
						if (result != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(EXPAND_BROADCAST_STATUS);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(broadcast);
						}

						// save playlist
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so receivers see EXPANDED first,
							// followed by a separate SAVED or error broadcast.
							savePlaylist(result, filename);
						}
					}
				}
				else
				{
					// With no current playlist the id is null, so the error broadcast carries no
					// EXTRA_PLAYLIST_ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				Playlist source = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST_OP.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL_PLAYLIST_OP.equals(action))
			{
				// The flag stays set for the rest of this instance, so any later queued load or expand
				// handled before the service stops is treated as cancelled.
				cancelled = true;
				if (loaderFile != null)
				{
					loaderFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
			}
		}

		// The cancel intent is still queued to onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loaderFile = new Playlist.PlaylistFile();

		if (loaderFile != null)
		{
			try
			{
				// The time is taken before loading, so the file's age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();

				loaderFile.load(this, filename);

				// On cancellation the status is left as LOADING; onHandleIntent then sees the
				// cancelled loader and sets CANCELLED_LOADING.
				if (loaderFile.isCancelled() || loaderFile.hasFailed())
				{
					if (loaderFile.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long savedAt = loaderFile.timestamp;
					long diff = now - savedAt;

					// With maxAge 86400000 and a file saved 90000000 ms ago, diff exceeds maxAge,
					// so the file counts as STALE and null is returned. A timestamp in the future
					// gives a negative diff and also counts as stale. A maxAge of zero or less
					// turns the check off.
					boolean isStale = ((diff < 0) || (diff > maxAge));
					if ((maxAge > 0) && isStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loaderFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING report
		// at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load job in loaderFile, which is why onDestroy checks for SAVING before
			// cancelling it.
			loaderFile = new Playlist.PlaylistFile(playlist);
			if (loaderFile == null)
			{
				return;
			}
			try
			{
				loaderFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(SAVE_BROADCAST_STATUS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error report below, which is reached only on invalid
				// input or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so once this returns, getStatus in other components sees
		// the new value.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status; a null filename or playlist id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_STATUS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
