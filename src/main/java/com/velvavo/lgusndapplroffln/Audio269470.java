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

public class Audio269470 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Static data
    private static final String PLAYLIST_EVENT = "Audio" + "_event";
    private static final String PLAYLIST_FILENAME = "Audio269470_playlist.json";                        // On-disk file for playlist

    static final int NO_APP_LABEL = -1;

    private static final int TEXT_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // Context menu items need an ID for their group. These are the arbitrary
    // group IDs we've assigned
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int PLAY_ITEM_GROUP = 6;
    private static final int START_PLAYBACK_ITEM_GROUP = 11;
    private static final int STREAM_ITEM_GROUP = 12;
    private static final int CANCEL_ITEM_GROUP = 13;
    private static final int CHECK_CACHE_ITEM_GROUP = 14;
    private static final int PLAY_CACHED_ITEM_GROUP = 15;
    private static final int PAUSE_ITEM_GROUP = 16;
    private static final int STOP_ITEM_GROUP = 17;
    private static final int CLEAR_CURRENT_ITEM_GROUP = 18;
    private static final int DELETE_ITEM_GROUP = 19;

    private static final int WRITE_STORAGE_AND_RINGTONE = 1;        // Flag for request to write the external storage and ringtones
    private static final int WRITE_STORAGE_AND_NOTIFICATION = 2;    // Flag for request to write the external storage and notifications
    private static final int WRITE_STORAGE_AND_ALARM = 3;           // Flag for request to write the external storage and alarms
    private static final int WRITE_SETTINGS = 50;                   // Flag for request to write system settings

    private static boolean sRetainedFlag = true;
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaylistCacheTask cacheStatusTask;

    private View trackInfoView;     // View on the TEXT_DIALOG dialog
    int trackInfoScrollY;           // Scroll position

    // Metadata
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;

    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean refreshPending;

    private boolean retainingInstance;

    // Views
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;

    // Properties
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerActive;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheSession cacheClient;

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appLabelRes = NO_APP_LABEL;

    // Pending permission request and the list position it applies to
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType podcastPreferenceMode = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Context menu actions that are allowed
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;

    // Share icon visibility
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    private final Handler mainHandler = new Handler();

    private int rotation = -1;

    // Service connection manages binding to the service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder localBinder) {
            final ServiceBinder audioBinder = (ServiceBinder) localBinder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            // Update indicators when binding to service
            updateSeekBar();

            // If the service is in the paused state, start blinking the current time
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // This resumes the blinking time display that marks the paused state, which can
                // exist before the activity binds.
                if (BlinkTask != null) {
                    BlinkTask.start();
                }
            }

            // Sync activity and service playlists
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a missing or empty playlist takes the activity's list. A
                // non-empty service list is adopted only when it is the same playlist, so the
                // activity and the service then share one instance.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service has no playlist. If the activity has a playlist, set it up in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Service has a playlist. If it matches ours, use the service's version so
                    // the activity and the service share one playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on, changes made through the activity, such as the current
                        // index or shuffle, act directly on the list the service plays.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Sync the adapter
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that completed before the service was bound is carried out here by
                // starting the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection ServiceBinding = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder localBinder) {
            final ServiceBinder cacheBinder = (ServiceBinder) localBinder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;
            // The cache index file is loaded as soon as the bound cache service becomes available.
            audioCacheService.selectCache("Audio269470_cache.dat");
            // Bring the cache states of the playlist's items in line with the loaded index
            cacheStatusTask = new PlaylistCacheTask();
            cacheStatusTask.activity = Audio269470.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clearing cacheClient on disconnect stops later code from using a client tied to the
            // lost service.
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. Callers that stop the
     * blink set the view back to VISIBLE, because the timer may stop while the view is hidden.
     */
    private BlinkTimer BlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Audio seek bar update
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPos = audioService.getPosition();
                    // getPosition returns -1 when no position is known. The -1 is still
                    // passed to the seek bar, and the time text shows "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        // No position available
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // If the service is still playing, keep updating the seek indicators
                    if (audioService.isPlaying()) {
                        // The updater reposts itself once a second while the service is playing.
                        // Once playback stops it is not reposted, so the loop ends by itself.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    // Text for Share and other action
    private String getListeningText(final AudioItem audioItem) {
        String listeningText = "";

        // If we have details, generate the details string. Otherwise just use the title.
        if (audioItem != null) {
            final String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String metadata = title;
                final String details = audioItem.album;
                final String subtitle = audioItem.artist;
                final String source = audioItem.year;
                boolean detailsAvailable = false;
                boolean subtitleAvailable = false;
                boolean sourceAvailable = false;
                if ((details != null) && (details.length() > 0)) {
                    detailsAvailable = true;
                }
                if ((subtitle != null) && (subtitle.length() > 0)) {
                    subtitleAvailable = true;
                }
                if ((source != null) && (source.length() > 0)) {
                    sourceAvailable = true;
                }
                if ((detailsAvailable) || (subtitleAvailable) || (sourceAvailable)) {
                    metadata += " (";
                    if (detailsAvailable) {
                        metadata += details;
                        if (subtitleAvailable) {
                            metadata += ", " + subtitle;
                        }
                        if (sourceAvailable) {
                            metadata += ", " + source;
                        }
                    } else {
                        if (subtitleAvailable) {
                            metadata += subtitle;
                            if (sourceAvailable) {
                                metadata += ", " + source;
                            }
                        } else {
                            if (sourceAvailable) {
                                metadata += source;
                            }
                        }
                    }
                    metadata += ")";
                }

                // The source URI is appended only when the item reports a shareable source.
                if (audioItem.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += audioItem.uri;
                }

                listeningText = metadata;
            } else {
                // Just use the source or URI as the title
                final String source = audioItem.uri;
                if ((source != null) && (source.length() > 0)) {
                    listeningText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    // If we need a permission, request it. If already granted, do what we were going to do with the permission.
    private void requestStoragePermission(final int whatWeAreDoingIdentifier, final int position) {
        // Save what we want to do so the permission callback knows what to do
        pendingPermissionRequest = whatWeAreDoingIdentifier;
        pendingPermissionPosition = position;

        // If we have permission to write to external storage, then set as sound immediately. Otherwise
        // request the permission. Callback will do the activity after processing user's response.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we would like to have the permission
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // "No" button
                                // User pressed No, so go back to the activity
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // "Yes" button
                                // Pass in a unique number that identifies the activity.
                                // The result will be sent to onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio269470.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            default: {
                                // User pressed Cancel or some other button
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog, so go back to the activity
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                );
            } else {
                // Pass in a unique number that identifies the activity.
                // The result will be sent to onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whatWeAreDoingIdentifier);
            }
        } else {
            // Permission already granted
            switch (whatWeAreDoingIdentifier) {
                case WRITE_STORAGE_AND_RINGTONE: {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case WRITE_STORAGE_AND_NOTIFICATION: {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case WRITE_STORAGE_AND_ALARM: {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void startPlaylistLoad(final long maxAge) {
        final Intent loadIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.LOAD", null, this, Audio269470_PlaylistManager.class);
        loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Both task fields are cleared first, so a late cancel from the progress dialog finds no task
     * to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the metadata retrieval progress dialog
                    removeDialog(PROGRESS_DIALOG);

                    // Show the track info
                    if ((result == null) || (result == AudioResult.empty())) {
                        // Just show information we have on the item
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Show information from the metadata
                        final String lineEnd = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd + result.getSongTitle();
                        } else {
                            // Title from the metadata was missing, so just use the item title
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status shows the stream as online, and zero shows it as
                        // offline.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineEnd + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineEnd + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineEnd + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineEnd + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Remember that we are trying to show the track info dialog.
                    // The actual work is in onPrepareDialog().
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TEXT_DIALOG);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // Update the icon indicating shuffle mode
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // Shuffle is off, show the secondary color
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Turning shuffle on only recolours the button and keeps whatever icon is already
                // set.
                case SHUFFLE: {
                    // Shuffle is on, show the primary color
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Sets the playlist and update the shuffle icons and menu item state
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastString) {
        // Save in the activity playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Save in the service playlist. Reshuffle it unless it has the same tracks as the activity playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list is reshuffled only when it holds different tracks, or when the activity
        // has no playlist. This covers the case where it shares tracks with the activity list that
        // was just shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences sharedPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so
                // renaming an enum constant breaks previously saved preferences.
                sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor.commit();
            }
        }

        if (toastString != null) {
            if (toastString.length() > 0) {
                showToast(toastString);
            }
        }
    }

    // Update the icon indicating repeat mode
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    // Current repeat icon displays repeat is off, tap icon to turn on
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // Current repeat icon displays one track is on, tap icon to turn on all tracks
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    // Current repeat icon displays all tracks is on, tap icon to turn off
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the indicator ends up in
                    // primaryColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    // Current repeat icon displays repeat is off, tap icon to turn on
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Sets the repeat mode, saves the setting to the preferences and updates the indicator
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences sharedPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPrefsEditor.commit();
            }
        }

        if (toastString != null) {
            if (toastString.length() > 0) {
                showToast(toastString);
            }
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener dialogButton,
                                      final DialogInterface.OnCancelListener dialogCancel) {
        // Show a dialog explaining the permission
        final android.support.v7.app.AlertDialog.Builder alertBuilder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, dialogButton)
                        .setNegativeButton(android.R.string.no, dialogButton)
                        .setOnCancelListener(dialogCancel);

        // Show the dialog
        alertBuilder.create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown only when the service is playing and the playlist it plays is
        // this activity's.
        final boolean playlistPlaying = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Return true if we have a new bad HTML response
    private boolean isNewBadHtml(final String url) {
        // A null URL never counts as new, so no network fetch starts for an item without a source.
        boolean result = false;

        if (url != null) {
            result = !url.equals(lastBadHtml);
        }

        return result;
    }

    // If we need WRITE_SETTINGS permission, all we can do is display the settings activity for the user
    // to grant permission. When the user returns to this activity, an activity result will be
    // sent to onActivityResult().
    private void requestWriteSettings(final int whatWeAreDoingIdentifier, final int position) {
        // Save what we want to do so the permission callback knows what to do
        pendingPermissionRequest = whatWeAreDoingIdentifier;
        pendingPermissionPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // "No" button
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // "Yes" button. This intent displays our application's entry in the
                                // system settings for setting "Modify system settings".
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                }
        );
    }

    private void showToast(String toastString) {
        if ((toastString != null)) {
            if (toastString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    private void applyThemeColor(int color) {
        // Set the primary color
        if (color == -1) {
            // A color was not passed in, get the current theme color from the theme attributes
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // Set the secondary color
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    // Sets a track as a ringtone, notification or alarm sound
    private void setAsSound(int position, final int type) {
        // Check if there is external storage
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which shows the "could not get
                // selected item" toast instead of throwing.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // If the selected track is live, we can't set it as a ringtone
                    if (item.type.isLive()) {
                        Toast.makeText(Audio269470.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony. Alarms and notifications can still be set without it.
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio269470.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent ringtoneIntent = new Intent(Audio269470.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio269470.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio269470.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available
            Toast.makeText(Audio269470.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The current index is set before the service receives the list, so the service and the
     * adapter agree on which track is current.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item at the position from the adapter
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        final AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);

        if (audioItem != null) {
            if (audioService != null) {
                // Throw away the existing playlist in the service and set our new list
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio269470.this, audioService.getClass());
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
                // Start the service
                startService(intent);
                // Ensure the status will be updated the next time it is used
                trackTitleView = null;
                // If the service is not bound yet, binding here delivers onServiceConnected, which
                // refreshes the seek bar. Otherwise it is refreshed directly.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update indicators when playing new item
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static String getEventName() {
        return (PLAYLIST_EVENT.toLowerCase());
    }

    // Get the string for the ringtone type (e.g. "ringtone")
    private String getTypeName(final int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    private void setTrackTitle(final String title) {
        // Save so we can check if it was the "No Audio Track" status
        statusText = title;
        // Get the view if we don't have it
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Expand the playlist from the track resources
        final Intent expandIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269470_PlaylistManager.class);

        // Create a new playlist
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio269470/playlist_752433_544913_269470";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio269470_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269470_track_files);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269470_track_titles);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269470_track_descriptions);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269470_track_types);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    // Set up or update the playlist adapter
    private void updatePlaylistView() {
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269470));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // After changing the data, restore the position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);

                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(index);
                }
            }

            // If a refresh was pending, play the first track if the service is stopped, or if it is
            // paused on a different playlist.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean matches = false;
                matches = playlist.isSameAs(audioService.getPlaylist());

                // After a refresh, the first track plays when the service is stopped, or when it
                // is paused on a different playlist. A paused session of this same playlist is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            // A missing key defaults to OFF. As with shuffle, an unknown stored name makes valueOf
            // throw.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If we didn't get a mode
        if (repeatMode == null) {
            // Get the activity playlist if we have one
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Activity playlist not available, get the service playlist if we have one
                repeatMode = audioService.getRepeatMode();
            } else {
                // If we still don't have a repeat mode, use "off"
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Get the shuffle mode saved in the preferences or current playlist
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the shuffle mode if it is saved in the preferences
        SharedPreferences sharedPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Saved value might not exist (e.g. first invocation), so provide a default
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we didn't get a mode
        if (shuffleMode == null) {
            // Get the activity playlist if we have one
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Activity playlist not available, get the service playlist if we have one
                shuffleMode = audioService.getShuffleMode();
            } else {
                // If we still don't have a shuffle mode, use "sequential"
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Save information to the preferences
    private void savePreferences() {
        // Save the current list position in the preferences
        if (playlistLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible.
            // Position 0 is saved instead, so updatePlaylistView never scrolls to -1.
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Return true is the service is playing our playlist
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlayingPlaylist;
    }

    // Return true if we may modify the system settings
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime WRITE_SETTINGS check, so the permission is treated as
        // held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Return true if the phone has telephony capability
    private boolean hasTelephony() {
        // If no TelephonyManager is available, the device is assumed to have telephony, so the
        // ringtone option stays offered.
        boolean hasTelephony = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /* Start the refresh spinner if the menu option is available */
    private void showRefreshSpinner() {
        // If the menu does not exist yet, a flag is set instead. onCreateOptionsMenu checks it and
        // starts the spinner once the refresh item is available.
        if (refreshMenuItem != null) {
            // Show the progress indicator on the Refresh option
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            // Menu not created yet, so start the spinner when it is
            refreshSpinnerActive = true;
        }
    }

    /* Stop the refresh spinner */
    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            // Restore the Refresh option
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerActive = false;
    }

    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only for this activity's playlist, so dragging it cannot
            // seek a track from another list.
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so seek bar progress and service
                    // positions use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // If we don't have a track title, it's our first time in after we have bound to the service. We need
                    // to come here to get the track title and initialize the duration.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update the seek bar
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If the service is still playing, keep updating the seek indicators
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag with the user's finger updates the time text even when
                                // the service is not on this playlist, but it seeks only when the
                                // playlist matches.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Display the seek time
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.action.SAVE", null, this, Audio269470_PlaylistManager.class);
        saveIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves whatever current playlist is set, so it must be set to this activity's
        // list before the save starts.
        Audio269470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Sync a newly loaded playlist with the service's playlist and hand it to the service
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist instance, no index
                // matching is needed; only the player state and the hand-off below run.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // Leave the service alone if it is playing a different playlist
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if the item at that index is the
                    // track the service is actually playing. Otherwise the track is looked up in
                    // the new list.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        // Find the current service track in the new playlist
                        final AudioItem serviceAudio = audioService.getCurrentItem();
                        if (serviceAudio != null) {
                            // The lookup tries the same object first. If that fails it falls back
                            // to matching on the source string, because a reloaded list holds new
                            // AudioItem instances.
                            index = newPlaylist.indexOf(serviceAudio);
                            if (index == -1) {
                                // Not found by reference, so check the source
                                index = newPlaylist.indexOfUri(serviceAudio.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If the track was not found (index -1), the new playlist keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // This copies the service's playing, paused or stopped state into the new list, so
                // adapter indicators stay right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Handle user clicks on the list (user tapped a list item)
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Handle a context menu request (user long pressed on a list item)
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    final int menuOrder = 0;
                    menu.add(Audio269470.PLAY_ITEM_GROUP, position, menuOrder, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // If this device has telephony, allow "set as ringtone" option
                    if (hasTelephony()) {
                        menu.add(Audio269470.RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundAllowed) {
                    menu.add(Audio269470.NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(Audio269470.ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(Audio269470.SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio269470_activity_title));
    }

    // Returns the type of this activity
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    // Return if the toolbar should show a custom color or should not use custom colors
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    // Get the names of classes to use in the parent menu
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    // This is not a detail activity
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    // Check whether the parent activity can be reached
    @Override
    protected boolean isParentReachable() {
        return (sParentHelper.isReachable(this, "material"));
    }

    // Whether to display a toolbar in this activity. If false, no toolbar will be visible.
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the system settings, check that the permission was granted
        // and then check if the user granted storage permission
        if (requestCode == WRITE_SETTINGS) {
            // Make sure the user actually granted permission
            if (canWriteSettings()) {
                // Check storage and call setAsSound() if granted
                if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1)) {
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

    // Handle button clicks
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId(); 
            if (viewId == R.id.play) {
                    if (audioService != null) {
                        // Throw away the existing playlist in the service and set our new list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null, Audio269470.this, audioService.getClass());
                        // A null playlist falls back to track index 0.
                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
            } else if (viewId == R.id.pause) {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, Audio269470.this, audioService.getClass());
                        startService(intent);
                    }
            } else if (viewId == R.id.stop) {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, Audio269470.this, audioService.getClass());
                        startService(intent);
                    }
            } else if (viewId == R.id.prev) {
                    // When the service is not on this playlist, prev and next only move the list's
                    // current index without starting playback. The adapter is then refreshed so
                    // the highlighted row follows.
                    if (isPlayingPlaylist()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269470.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Change to the previous track, but don't start to play it
                        if (playlist != null) {
                            playlist.previous();
                            // Update the status indicator for the current item and the last item
                            final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio269470.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
            } else if (viewId == R.id.next) {
                    if (isPlayingPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, Audio269470.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Advance to the next track, but don't start to play it
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            // Update the status indicator for the current item and the last item
                            final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio269470.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
            } else if (viewId == R.id.indicator_shuffle) {
                    // Any shuffle mode other than SEQUENTIAL counts as on, so a tap switches it to
                    // SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
            } else if (viewId == R.id.indicator_repeat) {
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF on each tap.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:{
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        }
                        case ONE_TRACK:{
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        }
                        case ALL_TRACKS:{
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                        }
                    }
            }
        }
    }

    // Handles user clicks on context menu items (when user long presses on list item)
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean itemHandled = false;

        // The context menu item id holds the list position, and the group id holds the action.
        // onCreateItemContextMenu adds items with this encoding.
        final int position = item.getItemId();
        if (position != -1) {
            // The group tells which action was chosen
            switch (item.getGroupId()) {
                // Each sound action first makes sure system settings can be written. Only then
                // does it check storage permission; requestWriteSettings continues to storage
                // through onActivityResult.
                case RINGTONE_GROUP: {
                    if (ringtoneAllowed) {
                        // Setting a ringtone requires the ability to modify system settings
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_STORAGE_AND_RINGTONE, position);
                        } else {
                            requestWriteSettings(WRITE_STORAGE_AND_RINGTONE, position);
                        }
                    }
                    break;
                }
                case NOTIFICATION_GROUP: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_STORAGE_AND_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(WRITE_STORAGE_AND_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case ALARM_GROUP: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_STORAGE_AND_ALARM, position);
                        } else {
                            requestWriteSettings(WRITE_STORAGE_AND_ALARM, position);
                        }
                    }
                    break;
                }
                case SHARE_GROUP: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String share = getListeningText(audioItem);
                                // This fallback only applies if the listening_to string can format
                                // to an empty result. getListeningText always wraps its text in
                                // that string.
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(Audio269470.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio269470.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        itemHandled = true;
                    }
                    break;
                }
                case PLAY_ITEM_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Show the metadata retrieval progress dialog, which starts the task
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case START_PLAYBACK_ITEM_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for cacheable items that are not live
                        // streams.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            // If the cache service is bound, download through it and start playing. Otherwise
                            // send a download intent to the cache service.
                            if (audioCacheService != null) {
                                // The third argument differs between the two download cases: true
                                // here starts playback after the download, false in the stream
                                // case. The same difference is carried by the AUTOPLAY extra when
                                // the service is not bound.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case STREAM_ITEM_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            // If the cache service is bound, download through it. Otherwise
                            // send a download intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_ITEM_GROUP: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CHECK_CACHE_ITEM_GROUP: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PLAY_CACHED_ITEM_GROUP: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE_ITEM_GROUP: {
                    // If this index is the current index and the current service playlist is our playlist, pause the service
                    if (audioService != null) {
                        boolean pause = false;
                        if (playlist != null) {
                            // Pause is sent only when the tapped row is the current track of the
                            // service's playlist, so pausing a different row has no effect.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    pause = true;
                                }
                            }
                        }
                        if (pause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Start a service intent to pause the current track
                            final Intent intent = new Intent(audioService.getPauseAction(), null, Audio269470.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case STOP_ITEM_GROUP: {
                    // If this index is the current index and the current service playlist is the list we created, stop the service
                    if (audioService != null) {
                        boolean stop = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    stop = true;
                                }
                            }
                        }
                        if (stop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Start a service intent to stop the current track
                            final Intent intent = new Intent(audioService.getStopAction(), null, Audio269470.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CLEAR_CURRENT_ITEM_GROUP: {
                    // Reset the saved progress of the item. If it is the current item of our playlist in the
                    // service, also rewind the service.
                    if ((audioService != null) && (playlist != null)) {
                        boolean notifyAdapter = false;
                        // Rewinding the service happens only when the position is the current
                        // track of the playlist the service is playing. For other items only the
                        // saved cache progress is reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            notifyAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            notifyAdapter = true;
                        }

                        if (notifyAdapter) {
                            final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_ITEM_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Any unknown group goes to super and returns its answer directly, skipping the
                // itemHandled = true below.
                default: {
                    // Not from us, so pass it to super
                    return super.onContextItemSelected(item);
                }
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }

        return (itemHandled);
    }

    // Called when the activity is first created
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the activity title
        setToolbarTitle(R.string.Audio269470_activity_title);

        // Inflate the media controls into their placeholder. Hide the placeholder if that fails.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation returns null, the placeholder is hidden. The control lookups below then
            // find no views and skip their listeners.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the media control buttons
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

        // Indicator
        final ImageButton prevIndicator = (ImageButton) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setOnClickListener(this);
        }
        final ImageButton nextIndicator = (ImageButton) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setOnClickListener(this);
        }

        // Shuffle/repeat indicators
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Find the list view
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes never change its own size,
        // so it can skip relayout of the container.
        playlistRecycler.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        // Define the value for "Listening to" messages
        if (appLabelRes == NO_APP_LABEL) {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        // If restoring from previous state, we need to see if we were showing the track info
        // dialog.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means a metadata fetch was in progress. That forces the
            // playlist to load with max age 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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

            // If the refresh menu option was active, set it to active again. It may
            // not be displayed yet, so we also need to save the state.
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always reset this flag
        refreshPending = false;

        // Create the initial playlist
        if (!Audio269470_PlaylistManager.isLoading(this)) {
            // Find out if we can expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269470_track_types, R.array.Audio269470_track_files);
            // Load the playlist
            if (playlistExpandable) {
                // Make the refresh action available
                needRefreshAction = true;

                long maxAge = 0;
                if (showingTrackInfo || gettingTrackInfo) {
                    // A max age of 0 is passed when the track info dialog is showing or its data
                    // is being fetched.
                    maxAge = 0;
                } else {
                    // 86400000 ms is 24 × 60 × 60 × 1000, so a playlist saved less than one day
                    // ago is reused instead of rebuilt.
                    maxAge = 86400000;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Not expandable, so build the playlist from the resources
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio269470/playlist_752433_544913_269470";
                final Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this, R.array.Audio269470_track_files, R.array.Audio269470_track_titles,
                        R.array.Audio269470_track_descriptions, R.array.Audio269470_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();

                updatePlaylistView();
            }
        } else {
            // PlaylistManager is already loading or expanding, so wait for it to finish
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269470_track_types, R.array.Audio269470_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269470_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any banner ad
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the orientation so we can detect changes
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initialize the theme color of the media controls
        applyThemeColor(-1);
    }

    // Called when a dialog is displayed
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case TEXT_DIALOG: {
                // Track info dialog; the content is filled in onPrepareDialog()
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        // User hit OK
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialog) {
                                        // User dismissed the dialog
                                        showingTrackInfo = false;
                                    }
                                });

                // Create the dialog
                dialog = alertDialogBuilder.create();
                break;
            }
            case PROGRESS_DIALOG: {

                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling works only while a task is running. The dialog is removed,
                        // not just dismissed, so it is not recreated after rotation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            // Remove the dialog so it is not shown again after an orientation change
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                // Not one of our dialogs, so pass it to super
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    // Inflate options menu from XML
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate our menu if we want it to be displayed
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If "Share" is shown
        if (shareMenuVisible) {
            // Get the share icon
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the icon to something appropriate
                if (shareMenuVisible) {
                    if (menuItem != null) {
                        // Always display the icon in the toolbar
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        menuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            // Share icon will be hidden, so remove it
            menu.removeItem(R.id.share);
        }

        // If we can refresh the list
        if (needRefreshAction) {
            // Only the refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If the refresh option was active, set it to active again
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            // Indicate the refresh option is not available
            refreshMenuItem = null;
            // If we can't refresh the list, don't allow the user to do so.
            menu.removeItem(R.id.refresh);
        }

        // Returns the result of the base class's three-argument onCreateOptionsMenu rather than
        // the standard one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Called on exit
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BlinkTask.stop();
        // Stop any running task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the reference stops late callbacks on this instance from driving the service.
        audioService = null;
    }

    // Handle menu option selections
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            }
            case R.id.share: {
                String listeningTo = "";

                // If audioService is available, check if it is playing a track.
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if ((trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Service is stopped, so display the item the user will play next (if we have an item)
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                // If we don't have a title, display something meaningful
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                eventHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio269470.this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            }
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // User tapped shuffle off. Turn shuffle off and update the shuffle indicator.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                // User tapped shuffle on. Turn shuffle on and update the shuffle indicator.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }
            default: {
                break;
            }
        }

        if (!eventHandled) {
            eventHandled = super.onOptionsItemSelected(item);
        }
        return (eventHandled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    // Called before the dialog is shown to allow for changes such as rotation
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TEXT_DIALOG: {
                // Load data into the text dialog
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout. Scrolling to
                                    // trackInfoScrollY before the text is measured would have no
                                    // effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG: {

                // Kick off an asynchronous task to retrieve the track metadata
                if (pendingTrackInfoItem != null) {
                    if (pendingTrackInfoItem.type.isLive()) {
                        // If this stream did not previously have bad HTML, get the metadata.
                        // Otherwise just show the information we have.
                        if (isNewBadHtml(pendingTrackInfoItem.uri)) {
                            // Start task to get the stream metadata
                            final AudioItem audioItem = pendingTrackInfoItem;
                            MetadataFetchTask httpTrackInfoTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                                public final void onError(final String html, final int code) {
                                }

                                public final void onResult(final AudioResult result) {
                                    // Reset task variable
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (result != null) {
                                        // Jump back onto the main thread to display the info dialog
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    showTrackInfo(audioItem, result);
                                                }
                                            });
                                        }
                                    } else {
                                        // Remove the progress dialog on the main thread
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    lastBadHtml = audioItem.uri;
                                                    // Dismiss the metadata retrieval progress dialog
                                                    removeDialog(PROGRESS_DIALOG);
                                                    Toast.makeText(Audio269470.this, R.string.unable_to_get_metadata, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            );
                            trackInfoTask = httpTrackInfoTask;
                            String url = pendingTrackInfoItem.uri;
                            httpTrackInfoTask.execute(url);
                        } else {
                            // We already had a bad HTML for this item, so just display
                            // the item data and don't spend time making a network call.
                            showTrackInfo(pendingTrackInfoItem, AudioResult.empty());
                        }
                    } else {
                        // Asset or remote file
                        final AudioItem audioItem = pendingTrackInfoItem;
                        TrackInfoListener postTaskListener = new TrackInfoListener() {
                            public final void onTrackInfo(final AudioResult result) {
                                // Reset task variable
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (result != null) {
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(audioItem, result);
                                            }
                                        });
                                    }
                                } else {
                                    // Remove the progress dialog on the main thread
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // Dismiss the metadata retrieval progress dialog
                                                removeDialog(PROGRESS_DIALOG);
                                                Toast.makeText(Audio269470.this, R.string.unable_to_get_metadata, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        if (pendingTrackInfoItem.isAsset()) {
                            // Start task to get asset file metadata
                            AssetInfoTask assetInfoTask = new AssetInfoTask(postTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String trackPath = pendingTrackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and source "a.mp3" give
                                // "music/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    trackPath = folder + "/" + trackPath;
                                }
                                assetInfoTask.execute(getAssets().openFd(trackPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Dismiss the metadata retrieval progress dialog
                                            removeDialog(PROGRESS_DIALOG);
                                            Toast.makeText(Audio269470.this, getString(R.string.unable_to_find_asset, audioItem.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask remoteTask = new FileInfoTask(postTaskListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(pendingTrackInfoItem.uri);
                        }
                    }
                } else {
                    // No item to get the information for, so remove the progress dialog on the main thread
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Dismiss the metadata retrieval progress dialog
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audio269470.this, R.string.unable_to_get_metadata, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                // Do nothing
                break;
        }
    }

    // Called before the options menu is displayed
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Highlight the current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked submenu item mirrors the stored preference on each menu preparation,
                // not the playlist's own field.
                int id = 0;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off; break;
                    }
                    case ONE_TRACK: {

                        id = R.id.repeat_mode_single; break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all; break;
                    }
                    default: {
                        id = R.id.repeat_mode_off; break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_AND_RINGTONE: {
                // Only the first grant result is checked, because each request asks for the single
                // WRITE_EXTERNAL_STORAGE permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_STORAGE_AND_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_STORAGE_AND_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // If we came in here, there is no longer a pending permission request to save the file
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If we can refresh the playlist, expand or reload it depending on its status
        if (playlistExpandable) {
            // The same one-day limit (86400000 ms) used in onCreate applies when a saved playlist
            // is reloaded on restart.
            final long maxAge = 86400000;
            AdHelper.refresh();
            // On restart, an EXPANDED status triggers a fresh expansion, and a SAVED status
            // reloads from disk using the one-day limit.
            PlaylistStatus playlistStatus = Audio269470_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load from disk
                startPlaylistLoad(maxAge);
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

    // Flag that the instance is being retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save state
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item we are getting track info for
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Save the last stream that returned bad HTML
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save whether we are showing the track info dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position if we are showing the dialog
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is saved only while the dialog is showing. Otherwise the
                    // last stored value is kept.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save metadata details
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh menu option state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the preference for podcasts
        podcastPreferenceMode = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bindService call while the first connection is
        // still pending.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            final Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), ServiceBinding, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Update UI
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable) {
            // The playlist is saved on stop only if it is expandable and no save is already
            // running.
            if (!Audio269470_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Unbinding clears both flags, so the next onStart binds again. onStart skips binding only
        // while a bind is already requested or active.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Don't hold on to views
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh spinner if it was spinning
        hideRefreshSpinner();
    }

    // Called when we have the color to use to set the media controls background.
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int buttonColor) {
        // Set the color for the background of the media controls
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(buttonColor);
    }

    // Keep playing when the user leaves the activity
    @Override
    protected void onUserLeaveHint() {
    }

    // Set the view for this activity
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receives broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }
    }

    // Handles broadcasts from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Swap in the list we loaded in the background or respond to any errors
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember if the service is playing our playlist
                boolean playing = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // playing is also true when the service has no playlist yet, so the loaded
                    // list is handed to an idle service as well.
                    if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        playing = true;
                    }
                }

                // Get settings for repeat and shuffle. Must get these before we swap in the list from PlaylistManager because that will
                // change the shuffle mode. User might have changed the mode before the background loading/expanding thread finishes. In
                // that case, we want to preserve their desired mode instead of the mode used in the loading/expanding thread.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio269470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service with the activity playlist
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again after its modes are overwritten, so the
                    // stored file matches the user's current modes.
                    savePlaylist();

                    // If the service was playing our playlist, replace it with the loaded one
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Restore the paused state (if we are paused) so the current time keeps blinking
                    updateSeekBar();
                    // The seek bar and blink state are restored here because the list swap can
                    // happen while the service sits paused on this playlist.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (BlinkTask != null) {
                            BlinkTask.start();
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, so expand the playlist
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Remember if the service is playing our playlist
                boolean playing = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // As in the LOADED branch, a service with no playlist counts as playing ours,
                    // so it receives the expanded list.
                    if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        playing = true;
                    }
                }

                // Get settings for repeat and shuffle
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio269470_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service with the activity playlist
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service was playing our playlist, replace it with the expanded one
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.velvavo.lgusndapplroffln.Audio269470.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status from the broadcast
                String statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Client to react to intents used for caching
    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Client to react to intents used to control playback
    @SuppressWarnings("unused")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only react to intents if they apply to the playlist we built.
            if (isPlayingPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    // State changed to preparing, playing, paused or stopped
                    final String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state extra.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            // Display the current item info
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Stop blinking the current time
                            if (BlinkTask != null) {
                                if (timeCurrentView != null) {
                                    BlinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking the current time
                            if (BlinkTask != null) {
                                if (timeCurrentView != null) {
                                    BlinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Do not display a stopped state, so keep track title empty if playlist started up empty
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        case Playing: {
                            // Update the seek bar and track title
                            updateSeekBar();
                            // Set the button states
                            updatePlayPauseButtons(true);
                            // Stop blinking the current time
                            if (BlinkTask != null) {
                                if (timeCurrentView != null) {
                                    BlinkTask.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            // Start blinking the current time
                            if (BlinkTask != null) {
                                BlinkTask.start();
                            }
                            break;
                        }
                        default: {
                            // Do nothing
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        // Update the current/paused indicator
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Playback started, stopped or the user moved to a new position in the track
                    if (seekBar != null) {
                        final int seekPos = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // We got updated now playing text
                    final String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    String displayText = nowPlayingText;
                    // An empty now-playing text becomes the "no track" string. While stopped, a
                    // real title is shown only if the current status is "no track"; otherwise the
                    // title is blanked.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        displayText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (statusText.equals(getString(R.string.no_track))) {
                                        displayText = nowPlayingText;
                                    } else {
                                        displayText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(displayText);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes

                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    final String errorText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    // AsyncTask to bring the cache states of the items in the playlist in line with the files and the service
    final class PlaylistCacheTask extends AsyncTask {
        Audio269470 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean updated = false;

            // Must have playlist and cacheService
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheForever = CacheSettings.isCacheEnabled();
                final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // AudioService is not required
                if (activity.audioService != null) {
                    // Find out if the service is playing our playlist
                    final boolean trackIsRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only get the service audio if the running track is from our playlist
                    final AudioItem serviceAudio = (trackIsRunning ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Iterate through the list
                    for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        // Track must exist
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean notRunning = !audioItem.matches(serviceAudio);
                            // If this item is in the cache
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Must be downloaded
                                if (cacheItem.downloaded) {
                                    // Get a predicate indicating if this track is on disk
                                    boolean trackOnDisk = false;
                                    // Files are checked only when caching forever is enabled.
                                    // Otherwise trackOnDisk stays false and every downloaded entry
                                    // is reset.
                                    if (cacheForever) {
                                        // Track exists in cache if there is an associated file
                                        if (activity.audioCacheService != null) {
                                            if (uri != null) {
                                                if (uri.length() > 0) {
                                                    final File file = new File(activity.audioCacheService.getPath(uri));
                                                    if (file.exists()) {
                                                        trackOnDisk = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!trackOnDisk) {
                                        // Track not on disk but marked downloaded in the cache, so fix it
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }

                                // If downloading is enabled and this item is queued, download it
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when downloading is enabled,
                                // and never for live streams or items that cannot be cached.
                                if ((downloadEnabled) && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLive()) {
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Either not our list or the current item is not running. Update the state to not indicate
                                    // the item is currently playing.
                                    if ((!trackIsRunning) || (notRunning)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The running track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the live service state.
                            if (trackIsRunning && (!notRunning)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service is not running. Just iterate over the items and correct the downloaded flags
                    for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        // Track must exist
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            // If this item is in the cache
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Must be downloaded
                                if (cacheItem.downloaded) {
                                    // Get a predicate indicating if this track is on disk
                                    boolean trackOnDisk = false;
                                    if (cacheForever) {
                                        // Track exists in cache if there is an associated file
                                        if (activity.audioCacheService != null) {
                                            if (uri != null) {
                                                if (uri.length() > 0) {
                                                    final File file = new File(activity.audioCacheService.getPath(uri));
                                                    if (file.exists()) {
                                                        trackOnDisk = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!trackOnDisk) {
                                        // Track not on disk but marked downloaded in the cache, so fix it
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Refresh the values in the list if anything changed
            Boolean updated = (Boolean) result;
            // Cancelled results are dropped, so the adapter is not touched after onStop.
            if (!isCancelled()) {
                if (activity.playlistRecycler != null) {
                    if (updated) {
                        final RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
