/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in the playback buttons, seek bar and track title. onStart binds
 * the audio and cache services and registers three broadcast receivers; onStop saves an expandable
 * playlist, unbinds the services and unregisters the receivers, so each service call first checks
 * that its reference is set. Expandable playlists are loaded, expanded and saved through
 * Audio269551_PlaylistManager, whose broadcasts hand the result back through its static
 * current-playlist slot; other playlists are built from resource arrays in onCreate. Shuffle,
 * repeat and scroll position persist in SharedPreferences, while track info, ringtone setting and
 * sharing hang off the item context menu and options menu.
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
 * The activity is its own click listener for the control buttons and also the item-click and
 * context-menu listener for the list. refreshPlaylistAdapter creates the PlaylistAdapter with this
 * activity passed for all three roles.
 */
public class Audio269551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Label resource id for the app name. It starts at -1, is resolved in onCreate, and supplies
     * the share text when no track text is available.
     */
    int appLabelRes = -1;
    private int toolbarColor;
	
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance. isParentReachable asks it whether the parent
	 * activity can be reached under the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// SharedPreferences name and list view state keys
	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.AudioActivity";
	/**
	 * These three keys go into getPreferences(0), the per-activity file, not the PREFS_NAME file.
	 * refreshPlaylistAdapter reads POSITION_KEY back to restore the scroll position;
	 * savePlaybackState writes all three.
	 */
	private static final String POSITION_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	
	// Pending permission request
	private int pendingRequestCode = -1;
	/**
	 * While permission is being sought, these hold the request code (1 ringtone, 2 notification
	 * sound, 3 alarm) and the playlist position the request is for. -1 in either means nothing is
	 * pending. Each way the request can end, whether granted, refused or cancelled, resets both to
	 * -1.
	 */
	private int pendingPermissionType = -1;
	
	// Track title text
    private String statusText;
	
	// Player Type (stream or cast)
	private PlayerType playerType = PlayerType.STREAM;

    // Toast used to display Toast messages
    private Toast toast = null;
	
	// Theme colors
	private int accentColor = -536870913;
	/**
	 * applyThemeColors replaces both values; onCreate and onToolbarSwatchReady call it. The
	 * shuffle and repeat indicators use accentColor when their mode is active and iconColor when
	 * it is inactive.
	 */
	private int iconColor = -536870913;
	
    // Audio service variables
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart
	 * from calling bindService again while a bind is still pending. onStop clears both, so the
	 * next onStart binds afresh.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Non-null exactly while the receiver is registered. onStart registers it only when the field
	 * is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The connection callback first stores the service and refreshes the seek bar. It then
	 * restarts the blinking time if the service is paused, reconciles the activity's playlist with
	 * the one the service holds, and finally redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	 @Override
	 public final void onServiceConnected(ComponentName service, IBinder binder) {
        // Get a reference to the service
	    ServiceBinder binding = (ServiceBinder) binder;
	    audioService = (AudioService) binding.serviceRef.get();
	    serviceBound = true;
	    
	    // Update the seekbar state
	    updateSeekBarState();
	    
	    // Update the blink timer
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            // A paused service gets the blinking current-time text, the same as a Paused broadcast
            // gives in AudioServiceReceiver.
            if (blinkTimer != null) {
                blinkTimer.start();
            }
        }

        // Initialize the playlist
        if (playlist != null) {
            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow. If the service holds an equal non-empty playlist, the
                // activity adopts the service's instance so both share one current index and
                // state. If the service holds a different non-empty playlist, it is left alone. If
                // the service has no playlist or an empty one, the activity's playlist is handed
                // over. Autoplay is turned off in both hand-over cases.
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // When a playlist refresh is pending, track 0 starts now that a service exists,
                // and the flag is cleared so this happens once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }
	    // Update the shuffle and repeat icons
        updateShuffleIndicator(loadShuffleMode());
        // Both load methods read the modes saved in SharedPreferences. Those values take priority
        // over the modes held by the playlist or the service.
        updateRepeatIndicator(loadRepeatMode());
	  }

	  @Override
	  public final void onServiceDisconnected(ComponentName service) {
	    // Only the bound flag is cleared here. onStop calls unbindService only while the flag is
	    // true.
	    serviceBound = false;
	  }
	};
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. It decides whether onCreate starts a load or builds the playlist in place, whether
     * onStop saves the playlist, and whether onRestart re-syncs with the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next place that has both a playlist and a service starts track 0 and clears
     * the flag. Those places are onServiceConnected and refreshPlaylistAdapter.
     */
    private boolean pendingPlaylistRefresh;
	
	// Cache service variables
	private CacheSession cacheService;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects. The context-menu download, delete and cancel actions
	 * call it directly when it is set. Download and delete fall back to an intent sent to
	 * AudioCacheService when it is null; cancel then does nothing.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * After binding, the connection selects this screen's cache file and starts a CacheUpdateTask.
	 * The task brings each playlist item's cache state in line with that cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	 @Override
	 public final void onServiceConnected(ComponentName service, IBinder binder) {
        // Get a reference to the service
	    ServiceBinder binding = (ServiceBinder) binder;
	    audioCacheService = (AudioCacheService) binding.serviceRef.get();
	    cacheServiceBound = true;
	    
        // Select the audio cache
	    audioCacheService.selectCache("Audio269551_cache.dat");
	    // Bring the cache states of the playlist's items in line with the selected cache
	    cacheUpdateTask = new CacheUpdateTask();
	    // The task reads the activity's playlist and services through this reference, so it has to
	    // be set before execute is called.
	    cacheUpdateTask.activity = Audio269551.this;
	    cacheUpdateTask.execute();
	  }

	  @Override
	  public final void onServiceDisconnected(ComponentName service) {
	    cacheServiceBound = false;
	    cacheService = null;
	  }
	};
	/**
	 * Kept so that onStop can cancel the task. The task's loop checks isCancelled before each
	 * item.
	 */
	private CacheUpdateTask cacheUpdateTask;
	
	// Playlist variables
	private Playlist playlist;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
	
	// UI components
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and set to null again when the menu is built without a
     * refresh action. While it is null, showRefreshSpinner records the request in
     * startProgressWhenReady instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation recorded in onCreate; it is -1 until then.
     */
    private int lastRotation = -1;
	
	// Refresh spinner state
	private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed.
     * needRefreshAction keeps the refresh action in the options menu. Both are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private boolean needRefreshAction;
	
	// "Now Playing" blink timer
	private boolean blinkOn = false;
	/**
	 * Each tick toggles the current-time text between visible and invisible, so the time blinks
	 * while playback is paused. blinkOn flips after the visibility is applied. It starts false, so
	 * the first tick hides the text and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
	        if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
	});

	// Periodically moves the seekbar along while a track is playing
	private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself every SEEK_BAR_UPDATE_INTERVAL ms, but only while the
            // service reports that it is playing. The chain therefore ends by itself on pause or
            // stop, and updateSeekBarState starts it again. A position of -1 means the service has
            // no position, and the time text then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, SEEK_BAR_UPDATE_INTERVAL);
                    }
                }
            }
        }
	};
	
	// Track info dialogs and state
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Ids passed to showDialog and onCreateDialog. One is the progress dialog shown while metadata
     * is fetched; the other is the dialog that displays the metadata.
     */
    private static final int TRACK_INFO_VIEW_DIALOG = 2;
    /**
     * Track-info state. onSaveInstanceState saves it and onCreate restores it, so an open dialog
     * survives recreation. showingTrackInfo is true while the info dialog is up, and trackInfoItem
     * is non-null while that item's metadata is being fetched.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares against this value. A live item whose uri equals it skips the metadata
     * fetch, and its dialog opens with empty stream data.
     */
    volatile String lastBadHtml;
	
	// Handler
	private static final int SEEK_BAR_UPDATE_INTERVAL = 1000;//milliseconds
	/**
	 * The Handler is created along with the activity, so it is tied to the main thread.
	 * showTrackInfo and onPrepareDialog post dialog changes through it so they run after the
	 * current call returns.
	 */
	private final Handler handler = new Handler();
	
	// SharedPreferences keys
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * The modes are stored as enum names in the PREFS_NAME file, and loadShuffleMode and
	 * loadRepeatMode parse them back with valueOf. The shuffle mode lives under the key
	 * "PLAYLIST_MODE".
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	// Menu option flags
	private boolean ringtoneMenuEnabled = true;
	/**
	 * The first four flags decide which entries onCreateItemContextMenu adds and which selections
	 * onContextItemSelected acts on. shareActionEnabled decides whether the share item stays in
	 * the options menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the single argument for R.string.listening_to. It starts with the title, adds a
     * parenthesised list of whichever of album, artist and year are non-empty, and then the uri
     * when showsUrl is set. For title "Song", no album, artist "Band" and year "1999", the
     * argument is "Song (Band, 1999)". A null item, or an item with neither title nor uri, gives
     * an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The uri follows the metadata after one space, so a titled item that shows its
                // url reads "Song (Band) " plus the uri.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // For an untitled item the uri is used on its own; album, artist, year and
                // showsUrl are not consulted.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
                else
                    nowPlaying = "";
            }
        }
        else
            nowPlaying = "";
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

 	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}
	
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer depends on the shared ParentChecker and the "material" theme name, not on
        // this instance.
        return themeChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 50 is the return from the system write-settings screen opened by
	    // requestWriteSettingsPermission. If writing settings is now allowed and a ringtone
	    // request is still pending, the flow moves on to the storage-permission step. Otherwise
	    // the pending request is dropped.
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	            if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                    requestWriteStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            }
	        else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        // Every result, including code 50, is passed on to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    public void onBackPressed() {
        // Allow the system to handle Back button operation
        super.onBackPressed();
    }
	
	/**
	 * Each music-control button is told apart by its view id. Play, pause and stop send intents to
	 * the service. Prev and next either drive the service or move the local selection. Shuffle and
	 * repeat cycle the stored modes.
	 */
	@Override
	public void onClick(View view) {
		// Respond to a mouse click
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
	            // Play always hands this activity's playlist to the service first, even when the
	            // service holds another one. It starts at the playlist's current index, or at 0
	            // when there is no playlist. The start is sent as an intent through startService
	            // rather than as a direct method call.
	            if (audioService != null) {
	                // Pass the current playlist to the audio service and start play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (viewId == R.id.pause) {
                // Pause and stop only send the service's action intent; the click does nothing
                // while no service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
			} else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
			} else if (viewId == R.id.prev) {
	            // When the service holds this same playlist, the service steps to the previous
	            // track. Otherwise only the local current index moves and the list redraws to show
	            // it, without starting playback. Next below follows the same rule.
	            if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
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
			} else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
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
			} else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's field. SEQUENTIAL switches
                // to SHUFFLE and any other mode switches to SEQUENTIAL, and a toast states the
                // result.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			} else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                // step shows a toast for the new mode.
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
                    default:
                        break;
                }
			}
		}
	}

	@Override
	public void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
	}

    /**
     * Builds the long-press menu for one row. Each entry stores the row position as its item id
     * and the action as its group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. onContextItemSelected decodes both. Track info is offered only when the item exists,
     * and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position. An item id of -1,
     * or an unknown group, goes to the base class. A known group counts as handled even when its
     * guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Two permission gates apply in turn. The write-settings gate comes first, and
                    // canWriteSettings always passes it before API 23. The storage-permission gate
                    // comes second, and requestWriteStoragePermission sets the sound once it
                    // passes. A missing write-settings permission first sends the user to the
                    // system settings screen.
                    if (ringtoneMenuEnabled) {
                        // Set the selected track to be the ringtone
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Same two-gate flow as group 1, using request code 2 for the notification
                    // sound.
                    if (notificationMenuEnabled) {
                        // Set the selected track to be the notification sound
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Same two-gate flow as group 1, using request code 3 for the alarm sound.
                    if (alarmMenuEnabled) {
                        // Set the selected track to be the alarm sound
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Share the selected track
                        Intent sendIntent = null;
                        // The share text is built by buildNowPlayingText for the long-pressed
                        // item. A missing item or playlist shows a toast and leaves sendIntent
                        // null, so no share activity starts.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        // Start the share activity
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track info dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            // Only the item is stored here. The fetch itself starts in
                            // onPrepareDialog when the progress dialog is shown, and that path
                            // also runs again when a restored dialog is prepared after recreation.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        // Cache and play the specified playlist item
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only items that are downloadable and are not live streams are
                            // fetched. With the cache service bound, the download is requested
                            // directly with true as its third argument. Otherwise a DOWNLOAD
                            // intent carries the uri, with the AUTOPLAY extra also true.
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as group 11, but false is passed in both places, so the item is cached
                // without the autoplay flag.
                case 12:
                    if (playlist != null) {
                        // Cache the specified playlist item
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this selection has no
                // effect.
                case 13:
                    if (playlist != null) {
                        // Cancel the specified playlist item
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 take the same path and play the long-pressed track.
                case 14:
                    // Start the specified track playing
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Start the specified track playing
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (group 16) and stop (group 17) act only when the service holds this same
                // playlist and the position is valid. Autoplay is turned off before the action
                // intent is sent.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Resets the item's progress to the start. If the service holds this playlist and
                // the position is valid, playback seeks to 0 and the cache progress for the uri is
                // cleared. Otherwise only the cache progress is cleared, which needs the bound
                // cache service. The list redraws only when something was reset.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean progressReset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                progressReset = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file. The bound cache service does it directly;
                // otherwise a DELETE intent carrying the uri is sent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        // Delete the specified playlist item
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
	
    /**
     * Inflates the controls stub and wires the buttons, then restores saved state. Next it either
     * asks the playlist manager to load an expandable playlist or builds the playlist in place.
     * While the manager reports a load in progress, no new load starts and the manager's broadcast
     * supplies the playlist.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        setToolbarTitle(R.string.Audio269551_activity_title);
        
        // Set up the music controls
        android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated layout keeps the id it declares. The
        // button ids inside it stay findable through findViewById.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.ViewStub.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button registers this activity as its click listener, and onClick tells
        // them apart by id. The play and pause references are kept in fields because
        // updatePlayPauseButtons toggles their visibility.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
       
        // Set up the Recycler View
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// appLabelRes starts at -1 and is resolved only once.
		if (appLabelRes == -1) {
		    appLabelRes = AppInfo.getLabelResource(this);
		}
    	
        boolean wasShowingTrackInfo = false;
        // A saved showingTrackInfo flag, or a saved item whose fetch was in progress, marks the
        // info dialog as open before recreation. wasShowingTrackInfo feeds the playlist age choice
        // below.
        if (savedInstanceState != null) {
        	// Restore state from the saved instance
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also caches the TextView and writes statusText back, so the restored
            // title is shown at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Load playlist and or track info
        pendingPlaylistRefresh = false;
        // A load starts only when the manager is not already loading this playlist.
        if (!Audio269551_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio269551_track_types, R.array.Audio269551_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // An expandable playlist accepts a saved copy up to one day old: 24 * 60 * 60 *
                // 1000 = 86,400,000 ms. If the track-info dialog was open before recreation, the
                // maximum age is 0, which forces a fresh load.
                long maxAgeMillisecs;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillisecs = 0L; // force a refresh of the playlist
                }
                else {
                    maxAgeMillisecs = 24 * 60 * 60 * 1000L; // one day
                }
                startPlaylistLoad(maxAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes, and is shown
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269551/playlist_752433_544913_269551";
                expander = expander.addTracks(this, R.array.Audio269551_track_files,
                        R.array.Audio269551_track_titles, R.array.Audio269551_track_descriptions,
                        R.array.Audio269551_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                // Let the playlist adapter know about the updated playlist
                refreshPlaylistAdapter();
            }
        }
        else {
            // While a load is running, only a fresh start recomputes the expandability flags; a
            // recreated activity keeps its restored values. If the manager is expanding, the
            // refresh spinner is shown again.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio269551_track_types, R.array.Audio269551_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio269551_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
		
		// Allow adjustment of media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Prepare the container layout for the ad banner
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, containerLayout);

        // Check the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the swatch colour.
        applyThemeColors(-1);
	}

    /**
     * Builds the two track-info dialogs; onPrepareDialog fills their contents each time they are
     * shown. Both the OK button and cancelling clear showingTrackInfo, so a closed dialog is not
     * restored after recreation. Cancelling the progress dialog cancels the fetch task and removes
     * the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogNumber) {
        Dialog dialog = null;
        switch (dialogNumber) {
            case TRACK_INFO_VIEW_DIALOG:
            {
                LayoutInflater infalter = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog can fill the text views and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = infalter.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView) 
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG:
            {// Get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogNumber);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar with an icon, or removed when shareActionEnabled
     * is off. The refresh item is kept only when needRefreshAction is set. A spinner request made
     * before the menu existed is carried out here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflator, menu, false);
	}

	/**
	 * Cancels any running track-info fetch, stops the blink timer and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        boolean handled = false;
    	int itemId = item.getItemId();
    	// This action always answers with the no-current-track toast.
    	if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
    	else if (itemId == R.id.refresh) {
    	    // Refresh the playlist
            savePlaybackState();
            // Called after savePlaybackState has stored the scroll position and playback state. It
            // asks the playlist manager to expand the playlist again, and the result arrives as a
            // PLAYLIST_EXPANDED broadcast.
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            // The repeat submenu entries act only when a playlist exists. They pass no message, so
            // no toast appears.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.share) {
            // Get the text to share
            String text = "";
            // The share text prefers the service's now-playing text; text that is empty or equals
            // no_track counts as missing. The current item's uri is then appended when showsUrl is
            // set. Without a service track, the playlist's current item is described instead. With
            // neither, the app name fills listening_to.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle == null) || (trackTitle.length() == 0) ||
                        trackTitle.equals(getString(R.string.no_track))) {
                    text = "";
                }
                else
                    text = getString(R.string.listening_to, trackTitle);
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = buildNowPlayingText(audioItem);
            }
            // With no track information the share text falls back to the app name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appLabelRes));
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop) {
            // Stop counts as handled even when no service is bound and nothing is sent.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     * retainingInstance is reset here and set again only in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
	protected void onPause() {
        super.onPause();
		
        // Save the list position and playback state
    	savePlaybackState();
        
        retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the views from the trackInfo fields. For the progress dialog,
	 * starts the fetch that will fill those fields. Each optional section (artist, album, year,
	 * stream status, description) shows its heading, divider and text only when its value is
	 * non-empty. Otherwise all three are set to GONE so no gap remains.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_VIEW_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Postpone the scroll until the view has rendered the text
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 for a newly fetched dialog and holds
                                    // the saved offset after recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            // The item is copied into a final local so the callbacks still have it after
            // trackInfoItem is cleared.
            final AudioItem fItem = trackInfoItem;
            if (fItem != null) {
                if (fItem.type.isLive()) {
                    // Stream metadata is fetched only when this uri is not the one recorded in
                    // lastBadHtml; for that uri the dialog opens with empty metadata.
                    if (isNewBadHtml(fItem.uri)) {
                        trackInfoItem = fItem;
                        final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(AudioResult metadata) {
                                showTrackInfo(fItem, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                            }
                        };
                        // The task is kept in trackInfoTask so that cancelling the progress
                        // dialog, or destroying the activity, can cancel the fetch.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(fItem.uri);
                    }
                    else {
                        // showTrackInfo posts its work to the handler. The progress dialog is
                        // therefore removed and the info dialog shown after this preparation
                        // returns.
                        showTrackInfo(fItem, AudioResult.empty());
                    }
                }
                else {
                    // Get file information for non-live tracks
                    trackInfoItem = fItem;
                    // For file and asset tracks, the result replaces the item's album, artist and
                    // year whenever it is non-null. The title falls back to the item's title when
                    // the result is null or its song title is empty. The stream-status section is
                    // cleared, and the description always comes from the item.
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(AudioResult info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            // For example, a result with an empty song title and artist "X" shows
                            // the item's title with artist "X". A null result shows all of the
                            // item's own values.
                            trackInfoTitle = ((info != null) && (info.getSongTitle().length() > 0)) ? info.getSongTitle() : fItem.title;
                            trackInfoAlbum = (info != null) ? info.album : fItem.album;
                            trackInfoArtist = (info != null) ? info.artist : fItem.artist;
                            trackInfoYear = (info != null) ? info.year : fItem.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = fItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_VIEW_DIALOG);
                        }
                    };
                    // Asset uris are relative to the playlist folder. With folder "music" and uri
                    // "a.mp3", the opened path is "music/a.mp3"; a null or empty folder leaves the
                    // uri unchanged.
                    if (fItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = fItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is still shown with empty metadata. The call is posted so
                            // that it runs after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(fItem, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(fItem.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        } // else if (dialogId == GETTING_TRACK_INFO_DIALOG)
    }

	/**
	 * Each time the menu opens, ticks the submenu entries that match the stored shuffle and repeat
	 * modes. A repeat value outside the three known ones ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int submenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuId = R.id.shuffle_mode_off;
                } else {
                    submenuId = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = submenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int submenuId;
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        submenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Codes 1 to 3 come from requestWriteStoragePermission. On a grant, the position held in
     * pendingPermissionType is set as the ringtone, notification sound or alarm. The pending state
     * is cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * For an expandable playlist, re-syncs with the playlist manager. An EXPANDED status triggers
     * a new expansion, and a SAVED status triggers a load that accepts a copy up to one day old.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio269551_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L); // one day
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
	    // Marks that the activity is being recreated for a configuration change. onPause clears
	    // the flag again.
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Writes the state that onCreate reads back. The info dialog's scroll offset is read and saved
     * only while that dialog is showing; otherwise the key is left out and it restores as 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
	    outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type, binds both services and registers the receivers. Each receiver is
	 * registered only while its field is null, so calling onStart again before onStop does not
	 * register it twice.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    
		playerType = PodcastPreferences.getPlayerType(this);
		    
	    // Bind the audio service
	    if (!serviceBound && !serviceBindRequested) {
	        // The START intent used for binding selects the service. Binding alone does not
	        // deliver this intent as a start command.
	        serviceBindRequested = true;
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	    if (!cacheServiceBound) {
	        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }
		
		// Start listening for service broadcasts
	    if (audioServiceReceiver == null) {
            // These five service broadcasts drive the title, seek bar, buttons and list in
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, filter);
	        }
        }
            
        // Register for ring tone set events
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
            
        // Register for playlist manager events
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
		
        // Update the seekbar state
        updateSeekBarState();
	}
	
    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * task. It then unbinds whichever services are bound and unregisters the receivers. The cached
     * title and seek bar references are cleared so later updates look them up again, and the
     * refresh spinner is collapsed.
     */
    @Override
	protected void onStop() {
	    super.onStop();
	    
	    if (playlistIsExpandable && !Audio269551_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
    
        if (cacheUpdateTask != null)  {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        
	    // Release the audio service
	    if (serviceBound) {
	        unbindService(audioServiceConnection);
	        serviceBound = false;
            serviceBindRequested = false;
        }
	    if (cacheServiceBound) {
	        unbindService(cacheServiceConnection);
	        cacheServiceBound = false;
	    }
        
	    // Stop listening for service broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        
	    // Unregister for ring tone set events
		if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
       
	    // Unregister for playlist manager events
		if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
       
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A vibrant colour other than -1 becomes the background of the music controls. The title
     * colour is passed on as the accent, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int whiteTextTitleColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(whiteTextTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    // Ask for the storage permission, then set the ringtone or sound
    private void requestWriteStoragePermission(int requestCode, int position) {
        // The code and position are stored first because the result arrives later in
        // onRequestPermissionsResult or onActivityResult. Those read the position from
        // pendingPermissionType.
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user answers
            // yes; no or cancel clears the pending state. Without a rationale, the request goes
            // straight to the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269551.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Permission is already held, so the action runs at once. For example, code 2 with
            // position 5 makes playlist item 5 the notification sound. The pending state is then
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    // Ask the system settings screen for permission to modify system settings
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // After the user agrees, the system write-settings screen opens for this package with
        // request code 50. onActivityResult continues with the storage step if permission was
        // granted.
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Yes and no share one listener, which tells them apart by BUTTON_POSITIVE. The cancel
        // listener covers dismissal without either button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillisecs as its
     * maximum age. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.LOAD", null,
                this, Audio269551_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269551_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. With real metadata, the title becomes the item
     * title, a blank line, then the current song. The stream section lists online status (status 0
     * is offline), listeners, peak, maximum and bitrate, one per line. With null or the shared
     * empty result, only the item title is set. Artist, album and year are always cleared.
     */
    private void applyTrackMetadata(AudioItem item, AudioResult metadata) {
        if ((metadata != null) && (metadata != AudioResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap through handler. When it runs,
     * the progress dialog is removed, the fields are filled and the info dialog is shown with its
     * scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_VIEW_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the accent while shuffling and with the icon colour otherwise.
     * The drawable is reset only in the non-shuffle cases.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each list at
     * most once. The service's list is shuffled only when it is a different instance, because the
     * same instance was just shuffled above. The mode is then shown, saved with commit and, with a
     * message, announced.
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
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the icon colour. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS keeps the plain icon; both use the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its own setter, and the local playlist field is
     * updated too. The indicator is then redrawn and the mode saved with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows. Exactly one of the two is visible, so a service playing
     * another playlist leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. A null uri counts as not new, so no
     * fetch is made for it.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    // Hand the given playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist is not the activity's current instance, the new list
                // is used only if it equals the service's list by isSameAs; otherwise the method
                // returns and the service is left unchanged. The index comes from the service's
                // list if it still holds the service's current item there. Otherwise the item is
                // searched by identity, then by uri. For example, if X is found only by uri at 5,
                // index 5 is used.
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before the service
                // receives it, so the list shows the state it is actually in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already showing.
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
     * The accent is the given colour; with -1 it is the toolbar theme's primary text colour, and
     * it stays unchanged if the theme attribute is missing. The icon colour starts as the accent
     * and becomes the theme's secondary text colour when the theme exists. The transport buttons,
     * title and time texts take the accent, and the shuffle and repeat buttons take the icon
     * colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = color;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and, for ringtones, that the device has a phone radio.
     * Each failure shows its own toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the local current index, then plays only if the adapter has an item at that position
     * and a service is present. The whole playlist goes to the service with autoplay off, and the
     * position travels in the play intent. If the bound flag is off, the same intent is also used
     * to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateSeekBarState fetch the new now-playing title
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three ringtone types.
     */
    private String getSoundTypeName(int type) {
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
     * Keeps statusText in step with the view, so the title can be saved in onSaveInstanceState
     * even when the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives the playlist manager a playlist built from an expander that has this screen's id,
     * source and modes but no tracks added. The manager is then asked to expand the track arrays
     * and save the result to the JSON file. The spinner shows until a PLAYLIST_EXPANDED broadcast
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269551_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269551/playlist_752433_544913_269551";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio269551_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269551_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269551_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269551_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269551_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269551_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row saved by savePlaybackState, or to 0 if none was saved.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio269551));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int position = preferences.getInt(POSITION_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // With a refresh pending, track 0 starts when the service is stopped, or when it is
            // paused on a different playlist. The flag is cleared either way.
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads the stored enum name, which is OFF when nothing is stored. If no preferences object is
     * returned, the playlist's mode is used, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle name, which is SEQUENTIAL when nothing is stored. If no preferences
     * object is returned, the playlist's mode is used, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores the playlist's playback state name and current index in the per-activity
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equal to this one by isSameAs, whether it is playing,
     * paused or stopped. The control paths use it to choose between sending service commands and
     * making local changes.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise records the
     * request so onCreateOptionsMenu can carry it out.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Wait until the options menu has been created
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again and enables it only when the service holds this playlist. With a
     * loaded track, the maximum, progress and both time texts come from the service, and a
     * position or duration of -1 shows 0:00. The title is refreshed if its view reference was
     * cleared, and the periodic updater restarts while the service is playing.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, SEEK_BAR_UPDATE_INTERVAL);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. A drag by the user updates the time text,
                // and also seeks the service when it holds this playlist; programmatic progress
                // changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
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
     * The playlist travels through the manager's static current-playlist slot, and only the file
     * name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.action.SAVE", null,
                this, Audio269551_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269551_playlist.json");
        Audio269551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Broadcast receiver for receiving status updates from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{	    
	    private AudioServiceReceiver() {
	    }
	    
	    // Called when the BroadcastReceiver gets an Intent it's registered to receive
	    @Override
	    public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless the service holds this screen's playlist, so playback
            // of another playlist leaves this UI as it is.
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name and is parsed with valueOf. The
                    // player-type extra above is read but not used.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing:
                            // Update the seekbar state
                            updateSeekBarState();
                            // Update the UI button state
                            updatePlayPauseButtons(true);
                            // Update the blink timer
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A new track is being prepared: the title is refreshed, the pause button
                        // shown, the blink stopped and the time reset to 0:00.
                        case Preparing:
                            // Update the track title
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Update the UI button state
                            updatePlayPauseButtons(true);
                            // Update the blink timer
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Reset the time indicators
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused shows the play button and starts the blinking time text.
                        case Paused:
                            // Update the UI button state
                            updatePlayPauseButtons(false);
                            // Update the blink timer
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The time resets to 0:00 and the play button shows. The title is blanked
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            // Update the UI button state
                            updatePlayPauseButtons(false);
                            // Update the blink timer
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Clear the track title
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the track position
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // replaced with an empty title unless the current title already shows
                    // no_track, the same as the Stopped case.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    // Update the track title
                    setTrackTitle(text);
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // The error message replaces the track title; a missing message leaves the
                    // title unchanged.
                    String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
	    }
	}
	
    // Broadcast receiver for the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    private AudioCacheServiceReceiver() {
	    }
	    
	    // Called when the BroadcastReceiver gets an Intent it's registered to receive
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

    // Broadcast receiver for receiving status updates from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        private SetRingtoneReceiver() {
        }
        
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // End SetRingtoneReceiver

    // Broadcast receiver for receiving status updates from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {    
        private PlaylistManagerReceiver() {
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Accepts playlists that the manager has loaded or expanded. It reapplies the stored
            // shuffle and repeat modes, hands the playlist to the service and refreshes the list.
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when a service exists and holds
                // either no playlist or one equal to the old local playlist; only then is the new
                // playlist set on the service below.
                boolean matchesCurrentPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    matchesCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio269551_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Let the playlist adapter know about the updated playlist
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // After the loaded playlist is shown, it is written back to the JSON file
                    // through the manager.
                    savePlaylist();
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the seekbar state
                    updateSeekBarState();
                    // Update the blink timer
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesCurrentPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    matchesCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio269551_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returns no playlist.
                hideRefreshSpinner();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269551.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. Only ERROR_EXPANDING has an effect, which is
                // to hide the refresh spinner.
                String statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // End PlaylistManagerReceiver

	// Update the cache item state according to the current playback state
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
	
		Audio269551 activity;
		
		/**
		 * Runs on a worker thread and walks the playlist once, correcting each cached item.
		 * Downloaded flags are cleared unless caching is on and the file exists. Queued items are
		 * downloaded when auto-download is on. Items marked playing or streaming become stopped
		 * unless they are the service's current item, whose state is then set from the service.
		 * Returns whether anything changed, for onPostExecute.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean updated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// keepFile is checked only when caching is enabled; with caching off, every
				// downloaded flag in the playlist is cleared.
				boolean removeItems = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                int playlistLength;
    			if (activity.audioService != null) {
    				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				// When the service holds another playlist, no item is treated as current,
    				// because every use of isCurrentItem is paired with isCurrentPlaylist.
    				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				    playlistLength = activity.playlist.size();
					for (int i = 0; (i < playlistLength) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
    				        		boolean keepFile = false;
					        		if (removeItems) {
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            File audioFile = new File(activity.audioCacheService.getPath(uri));
                                            keepFile = audioFile.exists();
                                        }
                                    }
				        			if (!keepFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
					            }
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued item is downloaded only if it is
								// downloadable and not a live stream. False is passed as the third
								// argument, as in context-menu group 12.
								if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
								}
			            		else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
    		                		// A row still marked playing or streaming that is not the
    		                		// service's current item is reset to STOPPED.
    		                		if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
				            			updated = true;
                                    }
								}
			            	}
							// The current item's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused. A stopped service leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
			                        		updated = true;
                                    }
			                		else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			                        		updated = true;
                                    }
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
			                		updated = true;
								}
							}
						}
					}
				}
                else {// audioService == null
                    // Without the audio service, only the downloaded flags are corrected; play
                    // states are left as they are.
                    playlistLength = activity.playlist.size();
                    for (int i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
    				        		boolean keepFile = false;
					        		if (removeItems) {
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            File audioFile = new File(activity.audioCacheService.getPath(uri));
                                            keepFile = audioFile.exists();
                                        }
                                    }
				        			if (!keepFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
					            }
                            }
                        }
                    }
                }
			}
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
		    Boolean updated = (Boolean) result;
			// A cancelled task leaves the list alone; otherwise the adapter redraws only if some
			// item changed.
			if (!this.isCancelled()) {
    			// Update the list to indicate track status changes
				if (updated) {
    			   if (activity.recyclerView != null) {
    			        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			        if (adapter != null) {
						    adapter.notifyDataSetChanged();
                        }
    			   }
    			}
			}
	   	}
	} // End of CacheUpdateTask subclass
}
