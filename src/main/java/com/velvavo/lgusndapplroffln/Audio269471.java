/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks download state per track. The playlist is either built at once from four resource arrays
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio269471_PlaylistManager service, whose replies arrive as broadcasts in
 * PlaylistManagerReceiver. The activity keeps its own Playlist, and controls act on the service
 * only while isPlayingPlaylist finds the service holding a playlist that isSameAs it. Services are
 * bound and receivers registered in onStart and released in onStop, and shuffle and repeat modes
 * persist in one shared preferences file. Track info runs from a context menu through progress
 * dialog 3, a background fetch task and its listener, into info dialog 2.
 */
package com.velvavo.lgusndapplroffln;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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

import com.velvavo.lgusndapplroffln.AudioService.PlaybackState;
import com.velvavo.lgusndapplroffln.CacheItem.CacheState;
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistExpander;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistSource;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the item and context-menu
 * listener of the PlaylistAdapter, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio269471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Keys into the "AudioActivity" preferences file; values are enum constant names read back
	 * with valueOf, so anything stored here must be an exact ShuffleMode or RepeatMode name or the
	 * read throws.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Activity data
	 */
	protected RecyclerView playlistRecycler;
	/**
	 * Owned by the activity; refreshPlaylistView scrolls it to the saved row and savePlaybackState
	 * reads the first fully visible row back from it.
	 */
	protected LinearLayoutManager playlistLayoutManager;
	private static boolean sRetainedFlag = true;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next refreshPlaylistView or audio-service connection that has a playlist
	 * starts track 0 and then clears it; onCreate starts it at false.
	 */
	private boolean refreshPending;
	/**
	 * True when the resource tracks need expansion through the playlist manager; it gates the load
	 * in onCreate, the reload in onRestart and the save in onStop, and survives recreation under
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved as "StatusText" and compared with the no_track placeholder by the service receiver.
	 */
	private String statusText;

	/**
	 * Found in onCreateOptionsMenu only while needRefreshAction is set, and null otherwise; the
	 * spinner methods expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred start flag: startRefreshSpinner sets it when the menu item does not exist yet, and
	 * onCreateOptionsMenu replays the start once the item is found.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Decides whether the refresh menu item is kept or removed; set in onCreate for expandable
	 * playlists and restored from "NeedRefreshAction".
	 */
	private boolean needRefreshAction;

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

	/**
	 * The service binding
	 */
	private AudioService audioService;

	/**
	 * The playlist and cache data
	 */
	private Playlist playlist;

	/**
	 * Cached lazily by their setters; trackTitleView is reset to null in playTrackAt and onStop,
	 * and updateSeekBar treats a null trackTitleView as the cue to fetch the now-playing text from
	 * the service again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * updatePlayControls keeps exactly one of these two visible at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * The track info state
	 */
	private View trackInfoView;
	/**
	 * Track info dialog state: the flag says dialog 2 is open, and together with the strings and
	 * scroll offset it is written in onSaveInstanceState and read in onCreate so the dialog's
	 * content survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The fetch task currently filling the track info fields; it is cancelled when progress dialog
	 * 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; set before showDialog(3) so onPrepareDialog can read
	 * it, and saved under "GettingTrackInfo" while a fetch is pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Written by ItemResultListener.onError and compared in isNewBadHtml; volatile, so a write
	 * made on any thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	// --- Now-Playing-Text aus AudioItem ---
	private String getNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" with only the non-empty parts, falls back to the
		// bare uri when the title is empty, and formats the result through the listening_to
		// string; the format is applied even when the text stays empty.
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				text = item.title;
				// The parenthesis appears only when one of the three parts is present, and the
				// first present part has no leading comma; for example title "Song", empty artist,
				// album "Live" and year "1999" give "Song (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + year;
					} else if (hasAlbum) {
						text += album;
						if (hasYear) text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// For remote items the uri follows the title after a space, so shared text carries
				// the stream address as well.
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	// --- Storage-Permission anfordern ---
	private void requestStoragePermission(int requestCode, int position) {
		// The request code and row are parked in fields because the dialog callbacks and
		// onRequestPermissionsResult run later and must find them; every exit path either consumes
		// or resets them to -1.
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's positive button asks the system for the permission; its
			// negative button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio269471.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// Without a rationale the system prompt is shown directly, and the answer arrives
				// in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: request codes 1, 2 and 3 map to ringtone, notification and
			// alarm, the same mapping onRequestPermissionsResult uses, and the sound is set at
			// once.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared so a later onActivityResult for code 50 finds nothing pending to replay.
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	// --- Playlist laden ---
	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager service to load the saved JSON file, passing maxAge as the
		// MAX_AGE_MILLISECS extra; the answer comes back as PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.LOAD", null, this, Audio269471_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269471_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// --- Track-Info anzeigen ---
	private void applyTrackInfo(AudioItem item, AudioResult metadata) {
		// Compares by reference with what AudioResult.empty() returns, so only a non-null result
		// other than that object fills the live-stream fields.
		if (metadata != null && metadata != AudioResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The live song title goes below the item title after a blank line, for example
				// "Station" + two separators + "Current Song".
				trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder shoutcast = new StringBuilder();
			// A non-zero status is shown as online, zero as offline; the remaining lines list
			// listeners, peak, maximum and bitrate, one per line.
			shoutcast.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = shoutcast.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Live metadata has no artist, album or year, so these are blanked, which makes
		// onPrepareDialog hide those three sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to mainHandler, which
	 * was created with the activity and runs work on that thread's looper.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Progress dialog 3 is removed rather than dismissed, so the next track info
					// request builds a fresh one through onCreateDialog.
					removeDialog(3);
					applyTrackInfo(item, metadata);
					// Reset so onPrepareDialog opens the description at its top instead of at the
					// offset of an earlier item.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// --- Shuffle-Indikator aktualisieren ---
	private void updateShuffleIndicator(ShuffleMode mode) {
		// SHUFFLE tints the icon with primaryColor and keeps its drawable; SEQUENTIAL and any
		// other value reset the shuffle drawable and use the dimmer secondaryColor.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	// --- Shuffle-Modus setzen ---
	private void setShuffleMode(ShuffleMode mode, String message) {
		// The activity's playlist is reshuffled first so the check below can compare the service's
		// order against the new one.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when its order differs from the
			// activity's, or when the activity has no playlist; if both fields refer to one shared
			// instance, that instance is shuffled once, not twice.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getShuffleMode, which reads this key, already sees the
		// new mode on the next call.
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and get no toast; the indicator button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// --- Repeat-Indikator aktualisieren ---
	private void updateRepeatIndicator(RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one icon, ONE_TRACK and ALL_TRACKS are tinted with
		// primaryColor, and OFF or any other value uses the plain repeat icon in secondaryColor.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	// --- Repeat-Modus setzen ---
	private void setRepeatMode(RepeatMode mode, String message) {
		// Unlike setShuffleMode, the service is told through its own setter and its playlist
		// object is not touched here; the activity's playlist field is updated separately.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Persisted in the same preferences file as the shuffle mode; getRepeatMode reads this key
		// back first.
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// --- Bestattigungsdialog anzeigen ---
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so the listener tells them apart by checking
		// which against BUTTON_POSITIVE; dismissing by back or outside touch goes to
		// cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	// --- Play/Pause buttons aktualisieren ---
	private void updatePlayControls(boolean playing) {
		// The pause button is shown only when the caller reports playback and the service's
		// playlist matches this one; any other case shows play, so another screen's playback never
		// shows pause here.
		boolean play = false;
		if (playing && isPlayingPlaylist()) {
			play = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// --- Cache-Status prürfen ---
	private static boolean isTrackCached(Audio269471 activity, String key) {
		// Static with an explicit activity so CacheUpdateTask can call it from its background
		// method; it is true only when the cache service is bound, the key is non-empty and a file
		// exists at the service's path for it.
		boolean result = false;
		if (activity.audioCacheService != null && key != null && key.length() > 0) {
			File cacheFile = new File(activity.audioCacheService.getPath(key));
			result = cacheFile.exists();
		}
		return result;
	}

	// --- Neuen Bad-HTML prüfen ---
	private boolean isNewBadHtml(String html) {
		// True for any non-null argument when lastBadHtml is null; onPrepareDialog passes a live
		// item's uri and fetches metadata only when this returns true.
		return html != null && !html.equals(lastBadHtml);
	}

	// --- Schreibberechtigung anfordern ---
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Stores the pending request like requestStoragePermission, then asks the user to confirm
		// before leaving for the system settings screen.
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page for modifying system settings with this package
						// selected; the result returns to onActivityResult under request code 50,
						// which continues to the storage permission step.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	// --- Playlist mit dem Service abgleichen ---
	private void mergePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while trying to keep the service's current track
		// selected in it, and copies the service's playback state onto it.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very instance nothing needs remapping; when
				// it holds a different list that is not isSameAs the new one, the method returns
				// and the service keeps its own playlist.
				if (!audioPlaylist.isSameInstance(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is kept while it still points at the service's
					// current item; otherwise the current item is looked up in newPlaylist, first
					// by item and then by uri, for example found at row 6, and the result is
					// applied only when isValidIndex accepts it.
					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached both when the service had no playlist and after remapping; startIndex is
			// reset here as in every other hand-over to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// --- Toast-Nachricht anzeigen ---
	private void showToast(String message) {
		// One Toast is created lazily and reused, its text replaced on each call; empty or null
		// messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// --- Hauptfarbe anwenden ---
	private void applyPrimaryColor(int color) {
		// A color of -1 means use the toolbar theme's primary text color; if the theme attribute
		// is missing, primaryColor keeps its previous value, initially COLOR_DEFAULT.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor falls back to the primary color and is derived from the toolbar theme
		// only when that theme resolves.
		secondaryColor = primaryColor;
		int secTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secTheme), primaryColor);
		}
		// Transport buttons, title and times take the primary color, while the shuffle and repeat
		// indicators take the secondary one until their update methods retint an active mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView timeCur = (TextView) findViewById(R.id.time_current);
		if (timeCur != null) {
			timeCur.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTot = (TextView) findViewById(R.id.time_total);
		if (timeTot != null) {
			timeTot.setTextColor(primaryColor);
		}
	}

	// --- Als Sound setzen (Ringtone/Notification/Alarm) ---
	private void setAsSound(int trackIndex, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
		// the user is told the sound cannot be set and nothing else happens.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams are refused, and a ringtone (type 1,
					// RingtoneManager.TYPE_RINGTONE) is refused on devices without telephony;
					// other sounds go to SetRingtoneService with the item, the playlist's folder
					// and the type.
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	// --- Zeit total setzen ---
	private void setTimeTotal(String text) {
		// The view is looked up only while the cached field is null, so onStop dropping its other
		// views causes no stale reference here.
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	// --- Track abspielen ---
	private void playTrackAt(int index) {
		// The activity's playlist index is moved even if no service is bound, so the list
		// highlights the row; the item itself comes from the adapter, so the recycler must already
		// have one for playback to start.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			// The service receives the activity's playlist before the play intent so the
			// TRACK_INDEX extra refers to rows of this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar fetch the now-playing text from
			// the service again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent and the seek bar
			// is updated later from onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceBinding, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// --- Zeit current setzen ---
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// --- Event-Name liefern ---
	private static String getEventName() {
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// --- Soundtyp-Name liefern ---
	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, so setAsSound's error toasts need a valid type too.
		String name = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	// --- Track-Title setzen ---
	private void setTrackTitle(String title) {
		// statusText is set before the view check so the text survives even when the layout has no
		// title view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// --- Playlist ausfahren via PlaylistManager ---
	private void expandPlaylist() {
		// Builds an empty playlist shell with the same id as the one built in onCreate plus the
		// current modes and class name, publishes it as the manager's current playlist, and asks
		// the manager to expand it from the four resource arrays and save it afterwards.
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269471_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio269471/playlist_752433_544913_269471";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expanded = expander.build();
		Audio269471_PlaylistManager.setCurrentPlaylist(expanded);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269471_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269471_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269471_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269471_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269471_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays on until PLAYLIST_EXPANDED, or an ERROR broadcast with status
		// ERROR_EXPANDING, reaches PlaylistManagerReceiver.
		startRefreshSpinner();
	}

	// --- Playlist-Ansicht aktualisieren ---
	private void refreshPlaylistView() {
		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls only swap the playlist into the existing adapter.
		if (playlistRecycler != null) {
			if (playlistRecycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269471);
				playlistRecycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the row saved as "listIndex" by savePlaybackState in the
				// activity-private preferences, defaulting to the top row.
				int savedPos = prefs.getInt("listIndex", 0);
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(savedPos);
				}
			}
			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different list; refreshPending is cleared only when the playlist and service are
			// both present.
			if (refreshPending && playlist != null && audioService != null) {
				boolean inSync = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	// --- Repeat-Modus aus Prefs/Playlist holen ---
	private RepeatMode getRepeatMode() {
		// Reads the stored name with OFF as default; valueOf either returns a constant or throws,
		// so the fallback to the playlist, the service and then OFF runs only when
		// getSharedPreferences returns null.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String saved = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	// --- Shuffle-Modus aus Prefs/Playlist holen ---
	private ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode: the stored name with SEQUENTIAL as default, and the
		// playlist, service and SEQUENTIAL fallbacks only when no preferences object is returned.
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String saved = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// --- Wiedergabestatus speichern ---
	private void savePlaybackState() {
		// Nothing is saved when the layout manager is missing; otherwise the first fully visible
		// row, replaced by 0 when none is fully visible, is stored together with the playlist's
		// state name and current index.
		if (playlistLayoutManager != null) {
			int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Written to getPreferences, the activity's own file, which is separate from
					// the "AudioActivity" file that holds shuffle and repeat modes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the activity's playlist is missing, so a true result also
	 * proves audioService is non-null for callers.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	// --- Prüft Schreibberechtigung ---
	private boolean canWriteSettings() {
		// From API level 23 modifying system settings needs the user's explicit grant; on older
		// versions it is granted at install, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// --- Blinken der Zeitanzeige stoppen ---
	private void stopBlink() {
		// Makes the time visible again after stopping, so it is not left hidden halfway through a
		// blink; skipped while the time view is not cached.
		if (BlinkTask != null && timeCurrentView != null) {
			BlinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// --- Blinken der Zeitanzeige starten ---
	private void startBlink() {
		if (BlinkTask != null) {
			BlinkTask.start();
		}
	}

	// --- Phone-Capability prürfen ---
	private boolean isPhoneCapable() {
		// Only a TelephonyManager reporting PHONE_TYPE_NONE counts as not phone-capable; a missing
		// TelephonyManager counts as capable.
		boolean capable = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			capable = false;
		}
		return capable;
	}

	// --- Refresh-Spinner starten ---
	private void startRefreshSpinner() {
		// With the menu item present the action view is expanded at once and the deferred flag
		// cleared; without it the flag is set so onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		} else {
			refreshSpinnerActive = true;
		}
	}

	// --- Refresh-Spinner stoppen ---
	private void stopRefreshSpinner() {
		// Always clears the deferred flag, so a spinner that never started does not start when the
		// menu is created later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	// --- Seek-UI zurwersetzen ---
	private void resetSeekUi() {
		// Sets progress 0 and "0:00" but leaves the total time, max and listener in place.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	// --- SeekBar aktualisieren ---
	private void updateSeekBar() {
		// The seek bar is looked up anew on every call; it is enabled only while the service plays
		// this activity's playlist, and disabled otherwise.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				int position = 0;
				// With a track loaded, max is the duration and a position of -1 is shown as 0 and
				// "0:00"; for example position 65000 and duration 200000 give progress 65000 out
				// of 200000.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					// Polling by seekUpdater starts only while the service is playing; a paused
					// service leaves the bar at its last position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(position);
				}
				// A new listener replaces the old one on each call; only drags by the user seek
				// the service, and only while it still plays this playlist, while the time text
				// follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}

	}

	// --- Playlist persistieren ---
	private void persistPlaylist() {
		// The playlist is published through a static setter on the manager before the SAVE intent,
		// so the service reads it from there; the PLAYLIST_SAVED reply is ignored by the receiver.
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.action.SAVE", null, this, Audio269471_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269471_playlist.json");
		Audio269471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// --- Listening app label ---
	int appLabelRes = -1;

	// --- Permission-Handling State ---
	private int pendingPermissionRequest = -1;
	/**
	 * Both are -1 when no ringtone, notification or alarm request is in progress, and hold the
	 * request code and playlist row while a dialog, the system permission prompt or the
	 * write-settings screen is open.
	 */
	private int pendingPermissionPosition = -1;

	// --- Color scheme ---
	private static final int COLOR_DEFAULT = -536870913;
	/**
	 * Both colors hold COLOR_DEFAULT until applyPrimaryColor assigns them from the theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = COLOR_DEFAULT;
	private int secondaryColor = COLOR_DEFAULT;

	// --- Audio-Service Referenzen ---
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued, so onStart does not bind a second time while a connection is
	 * pending; onStop resets it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	// --- Feature-Flags ---
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on the matching group.
	 */
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private CacheSession cacheClient;

	// --- Toast ---
	private Toast toast = null;

	// --- Receiver und Tasks ---
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheStatusTask;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType podcastPreferenceMode = PlayerType.STREAM;

	// --- Sichtbarkeit der Zeitanzeige beim Blinken ---
	private boolean blinkVisible = false;

	// --- Toolbar swatch color ---
	private int toolbarSwatchColor;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Holds the display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	// --- Audio-Service-Verbindung ---
	private ServiceConnection audioServiceBinding = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object comes from the binder's serviceRef; the seek bar is updated
			// first, and a paused service starts the time blink.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist receives the activity's playlist without
				// auto-play, so connecting does not start playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					// For matching lists the activity adopts the service's instance, so both share
					// one object and later isSameInstance checks in mergePlaylist succeed; the
					// adapter is repointed to that instance.
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	// --- Shuffle- und Repeat-Indikatoren aktualisieren ---
	private void updateIndicators() {
		// Both indicators are read from the stored preferences, not from the playlist or service.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// --- Cache-Service Referenzen ---
	private AudioCacheService audioCacheService;
	/**
	 * On connection this stores the cache service, selects the "Audio269471_cache.dat" cache and
	 * starts a CacheUpdateTask; onStop cancels that task and unbinds.
	 */
	private ServiceConnection ServiceBinding = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			AudioCacheService audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio269471.this.audioCacheService = audioCacheService;
			cacheServiceBound = true;
			Audio269471.this.audioCacheService.selectCache("Audio269471_cache.dat");
			// The cache records of the playlist's items are brought in line with the selected cache
			cacheStatusTask = new CacheUpdateTask();
			cacheStatusTask.activity = Audio269471.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Disconnection clears only the bound flag and cacheClient.
			cacheServiceBound = false;
			cacheClient = null;
		}

	};

	// --- Cache-Service bound flag ---
	private boolean cacheServiceBound;

	// --- Blinken der Zeitanzeige ---
	private BlinkTimer BlinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time when blinkVisible is set and hides it otherwise, then flips
			// the flag: starting from false, the first tick hides the time and the next shows it.
			boolean nextVisible = false;
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				if (!blinkVisible) {
					nextVisible = true;
				}
				blinkVisible = nextVisible;
			}
		}
	});
	/**
	 * Polls the service once a second and stops rescheduling itself as soon as the service is not
	 * playing; updateSeekBar restarts it, and a position of -1 sets progress -1 with "0:00".
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setTimeCurrent("0:00");
				}
				if (!audioService.isPlaying()) {
					return;
				}
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id carries the action and the item id carries the row, which
		// onContextItemSelected reads back; group 6 is track info, 1 to 3 are ringtone,
		// notification and alarm, and 4 is share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on phone-capable devices, matching the refusal in
			// setAsSound.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onPause() {
		// Saving here keeps scroll position, state and current track before the activity can be
		// stopped or killed.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Handle clicks on the music controls.
	 */
	@Override
	public void onClick(View v) {
		// Play hands the activity's playlist to the service and starts at its current index, or 0
		// without a playlist; pause and stop only forward an intent to a present service.
		Intent intent = null;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it moves tracks itself; otherwise only the
				// activity's list cursor moves and the rows redraw, without playback. The
				// isPlayingPlaylist result also proves audioService is non-null here.
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between the two shuffle modes, reading the current one from preferences.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 is passed to super; any recognised group returns true even when its guard
		// lets nothing happen, and an unknown group returns super's answer.
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						// Modifying system settings is checked first; only once it is allowed is
						// the storage permission requested, otherwise the flow continues through
						// onActivityResult with code 50.
						if (canWriteSettings()) {
							requestStoragePermission(RingtoneManager.TYPE_RINGTONE, index);
							break;
						}
						requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, index);
						break;
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(RingtoneManager.TYPE_NOTIFICATION, index);
							break;
						}
						requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, index);
						break;
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							// 3 is the request code that requestStoragePermission and
							// onRequestPermissionsResult both map to RingtoneManager.TYPE_ALARM.
							requestStoragePermission(3, index);
							break;
						}
						requestWriteSettingsPermission(3, index);
						break;
					}
					break;
				case 4:
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(index);
							if (selected != null) {
								String shareText = getNowPlayingText(selected);
								// An empty share text falls back to "listening to" plus the app's
								// name, resolved from appLabelRes.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							break;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(index);
						if (contextItem != null) {
							contextItem.type.isLive();
							// pendingTrackInfoItem must be set before showDialog(3), because
							// onPrepareDialog reads it during that call to start the fetch.
							pendingTrackInfoItem = contextItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem dlItem = playlist.getItem(index);
						// Downloading is offered only for downloadable, non-live items; with the
						// cache service bound it is called directly, otherwise a DOWNLOAD intent
						// is sent with AUTOPLAY true, matching the third argument of the direct
						// call.
						if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(dlItem.uri, false, true);
							} else {
								intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", dlItem.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem proxyItem = playlist.getItem(index);
						// Same as group 11 but with AUTOPLAY false in both the direct call and the
						// intent.
						if (proxyItem != null && proxyItem.isDownloadable() && !proxyItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(proxyItem.uri, false, false);
							} else {
								intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", proxyItem.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (playlist != null && audioCacheService != null) {
						AudioItem clearItem = playlist.getItem(index);
						if (clearItem != null) {
							audioCacheService.cancelDownload(clearItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause, and stop in group 17, act only when the row is the current track of
					// the playlist the service is playing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						// Rewind: for the current track the service seeks to 0 and the cached
						// progress is reset; for any other row only the cached progress is reset,
						// which needs the cache service. The list redraws only when something
						// changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem context3Item = playlist.getItem(index);
						if (context3Item != null) {
							if (audioCacheService != null) {
								// Deletion goes to the bound cache service or, when none is bound,
								// to a DELETE intent for the same uri.
								audioCacheService.deleteCachedFile(context3Item.uri);
							} else {
								intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", context3Item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Local flags capture the restored dialog state so the playlist load below can ask for
		// maxAge 0 while track info is open or being fetched.
		boolean savedShowingTrackInfo = false;
		boolean gettingTrackInfo = false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio269471_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout instead of taking
			// a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// Used without a null check by this method and by later playlist code, so the layout must
		// contain R.id.recycler.
		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}
		if (savedInstanceState != null) {
			// The restored flag goes into both the field and the local used for the load decision
			// below.
			savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A pending item marks a fetch in progress; without one, an open dialog counts as
			// getting track info too.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			} else {
				gettingTrackInfo = savedShowingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so onCreateOptionsMenu restarts the refresh spinner for an expansion still
			// under way.
			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// While the manager is not loading, expandable lists load their saved JSON with the
		// refresh action enabled, and other lists are built at once from the four resource arrays
		// and shown.
		if (!Audio269471_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269471_track_types, R.array.Audio269471_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				} else {
					// 1440 * 60 * 1000 = 86,400,000 milliseconds, that is 24 hours, used when no
					// track info dialog is involved.
					maxAge = 1440 * 60 * 1000;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269471/playlist_752433_544913_269471";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio269471_track_files, R.array.Audio269471_track_titles, R.array.Audio269471_track_descriptions, R.array.Audio269471_track_types);
				withTracks.source = PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				playlist = withTracks.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, so the activity waits for its broadcast; flags are
			// computed only on a fresh start, since a recreation has restored them, and the
			// spinner restarts if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio269471_track_types, R.array.Audio269471_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio269471_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyPrimaryColor to take the color from the toolbar theme; onToolbarSwatchReady
		// may call it again with a swatch text color.
		applyPrimaryColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each id is created here once until removeDialog, and onPrepareDialog
		// runs before every show, so the content is filled there, not here.
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch, drops the pending item
						// and removes dialog 3; all of this happens only while a task is recorded.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is shown as an action with its icon when shareMenuVisible is set, otherwise
		// removed; refresh is kept only for expandable playlists.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Stops the blink timer, cancels any running track info fetch and drops the service
		// reference.
		super.onDestroy();
		BlinkTask.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handle options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves scroll and playback state before asking the manager to expand again; the
		// shuffle items change the mode but leave handled false, so super is also consulted for
		// them.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				// The repeat items act only when a playlist exists; otherwise super handles them.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				Intent intent = null;
				String nowPlaying = "";
				// When the service has a track its now-playing text is shared, skipping the
				// no_track placeholder and adding the uri for remote items; otherwise the activity
				// playlist's current item is formatted by getNowPlayingText.
				boolean servicePlayingPlaylist = audioService != null ? audioService.hasTrack() : false;
				if (servicePlayingPlaylist) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += (" ");
						}
						nowPlaying += (nowPlayingItem.uri);
					}
				} else {
					boolean playlistPlaying = playlist != null && playlist.getCurrentIndex() != -1;
					if (playlistPlaying) {
						AudioItem nowPlayingItem = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText(nowPlayingItem);
					}
				}
				// Both paths can end empty, for example with no service track and no current
				// index, and then the app name is shared instead.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that later fills
		// them.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// A missing or empty title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each show heading, divider line
				// and text only when their value is non-empty, and hide all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the pending layout pass; before
							// layout the content has no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live items fetch stream metadata unless isNewBadHtml rejects the uri, in which case
			// the dialog shows with an empty result; other items read tags from an asset or a
			// file.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						ItemResultListener listener = new ItemResultListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackLoadListener listener = new TrackLoadListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset path, for example
							// folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
							// folder leaves the uri as is.
							if (!(folder == null || "".equals(folder))) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// TrackInfoErrorTask is posted instead of a result.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorTask(this));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (mainHandler != null) {
				// Without a pending item the progress dialog is swapped for the info dialog
				// showing whatever the trackInfo fields already hold.
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so the checked sub-menu entries always follow the modes
		// stored in preferences.
		int menuItemId = -1;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked; codes 1, 2 and 3 become ringtone, notification
		// and alarm, and other codes go to super.
		boolean granted = false;
		int settingType = -1;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
					settingType = RingtoneManager.TYPE_RINGTONE;
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
					settingType = RingtoneManager.TYPE_NOTIFICATION;
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
					settingType = RingtoneManager.TYPE_ALARM;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		if (granted) {
			// The row comes from pendingPermissionPosition, stored when the request was made.
			setAsSound(pendingPermissionPosition, settingType);
		}
		// Pending state is cleared on every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists react: an EXPANDED status from the manager triggers another
		// expansion, a SAVED status a reload with the 24-hour maximum age, and any other status
		// nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio269471_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(1440 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match those read in onCreate; the scroll offset is read from the live
		// view only while the info dialog is open, otherwise the stored field is kept.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the audio service once per start, guarded by serviceBindRequested, binds the cache
		// service when not bound, registers each of the three receivers once, then refreshes the
		// seek bar.
		super.onStart();
		podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceBinding, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), ServiceBinding, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			// Every category on an incoming intent must appear in the filter, so adding DEFAULT
			// lets broadcasts carrying that category still match.
			filter.addCategory("android.intent.category.DEFAULT");
			AudioServiceReceiver receiver = new AudioServiceReceiver();
			audioServiceReceiver = receiver;
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			setRingtoneReceiver = receiver;
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistManagerReceiver = receiver;
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// task, unbinds both services, unregisters the receivers and stops the spinner; resetting
		// serviceBindRequested lets the next onStart bind again.
		super.onStop();
		if (playlistExpandable && !Audio269471_PlaylistManager.isSaving(this)) {
			persistPlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceBinding);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(ServiceBinding);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later lookups find the current views.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void setContentView() {
		// Hook called by the base activity to supply the layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentHelper.isReachable(this, "material");
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269471_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls' background unchanged; the text color is passed on
		// either way, and -1 there makes applyPrimaryColor use the theme.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyPrimaryColor(textColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen: if the setting is now allowed and a request is
		// pending, the flow continues to the storage permission step; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Applies the manager's loaded or expanded playlist to the activity and, when appropriate, to
	 * the service; the rest of its branches only expand again or stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the activity's playlist is replaced: true when the service
				// exists and either has no playlist or holds one that isSameAs the old activity
				// playlist, false when there is no service.
				boolean serviceReady = audioService != null;
				if (serviceReady) {
					Playlist activeService = audioService.getPlaylist();
					if (activeService != null && !activeService.isSameAs(playlist)) {
						serviceReady = false;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio269471_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					// The manager's playlist becomes the activity's, takes the stored repeat and
					// shuffle modes, is merged into the service, shown, and saved back to JSON.
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();
					persistPlaylist();
					// A service that was following the old activity playlist is switched to the
					// new one even if mergePlaylist returned early.
					if (serviceReady) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without saving or a seek bar update, and
				// the spinner stops whether or not a playlist came back.
				boolean serviceReady = audioService != null;
				if (serviceReady) {
					Playlist activeService = audioService.getPlaylist();
					if (activeService != null && !activeService.isSameAs(playlist)) {
						serviceReady = false;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio269471_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (serviceReady) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velvavo.lgusndapplroffln.Audio269471.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws for a status name that PlaylistStatus does not have; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	/**
	 * Brings the cache service's records for each playlist item in line with the files on disk and
	 * with the service's playback, in the background, and returns whether any record changed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Set by the cache service connection right before execute; the background method reads
		 * the activity's playlist and services through it.
		 */
		Audio269471 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			boolean cacheUpdated = true;
			if (activity.playlist == null || activity.audioCacheService == null) {
				cacheUpdated = false;
			} else {
				boolean cacheLimitEnforced = CacheSettings.isCacheEnabled();
				boolean autoCacheSongs = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean cacheMatchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is not on this playlist, AudioItem.empty() stands in for
					// its current item in the matches checks below.
					AudioItem nowPlayingItem = cacheMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					cacheUpdated = false;
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlaying = item.matches(nowPlayingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded keeps the mark only when
								// CacheSettings.isCacheEnabled() is true and its file exists; for
								// example a deleted file clears the mark and counts as a change.
								if (cacheItem.downloaded) {
									if (cacheLimitEnforced && isTrackCached(activity, uri)) {
									} else {
										activity.audioCacheService.setDownloaded(uri, false);
										cacheUpdated = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued records are downloaded when auto-download is enabled,
								// except for non-downloadable or live items.
								if (autoCacheSongs && state == CacheState.QUEUED) {
									if (!item.isDownloadable() || item.type.isLive()) {
									} else {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (cacheMatchesPlaylist && isNowPlaying) {
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}
							// The current item's status is set from the service's real state,
							// STREAMING, PLAYING or PAUSED, whether or not hasItem found a record
							// for it.
							if (cacheMatchesPlaylist && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										cacheUpdated = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										cacheUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded marks are checked.
					int trackCount = activity.playlist.size();
					cacheUpdated = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheLimitEnforced && isTrackCached(activity, uri)) {
									} else {
										activity.audioCacheService.setDownloaded(uri, false);
										cacheUpdated = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(cacheUpdated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheUpdated = ((Boolean)result).booleanValue();
			// The list redraws only when the task was not cancelled, a record changed and the
			// recycler still exists.
			if (!(isCancelled() || !cacheUpdated || activity.playlistRecycler == null)) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Updates the control bar from the audio service's broadcasts, ignoring every broadcast while
	 * the service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingPlaylist = isPlayingPlaylist();
			if (playingPlaylist) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
						case Playing:
							// Playing refreshes the seek bar, which restarts polling; Preparing
							// shows the new title with zero progress; Stopped resets the bar and
							// clears a real title; Paused shows play and blinks the time.
							updateSeekBar();
							updatePlayControls(true);
							stopBlink();
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayControls(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						case Stopped:
							resetSeekUi();
							updatePlayControls(false);
							stopBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updatePlayControls(false);
							startBlink();
							break;
						default:
							break;
					}
					// Rows redraw after each state change so the current row shows its new state.
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder; a stopped service clears a
					// real title instead, for example statusText "Song" gives an empty title,
					// while the placeholder is replaced by the new text.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (message != null) {
						// Error messages replace the title; a null message leaves it unchanged.
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Static with an explicit activity reference; passes MetadataFetchTask results to
	 * showTrackInfo with the item it was created for.
	 */
	static final class ItemResultListener implements MetadataFetchTask.ResultListener {
		private final Audio269471 outer;
		private final AudioItem item;
		
		ItemResultListener(final Audio269471 outer, final AudioItem item) {
			this.outer=outer;
			this.item=item;
		}
		
		@Override
		public final void onResult(final AudioResult result) {
			outer.showTrackInfo(item,result);
		}

		@Override
		public final void onError(final String html, final int code) {
			// Only the -1 and -3 error codes store the page; any other code drops it.
			switch (code) {
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_HTTP:
				outer.lastBadHtml=html;
				break;
			}
		}
	}

	/**
	 * Fills the trackInfo fields from tags read from an asset or file and shows dialog 2 directly,
	 * without posting through mainHandler as showTrackInfo does.
	 */
	static final class TrackLoadListener implements TrackInfoListener {
		private final Audio269471 outer;
		private final AudioItem item;
		
		TrackLoadListener(final Audio269471 outer, final AudioItem item) {
			this.outer = outer;
			this.item=item;
		}
		
		@Override
		public final void onTrackInfo(final AudioResult track) {
			// Dialog 3 is removed first so the next request builds a fresh progress dialog.
			outer.removeDialog(3);
			outer.trackInfoTask=null;
			outer.trackInfoTitle=item.title;
			// A null track blanks artist, album and year so no values linger from an earlier item.
			if (track!=null) {
				outer.trackInfoArtist=track.artist;
				outer.trackInfoAlbum=track.album;
				outer.trackInfoYear=track.year;
			} else {
				outer.trackInfoArtist="";
				outer.trackInfoAlbum="";
				outer.trackInfoYear="";
			}
			outer.trackInfoShoutcast="";
			outer.trackInfoDescription=item.description;
			// The offset is reset so the description opens at its top.
			outer.trackInfoScrollY=0;
			outer.showingTrackInfo=true;
			outer.pendingTrackInfoItem=null;
			outer.showDialog(2);
		}
	}

	/**
	 * Runnable that shows the info dialog with only the item's title and description, blanking
	 * every other field.
	 */
	static final class ShowTrackDialogTask implements Runnable {
		private final Audio269471 outer;
		private final AudioItem item;

		ShowTrackDialogTask(final Audio269471 outer, final AudioItem item) {
			this.outer = outer;
			this.item=item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.trackInfoTask=null;
			// The pending item is cleared before the fields are set here, while TrackLoadListener clears
			// it after them.
			outer.pendingTrackInfoItem=null;

			outer.trackInfoTitle=item.title;
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
			outer.trackInfoShoutcast="";
			outer.trackInfoDescription=item.description;
			outer.trackInfoScrollY=0;
			outer.showingTrackInfo=true;
			outer.showDialog(2);
		}
	}
}
