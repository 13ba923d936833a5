/*
 * An Android activity that lists one playlist of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls, and per-track context actions for ringtones, sharing, track info
 * and the download cache. Playback is delegated to a bound AudioService and downloads to a bound
 * AudioCacheService, both bound in onStart and released in onStop along with three broadcast
 * receivers registered at the same time. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Audio269649_PlaylistManager service, whose results come back as
 * broadcasts that replace the playlist and reconcile it with the one the player holds. Shuffle and
 * repeat modes are kept in shared preferences and read back on every use, so the stored value
 * decides what the indicators, menus and click toggles show.
 */
package com.velvavo.lgusndapplroffln;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons wired in onCreate, and its own
 * item-click and context-menu listener, passed three times to the PlaylistAdapter built in
 * refreshList.
 */
public class Audio269649 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Set when cacheConnection connects and cleared in onStop and on disconnect; onStart only
	 * binds the cache service while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSession cacheHelper;
	private static boolean defaultEnabled = true;
	/**
	 * Background pass that brings the cache service's per-URI records in line with the playlist
	 * and with what the player is doing. The caller must assign activity before execute, as
	 * cacheConnection does. The Boolean result is true when any record was changed, and only then
	 * does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Dereferenced in doInBackground without a null check, so it has to be assigned before
		 * execute.
		 */
		Audio269649 activity;
		@Override
		protected final Object doInBackground(Object[] pArgs) {
			boolean result = false;
			// Without both a playlist and a bound cache service nothing is examined and the result
			// stays false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both settings are read once before the loops, so every item in one pass is
				// judged against the same values.
				boolean _cacheDeleteEnabled = CacheSettings.isCacheEnabled();
				boolean _cacheQueuedEnabled = CacheSettings.isAutoDownloadEnabled();
				// With a player connected the loop also reconciles playing, streaming and paused
				// states; without it, the else branch below only checks downloaded flags.
				if (activity.audioService != null) {
					// When the player holds a different playlist, AudioItem.empty() is compared in
					// place of the player's current item, and the current-item branches further
					// down are skipped anyway because they also require isPlaylistPlaying.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// The loop condition checks isCancelled on each item, so the cancel issued in
					// onStop ends the pass early.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.downloaded) {
									// True when caching is off or the cached file is gone.
									// Example: cache enabled and the file exists gives !(true &&
									// true) = false and the flag is kept; cache disabled gives
									// true whatever the disk holds. Only the record's downloaded
									// flag is cleared here.
									boolean shouldDelete = !(_cacheDeleteEnabled && activity.isCacheFilePresent(itemUri));
									if (shouldDelete) {
										activity.cacheService.setDownloaded(itemUri, false);
										result = true;
									}
								}
								// The state comes from the record fetched above, before
								// setDownloaded ran, so it reflects the record as first read.
								CacheItem.CacheState state = cacheItem.state;
								// Queued records are restarted only when auto-download is on and
								// the item is downloadable and not live, with the same arguments
								// as the silent download menu action.
								if (_cacheQueuedEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLive()) {
											activity.cacheService.download(item.uri, false, false);
										}
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistPlaying || !isCurrentItem) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The item the player is on gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves the
							// record as it is.
							if (isPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the downloaded-flag check runs, with the same rule as
					// in the branch above.
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.downloaded) {
									boolean shouldDelete = !(_cacheDeleteEnabled && activity.isCacheFilePresent(itemUri));
									if (shouldDelete) {
										activity.cacheService.setDownloaded(itemUri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService _checkCacheService = activity.cacheService;
			}
			return new Boolean(result);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object pResult) {
			Boolean result = (Boolean)pResult;
			// Runs on the UI thread after the pass; a cancelled pass or one that changed nothing
			// leaves the list as drawn.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	int appLabelRes = -1;
	private boolean refreshPending, retainingConfig, bindRequested;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady, needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private final static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Builds the share and "listening to" text. Example: title "Song", artist "A", year "1999"
	 * gives "Song (A, 1999)". A remote file then has its uri appended after a space. With no
	 * title, the path alone is used. The result is always wrapped in R.string.listening_to, even
	 * when empty.
	 */
	private String getTrackDisplayText(AudioItem pItem) {
		String result = "";
		if (pItem != null) {
			String audioTitle = pItem.title;
			if ((audioTitle != null) && (audioTitle.length() > 0)) {
				String audioArtist = pItem.artist;
				String audioAlbum = pItem.album;
				String audioYear = pItem.year;
				boolean hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
				boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
				boolean hasYear = (audioYear != null) && (audioYear.length() > 0);
				// The parenthesised part appears only when at least one of artist, album or year
				// is non-empty, joined with ", " in that order. Example: title "Song", no artist,
				// album "B", empty year gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					audioTitle += " (";
					if (hasArtist) {
						audioTitle += audioArtist;
						if (hasAlbum) {
							audioTitle += ", " + audioAlbum;
						}
						if (hasYear) {
							audioTitle += ", " + audioYear;
						}
					}
					else if (hasAlbum) {
						audioTitle += audioAlbum;
						if (hasYear) {
							audioTitle += ", " + audioYear;
						}
					}
					else if (hasYear) {
						audioTitle += audioYear;
					}
					audioTitle += ")";
				}
				result = audioTitle;
				if (pItem.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += pItem.uri;
				}
			}
			else {
				String audioIdentifier = pItem.uri;
				if ((audioIdentifier != null) && (audioIdentifier.length() > 0)) {
					result = pItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}
	/**
	 * One static instance shared by every instance of this activity, consulted in
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
		}
	}
	/**
	 * Holds the pass started on each cache connection so onStop can cancel it; it is replaced on
	 * every new connection.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Remember which ringtone action and which track index are waiting on a permission dialog or
	 * the write-settings screen; -1 in either means nothing is pending. The type is one of the
	 * REQUEST_WRITE_STORAGE_* codes.
	 */
	private int pendingPermissionType = -1, pendingPermissionIndex = -1;
	/**
	 * Second step of setting a sound, after write-settings access. With storage permission already
	 * granted it sets the sound at once and clears the pending values. Otherwise it asks for the
	 * permission, first behind a rationale dialog when the platform advises one, using pType as
	 * the request code so onRequestPermissionsResult knows which sound type to set.
	 */
	private void requestStorageAndSet(int pType, int pIndex) {
		pendingPermissionType = pType;
		pendingPermissionIndex = pIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface pDialog, int pItem) {
						switch (pItem) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, which
								// onRequestPermissionsResult maps back to ringtone, notification
								// or alarm.
								ActivityCompat.requestPermissions(Audio269649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending pair, so a later permission result
								// or activity result does not act on a stale track index.
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface pDialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pType);
			}
		}
		else {
			// Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
			// other value sets nothing but still clears the pending pair below.
			switch (pType) {
				case 1:
					setRingtone(pIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
	 * maximum age. Callers pass 0 when track info must be reloaded and 1000*60*60*24 = 86,400,000
	 * otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long pMaxAgeMillisecs) {
		Intent loadIntent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.LOAD",
				null,
				this,
				Audio269649_PlaylistManager.class);
		loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269649_playlist.json");
		loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAgeMillisecs);
		startService(loadIntent);
	}
	/**
	 * The trackInfo* fields hold the text for the track info dialog; they are filled by
	 * showTrackInfo or the TrackInfoListener, read in onPrepareDialog, and saved and restored with
	 * the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; it must be set before showDialog(DIALOG_PROGRESS),
	 * because onPrepareDialog starts the fetch from it, and it is cleared once the fetch ends or
	 * is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask infoLoadTask;
	/**
	 * hasNewHtml treats a URI equal to this value as having nothing new; it is saved and restored
	 * with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is loaded and expanded through the playlist manager service rather
	 * than built from resource arrays in onCreate; onRestart and onStop only load or save when it
	 * is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Result path for live streams. The two fields are cleared first so neither saved state nor a
	 * later prepare restarts the fetch; all dialog work is posted to the handler so it runs on the
	 * UI thread whatever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem pItem, final AudioResult pInfo) {
		infoLoadTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					String nEol = System.getProperty("line.separator");
					// A missing or empty result shows only the item title, with no listener
					// statistics.
					if ((pInfo == null) || (pInfo == AudioResult.empty())) {
						trackInfoTitle = pItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// A non-empty description is placed under the title after a blank line.
						if (pInfo.description.length() > 0) {
							trackInfoTitle = pItem.title + nEol + nEol + pInfo.description;
						}
						else {
							trackInfoTitle = pItem.title;
						}
						// Any nonzero status counts as online. Each statistic goes on its own
						// line, using the platform line separator.
						trackInfoShoutcast =
								(pInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nEol +
										getString(R.string.metadata_current_listeners, pInfo.currentListeners, pInfo.uniqueListeners) + nEol +
										getString(R.string.metadata_peak_listeners, pInfo.peakListeners) + nEol +
										getString(R.string.metadata_max_listeners, pInfo.maxListeners) + nEol +
										getString(R.string.metadata_bitrate, pInfo.bitrate);
					}
					// Live results carry no artist, album or year; blanking them makes
					// onPrepareDialog hide those rows.
					trackInfoYear = trackInfoArtist = trackInfoAlbum = "";
					trackInfoDescription = pItem.description;
					// A fresh dialog starts scrolled to the top; onPrepareDialog scrolls to this
					// value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(pItem.uri);
				}
			});
		}
	}
	/**
	 * True for any non-null URI that differs from lastBadHtml. Example: with lastBadHtml null,
	 * every non-null URI gives true.
	 */
	private boolean hasNewHtml(String pHtmlCacheUri) {
		return (pHtmlCacheUri != null) && !pHtmlCacheUri.equals(lastBadHtml);
	}
	// True when the cache service has a file on disk for this URI
	private boolean isCacheFilePresent(String pUri) {
		return (cacheService != null) && (pUri != null) && (pUri.length() > 0) && new File(cacheService.getPath(pUri)).exists();
	}
	/**
	 * Applies a shuffle mode to this activity's playlist and to the player's, reshuffling for
	 * SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE (which
	 * getShuffleMode reads) and shows the toast when text is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode pMode, String pToastText) {
		if (playlist != null) {
			playlist.shuffleMode = pMode;
			if (pMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = pMode;
			if (pMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				if (playlist != null) {
					// The player's list is reshuffled only when hasSameOrder reports it differs
					// from this activity's, for example it is not reshuffled a second time when
					// both refer to the list already shuffled above.
					doShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(pMode);
		// Same preferences file and key that getShuffleMode reads; commit writes synchronously so
		// the next read sees the new mode.
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", pMode.name());
				editor.commit();
			}
		}
		if ((pToastText != null) && (pToastText.length() > 0)) {
			showToast(pToastText);
		}
	}
	/**
	 * First step of setting a sound on platforms where system settings need explicit access. It
	 * stores the pending pair and, on confirmation, opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult turns into the storage step.
	 */
	private void requestWriteSettings(final int pType, final int pIndex) {
		pendingPermissionType = pType;
		pendingPermissionIndex = pIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface pDialog, int pItem) {
				switch (pItem) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface pDialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}
	/**
	 * One Toast is created and reused, so quick successive messages replace its text instead of
	 * queueing separate toasts.
	 */
	private void showToast(String pMessage) {
		if ((pMessage != null) && (pMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(pMessage);
				toast.show();
			}
		}
	}
	/**
	 * SHUFFLE tints the button with the accent color and keeps its current drawable; SEQUENTIAL
	 * and any other mode reset the icon and use the tint color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode pMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (pMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the accent
	 * color, OFF and other modes with the tint color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode pMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (pMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Pushes a repeat mode to the player and the playlist, updates the indicator and stores it
	 * under REPEAT_MODE for getRepeatMode; a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode pMode, String pToastText) {
		if (audioService != null) {
			audioService.setRepeatMode(pMode);
		}
		if (playlist != null) {
			playlist.repeatMode = pMode;
		}
		updateRepeatIndicator(pMode);
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", pMode.name());
				editor.commit();
			}
		}
		if ((pToastText != null) && (pToastText.length() > 0)) {
			showToast(pToastText);
		}
	}
	/**
	 * The same click listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE value it receives; dismissing with back or outside touch goes to the cancel
	 * listener instead.
	 */
	private void showConfirmDialog(String pMessage, DialogInterface.OnClickListener pOnClickListener, DialogInterface.OnCancelListener pOnCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(pMessage)
				.setPositiveButton(android.R.string.yes, pOnClickListener)
				.setNegativeButton(android.R.string.no, pOnClickListener)
				.setOnCancelListener(pOnCancelListener)
				.create()
				.show();
	}
	/**
	 * Exactly one of play and pause is shown when both views exist: pause only when the caller
	 * reports playing and the player holds this playlist, play otherwise. The views are looked up
	 * once and cached.
	 */
	private void updatePlayPauseButtons(boolean pIsPlaying) {
		boolean isPlaylistPlaying = pIsPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Replaced by applyToolbarTheme in onCreate and again whenever onToolbarSwatchReady delivers a
	 * swatch.
	 */
	private int accentColor = -536870913, tintColor = -536870913;
	private int toolbarColor;
	private boolean serviceBound = false;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; most call sites test it for
	 * null before use.
	 */
	private AudioService audioService;
	/**
	 * Decide which context menu entries are added in onCreateItemContextMenu and which are acted
	 * on in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blinker tick to flash the current-time label while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * These values serve as pending type, as permission request code and as the key of the switch
	 * in requestStorageAndSet.
	 */
	private static final int
			REQUEST_WRITE_STORAGE_RINGTONE = 1,
			REQUEST_WRITE_STORAGE_NOTIFICATION = 2,
			REQUEST_WRITE_STORAGE_ALARM = 3;
	/**
	 * Context menu items carry one of these as their group id and the track index as their item
	 * id; onContextItemSelected decodes both.
	 */
	private static final int
			MENU_TRACK_SCOPE_RINGTONE = 1,
			MENU_TRACK_SCOPE_NOTIFICATION = 2,
			MENU_TRACK_SCOPE_ALARM = 3,
			MENU_TRACK_SCOPE_SHARE = 4,
			MENU_TRACK_SCOPE_TRACK = 6,
			MENU_TRACK_SCOPE_CACHE_DOWNLOAD = 11,
			MENU_TRACK_SCOPE_CACHE_DOWNLOAD_SILENT = 12,
			MENU_TRACK_SCOPE_CACHE_DOWNLOAD_CANCEL = 13,
			MENU_TRACK_SCOPE_CACHE_PLAY = 14,
			MENU_TRACK_SCOPE_CACHE_STREAM = 15,
			MENU_TRACK_SCOPE_CACHE_PAUSE = 16,
			MENU_TRACK_SCOPE_CACHE_STOP = 17,
			MENU_TRACK_SCOPE_CACHE_MARK_UNPLAYED = 18,
			MENU_TRACK_SCOPE_CACHE_REMOVE_FROM_CACHE = 19;
	/**
	 * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog, dismissDialog
	 * and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * On connect this takes the service from the binder, refreshes the seek bar, resumes blinking
	 * if paused, and reconciles playlists: a player with no tracks receives this playlist without
	 * autoplay, while a player holding an equal playlist has its object adopted here and in the
	 * adapter so both sides share one current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName pClassName, IBinder pBinder) {
			ServiceBinder binder = (ServiceBinder)pBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A refresh that asked for playback before the service was bound starts track 0
				// here, and the flag is cleared so it happens once.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		public final void onServiceDisconnected(ComponentName pClassName) {
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is pointed at this activity's cache file before the sync pass
	 * starts, so every lookup in the pass reads that cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName pClassName, IBinder pBinder) {
			ServiceBinder binder = (ServiceBinder)pBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("Audio269649_cache.dat");
			// The cache states of the playlist's items are brought in line with the selected cache.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio269649.this;
			syncTask.execute();
		}
		public final void onServiceDisconnected(ComponentName pClassName) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private BlinkTimer blinker;
	/**
	 * Each receiver is registered in onStart and unregistered and set to null in onStop; the null
	 * checks stop a second registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created with the activity on its main thread, so the Runnables that track info callbacks
	 * post here run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		if (pRequestCode == 50) {
			// check if user granted permission
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStorageAndSet(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View pView) {
		if (pView != null) {
			int id = pView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Without a playlist the player is asked for track 0.
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					String action = getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so it flips relative to the preference rather
				// than to the playlist object.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem pItem) {
		boolean result;
		int groupId = pItem.getGroupId();
		int position = pItem.getItemId();
		if (position != -1) {
			switch (groupId) {
				case MENU_TRACK_SCOPE_RINGTONE:
					// With write-settings access the request goes straight to the storage step,
					// otherwise the write-settings screen is asked for first; both store the type
					// and index for later steps.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, position);
						}
					}
					break;
				case MENU_TRACK_SCOPE_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				case MENU_TRACK_SCOPE_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_WRITE_STORAGE_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, position);
						}
					}
					break;
				case MENU_TRACK_SCOPE_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String title = getTrackDisplayText(item);
								// An empty display text is replaced with the listening-to text
								// built from the app name.
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case MENU_TRACK_SCOPE_TRACK:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if ((item.type.isLive())) {
							}
							// Setting the pending item before showing the progress dialog lets
							// onPrepareDialog start the matching fetch.
							pendingTrackInfoItem = item;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Only downloadable non-live items are downloaded. The bound call passes true as
				// its third argument and the unbound fallback sets AUTOPLAY to true; the silent
				// variant below passes false in both places.
				case MENU_TRACK_SCOPE_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if ((item != null) && item.isDownloadable() && !item.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							}
							else {
								Intent downloadIntent =
										new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							String action = getAudioEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case MENU_TRACK_SCOPE_CACHE_DOWNLOAD_SILENT:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if ((item != null) && item.isDownloadable() && !item.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							}
							else {
								Intent downloadIntent =
										new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; unbound, the request is dropped.
				case MENU_TRACK_SCOPE_CACHE_DOWNLOAD_CANCEL:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				// Play and stream both go through playTrackAt; the cache state is not consulted
				// here.
				case MENU_TRACK_SCOPE_CACHE_PLAY:
					playTrackAt(position);
					String playAction = getAudioEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_TRACK_SCOPE_CACHE_STREAM:
					playTrackAt(position);
					String streamAction = getAudioEventName();
					getActivityTitleForAnalytics();
					break;
				// The pause action is sent only when the player holds this playlist and the index
				// is valid; the index itself is not passed to the player.
				case MENU_TRACK_SCOPE_CACHE_PAUSE:
					if (audioService != null) {
						boolean isPlayableIndex = 
								(playlist != null) && 
								playlist.isSameAs(audioService.getPlaylist()) && 
								playlist.isValidIndex(position);
						if (isPlayableIndex) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent =
									new Intent(
											audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_TRACK_SCOPE_CACHE_STOP:
					if (audioService != null) {
						boolean isPlaylistIndex = 
								(playlist != null) && 
								playlist.isSameAs(audioService.getPlaylist()) && 
								playlist.isValidIndex(position);
						if (isPlaylistIndex) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent =
									new Intent(
											audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
							startService(intent);
						}
					}
					break;
				// When the player holds this playlist it is also seeked to 0; in both branches the
				// cached progress for the track's URI is reset to 0 if the cache service is bound,
				// and the list is redrawn when something changed.
				case MENU_TRACK_SCOPE_CACHE_MARK_UNPLAYED:
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						boolean isPlaylistIndex = 
								playlist.isSameAs(audioService.getPlaylist()) && 
								playlist.isValidIndex(position);
						if (isPlaylistIndex) {
							changed = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
						}
						else if (cacheService != null) {
							changed = true;
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Bound, the cache service deletes the file directly; unbound, a DELETE intent
				// starts the service with the URI.
				case MENU_TRACK_SCOPE_CACHE_REMOVE_FROM_CACHE:
					AudioItem item;
					if (playlist != null) {
						item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							}
							else {
								Intent deleteIntent = 
										new Intent(
												"com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", 
												null, 
												getApplicationContext(), 
												AudioCacheService.class);
								deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(pItem);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(pItem);
		}
		return result;
	}
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setToolbarTitle(R.string.Audio269649_activity_title);
		// With NO_ID as inflated id, the inflated controls keep the id from their own layout file;
		// if inflation yields nothing the stub is hidden.
		ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
		if (layoutStub != null) {
			layoutStub.setLayoutResource(R.layout.music_controls);
			layoutStub.setInflatedId(View.NO_ID);
			View inflated = layoutStub.inflate();
			if (inflated == null) {
				layoutStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The blinker toggles the current-time label on each tick; it is started when paused and
		// stopped on the Playing, Stopped and Preparing states and in onDestroy.
		blinker = new BlinkTimer(new Runnable() {
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Kept at -1 until the app label is resolved, so a label set earlier is not overwritten.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}
		boolean needLoadTrackInfo = false;
		// Restores what onSaveInstanceState stored, under the same keys.
		if (pSavedInstanceState != null) {
			showingTrackInfo = pSavedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = pSavedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)pSavedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog makes the playlist load below use a
			// maximum age of 0.
			needLoadTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = pSavedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = pSavedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = pSavedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = pSavedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = pSavedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = pSavedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = pSavedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = pSavedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = pSavedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = pSavedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = pSavedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the manager is not already loading, an expandable playlist is loaded through it,
		// and any other is built at once from the track arrays. When it is loading, as after
		// recreation, the activity waits for its broadcast and only computes the expandable flag
		// on a fresh start.
		if (!Audio269649_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269649_track_types, R.array.Audio269649_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000*60*60*24 = 86,400,000 milliseconds, or 0 when track info must be reloaded.
				loadPlaylist(needLoadTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269649/playlist_752433_544913_269649";
				// addTracks returns the expander to use, so the result is reassigned.
				expander = expander.addTracks(this, R.array.Audio269649_track_files, R.array.Audio269649_track_titles, R.array.Audio269649_track_descriptions, R.array.Audio269649_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			if (pSavedInstanceState == null) {
				playlistExpandable =
						needRefresh = Playlist.isExpandable(this,
								R.array.Audio269649_track_types,
								R.array.Audio269649_track_files
						);
			}
			// A running expansion shows the spinner, or marks it to show once the menu exists.
			if (Audio269649_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no swatch yet, so the colors come from the toolbar theme.
		applyToolbarTheme(-1);
	}
	private View trackInfoView;
	@Override
	protected Dialog onCreateDialog(int pId) {
		Dialog result;
		switch (pId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface pDialog, int pItem) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public final void onCancel(DialogInterface pDialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface pDialog) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(pId);
				break;
		}
		return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, pMenu);
		if (shareActionEnabled) {
			MenuItem item = pMenu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			pMenu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = pMenu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			pMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, pMenu, false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		boolean result;
		switch (pItem.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				String action = getAudioEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				String shareText = "";
				// Share text comes from the player's now-playing text unless it equals the
				// no_track string; a remote current item has its URI appended after a space.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item.uri;
					}
				}
				else if (playlist != null) {
					// An index of -1 means no current track, leaving the text empty for the
					// app-name fallback below.
					if (playlist.getCurrentIndex() != -1) {
						shareText = getTrackDisplayText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				result = true;
				// This entry always shows the no-current-track toast and marks the item handled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(pItem);
		}
		return result;
	}
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}
	@Override
	protected void onPrepareDialog(int pId, Dialog pDialog) {
		super.onPrepareDialog(pId, pDialog);
		TextView textView;
		if (pId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title falls back to the track_has_no_title text.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out;
							// an immediate scrollTo could be clamped to the old content height.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (pId == DIALOG_PROGRESS) {
			final AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				// Live items fetch stream metadata when hasNewHtml allows it and otherwise show
				// the item with an empty result; other items read tags from an asset file
				// descriptor or from the URI.
				if (pendingItem.type.isLive()) {
					if (hasNewHtml(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
							public final void onResult(AudioResult pResults) {
								if (pResults != null) {
									// The metadata's song title replaces the item's title before
									// it is shown.
									pendingItem.title = pResults.getSongTitle();
								}
								showTrackInfo(pendingItem, pResults);
							}
							public final void onError(String pHtml, int pCode) {
							}
							public final void onLoadCancelled() {
								infoLoadTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(DIALOG_PROGRESS);
										}
									});
								}
							}
						};
						infoLoadTask = new MetadataFetchTask(listener);
						infoLoadTask.execute(new String[]{pendingItem.uri});
					}
					else {
						showTrackInfo(pendingItem, AudioResult.empty());
					}
				}
				else {
					pendingTrackInfoItem = pendingItem;
					TrackInfoListener listener = new TrackInfoListener() {
						public final void onTrackInfo(AudioResult pInfo) {
							String nEol = System.getProperty("line.separator");
							// Null fields are replaced with "" so the length() calls below cannot
							// throw.
							if ((pInfo != null) && (pInfo != AudioResult.empty())) {
								if (pInfo.artist == null) {
									pInfo.artist = "";
								}
								if (pInfo.album == null) {
									pInfo.album = "";
								}
								if (pInfo.year == null) {
									pInfo.year = "";
								}
								if (pInfo.description == null) {
									pInfo.description = "";
								}
								if (pInfo.description == null) {
									pInfo.description = "";
								}
								// An item title with a different non-empty song title gives
								// "title, blank line, song title"; for example "Intro" and
								// "Opening Theme" give Intro, a blank line, then Opening Theme. A
								// matching title falls back to the item description; with no item
								// title the song title and metadata description are used.
								if (pendingItem.title != null) {
									if ((pInfo.getSongTitle() != null) && !pInfo.getSongTitle().equals(pendingItem.title)) {
										if (pInfo.getSongTitle().length() > 0) {
											trackInfoTitle = pendingItem.title + nEol + nEol + pInfo.getSongTitle();
										} else {
											trackInfoTitle = pendingItem.title;
										}
									} else {
										if (pendingItem.description == null) {
											pendingItem.description = "";
										}
										if (pendingItem.description.length() > 0) {
											trackInfoTitle = pendingItem.title + nEol + nEol + pendingItem.description;
										} else {
											trackInfoTitle = pendingItem.title;
										}
									}
								}
								else {
									if (pInfo.description.length() > 0) {
										trackInfoTitle = pInfo.getSongTitle() + nEol + nEol + pInfo.description;
									}
									else {
										trackInfoTitle = pInfo.getSongTitle();
									}
								}
								trackInfoArtist = pInfo.artist;
								trackInfoAlbum = pInfo.album;
								trackInfoYear = pInfo.year;
								trackInfoShoutcast = "";
								// The metadata description is preferred; when it is empty the
								// item's own description is shown.
								if (pInfo.description.length() > 0) {
									trackInfoDescription = pInfo.description;
								}
								else if (pInfo.description.length() > 0) {
									trackInfoDescription = pInfo.description;
								}
								else {
									trackInfoDescription = pendingItem.description;
								}
							}
							else {
								trackInfoTitle = pendingItem.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = pendingItem.description;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// dismissDialog throws when no dialog with that id was shown, for
							// example after the cancel path removed it; the catch keeps that from
							// ending the activity.
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										try {
											dismissDialog(DIALOG_PROGRESS);
											showDialog(DIALOG_TRACK_INFO);
										}
										catch (Exception bug) {
											bug.printStackTrace();
										}
									}
								});
							}
							// Clearing these stops saved state or a later prepare from restarting
							// the fetch.
							infoLoadTask = null;
							pendingTrackInfoItem = null;
						}
						public final void onLoadCancelled() {
							infoLoadTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					};
					// Asset paths are prefixed with the playlist folder when it is non-empty.
					// Example: folder "music" and uri "a.mp3" open "music/a.mp3". If openFd
					// throws, the fetch state is cleared, the progress dialog removed and an error
					// naming the track shown.
					if (pendingItem.isAsset()) {
						infoLoadTask = new AssetInfoTask(listener);
						try {
							String fileName = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							infoLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										showConfirmDialog(getString(R.string.error_audio_could_not_read_track_info, pendingItem.title), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface pDialog, int pItem) {
											}
										}, new DialogInterface.OnCancelListener(){
											public void onCancel(DialogInterface pDialog) {
											}
										});
									}
								});
							}
						}
					}
					else {
						infoLoadTask = new FileInfoTask(listener);
						infoLoadTask.execute(new String[]{pendingItem.uri});
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch, so a generic error dialog is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							showConfirmDialog(getString(R.string.error_audio_could_not_read_track_info, getString(R.string.this_file)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface pDialog, int pItem) {
								}
							}, new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface pDialog) {
								}
							});
						}
					});
				}
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		MenuItem item;
		item = pMenu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = pMenu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						subItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(pMenu);
	}
	@Override
	public void onRequestPermissionsResult(int pRequestCode,
										   String pPermissions[], int[] pGrantResults) {
		switch (pRequestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE: {
				if (pGrantResults.length > 0
						&& pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_STORAGE_NOTIFICATION: {
				if (pGrantResults.length > 0
						&& pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_STORAGE_ALARM: {
				if (pGrantResults.length > 0
						&& pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio269649_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle pSavedInstanceState) {
		super.onRestoreInstanceState(pSavedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is kept across a configuration change and cleared again in
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle pSavedInstanceState) {
		super.onSaveInstanceState(pSavedInstanceState);
		if (pendingTrackInfoItem != null) {
			pSavedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		pSavedInstanceState.putString("LastBad7Html", lastBadHtml);
		pSavedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				pSavedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		pSavedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		pSavedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		pSavedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		pSavedInstanceState.putString("TrackInfoYear", trackInfoYear);
		pSavedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		pSavedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		pSavedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		pSavedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		pSavedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		pSavedInstanceState.putString("StatusText", statusText);
	}
	private boolean canWriteSettings() {
		boolean result;
		// Below API 23 system settings need no runtime grant, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the phone type is not NONE; ringtone entries
		// are hidden and blocked when this is false.
		boolean result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}
	/**
	 * Before the menu exists, progressWhenReady records the request so onCreateOptionsMenu can
	 * show the spinner later.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	private String statusText;
	private void setTrackTitle(String pTitle) {
		// statusText is kept for instance state and for the Stopped and now-playing checks in
		// AudioServiceReceiver.
		statusText = pTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(pTitle);
		}
	}
	private void setTotalTime(String pText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(pText);
		}
	}
	private void setCurrentTime(String pText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(pText);
		}
	}
	/**
	 * Polls the player position every 1000 ms and reschedules only while it is playing, so polling
	 * ends by itself on pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * The seek bar is looked up afresh on each call. It is enabled only when the player holds this
	 * playlist; then duration, position, times and the play and pause buttons are refreshed and
	 * polling is started while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the player only when the title view is not cached;
					// onStop and playTrackAt clear the cache to force this.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// A user drag seeks the player only while it holds this playlist; the time
					// label follows the thumb in either case.
					public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
						if (pFromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(pProgress);
								}
								setCurrentTime(TimeFormatter.format(pProgress));
							}
						}
					}
					public void onStartTrackingTouch(SeekBar pSeekBar) {
					}
					public void onStopTrackingTouch(SeekBar pSeekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * True when the player's playlist matches this activity's by isSameAs; the playback state is
	 * not checked.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		return result;
	}
	/**
	 * A swatch of -1 takes the accent from the toolbar theme's primary text color; any other value
	 * is used directly. The tint is the theme's secondary text color derived from the accent. Main
	 * controls and times get the accent, shuffle and repeat the tint until their indicators are
	 * updated.
	 */
	private void applyToolbarTheme(int pSwatchColor) {
		if (pSwatchColor == -1) {
			int foregroundThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (foregroundThemeResId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, foregroundThemeResId));
			}
		}
		else {
			accentColor = pSwatchColor;
		}
		tintColor = accentColor;
		int defaultThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (defaultThemeResId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, defaultThemeResId), accentColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending; onStop
		// and playTrackAt manage it too.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.velvavo.lgusndapplroffln.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound without an action; cacheConnection selects the cache and
		// starts the sync pass.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio269649_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	/**
	 * The Intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setter just before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.SAVE",
				null,
				this,
				Audio269649_PlaylistManager.class);
		saveIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269649_playlist.json");
		Audio269649_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	@Override
	protected void onToolbarSwatchReady(int pColor, final int pSwatchColor) {
		// A color of -1 leaves the controls' background unchanged; the swatch color is applied
		// either way.
		if (pColor != -1) {
			toolbarColor = pColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(pSwatchColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * telephony when a ringtone is wanted. Each failure shows a toast; otherwise
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int pItemIndex, int pType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(pItemIndex)) {
					item = playlist.getItem(pItemIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if ((item.type.isLive())) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(pType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && (pType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", pType);
							startService(ringtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(pType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other value
	 * throws.
	 */
	private String getTypeLabel(int pType) {
		String result;
		switch (pType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + pType);
		}
		return result;
	}
	/**
	 * The item is read through the adapter, so nothing is played before refreshList has set one
	 * up. The player gets this playlist and a play intent for the index; the title cache is
	 * cleared so the next seek bar update takes the new title, and an unbound player is bound with
	 * the same intent.
	 */
	private void playTrackAt(int pIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(pIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(pIndex);
		}
		else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", pIndex);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269649_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked against the "material" key through the shared parentChecker.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public void onItemClick(int pIndex) {
		// Negative indexes are ignored.
		if (pIndex >= 0) {
			playTrackAt(pIndex);
			String action = getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu pMenu, int pIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(pIndex)) {
				AudioItem item = playlist.getItem(pIndex);
				if (item != null) {
					pMenu.setHeaderTitle(item.title);
					pMenu.add(MENU_TRACK_SCOPE_TRACK, pIndex, 0, R.string.audio_context_menu_track_info);
				}
				else {
					pMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony()) {
					pMenu.add(MENU_TRACK_SCOPE_RINGTONE, pIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					pMenu.add(MENU_TRACK_SCOPE_NOTIFICATION, pIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					pMenu.add(MENU_TRACK_SCOPE_ALARM, pIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					pMenu.add(MENU_TRACK_SCOPE_SHARE, pIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Broadcasts are ignored unless the player holds this playlist. State changes update the seek
	 * bar, buttons, blinker and title, then redraw the list; position, now-playing text and error
	 * broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String value = pIntent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					int intValue = pIntent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(value)) {
						// Stopped resets progress and time, shows play, stops blinking, and blanks
						// the title unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// Preparing shows the pause button and the player's now-playing text
						// before playback starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = pIntent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = pIntent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is blanked while the player is
					// stopped and the current title is not no_track, matching the Stopped handling
					// above.
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						trackTitle = getString(R.string.no_track);
					}
					else {
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
					setTrackTitle(trackTitle);
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					String errorMessage = pIntent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's, keeping the stored modes,
	 * and reconcile it with the player. LOADED also saves and refreshes the seek bar and blinker;
	 * EXPANDED hides the spinner. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the player has no playlist
				// or holds one equal to the old one.
				boolean syncPlayer = ((audioService != null) && (
						(audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)
				));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio269649_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The labelled block hands the new playlist to the player. A different player
					// playlist breaks out and keeps it; an equal one has its current track found
					// in the new list and its playback state carried over; a player with no
					// playlist receives the new one directly.
					syncService : {
						if ((audioService != null) && (newPlaylist != null)) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.prepare();
								if (servicePlaylist.isSameInstance(playlist)) {
								}
								else if (servicePlaylist.isSameAs(newPlaylist)) {
									int currentIndex = servicePlaylist.getCurrentIndex();
									// The search runs when the player's index is -1 or points at
									// another item than the player's current one. Example: index 3
									// but the current item sits at 5 in the new list gives 5,
									// first by item and then by URI.
									if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											currentIndex = newPlaylist.indexOf(currentItem);
											if (currentIndex == -1) {
												currentIndex = newPlaylist.indexOfUri(currentItem.uri);
											}
										}
										else {
											currentIndex = -1;
										}
									}
									if (newPlaylist.isValidIndex(currentIndex)) {
										newPlaylist.setCurrentIndex(currentIndex);
									}
								}
								else {
									break syncService;
								}
								newPlaylist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(newPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// When syncPlayer was true the new playlist is handed to the player even if
					// the labelled block broke out.
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) &&
							isPlaylistPlaying() &&
							(audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = ((audioService != null) && (
						(audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)
				));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio269649_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncService : {
						if ((audioService != null) && (newPlaylist != null)) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.prepare();
								if (servicePlaylist.isSameInstance(playlist)) {
								}
								else if (servicePlaylist.isSameAs(newPlaylist)) {
									int currentIndex = servicePlaylist.getCurrentIndex();
									if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											currentIndex = newPlaylist.indexOf(currentItem);
											if (currentIndex == -1) {
												currentIndex = newPlaylist.indexOfUri(currentItem.uri);
											}
										}
										else {
											currentIndex = -1;
										}
									}
									if (newPlaylist.isValidIndex(currentIndex)) {
										newPlaylist.setCurrentIndex(currentIndex);
									}
								}
								else {
									break syncService;
								}
								newPlaylist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(newPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has handling, which hides the spinner; other statuses are
				// ignored.
				String statusName = pIntent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Stores the first fully visible row, with NO_POSITION becoming 0, plus the playback state and
	 * current index in this activity's own preferences; refreshList reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Seeds the manager with an empty playlist carrying the id, modes and class name, then passes
	 * the track array ids; the manager expands them, saves the result and answers with
	 * PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269649.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio269649_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269649/playlist_752433_544913_269649";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio269649_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269649_track_files);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269649_track_titles);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269649_track_descriptions);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269649_track_types);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269649_playlist.json");
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}
	/**
	 * The adapter is created once and afterwards given the new playlist, then the list scrolls to
	 * the saved row. A pending refresh starts track 0 when the player is stopped, or paused on a
	 * different playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269649));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				int listPosition = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPosition);
				}
			}
			if (refreshPending) {
				if (playlist != null && audioService != null) {
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
		}
	}
	/**
	 * The stored preference is the source of truth, defaulting to SEQUENTIAL; the fallbacks below
	 * only run when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				}
				else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}
	/**
	 * Same pattern as getShuffleMode, stored under REPEAT_MODE and defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				}
				else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}
}
