package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that performs background management of the playlist by executing
 * the actions in a service request. All actions are performed by the service
 * in the background, without communicating directly with UI components.
 * Status of the actions can be obtained by listening to the broadcasts sent by
 * the service. The status of the most recently performed action can also be
 * read through the 'getStatus' method.
 */
public class Audio269538_PlaylistManager extends IntentService {
	// Name of shared preferences used to store playlist manager info.
	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager";

	// The currently-available playlist.
	private static Playlist currentPlaylist = null;

	/**
	 * Kept in a field so onDestroy and a CANCEL request in onStartCommand can mark an in-progress
	 * load as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request in onStartCommand and never cleared, so every later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio269538_PlaylistManager() {
		super("Audio269538_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives the service instance and is shared by later EXPAND and SAVE
	 * requests in the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return the status of the most recent playlist manager operation, as
	 * persisted in the shared preferences.
	 *
	 * @param context The context requesting the current status of the playlist
	 * manager.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Any value other than a persisted status, including missing preferences, reads as
		// UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS")) {
			// Read persisted status.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load a Playlist from an external file.
	 *
	 * @param filename The name of the file from which to load the playlist.
	 * @param maxAgeMillis The maximum number of milliseconds a playlist can
	 * exist in the file before it is considered stale (and not loaded). A
	 * value of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				long ageMillis;
				if (playlistFile.isCancelled()) {
					// Do nothing.
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The age is measured from the time taken before loading, so time spent
					// reading the file does not count toward staleness.
					ageMillis = currentTimeMillis - playlistFile.timestamp;
					// A negative age means the saved time lies in the future; with a positive
					// limit such a file is treated as stale, the same as one that is too old. For
					// example, with the default limit of 86400000 ms a file saved 25 hours ago is
					// stale.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only when the load was neither cancelled nor
						// failed, so a null result on return means cancelled, errored, stale or
						// missing.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to an external file.
	 *
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file to which the playlist is to be
	 * saved.
	 */
    private void savePlaylist(final Playlist playlist,
			final String filename) {
        // Null or empty arguments fall through to ERROR_SAVING and an error broadcast without
        // attempting a write.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	this.playlistFile = new Playlist.PlaylistFile(playlist);
        	if (playlistFile != null) {
        		try {
	        		playlistFile.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);

					this.sendBroadcast(broadcastIntent);
					// Returning here keeps the error status and error broadcast below from
					// overriding a successful save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Otherwise, there was an error, so fall through into default behavior.
        	}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/**
	 * The in-memory copy is used for broadcasts in this instance; the persisted copy lets other
	 * components read the status through getStatus. commit writes synchronously, so a reader sees
	 * the new status once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
     * Broadcast that an error has been encountered while performing a playlist
     * operation.
     * 
     * @param filename The name of the file involved in the operation.
	 * @param playlistId The ID of the playlist involved in the operation.
     */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
	}

	/**
	 * Called by the system when the service is no longer in use. Any loading
	 * or expanding still in progress is cancelled.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so that a partly written file is not abandoned;
		// only loads are cancelled here.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
    		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	    super.onDestroy();
	}

	/**
	 * Called on a background thread to perform the action requested by the
	 * intent. Results are broadcast back to the app.
	 * 
	 * @see IntentService
	 * @param intent The service request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String filename;
			if ("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before any checks, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// cancellation is discarded and not published.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							final Intent loadUnableIntent = new Intent();
					    	loadUnableIntent.setAction("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadUnableIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							loadUnableIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
							if (filename != null)
								loadUnableIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(loadUnableIntent);
						} else {
							// This code sets the playlist value for subsequent expansion.
							if (playlist != null) {
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								// Published before the broadcast, so receivers of PLAYLIST_LOADED
								// can read it through getCurrentPlaylist.
								Audio269538_PlaylistManager.setCurrentPlaylist(playlist);
		
								playlistLoadedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio269538_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;

					// A missing resource ID defaults to 0, which getStringArray rejects with an
					// exception rather than returning an empty array.
					final int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filenameToSaveTo = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					// A missing filename is null and passes this check; savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameToSaveTo)
							&& intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (playlistExpander == null) {
								// Do nothing
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the remaining playlist properties over to the expander.
								playlistExpander.version = playlist.version;
								playlistExpander.minorVersion = playlist.minorVersion;
								playlistExpander.filename = playlist.filename;
								playlistExpander.timestamp = playlist.timestamp;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand or onDestroy while
					// expand ran; that outcome wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a following SAVE writes the expanded version.
							Audio269538_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(playlistExpandedIntent);
						}
						// Saving happens only after EXPANDED is broadcast, so a save failure is
						// reported separately and does not undo the expansion.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filenameToSaveTo);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is persisted first, so isSavingOrExpanding reports true even before
				// savePlaylist checks its arguments.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called by the system every time a client explicitly starts the service.
	 * <p>
	 * onStartCommand overrides the onStartCommand in the base class
	 * (the IntentService) so that a cancel request can stop the work in
	 * progress instead of waiting in the queue.
	 * 
	 * @see android.content.Context#startService(android.content.Intent)
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A CANCEL request is acted on here, on the calling thread, because the IntentService
		// queue would deliver it only after the current work finishes.
		if (intent != null && "com.velvavo.lgusndapplroffln.Audio269538.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Reset state flag to cause processing to cancel asap.
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent is still passed to the base class, so it is queued and reaches
			// onHandleIntent, where it does nothing.
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
