package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velvavo.lgusndapplroffln.Playlist.PlaylistExpander;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistFile;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlist files.
 */
public class Audio269542_PlaylistManager extends IntentService {

	/**
	 * Held statically so the playlist loaded or expanded here outlives each service instance and
	 * can be read by activities through getCurrentPlaylist; LOAD and EXPAND replace it, SAVE and
	 * EXPAND read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Kept in memory as well as in preferences so broadcastError and onDestroy can use the latest
	 * status without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent in onStartCommand, which runs on the main thread while onHandleIntent
	 * runs on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// The file loader or expander instances, so we can cancel them
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;

	
	public Audio269542_PlaylistManager() {
		super("Audio269542_PlaylistManager");
	}
	
	/**
     * Load the playlist with the specified filename
     * @param filename the filename of the file to load
     * @param maxAgeMillisec max allowed age of the file, in milliseconds. If the file is older, don't load it - zero or less means no maximum age check. 
     * @return the loaded playlist, or null if it wasn't loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec){
    	Playlist playlist = null;
        
        playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before opening, so time spent opening counts towards the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load( this, filename);
				// Only check the age and parse if opening was neither cancelled
				// nor failed; otherwise leave the playlist null when returned
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					playlist = null;
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A negative age means the file's timestamp is in the future; with a maximum
					// age set it is treated as stale, not fresh. For example, with the one-day
					// default of 86400000 ms, a file written 90000000 ms ago is stale.
					long ageMillisec = now - playlistFile.timestamp;
					if (maxAgeMillisec > 0
							&& (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
						// A stale file is never parsed, so null is returned and the caller
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist( this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
	/**
	 * Get the playlist expanding/loading/saving status, if read successfully.
	 * 
	 * @param androidDataActivity
	 *            the activity needed to get preferences
	 * @return the status read from saved preferences, or UNKNOWN if it couldn't
	 *         load
	 */
	static PlaylistStatus readStatus(ContextWrapper androidDataActivity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in setStatus, because activities read the status
		// that the service process writes.
		SharedPreferences savedValues = androidDataActivity.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager", 0);
		if (savedValues != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name, so a renamed enum constant breaks reading old saved values.
			if (savedValues.contains("STATUS")) {
				status = PlaylistStatus.valueOf(savedValues.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
     * Save the playlist with the specified filename. If filename is null or empty, an error is broadcast and the method returns.
     * @param playlist the playlist to save
     * @param filename the filename to which to save the file
     */
    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, typically SAVE before any LOAD or EXPAND, is reported as ERROR_SAVING
        // just like a missing filename.
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        // Set before the write starts so onDestroy sees SAVING and leaves the file alone rather
        // than cancelling it.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile( playlist);
        if (playlistFile == null) {
            return;
        } else {
            try {
            	playlistFile.save( this, filename);

        	    setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared failure path below, which only runs after an
                // IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // If we get this far, we didn't succeed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
	 * Set the specified status, to preferences so activity can read it
	 * 
	 * @param status the new status
	 */
    private void setStatus(PlaylistStatus status){
    	this.status = status;
		SharedPreferences savedValues = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager", 0);
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after it and a receiver reading readStatus sees the new value.
				editor.commit();
			}
		}
    }
    
	/**
	 * Broadcast an error with the current status and, if given, the filename
	 * and playlist ID
	 * 
	 * @param filename the filename, or null
	 * @param playlistId the playlist ID, or null
	 */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the status most recently set, so callers set the error status before
        // calling this.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
	        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename );
		}
        if (playlistId != null) {
        	intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
        sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Is expanding a playlist in progress, according to the parent
	 * activity's saved preference settings.
	 * 
	 * @param androidDataActivity
	 *            the application Activity on which preferences are saved
	 * @return true if expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper androidDataActivity) {
		PlaylistStatus status = readStatus(androidDataActivity);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is loading or expanding a playlist in progress, according to
	 * the parent activity's saved preference settings.
	 * 
	 * @param androidDataActivity
	 *            the application Activity on which preferences are saved
	 * @return true if loading or expanding, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper androidDataActivity) {
		PlaylistStatus status = readStatus(androidDataActivity);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is saving or expanding a playlist in progress, according to
	 * the parent activity's saved preference settings.
	 * 
	 * @param androidDataActivity
	 *            the application Activity on which preferences are saved
	 * @return true if saving or expanding, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper androidDataActivity) {
		PlaylistStatus status = readStatus(androidDataActivity);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist loaded) {
		Audio269542_PlaylistManager.loadedPlaylist = loaded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish when the service is destroyed; only loading is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String id = null;

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisec = intent.getLongExtra( "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// If we don't have the filename, that's a problem, because it is
				// a required parameter
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					// Do the loading
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

					// If canceled from another thread, don't proceed
					if (cancelled || playlistFile != null && playlistFile.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else {

						if (playlist != null) {

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist gets this playlist.
								Audio269542_PlaylistManager.loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist loaded = Audio269542_PlaylistManager.loadedPlaylist;
				int filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypeArrayResId;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (loaded != null) {
					id = loaded.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it.
					filesArrayResId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesArrayResId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsArrayResId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypeArrayResId = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A null filename passes this check when the extra is absent; savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename )
							&& intent.getBooleanExtra(
									"com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (loaded != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistExpander( loaded.id, loaded.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesArrayResId);
								String[] titles = resources
										.getStringArray(titlesArrayResId);
								String[] descriptions = resources
										.getStringArray(descriptionsArrayResId);
								String[] types = resources
										.getStringArray(trackTypeArrayResId);

								expander.description = loaded.description;
								expander.author = loaded.author;

								expander.genre = loaded.genre;

								expander.comment = loaded.comment;

								playlist = expander.expand( files, titles,
										descriptions, types).build();
							}
						}
					}

					// If canceled from another thread, don't proceed
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							Audio269542_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVED or a save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio269542_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");

				// Do the saving
				savePlaylist(playlist, filename);
			} else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, not in onHandleIntent, because the worker thread is busy with the current
		// intent; a queued CANCEL would only run after it finished.
		if (intent != null && "com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// The CANCEL intent is still passed to super, so it is also queued and later reaches
			// onHandleIntent, which ignores it.
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
