/*
 * Runs playlist jobs on a worker thread, one queued intent at a time. LOAD reads a saved playlist
 * file and keeps it only if it is fresh enough. EXPAND builds a full playlist from the current one
 * and four resource string arrays, and may then save it. SAVE writes the current playlist to a
 * file. Results go into a static field that activities in the process read through
 * getCurrentPlaylist, and each LOAD, EXPAND or SAVE ends in a broadcast. Status changes are
 * committed to private preferences for getStatus, and CANCEL acts in onStartCommand.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269468_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by onStartCommand when CANCEL arrives and read on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status given to setStatus. broadcastError and the not-loaded broadcast put its name
	 * in EXTRA_STATUS, and onDestroy reads it so that a running save is left alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The PlaylistFile of the current load or save. loadPlaylist and savePlaylist each replace it,
	 * so onStartCommand and onDestroy can flag whichever one is running.
	 */
	private volatile Playlist.PlaylistFile store;
	/**
	 * The expander of the latest EXPAND job. It stays set after that job ends, and the LOAD branch
	 * also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every instance and thread in the process. LOAD and EXPAND write it before their
	 * success broadcasts, and setCurrentPlaylist can also write it.
	 */
	private static Playlist currentPlaylist;

	public Audio269468_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio269468_PlaylistManager");
	}

	/**
	 * @return the playlist kept in a static field of this service, shared
	 *         among activities in one process
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is no older than
	 * max_age_mils. Otherwise it returns null, and the status holds the reason.
	 */
	private Playlist loadPlaylist(String filename, long max_age_mils) {
		Playlist result = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			// Taken before load, so the age counts from when loading began.
			final long now = System.currentTimeMillis();
			try {
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					// A max_age_mils of 0 or less turns the age check off. With the default
					// 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 and is
					// STALE. A future timestamp gives a negative age and is STALE too.
					if ((max_age_mils <= 0) || (age >= 0 && age <= max_age_mils)) {
						// Only a fresh file is read into a Playlist; a stale one returns null.
						result = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * @return Get the latest status of the last operation (e.g. loading,
	 *         expanding, saving)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status last committed by setStatus, even from another component, and returns
		// UNKNOWN when nothing has been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(SERVICE_PREF, MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException ends as ERROR_SAVING plus an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in store so that onStartCommand can flag this save on CANCEL.
			store = new Playlist.PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
					// Returning here keeps the success path away from the error status below,
					// which both failed argument checks and a failed write fall through to.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preferences copy is what getStatus reads.
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(SERVICE_PREF, MODE_PRIVATE);
		SharedPreferences.Editor statusEditor;
		if (statusPrefs != null) {
			statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(KEY_STATUS, status.name());
				// commit writes before returning, so the status is stored by the time any
				// following broadcast is sent.
				statusEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever setStatus last stored, so callers set the error status first.
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading too.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving as well, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load is flagged cancelled through
		// its state field.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// An unfinished expand is cancelled, so the worker sees isCancelled once expand returns.
		if (expander != null && (expander.isRunning() || expander.isLoading())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, after onStartCommand has already seen
		// the same intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check so isLoading reports true at once; later steps
				// replace it with the outcome.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a maximum age of one day.
				final long max_age_mils = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, max_age_mils);
					// Cancellation is checked after the load, so a CANCEL that arrived during it
					// discards even a playlist that was read successfully.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before sending, so a receiver calling
							// getCurrentPlaylist finds the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on the shared playlist, which an earlier LOAD or setCurrentPlaylist
				// must have set. Without one, it ends in ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// Kept apart because playlist is replaced by the expanded result, while error
					// broadcasts must name the source id.
					String playlistId = playlist.id;
					// All four array ids default to 0 when missing. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers pass
					// every one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that came in before this point stops the job before any expanding
					// starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder = expander;
								// The source playlist's timestamp, description, category and sort
								// are put on the builder before build.
								builder.timestamp = playlist.timestamp;
								builder.description = playlist.description;
								builder.category = playlist.category;
								builder.sort = playlist.sort;
								playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, for the same reason as in LOAD.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(broadcastIntent);
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
						// first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared now; a null one ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it waits in the worker
		// queue, so CANCEL can reach the job running now. The CANCEL intent itself does nothing
		// when its turn comes in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// super queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Name of the private preferences file that holds the status.
	 */
	static final String SERVICE_PREF = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. It fits in an int before widening to
	 * long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.SAVE";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
