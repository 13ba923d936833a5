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

public class Audio269517 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
	private static boolean sRetainedFlag = true;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and the Stopped handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;

	/**
	 * Set only by playlistServiceConnection and cleared in onDestroy, so it is null before the
	 * first bind completes; every use below checks it first.
	 */
	private AudioService audioService;
	/**
	 * The playlist this screen shows. It is replaced wholesale when the playlist manager
	 * broadcasts a loaded or expanded list, and may be swapped for the service's own instance when
	 * the two match.
	 */
	private Playlist playlist;

	protected LinearLayoutManager playlistLayoutManager;
	protected RecyclerView playlistRecycler;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * True when the track resources need expanding through the playlist manager rather than being
	 * built in place; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * the flag; onCreate sets it to false.
	 */
	private boolean refreshPending;

	/**
	 * This flag and the trackInfo strings below hold what DIALOG_TRACK_INFO displays. They are
	 * filled before showDialog and written to the saved state so the dialog can be rebuilt with
	 * the same content after recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live item whose metadata fetch reported an error. It is written from the
	 * fetch task's error callback and read on the UI thread, hence volatile; isNewBadHtml compares
	 * against it to skip repeating a failed fetch.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, so a spinner requested earlier
	 * is recorded in refreshSpinnerActive and started once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerActive;
	private boolean needRefreshAction;

	/**
	 * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
	 * bindService is called; together they stop onStart and playTrack from binding twice while a
	 * bind is still in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private PlayerType podcastPreferenceMode = PlayerType.STREAM;

	/**
	 * Request code and playlist position of a tone change waiting on a permission dialog or the
	 * system write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;

	private CacheSession cacheClient;
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	private CacheStatusTask cacheStatusTask;

	/**
	 * File name the playlist manager reads and writes for this screen's playlist, passed with
	 * every load, save and expand intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio269517_playlist.json";
	/**
	 * Identifier given to each playlist built here, both the directly built one and the one handed
	 * to the manager for expansion.
	 */
	private static final String PLAYLIST_KEY = "Audio269517/playlist_752433_544913_269517";

	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.AudioActivity";
	private static final String AUDIO_CACHE_FILENAME = "Audio269517_cache.dat";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";

	private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String REFRESH_SPINNER_ACTIVE_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the tone selector in
	 * setToneWithPermission and onRequestPermissionsResult; 50 identifies the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private int toolbarSwatchColor;
	/**
	 * Resolved once in onCreate while it still holds -1; used to name the app in share text when
	 * no track text is available.
	 */
	int appLabelRes = -1;
	/**
	 * Each flag decides whether the matching context menu entry is added and whether its selection
	 * is acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Set true when the framework asks for a retained non-configuration instance and reset to
	 * false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; 2 shows the gathered
	 * track info and 3 is the progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final String PLAYER_TYPE_EXTRA = "com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE";

	/**
	 * Tints for the player controls; applyColors replaces both from the toolbar theme in onCreate
	 * and again whenever a toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	Build an appropriate song label from the title and other properties of the current item.
	@param item The current audio item.
	 */

	private String buildNowPlayingText(AudioItem item)
	{
		// Formats the title first, then whatever of artist, album and year is present in
		// parentheses, comma-separated in that order. For example, title "Intro" with artist
		// "Band" and album "Live" but no year gives "Intro (Band, Live)", and title "Intro" alone
		// gives "Intro".
		String itemText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					itemText = title + " (";

					if (haveArtist)
					{
						itemText += artist;

						if (haveAlbum)
						{
							itemText += ", " + album;
						}

						if (haveYear)
						{
							itemText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						itemText += album;

						if (haveYear)
						{
							itemText += ", " + year;
						}
					}
					else if (haveYear)
					{
						itemText += year;
					}

					itemText += ")";
				}
				else
				{
					itemText = title;
				}

				// Remote items also carry their URI, separated by a single space, so shared text
				// points to the stream itself.
				if (item.isRemote())
				{
					if (itemText.length() > 0)
					{
						itemText += " ";
					}

					itemText += item.uri;
				}
			}
			else
			{
				// Without a title the URI is used on its own and the artist, album and year fields
				// are ignored; with neither, an empty string is formatted into the listening_to
				// text.
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					itemText = item.uri;
				}
			}

		}

		return getString(R.string.listening_to, itemText);
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		// Stores the service, refreshes the seek bar and resumes blinking when paused, then
		// reconciles playlists. An empty service playlist receives ours; a matching one replaces
		// ours so the adapter shows the service's index and state; a service playing an unrelated
		// list is left alone.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			bindSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (BlinkTask != null)
				{
					BlinkTask.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				// Handing our playlist to an idle service with autoplay off lets play, next and
				// previous work at once without starting playback.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentPlaylist))
				{
					// Adopting the service's instance means later index changes made by the player
					// are seen directly by the list rows.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A pending refresh starts the first track once the service exists to receive the
				// command.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are redrawn here because the stored modes may have changed while the
			// screen was away.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Binding the cache service selects this screen's cache file, then launches
		// CacheStatusTask to correct the download and playback states of the playlist items.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache must be selected before the task starts, since the task queries hasItem
			// and getItem against the selected cache.
			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			// Bring the cache states of the playlist's items in line with the selected cache
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio269517.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The cached session handle is dropped with the connection so nothing reuses it after
			// the service goes away.
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Records the request and position first so the permission result callback and the dialog
	 * listeners can finish the job later. If storage permission is missing it either explains why
	 * in a dialog or asks directly; if permission is already held the tone is set at once.
	 */
	private void setToneWithPermission(int permissionRequest, int position)
	{
		pendingPermissionRequest = permissionRequest;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has already refused once, so an explanation dialog is shown
			// before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field rather than the parameter because this listener
								// runs later; the field is the value onRequestPermissionsResult
								// will see.
								ActivityCompat.requestPermissions(Audio269517.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Refusing or dismissing the explanation forgets the pending
								// request, so a later permission result cannot act on a stale
								// position.
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener ocal = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				};

				showAlertDialog(getString(R.string.file_save_permission_request), ocl, ocal);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionRequest);
			}
		}
		else
		{
			// The request code picks the tone type: REQUEST_SET_RINGTONE sets the ringtone,
			// REQUEST_SET_NOTIFICATION the notification sound, and REQUEST_SET_ALARM the alarm. The
			// result handler uses the same mapping.
			switch (permissionRequest)
			{
				case REQUEST_SET_RINGTONE:
					setAsTone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					setAsTone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					setAsTone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after a direct set so onActivityResult cannot repeat it.
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles playback broadcasts from AudioService and updates the seek bar, time labels,
		 * buttons and title. Every broadcast is ignored unless the service is holding a playlist
		 * that matches this screen's, so another screen's playback never changes this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlaylistPlaying() == false)
			{
				return;
			}
			
			if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

				// The STATE extra must be the name of a PlaybackState constant; valueOf throws
				// IllegalArgumentException for any other name and NullPointerException when the
				// extra is missing.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// A new track is starting, so the title is taken from the service, the clock
					// stops blinking and shows 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (BlinkTask != null && timeCurrentView != null)
						{
							BlinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeCurrentText("0:00");
						break;
					}

					case Playing:
					{
						// bindSeekBar reloads duration and position and restarts the one-second
						// updater, which stops itself whenever playback is not running.
						bindSeekBar();

						updatePlayPauseButtons(true);

						if (BlinkTask != null && timeCurrentView != null)
						{
							BlinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// Paused playback is shown by a blinking current-time label instead of a
					// button change alone.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (BlinkTask != null)
						{
							BlinkTask.start();
						}

						break;
					}

					case Stopped:
					{
						// onStop clears seekBar, so it is looked up again before resetting the bar
						// to zero.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeCurrentText("0:00");

						updatePlayPauseButtons(false);

						if (BlinkTask != null && timeCurrentView != null)
						{
							BlinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it is already the no_track text or
						// nothing has been set yet.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
						}
						else
						{
							setTrackTitle("");
						}

						break;
					}
				}

				// Rows are redrawn after every state change so each row can show whether its track
				// is the one playing or paused.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The bar and label follow the service's position; both stay untouched when
					// the seek bar has not been bound.
					int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeCurrentText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");

				// An empty or missing text falls back to the no_track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While stopped, a new title is replaced by an empty string unless the current
					// title is still the no_track text, matching the blanking done in the Stopped
					// case.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
						}
						else
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from the playlist manager service. Loaded and expanded lists replace the
		 * shared playlist while keeping the user's shuffle and repeat modes; a failed load falls
		 * back to expanding from resources; an expansion error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would be against the new list. It records whether the service was
				// idle or playing the old version of this list.
				boolean playlistMatches = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Modes are read before the replacement so the stored user choice overrides
				// whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio269517_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is written back through the manager, which also hands
					// it over via setCurrentPlaylist.
					savePlaylist();

					// Only a service that was idle or on the old version of this list is pointed
					// at the new one; a service playing an unrelated list keeps it.
					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindSeekBar();

					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (BlinkTask != null)
							{
								BlinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the tracks are expanded from the resource arrays
				// instead; the result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same reconciliation as the loaded case, without a save here since expandPlaylist
				// asks the manager to save after expanding.
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio269517_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a playlist was delivered, so the spinner never stays on
				// after an expansion finishes.
				stopRefreshSpinner();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// is acted on, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Points the service at a newly loaded or expanded playlist. When the service already
		// holds a matching list under another instance, the loaded list's current index is moved
		// to the track the player is on, and the player's state is copied so rows render
		// correctly.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Compares against the playlist field, which callers set to the loaded list just
				// before calling, so this branch runs when the service still holds some other
				// instance.
				if (servicePlaylist.isSameInstance(playlist) == false)
				{
					// If the service is playing the loaded playlist, move the loaded playlist's
					// index to the track the player is on; otherwise leave the service alone.

					if (servicePlaylist.isSameAs(loadedPlaylist) == false)
					{
						return;
					}

					// The service's own index is trusted only when it points at the item the
					// service is actually playing. For example, if the service index is 3 but its
					// current item sits at 5 in the loaded list, the lookup below yields 5.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						// Locate the current item in the loaded playlist, by item first and then by URI.

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index that was not found, -1, leaves the loaded list's own current index
					// as it was.
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copying the state lets the rows show playing or paused marks without waiting for
				// a broadcast.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service is given the loaded list even when it had no playlist at all, so an idle
			// service is ready to play it.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	Reconciles the cache state of each playlist item with the files on disk and the player state.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; the task reads the activity's playlist and both
		 * service fields from its background thread.
		 */
		Audio269517 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever any cache state is changed, so the UI is refreshed only when
			// something moved.
			boolean updateNeeded;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean saveOnCache = CacheSettings.isCacheEnabled();
				boolean autoDownloadPending = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service is playing a different list, an empty item is used as the
					// current item so no row here matches it.
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					updateNeeded = false;

					// The cancellation check in the loop condition lets onStop stop a long scan
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean currentMatched = item.matches(current);

						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Mark the item as not downloaded unless cached files are kept and the file still exists.

							if (cacheItem.downloaded && !(saveOnCache && activity.cachedFileExists(uri)))
							{
								activity.audioCacheService.setDownloaded(uri, false);
								updateNeeded = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items start downloading when auto-download is on, except live
							// streams and items that cannot be downloaded.
							if (autoDownloadPending && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.download(item.uri, false, false);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
								(!matches || !currentMatched))
							{
								// An entry still marked as playing or streaming is reset to
								// stopped when it is not the service's current item, for example
								// after playback moved on while this screen was away.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updateNeeded = true;
							}
						}

						// The current item's state is then set from the player, so it ends as
						// STREAMING, PLAYING or PAUSED regardless of the reset above.
						if (matches && currentMatched)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									updateNeeded = true;
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									updateNeeded = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updateNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags can be checked; playback states
					// are left unchanged.
					int count = activity.playlist.size();
					updateNeeded = false;

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded &&
							!(saveOnCache && activity.cachedFileExists(uri)))
						{
							activity.audioCacheService.setDownloaded(uri, false);
							updateNeeded = true;
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}

				updateNeeded = false;
			}

			return new Boolean(updateNeeded);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean updateNeeded = (Boolean)obj;

			// A cancelled task never refreshes the adapter, even if it finished its scan first.
			if (!isCancelled() && updateNeeded && activity.playlistRecycler != null)
			{
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean cachedFileExists(String uri)
	{
		// False for a missing service or an empty URI; otherwise it asks the file system whether
		// the cache path for the URI exists.
		return (audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getPath(uri)).exists());
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private void refreshPlaylistView()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
		// the list position saved by savePlaybackPosition.
		if (playlistRecycler != null)
		{
			if (playlistRecycler.getAdapter() == null)
			{
				playlistRecycler.setAdapter(new PlaylistAdapter(
					this,
					this, this,
					playlist,
					R.layout.audio_list_row_audio269517));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Activity-private preferences hold the listIndex scroll position; 0 is used when none
			// was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				int position = prefs.getInt("listIndex", 0);

				if (playlistLayoutManager != null)
				{
					playlistLayoutManager.scrollToPosition(position);
				}
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

				// Playback starts only when the player is idle, or paused on some other list, so a
				// paused track from this same list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					// Playback is stopped, or playback is paused with a different playlist.

					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds a list matching this screen's, not necessarily that it is
		// playing; many controls use it to choose between commanding the service and changing the
		// local list.
		boolean result = (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
		return result;
	}

	private void bindSeekBar()
	{
		// Looked up every time because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				// With a track, the bar range is set to its duration and position and total are
				// shown; without one the bar is reset to zero.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					// -1 means the position is not known, so the display falls back to 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeCurrentText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotalText(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotalText("0:00");
					}

					// The updater reposts itself every 1000 ms while playing, so one post here is
					// enough to keep the bar moving.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on each bind; only moves made by the user seek, so
				// progress set in code never loops back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
							{
								// Seeking happens only when the service holds this list, but the
								// time label follows the thumb either way.
								audioService.seekTo(progress);
							}

							setTimeCurrentText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Reaching this point implies audioService is non-null, as checked above.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTimeCurrentText(String text)
	{
		// The view is found lazily and kept; a layout without it makes the call a no-op.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotalText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded first so the text survives recreation even when the view is not
		// there yet.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode state)
	{
		// Shuffle on is tinted with the primary color and every other mode with the secondary
		// color, resetting the icon.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			switch (state)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode state)
	{
		// Repeat of one track uses the repeat-one icon; OFF and any other mode use the plain icon
		// in the secondary color, and ALL_TRACKS uses the plain icon in the primary color.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (state)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// Starts an expansion in the playlist manager. An empty playlist carrying the current
		// modes is handed over first, the service reads the four resource arrays, expands and
		// saves to PLAYLIST_FILENAME, and answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio269517_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Playlist pl = builder.build();
		// The playlist is passed through a static setter, so it must be set before startService or
		// the manager would work on a stale list.
		Audio269517_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269517_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269517_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269517_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269517_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner is stopped by the EXPANDED or ERROR broadcast, or in onStop.
		startRefreshSpinner();
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to read the saved playlist file, passing maxAge in milliseconds; it
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.LOAD", null,
			this, Audio269517_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.action.SAVE", null,
			this, Audio269517_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The list to save is handed over statically before the intent is sent, as in
		// expandPlaylist.
		Audio269517_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void savePlaybackPosition()
	{
		if (playlistLayoutManager != null)
		{
			// Saves the first fully visible row so refreshPlaylistView can scroll back to it; -1,
			// when no row is fully visible, is stored as 0.
			int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", position);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// goes further into the background.
					prefsEditor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// Reads the mode saved by setShuffleMode, defaulting to SEQUENTIAL; the stored string must
		// be a ShuffleMode constant name or valueOf throws. Since getString supplies a default,
		// the fallbacks below are reached only if getSharedPreferences returns null.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If there is no stored value for playlist mode, try other sources.

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				// The service is not active.
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Same pattern as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		// If there is no stored value for repeat mode, try other sources.

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				// The service is not active.
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Our list is reshuffled whenever SHUFFLE is chosen, even if it was already on.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service list matching ours is not shuffled a second time; only an unrelated
				// service list is shuffled here.
				if (playlist == null || servicePlaylist.isSameAs(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Saved under PLAYLIST_MODE, which getShuffleMode reads back; a null or empty
				// toast text shows nothing.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Applies the mode to the service first and then to our list, updates the indicator and
		// stores it under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void startRefreshSpinner()
	{
		// Before the menu exists, only the flag is set; onCreateOptionsMenu sees it and calls back
		// here. Once shown, the flag is cleared so the menu does not start it again.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		}
		else
		{
			refreshSpinnerActive = true;
		}
	}

	private void stopRefreshSpinner()
	{
		// Always clears the flag, so a spinner requested before the menu existed is also
		// cancelled.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinnerActive = false;
	}

	private boolean isNewBadHtml(String currentItemUri)
	{
		// True when the URI differs from the last one whose fetch failed. For example, after a
		// failure on "u1", asking again for "u1" gives false and the fetch is skipped, while "u2"
		// gives true.
		boolean result = (currentItemUri != null && !currentItemUri.equals(lastBadHtml));
		return result;
	}

	/**
	 * Created on the UI thread during construction, so posts from background task callbacks run on
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private Runnable seekUpdater = new Runnable()
	{
		// Mirrors the service position into the bar and label once, then reposts itself after 1000
		// ms only while the service is playing, so the loop ends by itself on pause or stop.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	private void playTrack(int index)
	{
		// Moves our list to the index, then plays through the service. The item is taken from the
		// adapter, so nothing happens before the adapter exists or for an index it does not hold.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// The TRACK_INDEX extra tells the service which item to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes bindSeekBar refresh the title from the service, because it
			// only sets the title when this view is null.
			trackTitleView = null;

			// The same play intent is used for binding, so a screen that is not bound yet connects
			// to the service it just started.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

	private void setAsTone(int position, int type)
	{
		// Checks in order: external storage mounted, playlist present, valid position, not a live
		// stream, and for ringtones a phone. Each failure shows its own toast; success hands the
		// work to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG)
							.show();
					}
					else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The item, the playlist folder and the tone type travel in the intent;
						// the service reports back with its own broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		boolean result;

		// Before API 23 there is no separate write-settings grant, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	private boolean hasPhone()
	{
		boolean result = false;

		// A device reporting PHONE_TYPE_NONE has no phone; a missing TelephonyManager is treated
		// as having one.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}

		return result;
	}

	private void requestWriteSettingsThenSet(int request, int position)
	{
		// Stores the pending request, then asks whether to open the system write-settings screen
		// for this package. onActivityResult continues with setToneWithPermission when access was
		// granted.
		pendingPermissionRequest = request;
		pendingPermissionPosition = position;

		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app alone rather than
						// the general list.
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));

						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener ocal = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		};

		showAlertDialog(getString(R.string.write_settings_permission_request), ocl, ocal);
	}

	private String getTypeLabel(int type)
	{
		String typeLabel;

		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				typeLabel = getString(R.string.alarm_sound);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeLabel = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				typeLabel = getString(R.string.ringtone);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeLabel;
	}

	void showTrackInfo(final AudioItem item, final AudioResult metadata)
	{
		// Runs on a task's callback thread, so the fields are cleared here and the dialog work is
		// posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Compared by reference with the shared empty result, which is what the
					// no-fetch path passes, so that case is shown like a fetch with no data.
					if (metadata != null && metadata != AudioResult.empty())
					{
						String lineBreak = System.getProperty("line.separator");

						// A stream's current song is appended under the item title after two line
						// breaks. For example, item "Radio" with song "Tune" shows "Radio", a
						// blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Builds the stream status block: online when status is non-zero,
						// otherwise offline, followed by lines for current and unique listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast = (metadata.status != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) +
							lineBreak + getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) +
							lineBreak + getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) +
							lineBreak + getString(R.string.metadata_max_listeners,
							metadata.maxListeners) +
							lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The scroll position is reset so a new dialog starts at the top, unlike a
					// restored one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared checker with the "material" style argument.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio269517_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen: inflates the control bar, wires the buttons and the list, restores
		// saved UI state, then obtains the playlist by loading, building directly, or waiting for
		// a manager already busy. Service binds and receivers wait for onStart.
		super.onCreate(savedInstanceState);

		boolean showingInfo = false;
		boolean needsMetadata = false;

		setToolbarTitle(R.string.Audio269517_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id declared in its own layout
			// file.
			controlsStub.setInflatedId(-1);

			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is required; later code uses playlistRecycler without a null check.
		playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);

		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.getLabelResource(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			// A saved pending item means a track info fetch was under way, so the dialog is
			// reopened and the playlist reloaded with the zero age limit.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null)
			{
				showingInfo = true;
				needsMetadata = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean(REFRESH_SPINNER_ACTIVE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		refreshPending = false;

		// When the manager is idle, this screen decides how to get the list; when it is busy, its
		// broadcast will deliver the list.
		if (!Audio269517_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269517_track_types,
				R.array.Audio269517_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 0 while restoring a track info dialog, otherwise 86400000 milliseconds, one day.
				long maxAge = (showingInfo || needsMetadata) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Lists that need no expansion are built in place from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = Audio269517.PLAYLIST_KEY;

				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio269517_track_files,
					R.array.Audio269517_track_titles, R.array.Audio269517_track_descriptions,
					R.array.Audio269517_track_types);

				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = getClass().getName();

				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; a restored instance keeps the values
			// saved with it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio269517_track_types,
					R.array.Audio269517_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio269517_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyColors take the colors from the toolbar theme.
		applyColors(-1);
	}

	private void applyColors(int color)
	{
		// -1 means no color was supplied, so the primary color comes from the toolbar theme when
		// one is set; the secondary color is derived from the primary and equals it when no theme
		// exists.
		if (color == -1)
		{
			int themeRid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeRid != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, themeRid);
				primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int themeRid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRid != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeRid);

			secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
		}

		// Buttons and time labels use the primary color, while the shuffle and repeat indicators
		// get the secondary color until their update methods recolor them.
		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);

		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	private int displayRotation = -1;
	private boolean blinkOn = false;

	/**
	 * Each tick flips the current-time label between visible and invisible, making it blink while
	 * paused; start and stop are called from the paused and other state handlers.
	 */
	private BlinkTimer BlinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		// Binds the player and the cache, registers the three receivers, then binds the seek bar;
		// onStop undoes each of these steps.
		super.onStart();

		// The player type preference is read again on every start so changes made elsewhere apply
		// here.
		podcastPreferenceMode = PodcastPreferences.getPlayerType(this);

		// Skips binding while a bind is already requested; the flags are reset in onStop after
		// unbinding.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created once per start and set to null in onStop, so a second onStart
		// without onStop cannot register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269517.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		bindSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves on every stop unless the manager is already saving or expanding, which would write
		// the file anyway.
		if (playlistExpandable && !Audio269517_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The running cache scan is cancelled because it reads activity fields that may change
		// once the screen is stopped.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Both bind flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink timer is started again by the service connection on the next start if
		// playback is still paused.
		if (BlinkTask != null)
		{
			BlinkTask.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Cleared views are found again on next use, and the seek bar updater stops once seekBar
		// is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running track info fetch is cancelled so its callback does not reach a destroyed
		// screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and current track each time the screen leaves the foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		// On return to an expandable list, the manager's last status decides: an expanded list is
		// expanded again and a saved one is reloaded if under one day old.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio269517_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int controlColor)
	{
		// -1 means no swatch color, leaving the control bar background unchanged; the control
		// color is applied either way.
		if (swatchRgb != -1)
		{
			toolbarSwatchColor = swatchRgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Saves everything onCreate reads back: the pending fetch item, the dialog text, the
		// spinner and refresh flags, expandability and the title.
		super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null)
		{
			state.putParcelable(TRACK_INFO_ITEM, pendingTrackInfoItem);
		}

		state.putString(LAST_BAD_7_HTML, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is taken from the live dialog view so a recreated dialog reopens
		// where the user left it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE, trackInfoTitle);

		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(REFRESH_SPINNER_ACTIVE_KEY, refreshSpinnerActive);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the write-settings screen, a granted permission continues through
		// setToneWithPermission, which checks storage permission next; a refusal forgets the
		// pending request.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
				{
					setToneWithPermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code selects the tone type; a grant sets it at pendingPermissionPosition,
		// and any other code goes to the superclass.
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsTone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsTone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsTone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every result, granted or not, so a stale position is never reused.
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Shows share as an always-visible action, or removes it; the refresh item is kept only
		// for lists that need expansion.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was requested before the menu existed or saved before
			// recreation.
			if (refreshSpinnerActive)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entries that match the stored modes; an unknown repeat mode checks
		// "off".
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

		if (modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();

			if (subMenu != null)
			{
				int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem radioItem = subMenu.findItem(modeId);

				if (radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}

		MenuItem loopItem = menu.findItem(R.id.repeat_mode);

		if (loopItem != null)
		{
			SubMenu subMenu = loopItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int modeId;

				switch (repeatMode)
				{
					case OFF:
					{
						modeId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						modeId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						modeId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						modeId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem radioItem = subMenu.findItem(modeId);

				if (radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id the list position; onContextItemSelected
		// decodes both. Track info appears only for a non-null item, and the ringtone entry only
		// on devices with a phone.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhone())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set when the menu was built; any id other than -1
		// is handled here, and unknown groups fall through to the superclass.
		int position = item.getItemId();
		boolean handled = false;

		if (position != -1)
		{
			handled = true;

			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneAllowed)
					{
						// Write-settings access is checked first; without it the system screen is
						// offered and the storage permission step follows in onActivityResult.
						if (canWriteSettings())
						{
							setToneWithPermission(REQUEST_SET_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, position);
						}
					}

					break;
				}

				case 2:
				{
					if (notificationSoundAllowed)
					{
						if (canWriteSettings())
						{
							setToneWithPermission(REQUEST_SET_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsThenSet(Audio269517.REQUEST_SET_NOTIFICATION, position);
						}
					}

					break;
				}

				case 3:
				{
					if (alarmSoundAllowed)
					{
						if (canWriteSettings())
						{
							setToneWithPermission(REQUEST_SET_ALARM, position);
						}
						else
						{
							requestWriteSettingsThenSet(Audio269517.REQUEST_SET_ALARM, position);
						}
					}

					break;
				}

				case 4:
				{
					if (shareAllowed)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								// Builds the same text as for now playing, with the app name as a
								// fallback for empty text.
								String itemText = buildNowPlayingText(audioItem);

								if (itemText.length() == 0)
								{
									itemText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appLabelRes));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null)
						{
							selectedItem.type.isLive();

							// Showing the progress dialog triggers onPrepareDialog, which reads
							// pendingTrackInfoItem and starts the fetch.
							pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// Live streams and items that cannot be downloaded are skipped. With
							// the cache bound it downloads directly; otherwise an intent starts
							// the cache service with autoplay requested.
							if (audioItem.isDownloadable() && !audioItem.type.isLive())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
									startService(intent);
								}

								eventName();

								getActivityTitleForAnalytics();
							}
						}
					}

					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLive())
							{
								if (audioCacheService != null)
								{
									// Same as the download above but without autoplay.
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}

					break;
				}

				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case 14:
				{
					// Both groups simply play the selected track.
					playTrack(position);

					eventName();

					getActivityTitleForAnalytics();
					break;
				}

				case 15:
				{
					playTrack(position);

					eventName();

					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					if (audioService != null && playlist != null)
					{
						// Pausing applies only when this list is in the service and the selected
						// row is its current track.
						boolean currentTrackSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position));

						if (currentTrackSelected)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean currentTrackSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position));

						if (currentTrackSelected)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Restarts from zero: for the current track the player seeks to 0 and the
						// saved cache progress is reset; for any other row only the cache progress
						// is reset. Rows are redrawn when anything changed.
						boolean currentTrackSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position));

						boolean needUpdate = false;

						if (currentTrackSelected)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							needUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							needUpdate = true;
						}

						if (needUpdate)
						{
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletes through the bound cache, or through an intent to the
								// cache service when not bound.
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					handled = false;
					break;
				}
			}
		}

		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches the control bar buttons. Previous and next go to the service when it holds
		// this list, and otherwise only move the local current index and redraw the rows.
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play always hands our list to the service and starts at our current
						// index, or 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						String action = audioService.getPlayAction();

						Intent intent = new Intent(action, null, Audio269517.this,
							audioService.getClass());

						int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", currentIndex);
						intent.putExtra(PLAYER_TYPE_EXTRA, 0);

						startService(intent);

						eventName();

						getActivityTitleForAnalytics();
					}

					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio269517.this,
							audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, Audio269517.this,
							audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev:
				{
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269517.this,
							audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
						}
					}
					break;
				}

				case R.id.next:
				{
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, Audio269517.this,
							audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Toggles between sequential and shuffle and shows a toast naming the new
					// mode.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
					// toast each time.
					Playlist.RepeatMode mode = getRepeatMode();

					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Builds the track info dialog around trackInfoView, kept in a field for onPrepareDialog
		// and onSaveInstanceState, or the progress dialog shown while a fetch runs.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing the dialog clears the flag so it is not reopened after
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and forgets the
						// pending item so a late result is dropped.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs before each showing. The track info case fills each section and hides the heading,
		// line and text of any empty section; the progress case starts the right fetch for the
		// pending item.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.GONE);
						}

						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.GONE);
						}

						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}

					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}

						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.GONE);
						}

						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}

					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoYearText != null)
						{
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.GONE);
						}

						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.GONE);
						}

						if (trackInfoYearText != null)
						{
							trackInfoYearText.setVisibility(View.GONE);
						}
					}

					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (trackInfoShoutcastHeading != null)
						{
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoShoutcastLine != null)
						{
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setText(trackInfoShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoShoutcastHeading != null)
						{
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						}

						if (trackInfoShoutcastLine != null)
						{
							trackInfoShoutcastLine.setVisibility(View.GONE);
						}

						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setVisibility(View.GONE);
						}
					}

					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}

						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}

						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after layout, when the text has a
								// height to scroll within.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}

						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}

						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingTrackInfoItem;

				if (item != null)
				{
					// Live streams fetch stream metadata unless the last fetch for this URI
					// failed, in which case the info is shown at once with an empty result.
					if (item.type.isLive())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingTrackInfoItem = item;

							MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(AudioResult metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String html, int code)
								{
									// Remembering the failing URI makes the next request for the
									// same stream skip the fetch.
									lastBadHtml = item.uri;
									dismissDialog(DIALOG_GETTING_TRACK_INFO);
								}
							};

							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ item.uri });
						}
						else
						{
							showTrackInfo(item, AudioResult.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						// Non-live items read file or asset info. The listener shows the title and
						// description, leaving artist, album, year and stream fields empty.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(AudioResult result)
							{
								String year = "";
								String album = "";
								String artist = "";

								showingTrackInfo = true;
								trackInfoTitle = item.title;
								trackInfoYear = year;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try
							{
								String uri = item.uri;
								String audioDirectory = playlist != null ? playlist.folder : null;

								// A non-empty playlist folder is prefixed to asset paths. For
								// example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
								if (audioDirectory != null && "".equals(audioDirectory) == false)
								{
									uri = audioDirectory + "/" + uri;
								}

								// openFd throws IOException when the asset cannot be opened; the
								// catch below then shows the basic item info without a fetch.
								AssetFileDescriptor fd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{ fd });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;

											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ item.uri });
						}
					}
				}
				else
				{
					// No item is waiting for track info, so show the track info that is
					// already stored.

					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}

				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Every option handled here sets result true except the two shuffle entries, which
			// fall through to the superclass after applying the mode.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG)
					.show();
				result = true;

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Repeat choices apply only when a playlist exists; otherwise the superclass
				// handles the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expanding so the refreshed list can return
				// to the same spot.
				savePlaybackPosition();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio269517.this,
						audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case R.id.share:
			{
				String listeningText = "";

				// Share text comes from the service's now-playing text and remote URI when it has
				// a track, otherwise from our list's current item, and falls back to the app name
				// when empty.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (listeningText.length() > 0)
						{
							listeningText += " ";
						}

						listeningText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();

					listeningText = buildNowPlayingText(currentItem);
				}

				if (listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				result = true;
				break;
			}
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void showToast(String message)
	{
		// A single toast is created lazily and reused, and its text is replaced on each call; null
		// or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private static String eventName()
	{
		// Returns "audio_event", built from the activity type label.
		return "Audio".toLowerCase() + "_event";
	}

	private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener receives both yes and no, and tells them apart by the button
		// constant; dismissing calls the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playIsActive)
	{
		// Pause is shown only when playback is active and the service holds this list; otherwise
		// play is shown, so a service playing another list never shows this screen's pause button.
		boolean isPlaylistPlaying = playIsActive && isPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			eventName();

			getActivityTitleForAnalytics();
		}
	}
}
