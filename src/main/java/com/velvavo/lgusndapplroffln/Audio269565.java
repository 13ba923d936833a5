/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause, previous, next, shuffle and repeat controls and a seek bar. Long-pressing a row
 * offers track info, share, and setting the track as ringtone, notification or alarm sound. When
 * the track resources are expandable, the playlist is loaded or expanded by
 * Audio269565_PlaylistManager, and its results come back as broadcasts to PlaylistManagerReceiver.
 * Otherwise the playlist is built directly from resource arrays. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it, so service references and
 * broadcasts are live only between those two calls. Shuffle and repeat modes are stored in shared
 * preferences and read back every time they are needed.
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
 * Listens to clicks on the control buttons and, through PlaylistAdapter, to row clicks and row
 * context-menu creation, so every user action on the list or controls is routed to this class.
 */
public class Audio269565 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it once from AppInfo,
	 * and the share paths use it to put the app name into the fallback message.
	 */
	int appLabelRes = -1;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Root view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
	 * its rows and onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, kept so a recreated dialog scrolls back to
	 * the same spot; showTrackInfo resets it to 0 for fresh info.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is open; the OK button and cancel clear it. It survives
	 * recreation through the saved state, and while it is set onCreate loads the playlist with a
	 * max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * These six strings are the dialog's contents; setTrackInfoFields fills them, and any that is
	 * null or empty has its heading, divider and text hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
	 * into the saved state, and showTrackInfo or a failure clears it.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running asset, file or metadata task, kept so cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null. It is written from the
	 * task's result listener, and isNewHtml compares against it so the same failing stream is not
	 * fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when bindService is called and cleared in onStop, so a second onStart before the
	 * connection arrives does not bind twice.
	 */
	private boolean serviceBinding = false;
	/**
	 * Whether the track resources must be expanded by the playlist manager rather than built
	 * locally; it decides between the load/expand path and the direct build, and whether onStop
	 * saves the playlist.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Reset to false in onCreate; when set, the next service connection or refreshAdapter call
	 * plays track 0 and clears it.
	 */
	private boolean restorePending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action in the options menu; it is null before the menu exists or when the refresh
	 * action was removed, which is why startRefreshAnimation may have to defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh action; it is true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * The activity's playlist. When the service already holds an equal playlist it is replaced by
	 * the service's own instance, so both sides share the current index and modes.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSession cacheStatusLoader;
	private CacheSyncTask cacheSyncTask;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Background colour taken from the toolbar swatch and applied to the controls bar.
	 */
	private int toolbarColor;
	private boolean cacheServiceBound;

	/**
	 * Pending ringtone action: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It doubles as
	 * the permission request code, so onRequestPermissionsResult can tell which type was asked
	 * for.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position chosen in the context menu, since it is
	 * filled from the second argument of setWithStoragePermission and
	 * requestWriteSettingsPermission; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the shown
	 * message instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * Starting colours, used until applyColorTheme replaces them from the toolbar theme or the
	 * swatch text colour.
	 */
	private int iconColor = -536870913;
	private int iconTintColor = -536870913;
	private boolean serviceBound = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * While playback is paused, BlinkTimer runs this runnable repeatedly so the elapsed time
	 * flashes. It is started on the Paused state and stopped on the other states, which also force
	 * the view back to visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	private int rotation = -1;

	/**
	 * Connection to AudioService. On connect it stores the service, refreshes the seek bar and
	 * blink state, and reconciles which playlist instance both sides use.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, so the activity calls the
			// service directly rather than through intents for reads.
			audioService =
				(AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// Playback was already paused when the activity bound, so the time display starts
			// blinking right away.
			if (audioService.getPlaybackState() ==
				AudioService.PlaybackState.Paused)
			{
				if (blinkRunner != null)
					blinkRunner.start();
			}

			// If the service holds a non-empty playlist equal to ours, the activity adopts the
			// service's instance and the adapter shows it. Otherwise the activity hands its own
			// playlist over. Auto-play is switched off in both branches, so binding alone never
			// starts playback.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean isSameAlbum =
						playlist.isSameAs(servicePlaylist);
					if (isSameAlbum)
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A restore request made before the service was connected is completed here by
				// playing the first track.
				if (restorePending)
				{
					playTrackAt(0);
					restorePending = false;
				}
			}

			// Indicators are read from preferences rather than from the service, so they show the
			// persisted modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once connected it selects this activity's cache file and
	 * starts a background pass that brings each item's cache state in line.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService =
				(AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("Audio269565_cache.dat");
			// Bring the cache states of the playlist's items in line with the selected cache
			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist and service fields through this reference instead of through
			// the outer instance.
			cacheSyncTask.activity = Audio269565.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheStatusLoader = null;
		}
	};

	/**
	 * Moves the seek bar and elapsed time once a second. It reposts itself only while the service
	 * reports playing, and stops when seekBar is null, which onStop sets, so it does not run on
	 * after the activity stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPos = audioService.getPosition();
					// A position of -1 means the service has no valid position, so the text shows
					// 0:00.
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText(
							TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Inflates the controls and wires the buttons, restores saved state, then gets a playlist. It
	 * asks the playlist manager to load or expand when the tracks are expandable, or builds the
	 * playlist directly from resource arrays when they are not.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269565_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden, so the list takes the space.
        ViewStub stub = (ViewStub)
	        findViewById(R.id.music_controls);
        if (stub != null)
        {
	        stub.setLayoutResource(
		        R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
	        stub.setInflatedId(-1);
	        View controls = stub.inflate();
	        if (controls == null)
		        stub.setVisibility(View.GONE);
        }

        // The buttons may already be cached from an earlier lookup, so they are looked up only
        // when still null. Every button lookup is null-checked because the layout may omit any of
        // them.
        if (playButton == null)
			playButton = (ImageButton)
				findViewById(R.id.play);
        if (playButton != null)
			playButton.setOnClickListener(this);

        if (pauseButton == null)
			pauseButton = (ImageButton)
				findViewById(R.id.pause);
        if (pauseButton != null)
			pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)
			findViewById(R.id.prev);
        if (prevButton != null)
			prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)
			findViewById(R.id.next);
        if (nextButton != null)
			nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)
	        findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)
	        findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
			repeatButton.setOnClickListener(this);

        // The recycler view is not null-checked, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)
	        findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
	        new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
	        appLabelRes = AppInfo.getLabelResource(this);

        // Records whether a track info fetch was in progress at save time, which also forces a
        // fresh playlist load below.
        boolean gotTrackInfo = false;
        // Restores the state written by onSaveInstanceState; the key strings must match exactly
        // those used there.
        if (savedInstanceState != null)
        {
	        showingTrackInfo = savedInstanceState.getBoolean(
		        "ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString(
		        "LastBad7Html");

	        gettingTrackInfoItem =
		        savedInstanceState.getParcelable(
			        "GettingTrackInfo");
	        gotTrackInfo = gettingTrackInfoItem != null;

	        trackInfoTitle = savedInstanceState.getString(
		        "TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString(
		        "TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString(
		        "TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString(
		        "TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString(
		        "TrackInfoShoutcast");
	        trackInfoDescription =
		        savedInstanceState.getString(
			        "TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt(
		        "TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString(
		        "StatusText");
	        // Restores the title shown before recreation immediately, before the service is
	        // connected.
	        if (statusText != null)
	        {
		        setTrackTitle(statusText);
	        }

			// The three flags below keep the refresh-menu and expansion state across recreation.
			startProgressPending =
				savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
	        needRefreshAction =
		        savedInstanceState.getBoolean(
			        "NeedRefreshAction");
	        playlistIsExpandable =
		        savedInstanceState.getBoolean(
			        "PlaylistIsExpandable");
        }

        // Cleared on every create, so only an explicit later request can cause automatic playback.
        restorePending = false;
        // A load already in progress from an earlier instance is left alone, and its broadcast
        // will deliver the playlist. Otherwise an expandable playlist is loaded from its saved
        // file, and a plain one is built synchronously here.
        if (!Audio269565_PlaylistManager.isLoading(this))
        {
			playlistIsExpandable =
		        Playlist.isExpandable(this,
			        R.array.Audio269565_track_types,
			        R.array.Audio269565_track_files);
	        if (playlistIsExpandable)
	        {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist older than a day is not reused. A
				// max age of 0 is used while track info is showing or pending.
				long expirationTime = 86400000L;
		        if (showingTrackInfo || gotTrackInfo)
			        expirationTime = 0L;
				loadPlaylistWithMaxAge(expirationTime);
	        }
	        else
	        {
		        // Builds the playlist straight from the track file, title, description and type
		        // arrays. It uses the same id as expandPlaylist, and the persisted shuffle and
		        // repeat modes.
		        Playlist.PlaylistExpander expander =
			        new Playlist.PlaylistExpander(this);
		        expander.id =
			        "Audio269565/playlist_752433_544913_269565";
		        Playlist.PlaylistExpander trackExpander =
			        expander.addTracks(this,
				        R.array.Audio269565_track_files,
				        R.array.Audio269565_track_titles,
				        R.array.Audio269565_track_descriptions,
				        R.array.Audio269565_track_types);
		        trackExpander.source =
			        Playlist.PlaylistSource.AUTOMATIC;
		        trackExpander.shuffleMode = getShuffleMode();
		        trackExpander.repeatMode = getRepeatMode();
		        trackExpander.className =
			        getClass().getName();
		        playlist = trackExpander.build();
		        refreshAdapter();
	        }
        }
        else
        {
			// On a fresh start the expandable flag is computed here; after recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null)
			{
				playlistIsExpandable =
					Playlist.isExpandable(this,
						R.array.Audio269565_track_types,
						R.array.Audio269565_track_files);
				needRefreshAction = playlistIsExpandable;
			}

	        // If the manager is still expanding, the refresh spinner is requested; it waits for
	        // the menu when the item does not exist yet.
	        if (Audio269565_PlaylistManager.isExpanding(this))
	        {
				startRefreshAnimation();
	        }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad helper attaches content ads inside this layout holder.
        LinearLayout contentAdHolder = (LinearLayout)
	        findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdHolder);

        // The current display rotation is recorded when the activity is created.
        WindowManager wm = (WindowManager)
	        getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
	        rotation = display.getRotation();

		// -1 picks the icon color from the toolbar theme
		applyColorTheme(-1);
    }

	/**
	 * Inflates the list menu, shows share as an action when enabled, and keeps the refresh action
	 * only for expandable playlists. A spinner requested before the menu existed is started now
	 * that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(
		    R.menu.audio_list_options_menu, menu);

	    if (showShareAction)
	    {
		    MenuItem shareItem =
			    menu.findItem(R.id.share);

		    if (shareItem != null)
		    {
			    shareItem.setShowAsAction(
				    MenuItem.SHOW_AS_ACTION_ALWAYS);
			    shareItem.setShowAsAction(
				    MenuItem.SHOW_AS_ACTION_ALWAYS);
			    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		    }
	    }
		else
	    {
		    menu.removeItem(R.id.share);
	    }

	    // Without the refresh action refreshMenuItem becomes null, so later spinner requests only
	    // set startProgressPending.
	    if (needRefreshAction)
	    {
		    refreshMenuItem =
			    menu.findItem(R.id.refresh);
		    if (startProgressPending)
				startRefreshAnimation();
	    }
		else
	    {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(
		    inflater, menu, false);
    }

	/**
	 * Handles the toolbar actions. Shuffle items leave handled false and so are also passed to the
	 * superclass; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		switch (id)
		{
			// Saves the list position first so the list can scroll back after expansion rebuilds
			// the adapter, then asks the manager to expand again.
			case R.id.refresh:
			{
				handled = true;
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Builds the share text in order of preference: the service's now-playing text plus a
			// remote item's URI, then the playlist's current item, then the app name. For example,
			// now-playing "Song A" on a remote item gives the listening_to text for "Song A", a
			// space, and the item URI.
			case R.id.share:
			{
				handled = true;
				String message = "";
				// Now-playing text equal to the no_track string is not shared, but a remote URI
				// may still be added.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to,
							nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
				{
					// Without service playback, the share text describes the playlist's selected
					// item if one is selected.
					message = buildNowPlayingText(
						playlist.getCurrentItem());
				}

				// If nothing produced text, the message names the app instead.
				if (message.length() == 0)
				{
					message = getString(
						R.string.listening_to,
						AppInfo.getAppName(this, appLabelRes));
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);
				break;
			}

			// Playback commands go to the service as start intents, carrying the service's own
			// action string and class.
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			}

			// This action always shows the no-current-track message and does not move the list.
			case R.id.goto_current_track:
			{
				handled = true;
				Toast toast = Toast.makeText(
					this, R.string.no_current_track,
					Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
					handled = true;
				}
				break;
			}
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry that matches the persisted shuffle and repeat modes each time the
	 * menu opens. Any unlisted mode falls to the first case, so the menu shows sequential or
	 * repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleMenu =
				shuffleModeItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int id;

				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				switch (shuffleMode)
				{
					default:
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;

					case SHUFFLE:
						id = R.id.shuffle_mode_on;
						break;
				}

				MenuItem modeItem =
					shuffleMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem =
			menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatMenu =
				repeatModeItem.getSubMenu();
			if (repeatMenu != null)
			{
				int id;

				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				switch (repeatMode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem modeItem =
					repeatMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Returns from the system write-settings screen. If permission is now granted, the stored
	 * action and position continue through the storage-permission step; if not, they are dropped.
	 */
	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent data)
	{
		// 50 is the write-settings request started in requestWriteSettingsPermission
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
					pendingRingtoneType != -1)
					setWithStoragePermission(
						pendingRequestCode,
						pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the action codes passed by setWithStoragePermission, mapped to
	 * the ringtone, notification and alarm types. pendingRingtoneType carries the chosen position,
	 * and the pending values are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
					grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingRingtoneType,
						RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Binds the audio service (and, through bindService, creates it when needed), binds the cache
	 * service, and registers the broadcast receivers. onStop reverses each step, so each is
	 * guarded to happen once per start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType =
			PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a duplicate bind while a connection is still pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent service = new Intent(
				"com.velvavo.lgusndapplroffln.audio.action.START",
				null,
				this,
				AudioService.class);
			// Player type 0 is always sent here, whatever playerType was just read from
			// preferences.
			service.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
				0);
			bindService(service, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The cache service selects this activity's cache file once connected
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receives the service's state, text, position, track and error broadcasts; the receiver
		// field doubles as the registered flag for onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Receives the results of SetRingtoneService.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		// Receives the playlist manager's load, save, expand and error results; onReceive below
		// turns these into playlist updates.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the seek bar with whatever service state exists. Before the connection arrives
		// it only disables the bar, and the connection calls this again.
		updateSeekBar();
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed. It is re-expanded if
	 * the manager's last finished step was an expansion, or reloaded with a 24-hour max age if it
	 * was a save.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status =
				Audio269565_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(86400000L);
		}
	}

	/**
	 * Writes the values that onCreate reads back under the same keys. The scroll position is
	 * written only while the track info dialog is open, otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfoItem != null)
			savedInstanceState.putParcelable(
				"GettingTrackInfo", gettingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html",
			lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
			showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(
						"TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
			trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
			trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
			trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);

		// These values are not owned by any view, so they must be saved here to survive
		// recreation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistIsExpandable);
		savedInstanceState.putString("StatusText",
			statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list position and playback state every time the activity loses the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Tears down what onStart set up. The playlist is saved first unless the manager is already
	 * saving, and the cache sync task is cancelled before the services are unbound so its loop
	 * stops early.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Only expandable playlists are written to file; a locally built playlist is rebuilt from
		// resources on the next create.
		if (playlistIsExpandable)
		{
			if (!Audio269565_PlaylistManager.isSaving(this))
				savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Clearing these stops progressUpdater and makes the next updateSeekBar and setTrackTitle
		// look the views up afresh.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stops blinking, cancels any track info fetch, and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkRunner.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Sets the icon colour and tint colour and applies them to the controls. -1 derives the icon
	 * colour from the toolbar theme's primary text colour, and keeps the previous value if the
	 * theme attribute is missing. The tint colour comes from the theme's secondary text colour.
	 */
	private void applyColorTheme(int iconColor)
	{
		if (iconColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.iconColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			this.iconColor = iconColor;
		}

		// Shuffle and repeat buttons get the tint colour for their off state, and the indicator
		// updates switch them to iconColor when a mode is on.
		this.iconTintColor = this.iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.iconTintColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, toolbarTheme),
				this.iconColor);
		}

		ImageView imageView = (ImageView)
			findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)
			findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)
			findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}
		textView = (TextView)
			findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}
		imageView = (ImageView)
			findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)
			findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)
			findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)
			findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}
	}

	/**
	 * Called with colours taken from the toolbar swatch; a swatch of -1 leaves the controls
	 * background as it was. A textColor of -1 makes applyColorTheme fall back to the theme
	 * colours.
	 */
	@Override
	protected void onToolbarSwatchReady(
		int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout)
				findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
		}

		applyColorTheme(textColor);
	}

	/**
	 * Type and title names used by the analytics code in the base activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio269565_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent activities are listed in a string-array resource, not in code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	/**
	 * Reachability is decided by the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sends the item at index to SetRingtoneService for the given RingtoneManager type, after
	 * several checks. External storage must be mounted and the index valid. Live streams are
	 * refused, and the ringtone type also needs telephony. Each refusal shows a toast instead, and
	 * getTypeName supplies the type name for the messages.
	 */
	private void setAudioAs(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Every later branch needs the mounted external storage, so this check comes first.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					// A live stream has no fixed file that could be used as a sound, so it is
					// refused.
					if (item.type.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
									getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).
							show();
					}
					else if (hasTelephony() ||
						ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The service receives the item, the playlist's asset folder and the type;
						// its outcome arrives as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(
							this, SetRingtoneService.class);
						intent.putExtra(
							"com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).
							show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
						getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).
				show();
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the list position saved by savePreferences. Pending restore playback is finished here too.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio269565));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// The saved list index is restored on every refresh, so an expansion does not leave
			// the list at the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(
					"listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (restorePending && playlist != null && audioService != null)
			{
				boolean isSameAlbum = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts only when the service is stopped, or when it is paused on a
				// different playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameAlbum))
					playTrackAt(0);
				restorePending = false;
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
	 * the latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)
				findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The time views are looked up lazily and cached, and calls are ignored when the layout lacks
	 * them.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)
				findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)
				findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Sequential mode shows the shuffle icon in the dimmer tint colour. Shuffle mode keeps the
	 * same icon but recolours it with iconColor, so colour alone signals that the mode is on.
	 */
	private void updateShuffleIndicator(
		Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffleButton.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the tint colour. ONE_TRACK switches to the repeat-one
	 * icon, and ALL_TRACKS keeps the plain icon; both are drawn in iconColor.
	 */
	private void updateRepeatIndicator(
		Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				default:
				case OFF:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconTintColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Dispatches the control buttons by view id. Playback buttons act only when the service is
	 * connected, and prev and next fall back to moving the local selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// The service receives this playlist before every play command, so pressing play
				// always plays this screen's list from its current index.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
						// The current index goes to the service as the track to start from.
						int trackIndex = playlist != null ?
							playlist.getCurrentIndex() : 0;
						intent.putExtra(
							"com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
							trackIndex);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
							0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev:
				{
					// When the service is playing this playlist the step goes to the service;
					// otherwise only the local selection moves and the rows are redrawn, with no
					// playback.
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}

				// Toggles between the two shuffle modes and shows which one is now active.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					break;
				}

				// Cycles repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Selects position in the playlist, then starts the service playing it if the adapter has an
	 * item there. If the service is not yet bound, the same play intent is also used to bind;
	 * otherwise the seek bar is refreshed at once.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The adapter can be missing before the first refreshAdapter, in which case nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter)
			recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(position);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra(
					"com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
					position);
				startService(intent);

				// Clearing the cached title view makes updateSeekBar replace the title with the
				// service's now-playing text.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Row clicks with a negative index (no row) are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu. The group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected decodes. The ringtone entry appears only on devices
	 * with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info, and it is offered only when the row has an item.
				menu.add(
					6, index, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasTelephony())
			{
				menu.add(
					1, index, 0,
					R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu)
			{
				menu.add(
					2, index, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu)
			{
				menu.add(
					3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu)
			{
				menu.add(
					4, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the context-menu choice: the item id is the row position and the group id selects
	 * the action. An id of -1, or an unknown group, is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int position = item.getItemId();
		if (position != -1)
		{
			handled = true;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Stores the item and opens the progress dialog. The actual fetch is started by
				// onPrepareDialog for id 3, which is why the item is saved in the field.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(position);
						if (audioItem != null)
						{
							boolean isStream =
								audioItem.type.isLive();

							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				// Ringtone, notification and alarm all need the write-settings permission first
				// (Android 6.0 and later), then the storage permission inside
				// setWithStoragePermission.
				case 1:
				{
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							setWithStoragePermission(
								1,
								position);
						}
						else
						{
							requestWriteSettingsPermission(
								1,
								position);
						}
					}
					break;
				}

				case 2:
				{
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							setWithStoragePermission(
								2,
								position);
						}
						else
						{
							requestWriteSettingsPermission(
								2,
								position);
						}
					}
					break;
				}

				case 3:
				{
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							setWithStoragePermission(
								3,
								position);
						}
						else
						{
							requestWriteSettingsPermission(
								3,
								position);
						}
					}
					break;
				}

				// Shares one row's description through the system chooser, using the app name when
				// the built text is empty.
				case 4:
				{
					if (showShareMenu)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String message = buildNowPlayingText(audioItem);
								if (message.length() == 0)
								{
									message = getString(
										R.string.listening_to,
										AppInfo.getAppName(this, appLabelRes));
								}

								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							Toast toast = Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG);
							toast.show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;
				}

				// Downloads the item and plays it when done. It uses the bound cache service when
				// available, or else starts the service with a download intent. Live or
				// non-downloadable items are skipped.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
									audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
									"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.velvavo.lgusndapplroffln.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra(
									"com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
									true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
									audioItem.uri, false, false);
								// The bound service handled the download, so this break leaves the
								// switch before the intent fallback.
								break;
							}
							Intent intent = new Intent(
								"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.velvavo.lgusndapplroffln.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra(
								"com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; without it the choice does nothing.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}

				case 14:
				case 15:
				{
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause, and the stop choice below, act only when the row is the current track of
				// the playlist the service is playing.
				case 16:
				{
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				}

				// Restarts the row from the beginning. For the current track the service seeks to
				// 0 and the cached progress is reset; for other rows only the stored progress is
				// reset. The list is redrawn only if something changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(
									playlist.getUri(position), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getUri(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Deletes the cached file, either directly through the bound service or with a
				// delete intent when it is not bound.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent(
								"com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.velvavo.lgusndapplroffln.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
						}
					}
					break;
				}

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Creates the managed dialogs: id 2 shows track info and id 3 is the indeterminate progress
	 * dialog shown while info is fetched. Their contents are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// track info
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
					create();
				break;
			}

			// progress while the track info is fetched
			case 3:
			{
				ProgressDialog progressDlg =
					new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(
					getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request creates a fresh one.
				progressDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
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

	/**
	 * For id 2, copies the trackInfo strings into the dialog and hides each section whose value is
	 * empty. For id 3, starts the fetch that suits the item's type; each path ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)
					trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(
							getString(R.string.track_has_no_title));
					}
				}

				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together or hidden together.
				// setTrackInfoFields always leaves artist, album and year empty, so those sections
				// stay hidden for info it produced.
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)
					trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)
					trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restoring the scroll is posted so it runs after the dialog is laid out,
						// when the saved offset can take effect.
						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
											trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The item is copied to a final local so the callbacks below can use it after the
			// field is cleared.
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					// A live stream's metadata is fetched from its URI unless that URI failed last
					// time. In that case empty info is shown at once, without a network call.
					if (isNewHtml(audioItem.uri))
					{
						gettingTrackInfoItem = audioItem;
						MetadataFetchTask.ResultListener listener =
							new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onError(String html, int code)
								{
								}

								@Override
								public void onResult(
									AudioResult meta)
								{
									// A null result marks this stream as failing and falls back to
									// empty info, so the dialog still opens.
									if (meta == null)
									{
										// remember the stream whose status page failed
										lastBadHtml = audioItem.uri;
										meta = AudioResult.empty();
									}
									showTrackInfo(audioItem, meta);
								}
							};
						MetadataFetchTask metaTask =
							new MetadataFetchTask(listener);
						trackInfoTask = metaTask;
						metaTask.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, AudioResult.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = audioItem;
					TrackInfoListener listener =
						new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(
								AudioResult meta)
							{
								showTrackInfo(audioItem, meta);
							}
						};
					// Bundled assets are opened under the playlist's folder; for example folder
					// "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder uses the
					// uri alone.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String assetName = audioItem.uri;

							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null &&
								!"".equals(assetFolder))
								assetName = assetFolder +
									"/" + assetName;

							AssetFileDescriptor afd =
								getAssets().openFd(assetName);
							assetInfoTask.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// When the asset cannot be opened, the fetch state is cleared and
							// empty info is shown through the handler, after the dialog
							// preparation has finished.
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(audioItem,
												AudioResult.empty());
										}
									});
							}
						}
					}
					else
					{
						// Other items are read as files by their URI.
						FileInfoTask fileInfoTask =
							new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else
			{
				// No item means nothing to fetch, for example after recreation, so the progress
				// dialog is removed. The removal is posted so it happens after the dialog is
				// shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static setter before starting the save,
	 * so the service has a playlist to write.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent(
			"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.action.SAVE",
			null,
			this,
			Audio269565_PlaylistManager.class);
		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
			"Audio269565_playlist.json");
		Audio269565_PlaylistManager.
			setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist if it is younger than the max age. A loaded
	 * result arrives as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED triggers an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
	{
		Intent intent = new Intent(
			"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.action.LOAD",
			null, this, Audio269565_PlaylistManager.class);

		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
			"Audio269565_playlist.json");
		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Gives the manager a seed playlist carrying the id, the persisted modes and this class name,
	 * together with the resource arrays to expand. The result is also saved, so the next start can
	 * load it. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio269565_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id =
			"Audio269565/playlist_752433_544913_269565";
		expander.source =
			Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio269565_PlaylistManager.
			setCurrentPlaylist(expander.build());

		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio269565_track_files);
		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio269565_track_titles);
		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio269565_track_descriptions);
		intent.putExtra(
			"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio269565_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
			"Audio269565_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not start a save
		// itself.
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Moves the service's position onto a newly received playlist equal to the one the service is
	 * playing, then hands that playlist to the service. For example, if the service is playing an
	 * item that it records at index -1 and the new playlist holds that item at 5, index 5 becomes
	 * current.
	 */
	private void syncPlaylistToService(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist =
				audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(this.playlist))
				{
					// An unequal playlist returns here, so the service keeps the playlist it is
					// playing.
					boolean canSync = servicePlaylist.isSameAs(playlist);
					if (!canSync)
						return;

					int serviceCurrentIndex =
						servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item actually
					// playing; otherwise the playing item is searched in the new playlist by item,
					// then by URI.
					if (serviceCurrentIndex == -1 ||
						!AudioItem.areSame(
							servicePlaylist.getItem(serviceCurrentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentPlayingItem =
							audioService.getCurrentItem();
						if (currentPlayingItem != null)
						{
							serviceCurrentIndex = playlist.indexOf(
								currentPlayingItem);
							if (serviceCurrentIndex == -1)
							{
								serviceCurrentIndex =
									playlist.indexOfUri(
										currentPlayingItem.uri);
							}
						}
						else
						{
							serviceCurrentIndex = -1;
						}
					}

					// An item not found leaves -1, which fails isValidIndex, so the new playlist
					// keeps its own index.
					if (playlist.isValidIndex(serviceCurrentIndex))
						playlist.setCurrentIndex(serviceCurrentIndex);
				}
				// Copies the service's playback state so the rows show the correct play or pause
				// state.
				playlist.playbackState =
					audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Saves the first fully visible row, and the playlist's playback state and current track, in
	 * this activity's private preferences. refreshAdapter reads the row back to restore the scroll
	 * position.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example on an empty list, so 0 is stored
			// instead.
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences prefs =
				getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor =
					prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(
						"listIndex", position);

					if (playlist != null)
					{
						prefsEditor.putString(
							"playerState",
							playlist.playbackState.name());
						prefsEditor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds a playlist equal to this one; this gates
	 * every control that talks to the service.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A file counts as cached only if the cache service is bound and the path it gives for the URI
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return audioCacheService != null &&
			uri != null &&
			uri.length() > 0 &&
			new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Stores the action and position, then ensures WRITE_EXTERNAL_STORAGE before calling
	 * setAudioAs. If already granted it runs at once and clears the pending values. Otherwise it
	 * requests the permission, after an explanation dialog when the system advises one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void setWithStoragePermission(
		int action, int ringtoneType)
	{
		pendingRequestCode = action;
		pendingRingtoneType = ringtoneType;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED)
		{
			switch (action)
			{
				default:
					break;

				case 1:
					setAudioAs(ringtoneType,
						RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAs(ringtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAs(ringtoneType,
						RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
						DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending action (1, 2 or 3), so the
								// result callback knows which type to set.
								ActivityCompat.requestPermissions(
									Audio269565.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
		}
		else
		{
			ActivityCompat.requestPermissions(this,
				new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE},
				action);
		}
	}

	/**
	 * Yes and No share one listener, which tells them apart by the which argument; dismissing the
	 * dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.yes, clickListener).
			setNegativeButton(android.R.string.no, clickListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Applies a shuffle mode to the local playlist, to the service's playlist, and to preferences,
	 * then updates the indicator and shows the optional toast.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode, String toast)
	{
		Playlist serviceList = null;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from the local one.
				// When both are the same instance it was just shuffled above, so it is not
				// shuffled twice.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is saved under a shared preferences file that getShuffleMode reads, so it
		// outlasts this activity.
		SharedPreferences prefs =
			getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
					shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, persists it for getRepeatMode,
	 * and updates the indicator.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs =
			getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Refreshes the seek bar from the service. The bar is enabled only while the service plays
	 * this playlist. It sets the range, position and both time texts, starts progressUpdater if
	 * playing, and syncs the play and pause buttons.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar range is the track duration, so progress values are positions
					// in the same unit the service reports.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						String title =
							audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
						seekBar.setProgress(currentPos);
					else
						seekBar.setProgress(0);
					if (currentPos != -1)
						setCurrentTimeText(
								TimeFormatter.format(currentPos));
					else
						setCurrentTimeText("0:00");
					int duration = audioService.getDuration();
					// A duration of -1 (unknown, for example a live stream) shows 0:00 as the
					// total.
					if (duration != -1)
						setTotalTimeText(
								TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(
								progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still plays this playlist;
				// progress changes made by code are ignored.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(
								SeekBar seekBar,
								int progress,
								boolean fromUser)
							{
								if (fromUser)
								{
									if (audioService != null)
									{
										if (isPlayingPlaylist())
											audioService.seekTo(progress);
										setCurrentTimeText(
												TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Empty or null messages are not shown. The Toast is created once and reused, so a new message
	 * replaces the one on screen.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh item's action view as a spinner if the item exists. Otherwise it records
	 * the request, so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the spinner and also drops any deferred start request, so a later menu creation
	 * does not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressPending = false;
	}

	/**
	 * True for any non-null URI except the stream whose last metadata fetch failed.
	 */
	private boolean isNewHtml(String uri)
	{
		boolean isNew = uri != null && !uri.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Called by the fetch callbacks, possibly off the main thread. It clears the fetch state at
	 * once, then on the main thread swaps the progress dialog for the track info dialog with
	 * freshly filled fields.
	 */
	void showTrackInfo(
		final AudioItem audioItem,
		final AudioResult meta)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			// Dialog calls must run on the main thread, so all of them go through the handler.
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);

						setTrackInfoFields(audioItem, meta);

						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(2);

						isNewHtml(audioItem.uri);
					}
				});
		}
	}

	/**
	 * Fills the dialog strings from the item and optional stream metadata. With metadata, the
	 * title gains the song title after a blank line and a five-line status block is built. For
	 * example, title "Radio X" and song "Tune" become "Radio X", two line breaks, then "Tune".
	 */
	private void setTrackInfoFields(
		AudioItem audioItem, AudioResult meta)
	{
		// Only a real result, not the AudioResult.empty() instance, produces the status block.
		if (meta != null &&
			meta != AudioResult.empty())
		{
			String nl = System.getProperty("line.separator");

			if (meta.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + nl + nl +
					meta.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			String status;
			// A non-zero status counts as online.
			if (meta.status != 0)
				status = getString(
					R.string.metadata_status_online);
			else
				status = getString(
					R.string.metadata_status_offline);

			String estimatedListenerCount =
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(meta.currentListeners),
					Integer.valueOf(meta.uniqueListeners));
			String peakListeners =
				getString(R.string.metadata_peak_listeners,
					Integer.valueOf(meta.peakListeners));
			String maxListeners =
				getString(R.string.metadata_max_listeners,
					Integer.valueOf(meta.maxListeners));
			String bitRate =
				getString(R.string.metadata_bitrate,
					Integer.valueOf(meta.bitrate));

			// The status block lists, one per line, the status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			trackInfoShoutcast =
				status + nl +
					estimatedListenerCount + nl +
					peakListeners + nl +
					maxListeners + nl +
					bitRate;
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// These stay empty for every item, so their dialog sections are always hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * Builds the "listening to" text for an item: the title, then artist, album and year in
	 * parentheses (each only if present), then a remote item's URI. For example, "Song" with
	 * artist "Band" and year "1999" gives "Song (Band, 1999)". Without a title the URI is used, or
	 * an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text;
		if (audioItem != null)
		{
			text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Present details are joined with ", " and empty ones are skipped; with only an
				// album and year the result is "Song (Album, Year)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}

				if (audioItem.isRemote())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.uri;
				}
			}
			else
			{
				// A titled remote item already gets its URI appended above; an untitled item uses
				// the URI as its whole text.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
				else
					text = "";
			}
		}
		else
		{
			text = "";
		}

		// The result is always wrapped in the listening_to string, even when the inner text is
		// empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * A device counts as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
	 * also counts as a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		boolean isPhone = tm == null ||
			tm.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * Gives the readable name of a RingtoneManager type for messages; any type other than
	 * ringtone, notification or alarm throws.
	 */
	private String getTypeName(int type)
	{
		String name;

		switch (type)
		{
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
				throw new IllegalArgumentException(
					"Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Stores the action and position, then offers to open the system write-settings screen for
	 * this package. The reply returns to onActivityResult under request code 50, and declining or
	 * cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(
		int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
								"package:com.velvavo.lgusndapplroffln"));
							startActivityForResult(intent, 50);
							break;
						}

						default:
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Before Android 6.0 writing system settings needed no runtime grant, so it counts as allowed
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL. Enum.valueOf throws on an
	 * unknown stored name, and the playlist, service and default fallbacks are reached only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String shuffleModeName =
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode =
				Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Works like getShuffleMode for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String repeatModeName =
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode =
				Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Shows the pause button and hides play only when the argument is true and the service is
	 * playing this playlist; in every other case play is shown and pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean animateBlink)
	{
		boolean isPlaying =
			animateBlink && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)
				findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)
				findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on a background thread to bring the cache service's per-item records in line with files
	 * on disk, cache settings and current playback. It returns whether any record changed, so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Set before execute; all fields are read through this reference from the background
		 * thread.
		 */
		Audio269565 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean used;

			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if (activity.playlist != null &&
				activity.audioCacheService != null)
			{
				boolean removeOldFiles =
					CacheSettings.isCacheEnabled();
				boolean automaticDownloads =
					CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistMatches = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// The service's current item matters only when it plays this playlist;
					// otherwise no row is treated as playing.
					AudioItem currentlyPlaying = playlistMatches ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int size = activity.playlist.size();
					used = false;
					// isCancelled is checked on every item, so cancelling from onStop ends the
					// loop early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem =
							activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String id = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentlyPlaying);

							if (activity.audioCacheService.hasItem(id))
							{
								CacheItem item = activity.audioCacheService.getItem(id);
								// The downloaded flag is cleared when caching is off, or when it
								// is on but the file is missing. A kept flag therefore always has
								// its file on disk.
								if (item.downloaded &&
									(!removeOldFiles || !activity.isCachedFileAvailable(id)))
								{
									activity.audioCacheService.setDownloaded(
										id, false);
									used = true;
								}

								CacheItem.CacheState cacheState = item.state;
								// Queued items are downloaded only when automatic downloads are
								// enabled. Rows marked playing or streaming that are no longer the
								// current track are reset to STOPPED.
								if (automaticDownloads &&
									cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
										activity.audioCacheService.download(
											audioItem.uri, false, false);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!playlistMatches || !isCurrentTrack))
								{
									activity.audioCacheService.setStatus(
										id,
										CacheItem.CacheState.STOPPED);
									used = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistMatches && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(
											id,
											CacheItem.CacheState.STREAMING);
										used = true;
									}
									else
									{
										activity.audioCacheService.setStatus(
											id, CacheItem.CacheState.PLAYING);
										used = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(
										id, CacheItem.CacheState.PAUSED);
									used = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a connected service only the downloaded-flag check is done; playback
					// states are left unchanged.
					int size = activity.playlist.size();
					used = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem =
							activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String id = audioItem.uri;
							if (activity.audioCacheService.hasItem(id) &&
								activity.audioCacheService.getItem(id).downloaded &&
								(!removeOldFiles ||
									!activity.isCachedFileAvailable(id)))
							{
								activity.audioCacheService.setDownloaded(
									id, false);
								used = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				used = false;
			}

			return new Boolean(used);
		}

		/**
		 * The adapter is redrawn only when the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean used = (Boolean) result;
			if (!isCancelled() && used)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reflects service broadcasts in the title, time, seek bar, buttons and rows. Broadcasts are
	 * ignored unless the service is playing this playlist, so another screen's playback does not
	 * change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(
					action))
				{
					String stateName = intent.getStringExtra(
						"com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra(
						"com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
						0);
					AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateName);
					// Preparing and Playing show the pause button and stop blinking. Stopped
					// resets the position and title, and Paused shows the play button and starts
					// the blink.
					switch (playbackState)
					{
						case Preparing:
						{
							if (audioService != null)
							{
								String nowPlaying =
									audioService.getNowPlayingText();
								setTrackTitle(nowPlaying);
							}
							updatePlayPauseButtons(true);
							if (blinkRunner != null)
							{
								if (currentTimeView != null)
								{
									blinkRunner.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}

						// The seek bar may have been cleared by onStop, so it is looked up again
						// before being reset.
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)
									findViewById(R.id.seekbar);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkRunner != null)
							{
								if (currentTimeView != null)
								{
									blinkRunner.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The title is blanked unless it already shows the no_track text.
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkRunner != null)
							{
								if (currentTimeView != null)
								{
									blinkRunner.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}

						case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinkRunner != null)
								blinkRunner.start();
							break;
						}

						default:
						{
							break;
						}
					}

					// Each state change redraws the rows so their play-state indicators match the
					// service.
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek position comes from the intent extra, 0 if missing, and moves both
					// the bar and the elapsed time.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(
							TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no_track string. While the service is stopped, real
					// text is shown blank unless the title already reads no_track.
					String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0)
					{
						if (audioService != null &&
							audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
				{
					// Service errors are shown in the title line; a broadcast without a message
					// changes nothing.
					String error = intent.getStringExtra(
						"com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (error != null)
						setTrackTitle(error);
				}
			}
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
	 * Turns playlist manager results into the shown playlist. Loaded and expanded playlists
	 * replace the current one, keep the persisted modes and are synced to the service. A failed
	 * load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
				action))
			{
				Playlist savedPlaylist = null;
				Playlist.ShuffleMode savedShuffleMode = null;
				Playlist.RepeatMode savedRepeatMode = null;
				// isSameAlbum becomes true only with a connected service, so the later
				// audioService.setPlaylist call never runs without a service.
				boolean isSameAlbum = false;

				// Equality is checked against the old playlist before it is replaced; a service
				// with no playlist counts as a match so it receives the new one.
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null)
					{
						isSameAlbum = true;
					}
					else
					{
						isSameAlbum = serviceList.isSameAs(playlist);
					}
				}
				savedRepeatMode = getRepeatMode();
				savedShuffleMode = getShuffleMode();
				// The manager exposes the loaded playlist through a static getter rather than in
				// the intent.
				savedPlaylist =
					Audio269565_PlaylistManager.
						getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back to file at once, so its saved age
					// restarts.
					savePlaylistToFile();

					if (isSameAlbum)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null &&
						isPlayingPlaylist() &&
						audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused)
					{
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist exists, so one is built by expansion.
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except that the manager already saved the result and
				// the refresh spinner is stopped afterwards.
				Playlist savedPlaylist = null;
				Playlist.ShuffleMode savedShuffleMode = null;
				Playlist.RepeatMode savedRepeatMode = null;
				boolean isSameAlbum = false;

				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null)
					{
						isSameAlbum = true;
					}
					else
					{
						isSameAlbum = serviceList.isSameAs(playlist);
					}
				}

				savedRepeatMode = getRepeatMode();
				savedShuffleMode = getShuffleMode();
				savedPlaylist =
					Audio269565_PlaylistManager.
						getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isSameAlbum)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when no playlist was returned.
				stopRefreshAnimation();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269565.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error has a visible effect, and it stops the spinner; other
				// statuses are ignored.
				String statusName =
					intent.getStringExtra(
						"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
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

			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(
				action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(
				action))
			{
			}
		}
	}
}
