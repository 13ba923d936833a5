/*
 * Runs a screen that lists the tracks of one playlist built from resource arrays and controls
 * their playback through a bound player service, while a second bound service tracks downloads and
 * cached files. onCreate builds the playlist directly from the track arrays, or, when those arrays
 * need expanding, asks a playlist manager service to load or expand it. The manager answers with
 * broadcasts that PlaylistManagerReceiver turns into the shared playlist field, hands to the
 * player service and shows in the RecyclerView. onStart binds both services and registers three
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. Player
 * broadcasts update the seek bar, title and play or pause buttons only while the service is
 * playing this activity's playlist. Context-menu actions set a track as ringtone, notification or
 * alarm sound after up to two permission steps, share it, show its metadata in a dialog, or
 * download, stop or delete its cached copy.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio269568 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	// Static
	private static final String PLAYLIST_STORAGE_KEY = "Audio269568/playlist_752433_544913_269568";
	/**
	 * Passed as the FILENAME extra on every load, save and expand request to the playlist manager,
	 * so all three act on one stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio269568_playlist.json";
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes. It is separate
	 * from getPreferences(MODE_PRIVATE), which holds the scroll index and playback state written
	 * by savePlaybackState.
	 */
	private static final String AUDIO_PREFERENCES = "com.velvavo.lgusndapplroffln.AudioActivity";

	/**
	 * Keys in the activity-private preferences written by savePlaybackState. Within this class
	 * only PREF_LIST_INDEX is read back, by refreshList, to restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate. The track-info strings and
	 * scroll offset let a recreated activity show the same dialog contents without fetching the
	 * metadata again.
	 */
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// AudioService intents
	private static final String SERVICE_EXTRA_TRACK_INDEX = "com.velvavo.lgusndapplroffln.extra.TRACK_INDEX";
	private static final String SERVICE_EXTRA_PLAYER_TYPE = "com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE";
	/**
	 * Actions that onStart registers for AudioServiceReceiver. They are acted on only while
	 * isPlayingPlaylist is true.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.broadcast.ERROR";

	// SetRingtoneService intents
	private static final String BROADCAST_RINGTONE_SET = "com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR";

	// AudioCacheService intents
	private static final String CACHE_EXTRA_FROM_URI = "com.velvavo.lgusndapplroffln.extra.FROM_URI";
	private static final String CACHE_EXTRA_AUTOPLAY = "com.velvavo.lgusndapplroffln.extra.AUTOPLAY";

	// PlaylistManager intents
	private static final String PLAYLIST_EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.ERROR";

	/**
	 * Ids passed to showDialog. onCreateDialog builds these dialogs and onPrepareDialog fills them
	 * each time they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values are used as context-menu group ids, while the menu item id carries the track
	 * index. onContextItemSelected switches on the group to choose the action.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY_DOWNLOADED_FILE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

	/**
	 * The values 1 to 3 equal CONTEXT_MENU_RINGTONE, NOTIFICATION and ALARM. requestSetSound
	 * passes its menu code straight through as the permission request code, and
	 * onRequestPermissionsResult relies on this match to pick the sound type, so the two sets of
	 * values must stay in step.
	 */
	private static final int REQUEST_CODE_GET_RINGTONE = 1;
	private static final int REQUEST_CODE_GET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_GET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when this code returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean sRetainedFlag = true;

	// Static
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the literal and appends a suffix, which gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item. Worked example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". If the item shows its URL, a space and the uri are appended.
	 * An item with no title falls back to its uri alone, and a null item gives an empty title.
	 * Every result passes through the listening_to format string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String album, artist, year, title, temp = "";
		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
			artist = audioItem.artist;
			album = audioItem.album;
			year = audioItem.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			title = audioItem.title;
			// The parenthesis appears only when at least one of artist, album or year is
			// non-empty. The parts present are joined with ", " in the order artist, album, year.
			if (haveArtist || haveAlbum || haveYear) {
				title += " (";
				if (haveArtist) {
					title += artist;
					if (haveAlbum) {
						title += ", " + album;
					}
					if (haveYear) {
						title += ", " + year;
					}
				} else if (haveAlbum) {
					title += album;
					if (haveYear) {
						title += ", " + year;
					}
				} else if (haveYear) {
					title += year;
				}
				title += ")";
			}
			if (audioItem.showsUrl()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			}
		} else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
			title = audioItem.uri;
		} else {
			title = "";
		}
		temp = getString(R.string.listening_to, title);

		return temp;
	}

	/**
	 * Step two of setting a sound, after write-settings access. It records the request in the
	 * pending fields so a later permission callback knows which track and sound type to use. If
	 * storage permission is already granted, it starts the ringtone service at once.
	 */
	private void requestSetSound(int requestType, int trackIndex) {
		// WRITE_EXTERNAL_STORAGE must be granted at runtime on Android 6.0/API 23 and later.
		pendingPermissionCode = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check whether a previous permission request was denied.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user has denied permission
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case AlertDialog.BUTTON_POSITIVE:
										// Continue
										ActivityCompat.requestPermissions(Audio269568.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
										break;
									case AlertDialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// The request code equals requestType, which onRequestPermissionsResult maps back
				// to the ringtone, notification or alarm type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission is already available
			switch (requestType) {
				case CONTEXT_MENU_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for the ringtone type only, that the device has a phone
	 * radio. Each failed check shows a toast instead. When all checks pass, the item, the playlist
	 * folder and the type go to SetRingtoneService, and the outcome arrives later as a broadcast.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any value other than RINGTONE,
	 * NOTIFICATION or ALARM throws IllegalArgumentException, so callers must pass one of those
	 * three.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * its MAX_AGE extra. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.LOAD", null, this, Audio269568_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist rather than through
	 * the intent, so it has to be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.SAVE", null, this, Audio269568_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio269568_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Yes and No share one click listener, which tells them apart by the which argument. Back or
	 * an outside tap goes to the separate cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog alert = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener);
		alert = builder.create();
		alert.show();
	}

	/**
	 * Builds an empty playlist shell that holds the storage id, the stored shuffle and repeat
	 * modes and this class name, and parks it in the manager through setCurrentPlaylist. It then
	 * sends the resource ids of the file, title, description and type arrays so the manager can
	 * fill the shell and save it afterwards. The refresh indicator started here is stopped by the
	 * EXPANDED broadcast or by an ERROR broadcast whose status is ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269568_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = PLAYLIST_STORAGE_KEY;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		playlistExpander.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		playlistExpander.repeatMode = repeatMode;
		playlistExpander.className = getClass().getName();
		Playlist playlist = playlistExpander.build();
		Audio269568_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269568_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269568_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269568_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269568_track_types);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps the playlist into it, so scroll
	 * state and view holders are kept. It then scrolls to the saved list index, which defaults to
	 * row 0. A pending playback starts track 0 only if the service is stopped, or is paused on a
	 * different playlist, and the flag is cleared so it fires at most once.
	 */
	private void refreshList() {
		// Attach an adapter with this list of items
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269568);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingPlayback && (playlist != null) && (audioService != null)) {
				boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reads the stored name and defaults to OFF when none is stored. Enum valueOf throws on an
	 * unknown name and never returns null, so the fallback chain (local playlist, then service,
	 * then OFF) runs only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			String value = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Same scheme as loadRepeatMode: the stored name, with SEQUENTIAL as the default, and the
	 * playlist, service and SEQUENTIAL fallbacks reached only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			String value = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Tints the shuffle button with the accent colour for SEQUENTIAL and with the normal colour
	 * for SHUFFLE. Both colours come from applyColors.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and, when the mode is SHUFFLE, reorders it. The
	 * service's playlist gets the same mode but is shuffled only when it is a different object,
	 * because shuffling one shared instance twice would reorder it again. The mode is then
	 * committed synchronously to AUDIO_PREFERENCES. A null or empty message, as the options-menu
	 * path passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour, ONE_TRACK shows the repeat-one icon in
	 * the normal colour, and ALL_TRACKS shows the plain icon in the normal colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist, so both follow it even when
	 * they are different objects. The mode is then committed to AUDIO_PREFERENCES, which is where
	 * loadRepeatMode and the repeat button read it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * A single Toast is created lazily and reused, so rapid shuffle or repeat taps replace its
	 * text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Does nothing until the layout manager exists. It saves the first completely visible row,
	 * using 0 when no row is fully visible, and, when a playlist exists, the playback state name
	 * and the current index. Called from onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save scroll and playback state
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					// Save playback state
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Data
	int appLabelRes = -1;
	/**
	 * A value of -1 means no sound request is waiting. requestSetSound and requestWriteSettings
	 * set these, and dialogs, onActivityResult and onRequestPermissionsResult reset them.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The playlist this screen shows. The playlist receiver replaces it when a playlist is loaded
	 * or expanded, and it can become the very instance the player service holds after the service
	 * connects.
	 */
	private Playlist playlist;
	private PlayerType podcastPreferenceMode = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart binds only when both are false, so a bind already in flight is not
	 * repeated. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Feature switches that gate both the context-menu entries and their handlers. All start as
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created during construction on the main thread, so posted runnables run there. Track-info
	 * callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	private boolean blinkOn = false;
	private int displayRotation = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * When the player service connects, its playlist is adopted if it isSameAs the local one, so
	 * the list reflects the service's order and state. If the service has no playlist, or an empty
	 * one, it receives the local one instead. Both paths reset startIndex and turn auto-play off.
	 * The shuffle and repeat icons are then redrawn from the stored preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player makes the elapsed-time text blink so the pause is visible.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				// Check whether the service already has an adjusted version of the playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with zero items is treated as having none, so the local
				// playlist replaces it.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * Selects the cache file before starting CacheSyncTask, because the task queries cache items
	 * by URL. The task runs in the background and onStop cancels it. On disconnect the cache
	 * session is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache(CACHE_FILENAME);
			// Bring the cache states of the playlist's items in line with the loaded index
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio269568.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	//
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	//
	private static final String CACHE_FILENAME = "Audio269568_cache.dat";
	private CacheSyncTask cacheSyncTask;
	private CacheSession cacheSession;
	// BlinkTimer
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				// Blink
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again 1000 ms later while the
	 * service is playing. Once playback stops, the chain ends. A position of 0xffffffff is shown
	 * as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != 0xffffffff) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Both colours are replaced by applyColors, which onCreate calls and onToolbarSwatchReady
	 * calls again.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * True when the track resources need expanding. It decides whether onCreate loads through the
	 * manager or builds the playlist in place, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. progressWhenReady remembers a start
	 * request made before the item existed, so the menu can start the indicator once it is
	 * created.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;

	// Saved state
	private boolean pendingPlayback;
	/**
	 * Whether the options menu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;

	// TrackInfo
	boolean showingTrackInfo;
	/**
	 * The item whose information is being fetched. It is saved in the bundle so that a recreated
	 * activity knows a fetch was under way; onCreate then loads the playlist with a zero max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so that a cancel of the progress dialog, or onDestroy, can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The URI of the last live stream whose metadata fetch gave no result. It is written from a
	 * fetch callback, and volatile makes that write visible to the thread that reads it.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The group id picks the action and the item id is the track index. An index of -1 goes
	 * straight to the superclass. The sound actions first need write-settings access (API 23 and
	 * later) and then storage permission. The track-info action only records the item and shows
	 * the progress dialog, because onPrepareDialog starts the actual fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean performed = true;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						// Write-settings access is checked first. Without it, requestWriteSettings
						// opens the system screen, and onActivityResult later calls
						// requestSetSound with the saved pending values.
						if (canWriteSettings()) {
							requestSetSound(CONTEXT_MENU_RINGTONE, index);
						} else {
							requestWriteSettings(CONTEXT_MENU_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetSound(CONTEXT_MENU_NOTIFICATION, index);
						} else {
							requestWriteSettings(CONTEXT_MENU_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetSound(CONTEXT_MENU_ALARM, index);
						} else {
							requestWriteSettings(CONTEXT_MENU_ALARM, index);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String description = describeTrack(audioItem);
								// An empty description falls back to the app name, so the share
								// text is never blank.
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_GET_TRACK_INFO:
					// Get the item from the playlist and show a progress dialog while its info is fetched
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Only downloadable, non-live items are fetched. A bound cache service
							// is called directly with true as its last argument, while an unbound
							// one is started with the DOWNLOAD action and AUTOPLAY set to true.
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									// Start the background AudioCache service
									Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(CACHE_EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra(CACHE_EXTRA_AUTOPLAY, true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								// Same as download-and-play, except that the last argument and the
								// AUTOPLAY extra are false.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									// Start the background AudioCache service
									Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(CACHE_EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra(CACHE_EXTRA_AUTOPLAY, false);
									startService(intent);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_STOP_DOWNLOAD:
					// Cancelling a download needs a bound cache service; there is no intent path
					// for it.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both play entries call playTrack; the player service decides whether to stream
				// the track or use the cached file.
				case CONTEXT_MENU_PLAY_STREAM:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PLAY_DOWNLOADED_FILE:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE:
					// Pausing applies only when the service is on this playlist and the index is
					// valid. The pause action goes to the service as a whole, not to the chosen
					// row.
					if ((audioService != null) && (playlist != null)) {
						boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
						if (isMatch) {
							boolean playable = playlist.isValidIndex(index);
							if (isMatch && playable) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
						if (isMatch && playlist.isValidIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_RESTART:
					// When the service is on this playlist and the index is valid, playback seeks
					// to 0 and the track's saved cache progress resets to 0. Otherwise only the
					// cached progress is reset, and only if the cache service is bound. The list
					// is redrawn whenever something changed so the progress display updates.
					if ((audioService != null) && (playlist != null)) {
						// If the selected item is currently playing, replay it from the beginning. Otherwise erase the seek position in the cache.
						boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
						boolean playable = playlist.isValidIndex(index);
						boolean changed = false;
						if (isMatch && playable) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String url = playlist.getUri(index);
								cacheService.setProgress(url, 0);
							}
							changed = true;
						} else if (cacheService != null){
							String url = playlist.getUri(index);
							cacheService.setProgress(url, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_DELETE_CACHED_FILE:
					// Deletes the cached copy directly when the cache service is bound, or through
					// a started DELETE intent otherwise.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								// Start the background AudioCache service
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(CACHE_EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					performed = super.onContextItemSelected(item);
					break;
			}
		} else {
			performed = super.onContextItemSelected(item);
		}
		return performed;
	}

	/**
	 * Below API 23 write-settings access is granted at install, so only API 23 and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean writeSettingsAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettingsAllowed = Settings.System.canWrite(this);
		}
		return writeSettingsAllowed;
	}

	/**
	 * Saves the pending request and asks the user to open the system write-settings screen for
	 * this package. Yes launches it with request code 50, and onActivityResult continues from
	 * there. No or cancel clears the pending values.
	 */
	private void requestWriteSettings(int requestType, final int trackIndex) {
		// Show a dialog
		pendingPermissionCode = requestType;
		pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								// Start the settings subActivity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.velvavo.lgusndapplroffln");
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Builds each dialog once per id. The progress dialog is removed with removeDialog after every
	 * fetch, so the next showDialog builds it afresh. The info dialog's inflated view is kept in
	 * trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				// Display a progress dialog with a cancel button
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch task and forgets the pending
				// item, but only when a task exists.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflator = LayoutInflater.from(this);
				trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// OK and cancel both clear showingTrackInfo, so a later recreation does not
					// think the dialog is still open.
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				);
				AlertDialog alert = builder.create();
				dialog = alert;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called by the fetch callbacks. It clears the task and pending item at once, then posts the
	 * dialog work to the handler so it runs on the main thread. Worked example: item title "Radio"
	 * with song title "Hit" gives "Radio", a blank line, then "Hit". A null or empty result keeps
	 * only the item title and leaves the status text empty. Artist, album and year are always
	 * cleared here.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final AudioResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							if (result != null && result != AudioResult.empty()) {
								String string = System.getProperty("line.separator");

								String songTitle = result.getSongTitle();
								if (songTitle.length() > 0) {
									trackInfoTitle = audioItem.title + string + string + songTitle;
								} else {
									trackInfoTitle = audioItem.title;
								}

								// Any non-zero `status` value counts as online.
								boolean online = result.status != 0;
								trackInfoShoutcast = (online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + string
										+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + string
										+ getString(R.string.metadata_peak_listeners, result.peakListeners) + string
										+ getString(R.string.metadata_max_listeners, result.maxListeners) + string
										+ getString(R.string.metadata_bitrate, result.bitrate);
							} else {
								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);

							isNewHtml(audioItem.uri);
						}
					});
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml. Only one failing URL is
	 * remembered. Example: after stream A fails, isNewHtml(A) is false and isNewHtml(B) is true; a
	 * failure of B then makes A new again.
	 */
	private boolean isNewHtml(String url) {
		boolean isNew = false;
		if ((url != null) &&
				!(url.equals(lastBadHtml))
				) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * For the info dialog, it fills five sections. Each section's heading, divider and text are
	 * shown only when its string is non-empty, and hidden with GONE otherwise. For the progress
	 * dialog, it starts the fetch: live streams get a metadata fetch unless their URL is known to
	 * fail, bundled assets are read through a file descriptor, and anything else is read by URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist
					View titleLine = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					// Album
					titleLine = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					// Year
					titleLine = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					// Shoutcast
					titleLine = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide the info box
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					// Description
					titleLine = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// Restore the saved scroll position of the dialog
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						// Hide the description layout
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					boolean isLive = audioItem.type.isLive();
					if (isLive) {
						// Only fetch stream metadata for a URL that hasn't failed before
						if (isNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							MetadataFetchTask.ResultListener resultListener = new MetadataFetchTask.ResultListener() {
								@Override
								public void onError(String html, int code) {
								}

								@Override
								public void onResult(AudioResult result) {
									// A null or empty result marks this URL as bad, so the next
									// request for it skips the fetch.
									if ((result == null) || (result == AudioResult.empty())) {
										lastBadHtml = audioItem.uri;
									}
									showTrackInfoDialog(audioItem, result);
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfoDialog(audioItem, AudioResult.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						TrackInfoListener resultListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(AudioResult result) {
								showTrackInfoDialog(audioItem, result);
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(resultListener);
							trackInfoTask = task;
							try {
								String filename = audioItem.uri;
								String subdir = playlist != null ? playlist.folder : null;
								String path;
								// Assets are opened relative to the playlist folder. Example:
								// folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null
								// or empty folder gives "a.mp3".
								if ((subdir != null) && !"".equals(subdir)) {
									path = subdir + "/" + filename;
								} else {
									path = filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
												public final void run() {
													showTrackInfoDialog(audioItem, AudioResult.empty());
												}
											});
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(resultListener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// Without a pending item, the progress dialog is removed and an error toast
					// shown. The removal is posted, so it runs after the current prepare call
					// returns.
					if (handler != null) {
						handler.post(
								new Runnable() {
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio269568.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								}
						);
					}
				}
				break;
		}
	}

	/**
	 * Only the write-settings return is handled. It re-queries canWriteSettings rather than
	 * trusting the result code, and continues with the storage step only when both pending values
	 * are set.
	 */
	@Override
	protected void onActivityResult(int reqCode, int result, Intent intent) {
		switch (reqCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Pick a sound
					if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
						requestSetSound(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(reqCode, result, intent);
	}

	/**
	 * Menu items carry the action as the group and the track index as the id, which
	 * onContextItemSelected reads back. An invalid index leaves the menu empty. The ringtone entry
	 * appears only on devices with a phone radio, and the track-info entry only for a non-null
	 * item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu cm, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				cm.setHeaderTitle(item.title);
				cm.add(CONTEXT_MENU_GET_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				cm.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					cm.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				cm.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				cm.add(CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				cm.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269568_activity_title);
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
	protected boolean isParentReachable() {
		// The parent-reachability check is delegated to the shared static checker with the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 when there is
	 * no playlist. Prev and Next go to the service when it holds this playlist, and otherwise only
	 * move the local current index and redraw the list. The shuffle button toggles between
	 * SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra(SERVICE_EXTRA_TRACK_INDEX, trackIndex);
					playIntent.putExtra(SERVICE_EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle
				Playlist.ShuffleMode loadedMode = loadShuffleMode();
				if (loadedMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycle through 3 states - off, repeat one track, repeat all tracks
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex >= 0) {
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Stops the blink timer, cancels any metadata fetch and drops the service reference. Unbinding
	 * and unregistering happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing.
	 * Otherwise the offset from the last capture stays in the field but is not written to the
	 * bundle. The other strings and flags are always written, even when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}
		savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	/**
	 * Wires the inflated control bar and the list, restores saved dialog and menu state, then
	 * chooses how the playlist arrives. If the manager is already loading, nothing new is
	 * requested; a fresh start only works out whether the playlist is expandable and, if the
	 * manager is expanding, shows the indicator. Otherwise an expandable playlist is loaded from
	 * its saved file, and a non-expandable one is built at once from the four resource arrays and
	 * shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio269568_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id unchanged instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		//
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			haveTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}
		pendingPlayback = false;
		if (Audio269568_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio269568_track_types,
						R.array.Audio269568_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio269568_PlaylistManager.isExpanding(this)) {
				// Show the progress indicator when the action is ready
				startRefreshIndicator();
			}
		} else {
			// Load the saved playlist, or build it from the resources
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio269568_track_types,
					R.array.Audio269568_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 when track info is being restored, and otherwise 24 * 60 * 60 *
				// 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = (showingTrackInfo || haveTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = PLAYLIST_STORAGE_KEY;
				Playlist.PlaylistExpander entries = playlistExpander
						.addTracks(this, R.array.Audio269568_track_files, R.array.Audio269568_track_titles, R.array.Audio269568_track_descriptions, R.array.Audio269568_track_types);
				entries.source = Playlist.PlaylistSource.AUTOMATIC;
				entries.shuffleMode = loadShuffleMode();
				entries.repeatMode = loadRepeatMode();
				entries.className = getClass().getName();
				playlist = entries.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ( (WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColors take the normal colour from the toolbar theme, not from a supplied
		// text colour.
		applyColors(-1);
	}

	/**
	 * The share item is pinned to the toolbar or removed, depending on shareMenuEnabled. The
	 * refresh item is kept only when needRefreshAction is set, and an indicator requested before
	 * the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the scroll and playback state before rebuilding the playlist. The shuffle
	 * entries return not-consumed, so the superclass also sees them. The repeat entries work only
	 * when a playlist exists. Share prefers the service's now-playing text, skipping the no_track
	 * placeholder and adding the URL when the item shows it, then falls back to the local current
	 * item, then to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Get the playlist and all the track metadata
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.share:
				String description = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += audioItem.uri;
					}
				} else {
					// Share the current track if there is one, otherwise share the app
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem audioItem = playlist.getCurrentItem();
						description = describeTrack(audioItem);
					}
				}
				// With no track to describe, the share text names the app instead.
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				consumed = false;
				break;
		}
		// Unconsumed items are passed on to the superclass.
		return (consumed ? consumed : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save state
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * The request code picks the sound type, and the track comes from pendingTrackIndex stored
	 * before the request. A denial or an empty result array starts nothing. The pending values are
	 * reset afterwards in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Determine whether it is viable to proceed with setting the sound
		switch (requestCode) {
			case REQUEST_CODE_GET_RINGTONE:
				// Check whether WRITE_EXTERNAL_STORAGE was granted
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_GET_NOTIFICATION:
				// Check whether WRITE_EXTERNAL_STORAGE was granted
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_GET_ALARM:
				// Check whether WRITE_EXTERNAL_STORAGE was granted
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// In all cases, reset the pendingPermissionCode and pendingTrackIndex
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. An unmatched repeat mode leaves "off" checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int currentMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentValue = subMenu.findItem(currentMode);
				if (currentValue != null) {
					currentValue.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int currentMode = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						currentMode = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						currentMode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentMode = R.id.repeat_mode_all;
						break;
				}
				MenuItem currentValue = subMenu.findItem(currentMode);
				if (currentValue != null) {
					currentValue.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed on return. A manager status of EXPANDED rebuilds it
	 * from resources, SAVED reloads the file with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// The playlist has already been loaded if it isn't expandable
			AdHelper.refresh();
			PlaylistStatus status = Audio269568_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player service with its START action and the cache service, unless they are
	 * already bound or binding. Each receiver is created and registered once, because onStop nulls
	 * them. updateSeekBar then brings the controls in line with a service that is already
	 * connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra(SERVICE_EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. The sync task is
	 * cancelled before the cache service is unbound, since the task uses that service. The title
	 * and seek-bar views are dropped so they are found again when the activity next starts.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio269568_PlaylistManager.isSaving(this)) {
				// Save the playlist before closing.
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing trackTitleView also makes the next updateSeekBar re-read the now-playing title
		// from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	// Private
	private boolean isPlayingPlaylist() {
		boolean playing = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isMatch = playlist.isSameAs(servicePlaylist);
			playing = isMatch;
		}
		return playing;
	}

	/**
	 * The view is looked up once and cached; setting the text is skipped while the layout lacks
	 * it.
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * The seek bar is looked up again on every call. It is enabled only while the service holds
	 * this playlist. Its maximum is the duration, and the progress updater chain starts when the
	 * service is playing. User drags seek only while this playlist is in the service, though the
	 * time label follows the drag either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when the view is not cached yet,
					// after onStop or playTrack cleared it, so broadcast-driven titles are not
					// overwritten on every refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != 0xffffffff) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != 0xffffffff) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// SeekBar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seeker) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seeker) {
					}
				});
				// Buttons
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause is shown and Play hidden only when playing is true and the service holds this
	 * playlist; every other case shows Play.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean disablePlay = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (disablePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (disablePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeping the text in statusText lets it survive in the bundle and lets the Stopped handler
	 * compare it with the no_track string.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as a device
	 * without one, which rules out setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean isPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu starts the indicator later.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Start it once the menu item exists
			progressWhenReady = true;
		}
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * A main colour of -1 leaves the control bar's background unchanged. The text colour goes to
	 * applyColors, where -1 means taking the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int main, int text) {
		if (main != -1) {
			toolbarColor = main;
			LinearLayout controlBox = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBox != null) {
				controlBox.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(text);
	}

	private int toolbarColor;

	/**
	 * The normal colour is the given colour, or the toolbar theme's primary text colour when -1 is
	 * passed. The accent colour is the theme's secondary text colour derived with that normal
	 * colour. The shuffle and repeat buttons get the accent colour, and all other controls the
	 * normal one. Later icon updates tint those two buttons again by mode.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, currentTheme));
			}
		} else {
			normalColor = color;
		}
		accentColor = normalColor;
		// Override with the toolbar theme's accent color
		int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, currentTheme);
			accentColor = ThemeUtils.getSecondaryTextColor(themedContext, normalColor);
		}
		// Set all the drawables to normalColor
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}

	/**
	 * Sets the local current index first, then looks the item up through the adapter. Without an
	 * adapter or a service, nothing is sent. The playlist is handed to the service and played at
	 * the index. A service that is not yet bound is bound with the same play intent; otherwise the
	 * seek bar is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(SERVICE_EXTRA_TRACK_INDEX, index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// Do not replace an unrelated service playlist
						return;
					}
					int queueIndex = servicePlaylist.getCurrentIndex();
					if ((queueIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(queueIndex), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							queueIndex = newPlaylist.indexOf(audioItem);
							if (queueIndex == -1) {
								queueIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							queueIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(queueIndex)) {
						newPlaylist.setCurrentIndex(queueIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * cache service's path for it. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}

	// SetRingtoneReceiver (Broadcast)
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync it with
	 * the service, refresh the list and icons, and hand it to the service only when needRestart
	 * allows. LOADED also saves it back and updates the seek bar and blink state. NOT_LOADED falls
	 * back to expanding from resources. An ERROR whose status is ERROR_EXPANDING stops the
	 * indicator, and valueOf throws on an unknown status name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Give the playlist to the service only if the service has none or already uses this one
				boolean needRestart = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					needRestart = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio269568_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylist();
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Get the playback state
					if ((audioService != null) && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// Attempt to expand the playlist
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Give the playlist to the service only if the service has none or already uses this one
				boolean needRestart = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					needRestart = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio269568_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshIndicator();
			} else {
				if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
					String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
					if (status != null) {
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
							case ERROR_EXPANDING:
								stopRefreshIndicator();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// AudioServiceReceiver (Broadcast)
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this playlist, so another playlist's
		 * playback does not drive this screen. A state change maps its name through valueOf, which
		 * throws on an unknown or missing name. It then updates the title, buttons, seek bar and
		 * blink, and redraws the list so row states follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					String extra = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra(SERVICE_EXTRA_PLAYER_TYPE, 0);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
					switch (playbackState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Don't clear errors
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string. Example: a stopped
					// player sending "Song" while the title shows an error becomes "", so the
					// stale name is not shown.
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
						if (audioService != null) {
							// Don't clear errors
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										nowPlayingText = "";
									}
								}
							}
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if (BROADCAST_ERROR.equals(action)) {
					String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// CacheSyncTask
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the background thread reads the activity's playlist and services
		 * through it.
		 */
		Audio269568 activity;

		/**
		 * Walks the playlist and brings each item's cache record in line with reality, checking
		 * for cancellation before each item. Downloaded flags are cleared when their file is gone
		 * or caching is off. Queued items are downloaded when auto-download is on. PLAYING and
		 * STREAMING states are stopped for items other than the service's current one. The current
		 * item is marked STREAMING, PLAYING or PAUSED to match the player. The result reports
		 * whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean anyChanges = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentItem = null;
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (playingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When another playlist is playing, an empty item is the match target, so
						// isCurrentItem reflects nothing the service is doing.
						currentItem = AudioItem.empty();
					}
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Mark the item as not downloaded if its file is gone
								if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setDownloaded(url, false);
									anyChanges = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadQueuedItems && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable()) {
										boolean isLive = audioItem.type.isLive();
										if (!isLive) {
											// Queue the item for download
											activity.cacheService.download(audioItem.uri, false, false);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// A leftover PLAYING or STREAMING state is reset unless this
									// item is the current one of the playlist the service is
									// playing.
									if (!playingPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							// Only the current item of this playlist gets a player state. A
							// stopped player leaves its status as it was.
							if (playingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										anyChanges = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										anyChanges = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Only check that downloaded items still have their files
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(cachingEnabled && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setDownloaded(url, false);
								anyChanges = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(anyChanges);
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * The list is redrawn only when the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean anyChanges = (Boolean) obj;
			if (!isCancelled() && anyChanges && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
