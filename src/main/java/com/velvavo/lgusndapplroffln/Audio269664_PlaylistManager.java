package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service to load, expand and save playlists.
 * The service should be started by means of an intent.
 */
public class Audio269664_PlaylistManager extends IntentService {
	// the current playlist.
	// it is a static variable, so it will be shared by the UI content and this service.
	static private Playlist currentPlaylist;

	/**
	 * Gets the current playlist.
	 * @return The current playlist
	 */
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * @param newPlaylist The new playlist to be set as current.
	 */
	/*package*/ static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	//the playlist loader and expander
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	// flag to indicate that the load or expand processes should be finished
	private volatile boolean cancelled;
	
	// the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Note: in addition to this status, the same status is saved in preferences, in case the activity needs to know it.
	
	/**
	 * Creates a PlaylistManager.
	 */
	public Audio269664_PlaylistManager() {
		super("Audio269664_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Loads a playlist.
	 * @param fileName The name of the file where the playlist is saved.
	 * @param maxAgeMillisecs The maximum time elapsed from when the playlist was serialized and when it is loaded. 
	 * If it is greater than this, the playlist won't be loaded.
	 * @return The loaded playlist, or null if the loaded file doesn't exist or exceeds maxAgeMillisecs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// This local shadows the static field, so loading alone never changes the shared current
		// playlist; the caller assigns it only after the cancel check.
		Playlist currentPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled open leaves the status at LOADING and returns null; a failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeSinceSerialization = currentTime - loader.timestamp;
					// A max age of zero or less disables the age check. A negative elapsed time
					// (timestamp in the future) counts as stale. With the default 86,400,000 ms, a
					// file saved 25 hours ago is stale.
					if (maxAgeMillisecs <= 0L || timeSinceSerialization >= 0L && timeSinceSerialization <= maxAgeMillisecs) {
						currentPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return currentPlaylist;
	}
	
	/**
	 * Gets the status used to control the behaviour of a command such as Load/Save.
	 * @param contextWrapper The context used to get access to the preferences that store the status. Typically, the Activity
	 * that launches the service.
	 * @return The current status. 
	 */
	/*package*/ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// if the contextWrapper's shared preferences were not saved, it pretty much means
		// the service is doing nothing.

		SharedPreferences settings = contextWrapper.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager", MODE_PRIVATE);  
		// note: this should be null-safe. If it's null, then it probably means there's no playlist loaded or
		// being loaded/expanded/saved, and the status should be left as unknown.
		if (settings != null && settings.contains("STATUS")) {
			String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Gets whether the current status indicates the playlist is loading.
	 * @param contextWrapper The context used to get access to the preferences that store the status. Typically, the Activity
	 * that launches the service.
	 * @return true if the playlist is loading, false otherwise.
	 */
	/*package*/ static boolean isLoading(ContextWrapper contextWrapper) {
		// LOADING and EXPANDING both count as loading, so isLoading and isExpanding can be true
		// together.
		PlaylistStatus status = getStatus(contextWrapper);
		//expanding means the playlist has been loaded, but is being expanded
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the current status indicates the playlist is being expanded.
	 * @param contextWrapper The context used to get access to the preferences that store the status. Typically, the Activity
	 * that launches the service.
	 * @return true if the playlist is being expanded, false otherwise.
	 */
	/*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		//expanding means the playlist has been loaded, but is being expanded
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets whether the current status indicates the playlist is saving.
	 * @param contextWrapper The context used to get access to the preferences that store the status. Typically, the Activity
	 * that launches the service.
	 * @return true if the playlist is saving, false otherwise.
	 */
	/*package*/ static boolean isSaving(ContextWrapper contextWrapper) {
		// EXPANDING also counts as saving, because an expand may be followed by a save.
		PlaylistStatus status = getStatus(contextWrapper);
		//expanding means the playlist has been loaded, but is being expanded
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the current playlist to a file.
	 * @param playlist The playlist that contains the current data.
	 * @param fileName The name of the file where the playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name, or a null playlist, skips the save and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent resultsIntent = new Intent();
					resultsIntent.setAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(resultsIntent);
					
					// Returning here keeps a successful save from reaching the error broadcast
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	/**
	 * Sets the current status and saves it in an application preference that can be later queried by the activity.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcastError, which reads it, reports the status just
		// set.
		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager", MODE_PRIVATE);		
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so an activity reading the preference right after
				// sees the new value even if the service dies.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message, showing the ERROR status, the filename and/or the playlist ID if not null.
	 * @param fileName The name of the file involved, or null.
	 * @param playlistId The ID of the playlist involved, or null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent resultsIntent = new Intent();
		resultsIntent.setAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.ERROR");
		resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so setStatus must be called before this method.
		resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(resultsIntent);
	}
	
	@Override
	public void onDestroy() {
		//unless a save is in progress, cancel the loader if it is still working.
		if (status != PlaylistStatus.SAVING) {
			// The loader's state is overwritten directly instead of going through a cancel method,
			// unlike the expander.
			if (loader != null && (loader.isLoading() || loader.isSaving())) { 
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isLoading() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Processes an intent containing a request in the form of an action and extras.
	 * Supported actions: LOAD, EXPAND and SAVE
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Intent resultsIntent = null;
				//maximum number of minutes that the playlist may have until it is considered outdated:
				long maxMinutes = 60 /*min*/ * 24 /*hs*/; //24 hours old = 24 * 60 minutes = 1440 minutes = 86400000 miliseconds.
				
				String loadFileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				// if the maximum age of the playlist is specified, use it to determine whether the playlist can be loaded
				long maxAgeMillisecs = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 60L /*sec*/ * 1000L /*millisec*/ * maxMinutes);
				
				if (loadFileName == null || "".equals(loadFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);
				} else {
					//loads a playlist from a file:
					Playlist loadedPlaylist = loadPlaylist (loadFileName, maxAgeMillisecs);
					// if the user cancelled the loading, notify this.
					
					// check for the cancelled flag here. If the user presses cancel later, it will be set after the check, and
					// the loaded playlist, if good, will be broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
					} else if (loadedPlaylist == null) {
						resultsIntent = new Intent();
						resultsIntent.setAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
						//also return the file name.
						resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", loadFileName);
						sendBroadcast(resultsIntent);
					} else {
						resultsIntent = new Intent();
						resultsIntent.setAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This writes the shared static field, which the UI reads through
						// getCurrentPlaylist.
						this.currentPlaylist = loadedPlaylist;
						resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", loadFileName);
						sendBroadcast(resultsIntent);
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Intent resultsIntent = null;
				// the playlist to expand is the current one.
				Playlist playlist = this.currentPlaylist;
				String basePlaylistId = playlist == null ? null : playlist.id;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// Resource ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that does not exist.
					int expand_imageFileNamesRes = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
					int expand_titlesRes = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					int expand_descriptionsRes = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int expand_trackTypesRes = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String loadFileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
					//if a file name to save the playlist to isn't provided, a playlist won't be saved
					boolean saveExpandedPlaylist = !"".equals(loadFileName) ? intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// create the PlaylistExpander, which takes the basePlaylistId from the base
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// encapsulate in the PlaylistExpander the data needed to create an expanded playlist:
								String[] basePlaylistFileNames = resources.getStringArray(expand_imageFileNamesRes);
								String[] baseTitles = resources.getStringArray(expand_titlesRes);
								String[] baseDescriptions = resources.getStringArray(expand_descriptionsRes);
								String[] baseTrackTypes = resources.getStringArray(expand_trackTypesRes);
								// copy the remaining data of the base playlist:
								expander.colors = playlist.colors;
								expander.layout = playlist.layout;
								expander.shareIcon = playlist.shareIcon;
								expander.shareIconUrl = playlist.shareIconUrl;
								
								// initialize the base playlist data in the expander and expand the playlist.
								// It will be returned so it can be saved to a file later.
								expandedPlaylist = expander.expand(basePlaylistFileNames, baseTitles, baseDescriptions, baseTrackTypes).build();
							}
						}
					}
					
					// check if it is cancelled here... it's simpler
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							resultsIntent = new Intent();
							resultsIntent.setAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = expandedPlaylist;
							//send the ID of the expanded playlist:
							resultsIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(resultsIntent);
						}
						if (saveExpandedPlaylist) {
							// The EXPANDED broadcast goes out before the save, so receivers may
							// see the expanded playlist before the file is written.
							savePlaylist(expandedPlaylist, loadFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFileName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, saveFileName);
			} else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand.
			}

			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the calling thread because onHandleIntent runs queued intents
		// one at a time and would only see it after the current job ends.
		if (intent != null && "com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			//if anything, this will signal the playlist expansion should be aborted:
			cancelled = true;
			//also mark the loader as cancelled, so it gets to a finishing state if loading/saving:
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
