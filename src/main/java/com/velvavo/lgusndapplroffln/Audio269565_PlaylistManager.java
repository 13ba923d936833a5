/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step reports its result as a
 * broadcast and also stores a PlaylistStatus in shared preferences, where other code can poll it
 * through the static getStatus helpers. The static currentPlaylist links the actions: LOAD and
 * EXPAND set it on success, and EXPAND and SAVE read it, so they have nothing to work on until it
 * has been set.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269565_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file and expander jobs in progress are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from the main thread while the worker is still inside load or
	 * expand.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and checked by LOAD and EXPAND. It is never reset to false in this class, so
	 * it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager";

	public static final String PACKAGE_NAME = "com.velvavo.lgusndapplroffln";
	public static final String ACTION_LOAD = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".Audio269565.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS = PACKAGE_NAME
			+ ".PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives a single service instance. SAVE writes whatever it holds, and EXPAND
	 * fails with ERROR_EXPANDING while it is null.
	 */
	private static Playlist currentPlaylist = null;

	public Audio269565_PlaylistManager() {
		super("Audio269565_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is one day. A value of 0 or less turns off the
				// age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);

				Playlist p = null;
				// A null or empty name fails at once with ERROR_LOADING. broadcastError leaves out
				// the filename extra only when the name is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					p = loadPlaylist(fileName, maxAge);
					// The result counts only if no CANCEL arrived and neither the loader nor an
					// expander left over from an earlier EXPAND reports cancellation. Otherwise
					// the load ends as CANCELLED_LOADING, even if p was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (p != null) {
							// playlist loaded successfully
							final Intent doneIntent = new Intent();
							doneIntent.setAction(Audio269565_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							doneIntent.putExtra(
									Audio269565_PlaylistManager.EXTRA_FILENAME,
									fileName);
							this.sendBroadcast(doneIntent);
						} else {
							// playlist could not be loaded (missing, stale or unreadable)
							final Intent doneIntent = new Intent();
							doneIntent.setAction(Audio269565_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// p is null when the file was missing, stale or unreadable, or when
							// the loader was cancelled or failed. EXTRA_STATUS carries the status
							// loadPlaylist left behind (NOT_FOUND, STALE, ERROR_LOADING, or still
							// LOADING after a failure that threw nothing), so receivers can tell
							// these cases apart.
							doneIntent.putExtra(
									Audio269565_PlaylistManager.EXTRA_STATUS,
									status.name());
							doneIntent.putExtra(
									Audio269565_PlaylistManager.EXTRA_FILENAME,
									fileName);
							this.sendBroadcast(doneIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist lastPlaylist = Audio269565_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					final String playlistId = lastPlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expanding is considered whenever the name is not the empty
					// string. A null name still gets through this check, and savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A CANCEL received before this point stops EXPAND before any expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand or onDestroy can cancel it part-way through.
							expander = new Playlist.PlaylistExpander(
									lastPlaylist.id,
									lastPlaylist.title);
							if (expander != null) {
								String[] playlistFiles = res
										.getStringArray(filesResId);
								String[] playlistTitles = res
										.getStringArray(titlesResId);
								String[] playlistDescriptions = res
										.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = res
										.getStringArray(trackTypesResId);
								// Metadata not passed to the constructor is copied over so the
								// built playlist keeps it.
								expander.description = lastPlaylist.description;
								expander.author = lastPlaylist.author;
								expander.category = lastPlaylist.category;
								expander.genre = lastPlaylist.genre;
								pl = expander.expand(playlistFiles,
										playlistTitles, playlistDescriptions,
										playlistTrackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result. A playlist built while a cancel
					// arrived is therefore dropped, and currentPlaylist keeps its previous value.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							// playlist expanded successfully
							final Intent doneIntent = new Intent();
							doneIntent.setAction(Audio269565_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pl);
							doneIntent.putExtra(
									Audio269565_PlaylistManager.EXTRA_PLAYLIST_ID,
									pl.id);
							this.sendBroadcast(doneIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save's ERROR.
						if (saveAfterExpanding) {
							savePlaylist(pl, fileName);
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared currentPlaylist. If none is set, savePlaylist ends at
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent takes intents
			// one at a time and would reach this one only after the running job ends. The intent
			// is still passed to super and queued, where onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, shutdown does not mark the loader cancelled, so a save that
		// is under way is not cut off here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Compares the file's timestamp with the clock reading taken before load. Example: with maxAge
	 * 86400000 and a file stamped 172800000 ms before that reading, the age is 172800000, which is
	 * above maxAge, so the status becomes STALE and null is returned. A timestamp later than the
	 * reading gives a negative age and is also STALE. A cancelled or failed load returns null and
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long last_modified = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					last_modified -= loader.timestamp;
					// stale if older than maxAge or dated in the future
					if (maxAge > 0
							&& (last_modified < 0 || last_modified > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is caught before its parent IOException so that a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist p) {
		Audio269565_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException from save all fall through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader field means a CANCEL arriving from now on marks this save
				// job.
				loader = new Playlist.PlaylistFile(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// playlist saved successfully
					final Intent doneIntent = new Intent();
					doneIntent.setAction(Audio269565_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(
							Audio269565_PlaylistManager.EXTRA_FILENAME,
							fileName);
					this.sendBroadcast(doneIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		// persist status so getStatus() can read it
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored. Because preferences outlive the service,
	 * the value is the last one any instance wrote.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoading(final ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving below.
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	static boolean isSaving(final ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio269565_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS lets receivers tell a cancellation from a failure. The filename and
		// playlist id extras are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
}
