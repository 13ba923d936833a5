/*
 * Shows one fixed playlist of audio tracks, a control bar that drives a bound playback service,
 * and a context menu of actions for each row: set as ringtone, notification or alarm, share,
 * download, play and track info. The playlist is either built at once from resource arrays or
 * loaded and expanded by a playlist manager service, whose broadcasts install the result in
 * mPlaylist and hand it to the playback service. onStart binds the playback and cache services and
 * registers three receivers, and onStop undoes all of it, so the service fields are usable only
 * between those calls. Playback commands go out as Intents through startService, and state
 * broadcasts come back to refresh the seek bar, buttons and title. Shuffle and repeat modes live
 * in a named preferences file and are pushed into both this activity's playlist and the service's
 * playlist.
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
import android.graphics.drawable.Drawable;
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

public class Audio269645 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager reports a load or
     * expansion, and when the bound service already holds a playlist that isSameAs this one. It
     * stays null until one of those paths or the inline build in onCreate sets it.
     */
    private Playlist mPlaylist;
    private CacheSession mCacheObserver;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean mRefreshPending;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate resolves it once, and
     * the share text falls back to that label.
     */
    int mAppLabelResId = -1;
    /**
     * The refresh action item from the options menu, or null before the menu exists or when the
     * menu has no refresh action. showRefreshing and hideRefreshing expand and collapse it.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Set when showRefreshing runs before the menu exists. onCreateOptionsMenu checks it and shows
     * the progress once the item is ready. It is saved across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; it is true only for an expandable
     * playlist.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog (id 2) should be showing. The dialog's OK and cancel
     * handlers clear it, and it is saved in the instance state.
     */
    boolean showingTrackInfo;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * The last text given to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the Stopped handling compares it with the no-track string.
     */
    private String mStatusText;
    /**
     * The pending action group (1 ringtone, 2 notification, 3 alarm) kept while a permission flow
     * is in progress; -1 means nothing is pending.
     */
    private int mPendingPermissionCode = -1;
    /**
     * Despite its name, this holds the playlist row index of the pending sound action, paired with
     * mPendingPermissionCode; -1 means none.
     */
    private int mPendingRingtoneType = -1;
    /**
     * True when the track resources call for expansion through the playlist manager instead of an
     * inline build. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean mPlaylistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mRetainingInstance;
    @SuppressWarnings("unused")
    private PlayerType mPlayerType = PlayerType.STREAM;
    private int mToolbarColor;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private Toast mToast = null;
    /**
     * Tint for active controls. The initial value holds only until applyThemeColor runs at the end
     * of onCreate and replaces both tints.
     */
    private int mActiveTint = -536870913;
    private int mInactiveTint = -536870913;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected for the playback
     * service.
     */
    private boolean mServiceBound = false;
    /**
     * Set when a bind is issued, so that onStart does not bind again while the first bind has not
     * yet connected.
     */
    private boolean mServiceBindRequested = false;
    /**
     * Together with the next four flags, these switch context menu entries and the share action on
     * or off; all start true and nothing shown here changes them.
     */
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = true;
    private boolean mShareActionEnabled = true;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheService mAudioCacheService;
    private boolean mCacheServiceBound;
    /**
     * Phase of the paused-time blink: the next blink tick shows the current-time text if true and
     * hides it if false, then flips the flag.
     */
    private boolean mBlinkVisible = false;
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mHandler = new Handler();
    private AudioService mAudioService;
    @SuppressWarnings("FieldCanBeLocal")
    private CacheSyncTask mCacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and filled in by
     * onPrepareDialog(2).
     */
    private View mTrackInfoView;
    @SuppressWarnings("FieldCanBeLocal")
    int mTrackInfoScrollY;
    /**
     * Together with the next five fields, these are the texts shown in the track info dialog,
     * filled in by showTrackInfo or the callbacks before showDialog(2) runs.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is non-null
     * only during the fetch, and it is saved so a recreated activity can start the fetch again.
     */
    AudioItem mGettingTrackInfo;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Volatile because ItemLoadListener.onError writes it from the fetch task's callback while the
     * main thread reads it in isNewHtml. It holds the URL of a stream whose metadata fetch failed,
     * so the same URL is not fetched again.
     */
    volatile String mTrackInfoHtml;
    /**
     * Display rotation recorded at creation, or -1 if no display was available.
     */
    private int mLastOrientation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269645_activity_title);
        // The music control bar is a ViewStub; it is inflated here so that the control buttons
        // below can be found. If inflation returns null, the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The null checks let a view already cached in the field win over a fresh lookup; each
        // listener is attached only when the layout actually has that button.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The list uses a vertical LinearLayoutManager kept in a field, so savePreferencesState
        // and refreshList can read and restore the first visible row.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mAppLabelResId == -1)
            mAppLabelResId = AppInfo.getLabelResource(this);
        boolean gettingInfo = false;
        // After recreation, restore the track info state, status text and refresh-action flags.
        // gettingInfo records whether a track info fetch was in flight, which changes the cache
        // age used for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = mGettingTrackInfo != null;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Restores the title immediately; setTrackTitle looks the view up if needed, so the
            // control bar shows the last status before the service reconnects.
            if (mStatusText != null)
                setTrackTitle(mStatusText);
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        mRefreshPending = false;
        // While the playlist manager is not already loading, decide here how to get the playlist.
        // If it is loading, the result arrives later through PlaylistManagerReceiver, so only the
        // flags and the spinner are set up.
        if (!Audio269645_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio269645_track_types, R.array.Audio269645_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                // The max age given to the load is 86400000 ms, which is 24 hours, on a fresh
                // start. When the dialog was showing or info was being fetched, it is 0.
                long maxAge = 0L;
                if (!showingTrackInfo && !gettingInfo)
                    maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // A playlist that does not need expansion is built at once from the four resource
                // arrays. It uses the same id that expandPlaylist uses, and the stored shuffle and
                // repeat modes, so it can be compared with the service's playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269645/playlist_752433_544913_269645";
                expander = expander.addTracks(this, R.array.Audio269645_track_files, R.array.Audio269645_track_titles, R.array.Audio269645_track_descriptions, R.array.Audio269645_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                mPlaylist = expander.build();
                refreshList();
            }
        } else {
            // Only on a cold start does the expandability need computing here; after recreation
            // the saved flags from the bundle are kept.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio269645_track_types, R.array.Audio269645_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            if (Audio269645_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentLayout);
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            mLastOrientation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor take its tints from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real color.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored so no play
        // request is sent for a row that is gone.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        final int viewId = view.getId();
        // Play hands this activity's playlist to the service and resets startIndex before the play
        // Intent goes out. The track index is the playlist's current index, or 0 when there is no
        // playlist.
        if (viewId == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startIndex = 0;
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing this playlist, the command goes to the service. Otherwise
            // only the local current index moves, and the list is redrawn to show the new
            // selection.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, reading the current mode from
            // preferences rather than from the playlist.
            final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
            // example, a stored ALL_TRACKS becomes OFF and shows the repeat-off toast.
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        // Builds the row menu only for a valid row. Each entry's group id picks the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row index
        // read back by onContextItemSelected.
        if (mPlaylist != null && mPlaylist.isValidIndex(rowIndex)) {
            final AudioItem item = mPlaylist.getItem(rowIndex);
            final int position = rowIndex;
            if (item != null)  {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that have telephony; notification, alarm
            // and share depend only on their flags.
            if (mRingtoneMenuEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (mNotificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (mAlarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (mShareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the playback state each time the screen leaves the
        // foreground, so refreshList can restore the list position.
        savePreferencesState();
        mRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences only for the field; the bind Intent below still
        // sends player type 0.
        mPlayerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep onStart from issuing a second bind while an earlier one is still
        // pending or connected. onStop clears both after unbinding.
        if (!mServiceBound && !mServiceBindRequested) {
            mServiceBindRequested = true;
            Intent service = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(service, mAudioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start when not connected; its connection callback
        // selects this playlist's cache file and starts the cache sync.
        if (!mCacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so registration pairs with onStart and onStop.
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
        // Brings the seek bar up to date; it stays disabled until the service is connected and
        // playing this playlist.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back through the playlist manager on stop, unless a
        // save is already running.
        if (mPlaylistExpandable && !Audio269645_PlaylistManager.isSaving(this))
            savePlaylist();
        // Cancels the cache reconciliation so it does not keep reading the services after they are
        // unbound below.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Unbinding clears both bind flags so the next onStart binds afresh. mAudioService itself
        // is kept until onDestroy.
        if (mServiceBound) {
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mServiceBindRequested = false;
        }
        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
        }
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Dropping these cached views makes later code look them up again. updateSeekBar also
        // refreshes the title from the service when mTrackTitleView is null.
        mTrackTitleView = null;
        mSeekBar = null;
        hideRefreshing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight info item is saved only while a fetch is pending; onCreate treats its
        // presence as a fetch to resume.
        if (mGettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        outState.putString("LastBad7Html", mTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live ScrollView only while the dialog is
        // showing; otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is refreshed from the manager's
        // state: an expanded list is expanded again, and a saved one is reloaded with a 24-hour
        // max age.
        if (mPlaylistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio269645_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the playlist row index, set in onCreateItemContextMenu. The group id
        // selects the action.
        int rowIndex = item.getItemId();
        // -1 means no row index was attached, so the item goes to the superclass.
        if (rowIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:   // Set as ringtone
                if (!mRingtoneMenuEnabled) {
                    break;
                }
                // Setting a system sound needs the write-settings grant first, then storage
                // permission. Without the grant, the request flow remembers the action and row and
                // resumes in onActivityResult.
                if (canWriteSettings())
                    ensureStoragePermission(1, rowIndex);
                else
                    requestWriteSettingsPermission(1, rowIndex);
                break;
            case 2:   // Set as notification sound
                if (!mNotificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings())
                    ensureStoragePermission(2, rowIndex);
                else
                    requestWriteSettingsPermission(2, rowIndex);
                break;
            case 3:   // Set as alarm sound
                if (!mAlarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings())
                    ensureStoragePermission(3, rowIndex);
                else
                    requestWriteSettingsPermission(3, rowIndex);
                break;
            case 4:   // Share
                if (!mShareMenuEnabled) {
                    break;
                }
                // Shares the row as plain text. buildNowPlayingText always wraps its text in the
                // listening-to string, so the empty-text fallback to the app name is not reached
                // from it.
                Intent intent = null;
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(rowIndex);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, mAppLabelResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Records the row as the item to fetch and opens the progress dialog;
            // onPrepareDialog(3) starts the matching fetch task.
            case 6:   // Show track info
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(rowIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        mGettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download is offered only for downloadable, non-live items. It goes through the bound
            // cache service when connected, or otherwise starts the service with a DOWNLOAD
            // Intent; the final true argument and AUTOPLAY extra ask for playback after download.
            case 11:   // Download
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(rowIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Same as the download case, but with autoplay false, so the file is only queued.
            case 12:   // Queue download
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(rowIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:   // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(rowIndex);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
                playTrackAt(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // Play
                playTrackAt(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop apply only when the service plays this playlist and the chosen
                // row is its current track. Autoplay is turned off first so the service does not
                // resume on its own.
                if (mAudioService != null && mPlaylist != null && isPlayingCurrentPlaylist() && mPlaylist.isCurrentIndex(rowIndex)) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop
                if (mAudioService != null && mPlaylist != null && isPlayingCurrentPlaylist() && mPlaylist.isCurrentIndex(rowIndex)) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // Reset play position
                // Reset sets the stored progress for the row's URI to 0. For the track now
                // playing, it also seeks the player to 0. The list is redrawn only if something
                // was reset.
                if (mAudioService != null && mPlaylist != null) {
                    boolean needRefresh = false;
                    if (isPlayingCurrentPlaylist() && mPlaylist.isCurrentIndex(rowIndex)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoPlay(false);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(rowIndex), 0);
                        }
                        needRefresh = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setProgress(mPlaylist.getUri(rowIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete goes through the bound cache service when connected, otherwise through a
            // DELETE Intent to the service.
            case 19: // Delete file
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(rowIndex);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (mShareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If showRefreshing ran before the
        // menu existed, the deferred progress is shown now that the item is available.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady)
                showRefreshing();
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls an overload in AndromoActivity that takes the inflater and a boolean flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a no-current-track toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position and asks the playlist manager to rebuild the
            // playlist from resources. Progress shows until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast hides it.
            case R.id.refresh:
                savePreferencesState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle choices leave handled false, so after changing the mode the item also
            // goes to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices count as handled only when a playlist exists; without one the
            // mode is not changed here.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text, skipped when empty or equal
            // to the no-track string, and appends the URI for a remote item. Otherwise it uses the
            // local current track, and it falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String nowPlayingText = mAudioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = mAudioService.getCurrentItem();
                    if (audioItem != null)
                        if (audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = mPlaylist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, mAppLabelResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu opens, so the menu
        // shows changes made from the control bar buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu shuffleMenu = repeatItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink callback and cancels any info fetch so neither touches this activity
        // after it is destroyed.
        mBlinkTimer.stop();
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows the track info view; both OK and cancel clear showingTrackInfo so it
            // is not reopened after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                                .setCancelable(true)
                                .setView(mTrackInfoView)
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
            // Dialog 3 is an indeterminate progress dialog shown during the fetch. Cancelling it
            // cancels the task, clears the pending item and removes the dialog, so it is built
            // fresh next time.
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog each time it is shown. Artist, album, year, stream stats and
        // description each show their heading, divider and text only when non-empty, and are
        // hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && mTrackInfoView != null) {
                TextView titleText = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(mTrackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                text = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(mTrackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                text = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(mTrackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(mTrackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                text = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(mTrackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // earlier could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch that fits the pending item: stream
            // metadata for live items, asset metadata for packaged files, and file metadata for
            // anything else.
            if (mGettingTrackInfo != null) {
                if (mGettingTrackInfo.type.isLive()) {
                    // A stream URL that equals the stored failed URL is not fetched again; the
                    // dialog opens straight away with an empty result.
                    if (isNewHtml(mGettingTrackInfo.uri)) {
                        final AudioItem item = mGettingTrackInfo;
                        mGettingTrackInfo = item;
                        ItemLoadListener listener = new ItemLoadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        mTrackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(mGettingTrackInfo, AudioResult.empty());
                    }
                } else {
                    final AudioItem item = mGettingTrackInfo;
                    mGettingTrackInfo = item;
                    TrackInfoCallback listener = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String audioDirectory = mPlaylist != null ? mPlaylist.folder : null;
                            // An asset inside a playlist folder is opened by its folder-relative
                            // path. For example, folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3".
                            if (audioDirectory != null && !"".equals(audioDirectory)) {
                                uri = audioDirectory + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            if (mHandler != null)
                                mHandler.post(new ItemFallbackRunnable(this, item));
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        mTrackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a recreation that lost it, an error
                // runnable is posted instead.
                if (mHandler != null)
                    mHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action group (1, 2 or 3), and mPendingRingtoneType holds the
        // row, so a granted storage permission applies the matching sound type to that row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the result, so a denied request does not leave a
        // stale action behind.
        mPendingPermissionCode = -1;
        mPendingRingtoneType = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int statusBarColor) {
        // -1 means no toolbar color was supplied; only a real color repaints the control bar
        // background. The tints are recomputed either way.
        if (toolbarBackgroundColor != -1) {
            mToolbarColor = toolbarBackgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(mToolbarColor);
        }
        applyThemeColor(statusBarColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269645_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when the key is missing. valueOf
     * throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        // This fallback runs only when the preferences object is null; it tries the playlist, then
        // the service, then SEQUENTIAL.
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                result = mAudioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme as loadShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                result = mAudioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds and
     * limits how old a saved copy may be; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.LOAD", null, this, Audio269645_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269645_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist with this playlist's id and modes, hands it to the manager, and
     * asks the manager to expand it from the four resource arrays and save it afterwards. Progress
     * shows until the expanded broadcast arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269645/playlist_752433_544913_269645";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist prePlaylist = expander.build();
        // The manager takes its starting playlist through this static setter, so the setter must
        // run before the EXPAND Intent is sent.
        Audio269645_PlaylistManager.setCurrentPlaylist(prePlaylist);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                com.velvavo.lgusndapplroffln.R.array.Audio269645_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                com.velvavo.lgusndapplroffln.R.array.Audio269645_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.velvavo.lgusndapplroffln.R.array.Audio269645_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.velvavo.lgusndapplroffln.R.array.Audio269645_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269645_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * The adapter is created on first use and otherwise just given the new playlist, so the
     * RecyclerView keeps its adapter.
     */
    private void refreshList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio269645);
                mRecyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(mPlaylist);
            }
            // Scrolls to the first row saved by savePreferencesState, or row 0 if nothing was
            // saved.
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                int index = state.getInt("listIndex", 0);
                if (mLayoutManager != null)
                    mLayoutManager.scrollToPosition(index);
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist. Playback of this same list is left alone, and the flag is
            // cleared either way.
            if (mRefreshPending && mPlaylist != null && mAudioService != null) {
                boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped()) {
                    playTrackAt(0);
                } else if (mAudioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                mRefreshPending = false;
            }
        }
    }

    /**
     * Writes the first fully visible row and, when a playlist exists, its playback state and
     * current index to this activity's own preferences.
     */
    private void savePreferencesState() {

        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example a single tall row; 0 is stored then.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE Intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.action.SAVE", null, this, Audio269645_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269645_playlist.json");
        Audio269645_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or no playlist nothing happens. If the service has no playlist yet, it
        // simply takes the new one.
        if (mAudioService != null && playlist != null) {
            Playlist audioServicePlaylist = mAudioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different list, the index is carried over only for a
                // list that isSameAs the new one; any other list is left with the service and the
                // method returns early.
                if (!audioServicePlaylist.isSameInstance(mPlaylist)) {
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // When the service's own index is unset or no longer points at its current
                    // item, the new list is searched for that item, first by item and then by URI.
                    // If nothing matches, the index stays invalid and the new list's current index
                    // is not changed.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so the list shows playing or
                // paused correctly.
                playlist.playbackState = mAudioService.getPlaybackState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Seek, prev, next and the receiver use this to decide whether service state
     * concerns this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * With no TelephonyManager the device is counted as having a phone; only PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null)
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        return true;
    }

    /**
     * Stores the pending action and row, then asks the user before opening the system
     * write-settings screen. Cancel, No or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int rowIndex) {
        mPendingPermissionCode = permissionCode;
        mPendingRingtoneType = rowIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        // Request code 50 is matched in onActivityResult, which resumes the
                        // pending action if the grant was given.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingPermissionCode = -1;
                        mPendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingPermissionCode = -1;
                mPendingRingtoneType = -1;
            }
        });
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the settings screen, the pending action continues only if the grant
            // was given and both pending values are set; otherwise they are cleared.
            case 50:
                if (canWriteSettings()) {
                    if (mPendingPermissionCode != -1 && mPendingRingtoneType != -1) {
                        ensureStoragePermission(mPendingPermissionCode, mPendingRingtoneType);
                    }
                } else {
                    mPendingPermissionCode = -1;
                    mPendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending action and row, then either applies the sound at once, when storage
     * permission is already held, or requests it. The request result arrives in
     * onRequestPermissionsResult under the action code.
     */
    private void ensureStoragePermission(final int permissionCode, final int rowIndex) {
        mPendingPermissionCode = permissionCode;
        mPendingRingtoneType = rowIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirmation dialog explains the
            // request first; the permission is requested only after the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio269645.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingPermissionCode = -1;
                                mPendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingPermissionCode = -1;
                        mPendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // With permission already granted, the action group maps to the ringtone, notification
            // or alarm type and the pending pair is cleared.
            switch (permissionCode) {
                case 1:
                    setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPendingPermissionCode = -1;
            mPendingRingtoneType = -1;
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        String result = "Audio";
        return result.toLowerCase() + "_event";
    }

    /**
     * Builds the share text from a title with optional album, artist and year, plus the URI for a
     * remote item. For example, title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". A missing title falls back to the URI or empty text, and the result is always
     * formatted into the listening-to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                final String albumText = audioItem.album;
                final String artistText = audioItem.artist;
                final String yearText = audioItem.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    if (hasAlbum) {
                        nowPlayingText += " (" + albumText;
                        if (hasArtist) {
                            nowPlayingText += ", " + artistText;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + yearText;
                        }
                        nowPlayingText += ")";
                    } else if (hasArtist) {
                        nowPlayingText += " (" + artistText;
                        if (hasYear) {
                            nowPlayingText += ", " + yearText;
                        }
                        nowPlayingText += ")";
                    } else if (hasYear) {
                        nowPlayingText += " (" + yearText + ")";
                    }
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Clears the pending fetch, then posts the UI work to the handler because this can be called
     * from a fetch callback. The posted block removes the progress dialog and fills the info
     * fields before showing dialog 2.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(3);
                    // A real result, not the shared empty instance, adds the current song line
                    // under the title and builds the stream block: online or offline, listeners,
                    // peak, max and bitrate, one per line.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle= item.title;
                        }
                        // The status is shown as online for any non-zero status and offline for 0.
                        mTrackInfoShoutcast =  ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    }
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result is unused; comparing against the stored failed URL changes no
                    // state.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when shuffle is turned on. It then
     * applies the mode to the service's list, stores the mode in preferences and updates the
     * button.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                mPlaylist.shuffle();
        }
        Playlist audioServicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list, or when there is no local list, so a shared order is not reshuffled twice.
                boolean listChanged = mPlaylist != null ? !audioServicePlaylist.hasSameOrder(mPlaylist) : true;
                if (listChanged)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The mode goes to the service and the local playlist, the indicator is updated, and the mode
     * is stored under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null)
            mAudioService.setRepeatMode(repeatMode);
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks run in order: storage must be mounted, a playlist must exist, the row must be valid,
     * the item must not be a live stream, and a ringtone needs telephony. Only then is
     * SetRingtoneService started with the item, folder and type.
     */
    private void setAsSound(int rowIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state shows the
        // no-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                if (mPlaylist.isValidIndex(rowIndex))
                    audioItem = mPlaylist.getItem(rowIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Records the text as mStatusText even when no title view is found, so it is still saved in
     * the instance state.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTrackTitleView == null)
            mTrackTitleView = (TextView)findViewById(R.id.track_title);
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    /**
     * One Toast is reused and its text replaced, so fast taps show only the latest message instead
     * of a queue of toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist; otherwise play
     * is shown. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            if (showPause)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            if (showPause)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
    }

    /**
     * Sequential mode resets the icon and uses the inactive tint; shuffle only switches to the
     * active tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Drawable drawableShuffle;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawableShuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawableShuffle);
                    shuffleButton.setColorFilter(mInactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawableShuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawableShuffle);
                    shuffleButton.setColorFilter(mInactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each repeat mode picks its icon and tint: OFF the plain icon inactive, ONE_TRACK the
     * repeat-one icon active, ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable drawableRepeat;
            switch (repeatMode) {
                case OFF:
                    drawableRepeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawableRepeat);
                    repeatIndicator.setColorFilter(mInactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawableRepeat = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawableRepeat);
                    repeatIndicator.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawableRepeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawableRepeat);
                    int activeTint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(activeTint);
                    repeatIndicator.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawableRepeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawableRepeat);
                    repeatIndicator.setColorFilter(mInactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String time) {
        if (mTotalTimeView == null)
            mTotalTimeView = (TextView)findViewById(R.id.time_total);
        if (mTotalTimeView != null)
            mTotalTimeView.setText(time);
    }

    /**
     * Moves the local selection first, then asks the service to play the row through a play Intent
     * with TRACK_INDEX. Nothing is sent if the adapter has no item at that row or the service is
     * not connected.
     */
    private void playTrackAt(int index) {
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        final AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(index) : null;
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService.setAutoPlay(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar refresh the title from
            // the service.
            mTrackTitleView = null;
            // If the service is not yet bound, the same Intent is used to bind; the seek bar is
            // updated later in onServiceConnected.
            if (!mServiceBound) {
                mServiceBindRequested = true;
                bindService(intent, mAudioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Before the menu exists the request is kept in mStartProgressWhenActionReady, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshing() {
        if (mRefreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh progress and cancels any deferred request, so a later menu creation
     * does not show it.
     */
    private void hideRefreshing() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * -1 takes the active tint from the toolbar theme's primary text color; any other value is
     * used as the tint directly. The inactive tint is that theme's secondary text color, falling
     * back to the active tint.
     */
    private void applyThemeColor(int statusBarColor) {
        if (statusBarColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                mActiveTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            mActiveTint = statusBarColor;
        }
        // Starting the inactive tint at the active one keeps the two equal when the theme
        // attribute does not resolve.
        mInactiveTint = mActiveTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            mInactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), mActiveTint);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(mActiveTint);
        }
        TextView elapsedText = (TextView) findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setTextColor(mActiveTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mActiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(mInactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(mInactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(mActiveTint);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop nulls the field. It is enabled only
     * while the service plays this playlist, and otherwise disabled.
     */
    private void updateSeekBar() {
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            boolean canSeek = mAudioService != null && isPlayingCurrentPlaylist();
            if (canSeek) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    if (mTrackTitleView == null)
                        setTrackTitle(mAudioService.getNowPlayingText());
                    int position = mAudioService.getPosition();
                    // A position or duration of -1 is shown as "0:00" rather than formatted.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, mProgressUpdater is scheduled one second out; it keeps
                    // rescheduling itself until playback stops.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only while it plays this
                // playlist; progress set from code leaves the service alone.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlayingCurrentPlaylist())
                                mAudioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                boolean isPlaying = mAudioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the playback service's broadcasts, ignoring all of them unless the service plays
     * this activity's playlist. It keeps the seek bar, buttons, title and blink state in step with
     * the service.
     */
    @SuppressWarnings("deprecation")
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The state name from the extra is turned back into the enum; Playing,
                    // Preparing and Stopped stop the blink and force the time visible, while
                    // Paused starts the blink.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (mBlinkTimer != null && mCurrentTimeView != null) {
                                mBlinkTimer.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (mBlinkTimer != null && mCurrentTimeView != null) {
                                mBlinkTimer.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (mSeekBar == null)
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (mSeekBar != null)
                                mSeekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (mBlinkTimer != null && mCurrentTimeView != null) {
                                mBlinkTimer.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no-track
                            // text, which is kept.
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (mBlinkTimer != null) {
                                mBlinkTimer.start();
                            }
                            break;
                    }
                    // Every state change redraws the list so the row for the current track shows
                    // its new state.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. While the service is stopped, new
                    // text is replaced by an empty title unless the title already shows no-track.
                    String nowPlaying = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (status != null)
                        setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Receives nothing useful: its onReceive is empty and nothing shown registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; both branches are empty, so
     * these broadcasts change nothing here.
     */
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces mPlaylist,
     * takes the stored modes and is synced to the service. A missing saved playlist triggers
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before mPlaylist is replaced: true when the service has no playlist or
                // holds one that isSameAs the old one, so the service is handed the new instance
                // below.
                boolean isSamePlaylist = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio269645_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (isSamePlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (mAudioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = mAudioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (mBlinkTimer != null) {
                                    mBlinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the resources are expanded instead; that reply
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that it does not save again and it
                // ends the refresh progress. The manager already saves after expanding because
                // SAVE_AFTER_EXPANDING was sent.
                boolean isSamePlaylist = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio269645_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isSamePlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.Audio269645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into PlaylistStatus; only ERROR_EXPANDING acts,
                // by hiding the refresh progress.
                String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background when the cache service connects and brings each playlist item's cache
     * record in line with the files and the player. It returns whether any record changed, so the
     * list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the creator before execute; doInBackground reads the activity's fields through
         * it.
         */
        Audio269645 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
                // With the cache enabled, a record marked downloaded is kept only if its file
                // still exists. With it disabled, fileExists stays false and every downloaded mark
                // is cleared.
                boolean removeExtra = CacheSettings.isCacheEnabled();
                boolean restartStalled = CacheSettings.isAutoDownloadEnabled();
                if (activity.mAudioService != null) {
                    boolean playingCurrentList = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    // When the service plays another list, no item here is current, so the current
                    // item becomes the empty item.
                    AudioItem currentItem = playingCurrentList ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.mPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (removeExtra) {
                                        fileExists = activity.mAudioCacheService != null && uri != null && uri.length() > 0
                                                && new File(activity.mAudioCacheService.getPath(uri)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.mAudioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items still QUEUED are downloaded again
                                // if they are downloadable and not live.
                                if (restartStalled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.mAudioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the current item of the list being played.
                                    if (!playingCurrentList || !isCurrentItem) {
                                        activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (playingCurrentList && isCurrentItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded marks are checked, as
                    // above.
                    int count = activity.mPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.mPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (removeExtra) {
                                        fileExists = activity.mAudioCacheService != null && uri != null && uri.length() > 0
                                                && new File(activity.mAudioCacheService.getPath(uri)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.mAudioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.mPlaylist != null) {
                    AudioCacheService audioCacheService = activity.mAudioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Only a run that was not cancelled and changed a record redraws the list.
            if (!isCancelled() && changed) {
                if (activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True for a non-null URL other than the one stored after a failed metadata fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(mTrackInfoHtml);
    }

    /**
     * On connection, keeps the service reference, refreshes the controls, starts the blink if
     * paused, and reconciles playlists. A service holding a non-empty list that isSameAs ours
     * gives us its instance; an empty service is given ours.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            mAudioService = (AudioService)sb.serviceRef.get();
            mServiceBound = true;
            updateSeekBar();
            // The blink starts at once when connecting to a paused service, since no state
            // broadcast arrives for that.
            if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (mBlinkTimer != null) {
                    mBlinkTimer.start();
                }
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist audioServicePlaylist = mAudioService.getPlaylist();
                // A null or empty service playlist means nothing is loaded there yet, so this
                // activity's playlist is handed over with autoplay off.
                if (audioServicePlaylist != null &&  audioServicePlaylist.size() != 0) {
                    boolean listChanged = mPlaylist.isSameAs(audioServicePlaylist);
                    if (listChanged) {
                        mPlaylist = audioServicePlaylist;
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                }
                // A refresh waiting for the service to connect starts track 0 now.
                if (mRefreshPending) {
                    playTrackAt(0);
                    mRefreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; mAudioService keeps its last reference until
            // onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * On connection, selects this playlist's cache file and starts a CacheSyncTask; the task needs
     * both mPlaylist and the cache service, or it does nothing.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            mAudioCacheService =  (AudioCacheService)sb.serviceRef.get();
            mCacheServiceBound = true;
            // The cache file is selected before the sync task starts, so the task reads this
            // playlist's records.
            mAudioCacheService.selectCache("Audio269645_cache.dat");
            // Bring the cache states of the playlist's items in line with the loaded index.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio269645.this;
            mCacheSyncTask.execute();
        }
        public void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            mCacheObserver = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. The timer starts when
     * playback pauses and stops on any other state or in onDestroy.
     */
    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable(){
        public void run(){
            if (mCurrentTimeView != null) {
                if (mBlinkVisible)
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                else
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, updating the seek bar and time. The
     * loop ends when playback stops or the service or seek bar reference is null.
     */
    private Runnable mProgressUpdater = new Runnable() {

        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives stream metadata results for one item. A result is passed to showTrackInfo; an HTTP
     * or bad-HTML error stores the value passed in as html in mTrackInfoHtml, so isNewHtml skips
     * the same stream next time.
     */
    static final class ItemLoadListener implements MetadataFetchTask.ResultListener
    {
    	final Audio269645	owner;
    	final AudioItem		item;

    	ItemLoadListener(final Audio269645 owner, final AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
      public final void onResult(final AudioResult trackMetadata)
      {
    		owner.showTrackInfo(item, trackMetadata);
      }

    	@Override
      public final void onError(final String html, final int statusFlag)
      {
    	  switch(statusFlag)
    	  {
    			case MetadataFetchTask.ERROR_HTTP:
    			{
    				owner.mTrackInfoHtml = html;
    				break;
    			}
    			case MetadataFetchTask.ERROR_BAD_HTML:
    			{
    				owner.mTrackInfoHtml = html;
    				break;
    			}
    			default: break;
    	  }
      }
    }

    /**
     * Receives file or asset tag results. It removes the progress dialog, fills the title, artist,
     * album, year and description fields, and shows the info dialog directly, with empty tags when
     * no result came back.
     */
    static final class TrackInfoCallback implements TrackInfoListener
    {
    	final Audio269645	owner;
    	final AudioItem		item;

    	TrackInfoCallback(final Audio269645 owner, final AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
      public final void onTrackInfo(final AudioResult trackInfo)
      {
        // Removing dialog 3 first means a later fetch rebuilds the progress dialog fresh.
        owner.removeDialog(3);
        owner.mTrackInfoTask = null;
    		owner.mTrackInfoTitle = item.title;
        if	(trackInfo != null)
        {
    			owner.mTrackInfoArtist = trackInfo.artist;
    			owner.mTrackInfoAlbum = trackInfo.album;
    			owner.mTrackInfoYear = trackInfo.year;
        }
        else
        {
    			owner.mTrackInfoArtist = "";
    			owner.mTrackInfoAlbum = "";
    			owner.mTrackInfoYear = "";
        }
    		owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
    		owner.mTrackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set and showingTrackInfo is true.
        owner.mGettingTrackInfo = null;
        owner.showDialog(2);
      }

    }

    /**
     * Posted when an asset cannot be opened; it shows the info dialog with only the item's title
     * and description, after clearing the pending fetch.
     */
    static final class ItemFallbackRunnable implements Runnable
    {
    	final Audio269645	owner;
    	final AudioItem		item;

    	ItemFallbackRunnable(final Audio269645 owner, final AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
      public final void run()
      {
        owner.removeDialog(3);
        owner.mTrackInfoTask = null;
        owner.mGettingTrackInfo = null;
    		owner.mTrackInfoTitle = item.title;
    		owner.mTrackInfoArtist = "";
    		owner.mTrackInfoAlbum = "";
    		owner.mTrackInfoYear = "";
    		owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
    		owner.mTrackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
      }

    }
}
