/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies. The playlist is either built at once from
 * array resources or, when it is expandable, loaded or expanded by Audio269481_PlaylistManager,
 * which answers with broadcasts that PlaylistManagerReceiver turns into the new playlist. onStart
 * binds both services and registers three receivers, and onStop undoes each step, so the two calls
 * must stay paired. Shuffle and repeat modes live in shared preferences and are pushed into both
 * playlists. Setting a sound runs a write-settings step, then a storage-permission step, and
 * pendingRequestCode and pendingRequestType carry the choice between the callbacks.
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

import com.velvavo.lgusndapplroffln.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, item-click and item-context-menu listener interfaces, so the same object
 * can be handed to the buttons and to PlaylistAdapter; refreshTrackList passes this activity three
 * times when it builds the adapter.
 */
public class Audio269481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Label resource used to look up the app name for share text. -1 means it is not yet resolved,
     * and onCreate fills it from AppInfo.getLabelResource only in that case.
     */
    int appLabelRes = -1;

    /**
     * Status bar colour from the last toolbar swatch; onToolbarSwatchReady paints it onto the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean sInitialized = true;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and nulls
     * the field, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The activity's own copy of the track list. It can be a different object from the service's
     * playlist. The connection callback and PlaylistManagerReceiver swap in the service's or the
     * manager's instance when the tracks match.
     */
    private Playlist playlist;

    /**
     * Track whose details are being fetched while progress dialog 3 is up. It survives recreation
     * through the "GettingTrackInfo" bundle entry and is cleared when the fetch ends, fails or is
     * cancelled.
     */
    AudioItem trackItem;
    /**
     * Content view of track info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * True while dialog 2 is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text. It is captured on save and reapplied by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the five sections of dialog 2. A null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTrackInfoTask;
    /**
     * Volatile, so a write on one thread is visible to readers on other threads. isNewHtml
     * compares a track URI against it, and it is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingPlaylistLoad;

    /**
     * Refresh action from the options menu. It is null before the menu exists or when refresh is
     * not offered; spinner requests made while it is null are remembered in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set in cacheConnection's callbacks and checked by onStart and onStop, so the cache service
     * is bound and unbound once per start-stop cycle.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null until the connection arrives. Code paths that need it fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background pass started once the cache service connects. onStop cancels it, so its result is
     * ignored after the activity stops.
     */
    private CacheStateSyncTask cacheStateTask;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved, restored and compared against the no_track string.
     */
    private String statusText;
    /**
     * The view fields are looked up lazily on first use. onStop nulls trackTitleView and seekBar
     * so that they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * True when the track list must come from Audio269481_PlaylistManager instead of being built
     * directly. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList call starts track 0 and then
     * clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * A sound request carried across dialogs and permission callbacks. The code is 1 for ringtone,
     * 2 for notification and 3 for alarm, and the type holds the track index; -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * shareMenuEnabled controls the share action in the options menu. The other four switches gate
     * the matching context menu entries and their handling.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * One toast is created lazily and reused, so each showToast call replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same value. applyToolbarColors sets colorOn for active controls
     * and colorOff for inactive shuffle and repeat indicators.
     */
    private int colorOn = 0xDFFFFFFF;
    private int colorOff = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick; the current value is applied to the label before the flip.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Binding flags
    private boolean serviceBinding = false;
    /**
     * serviceBinding is raised before bindService, so onStart does not bind again while a
     * connection is pending; serviceBound is raised once the service is connected. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;

    // Reference to AudioService
    private AudioService audioService;

    // Preferred player type
    private PlayerType playerType = PlayerType.STREAM;

    // Handler for posting to the UI thread
    private final Handler mainHandler = new Handler();

    /**
     * Returns the "listening to" text for a track:
     *
     * title (artist, album, year) path
     *
     * @param item The track
     * @return The string
     */
    private String describeTrack(AudioItem item)
    {
        // Builds the title, then an optional parenthesised list of artist, album and year in which
        // only the present parts are comma-separated, then the URI when showsUrl is true. For
        // example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
        // Without a title the URI alone is used, and with neither the empty text is still
        // formatted into listening_to.
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            text = item.title;

            String artistPart = null;
            String albumPart = null;
            String yearPart = null;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (artist != null && artist.length() > 0)
                artistPart = artist;
            if (album != null && album.length() > 0)
                albumPart = album;
            if (year != null && year.length() > 0)
                yearPart = year;

            // The brackets are added only when at least one of the three parts is non-empty.
            if (artistPart != null || albumPart != null || yearPart != null)
            {
                text += " (";

                if (artistPart != null)
                {
                    text += artistPart;

                    if (albumPart != null)
                        text += ", " + albumPart;

                    if (yearPart != null)
                        text += ", " + yearPart;
                }
                else if (albumPart != null)
                {
                    text += albumPart;

                    if (yearPart != null)
                        text += ", " + yearPart;
                }
                else if (yearPart != null)
                {
                    text += yearPart;
                }

                text += ")";
            }

            // The URI is separated from the preceding text by a single space.
            if (item.showsUrl())
            {
                if (text.length() > 0)
                    text += " ";

                text += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a sound if writing to the external storage is permitted,
     * otherwise asks for the permission (manifest.permission.WRITE_EXTERNAL_STORAGE).
     *
     * @param requestCode The request code for granting permission to write to the
     *                    external storage.
     * @param type The index of the track to set as the sound.
     */
    private void requestStoragePermissionFor(int requestCode, int type)
    {
        // Stored first, so that the dialog listeners and onRequestPermissionsResult, which receive
        // only the request code, can recover both values.
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the user confirms in a dialog before the
            // request is made; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button)
                            {
                                switch (button)
                                {
                                // Yes button
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, so onRequestPermissionsResult can map
                                    // it back to the sound type.
                                    ActivityCompat.requestPermissions(
                                            Audio269481.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;

                                // No, or unrecognized button
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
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
                                pendingRequestType = -1;
                            }
                        });
            }

            else
            {
                // Asked without an explanation; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        else
        {
            // The permission is already held, so the request code is mapped to the sound type
            // setAsSound expects: 1 to ringtone 1, 2 to notification 2 and 3 to alarm 4. For
            // example, an alarm request for track 5 calls setAsSound(5, 4).
            switch (requestCode)
            {
            case 1:
                setAsSound(type, 1);
                break;

            case 2:
                setAsSound(type, 2);
                break;

            case 3:
                setAsSound(type, 4);
                break;
            }

            // Cleared here because no permission callback follows this path.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     *
     * @param requestCode The request code of the sound type.
     * @param type The index of the track to set as the sound.
     */
    private void requestWriteSettingsFor(int requestCode, int type)
    {
        // Stored so that onActivityResult can continue with the storage step after the settings
        // screen returns.
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button)
                        {
                        // Yes button
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system page for this app's modify-settings permission.
                            // Request code 50 is the value onActivityResult checks before resuming
                            // the flow.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI selects this app on that settings page.
                            intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        // No, or unrecognized button
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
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
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Sends the LOAD action to Audio269481_PlaylistManager with the playlist file name and an age
     * limit in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long age)
    {
        // Start the service to load a saved playlist that is not older than the given age.
        Intent intent = new Intent(
                "com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.LOAD", null,
                Audio269481.this, Audio269481_PlaylistManager.class);

        // Put the filename of the playlist as an extra
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager" + ".extra.FILENAME",
                "Audio269481" + "_playlist.json");

        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
                age);

        startService(intent);
    }

    /**
     * Shows information about an audio track in a dialog.
     *
     * @param item The track
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata)
    {
        // Clears the fetch state at once because this runs from a task listener. The dialog work
        // is posted to mainHandler so that it happens on the UI thread.
        currentTrackInfoTask = null;
        trackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // AudioResult.empty() is compared by reference, so a result counts as metadata
                    // unless it is the very object that empty() returns.
                    if (metadata != null && metadata != AudioResult.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // A non-empty current song title is appended below the track title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline
                                    + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds one block: online or offline from status, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        trackInfoShoutcast = (metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // The artist, album and year sections are hidden for this dialog because they
                    // are set empty here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog(2), which copies these fields into the
                    // view.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called to create a context menu for a track.
     *
     * @param menu The menu
     * @param id The id of the track for which to create the context menu
     */
    private void onCreateTrackContextMenu(ContextMenu menu, int id)
    {
        // Each entry's group id selects the action in onContextItemSelected (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), and its item id carries the track index. An invalid
        // index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry requires a phone radio, as reported by hasCellularPhone.
            if (ringtoneEnabled && hasCellularPhone())
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves the yes and no buttons, so it must switch on the button value.
        // Back or outside taps go to the separate cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.yes, yesNoListener)
                .setNegativeButton(android.R.string.no, yesNoListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean repeat)
    {
        // Pause is shown and play hidden only when the argument is true and the service holds this
        // playlist; in every other case play is shown and pause hidden. Both buttons are looked up
        // once and cached.
        boolean visible = repeat && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean hasCachedFile(String path)
    {
        // False when the cache service is not bound or the path is null or empty. Otherwise the
        // cache service maps the track path to a local file, and that file's existence decides the
        // result.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private boolean isNewHtml(String html)
    {
        // A null argument counts as not new; any other value is new unless it equals lastHtml.
        boolean isNew = false;

        if (html != null)
            isNew = !html.equals(lastHtml);

        return isNew;
    }

    static String formatTime(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getSoundTypeName(int which)
    {
        String type;

        // Accepts the sound types 1, 2 and 4 used by setAsSound. Any other value, including the
        // request code 3, throws IllegalArgumentException.
        switch (which)
        {
        case 1:
            type = getString(R.string.ringtone);
            break;

        case 2:
            type = getString(R.string.notification_sound);
            break;

        case 4:
            type = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + which);
        }

        return type;
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup, so the text is kept even when the layout has no title
        // view.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(
                    R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(
                    R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void applyToolbarColors(int color)
    {
        // -1 means no colour was supplied, so colorOn comes from the toolbar theme's primary text
        // colour. If the theme attribute resolves to nothing, colorOn keeps its previous value.
        if (color == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, resId);
                colorOn = ThemeUtils.getPrimaryTextColor(context);
            }
        }

        else
            colorOn = color;

        // colorOff starts equal to colorOn and becomes the theme's secondary text colour when the
        // toolbar theme resolves.
        colorOff = colorOn;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            Context context = ThemeUtils.getThemedContext(this, resId);
            colorOff = ThemeUtils.getSecondaryTextColor(context, colorOn);
        }

        // Play, pause, previous, next, the title and both time labels use colorOn. The shuffle and
        // repeat indicators start with colorOff until the indicator update methods mark an active
        // mode.
        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(colorOn);

        TextView time = (TextView)findViewById(R.id.time_current);

        if (time != null)
            time.setTextColor(colorOn);

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView)findViewById(R.id.time_total);

        if (total != null)
            total.setTextColor(colorOn);
    }

    /**
     * which is the track index and type is the sound type 1, 2 or 4. Checks run in order: storage
     * mounted, playlist present, item found, not a live stream, and a phone radio for ringtones;
     * each failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int which, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(which))
                    item = playlist.getItem(which);

                if (item != null)
                {
                    // Live stream items cannot be stored as sounds.
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio269481.this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && type == 1)
                    {
                        Toast.makeText(Audio269481.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.velvavo.lgusndapplroffln."
                                        + "SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.velvavo.lgusndapplroffln."
                                        + "SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.velvavo.lgusndapplroffln."
                                        + "SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }

                else
                {
                    Toast.makeText(Audio269481.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }

            else
            {
                Toast.makeText(Audio269481.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(Audio269481.this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when a track is clicked.
     *
     * @param index The track's index in the list.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            activityEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called to create a context menu for a track.
     *
     * @param menu The menu
     * @param index The index of the track for which the context menu is being created.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        onCreateTrackContextMenu(menu, index);
    }

    // Attaches the player to this activity
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef.get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar can only be set up once the service reference exists.
            updateSeekBar();
            PlaybackState state = audioService.getPlaybackState();
            // A paused service restarts the blinking position label.
            if (state == PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A pending refresh starts from the first track once the service is available.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference stays set.
            serviceBound = false;
        }
    };

    // Attaches the audio cache service to this activity
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // selectCache runs before the sync task starts, because the task reads cache records
            // for the playlist's tracks.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio269481_cache.dat");
            // Bring the cache states of the playlist's tracks in line with the loaded cache
            cacheStateTask = new CacheStateSyncTask();
            // The task reads this activity's fields from a background thread through this
            // reference, so the reference is set before execute.
            cacheStateTask.activity = Audio269481.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Cleared together with the bound flag.
            pendingPlaylistLoad = null;
        }
    };

    // Timer that blinks the song position TextView
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggles the current time label while paused. The controller is started on Paused and
            // stopped on Playing, Preparing and Stopped, where the label is made visible again,
            // and it is also stopped in onDestroy.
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

    // Runnable for SeekBar progress update
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            // Polls the service position once per second. A position of -1 shows "0:00", and any
            // other value is shown as progress and as formatted time. It reschedules itself only
            // while isPlaying returns true; once that returns false, the loop ends until
            // updateSeekBar posts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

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
    protected void onToolbarSwatchReady(int statusBarColor, int titleColor)
    {
        // -1 means no status bar colour is available, which leaves the controls bar background
        // unchanged. The title colour is always applied, and -1 there means the theme colour.
        if (statusBarColor != -1)
        {
            toolbarColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives results from the options menu.
     *
     * @param menuItem The menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // processed stays false for unhandled ids, and those items then go to the base class.
        boolean processed = false;
        int id = menuItem.getItemId();

        switch (id)
        {
        // Saves the list scroll position before re-expanding, so refreshTrackList can return to
        // it.
        case R.id.refresh:
        {
            savePosition();
            expandPlaylist();
            activityEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        }

        // Share text priority: first the service's now-playing text, when a track is loaded and
        // the text is not the no_track string, plus the item URL when showsUrl is true; then the
        // playlist's current item through describeTrack; then the app name.
        case R.id.share:
        {
            String text = "";

            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item = audioService.getCurrentItem();

                if (item != null && item.showsUrl())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }

            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem item = playlist.getCurrentItem();
                text = describeTrack(item);
            }

            // With nothing to describe, the app name is shared instead.
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(Audio269481.this,
                        appLabelRes));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            // Launch the activity.
            startActivity(intent);
            processed = true;
            break;
        }

        // Stop goes through startService with the service's stop action rather than a direct call.
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            processed = true;
            break;
        }

        // processed is left false in both shuffle cases, so the base class also receives the item
        // after the mode is set.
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

        // Repeat choices count as handled only when a playlist exists. Without one the mode is not
        // set and the base class gets the item.
        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }

            else
            {
                processed = false;
            }

            break;
        }

        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }

            else
            {
                processed = false;
            }

            break;
        }

        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }

            else
            {
                processed = false;
            }

            break;
        }

        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
        {
            Toast.makeText(Audio269481.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        }
        }

        if (!processed)
            processed = super.onOptionsItemSelected(menuItem);

        return processed;
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param menuItem The selected item
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index and the group id is the action. An id of -1 goes straight
        // to the base class.
        boolean processed;
        int id = menuItem.getItemId();

        if (id != -1)
        {
            int group = menuItem.getGroupId();
            AudioItem item;
            boolean playerStopped;

            switch (group)
            {
            // The write-settings check comes first. Only with that permission does the storage
            // step run; otherwise the settings flow resumes the storage step from
            // onActivityResult. For example, an alarm on track 2 with settings allowed calls
            // requestStoragePermissionFor(3, 2), which ends in setAsSound(2, 4).
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionFor(1, id);
                    else
                        requestWriteSettingsFor(1, id);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionFor(2, id);
                    else
                        requestWriteSettingsFor(2, id);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionFor(3, id);
                    else
                        requestWriteSettingsFor(3, id);
                }
                break;

            // Shares a description of the chosen track rather than the playing one.
            case 4:
                if (shareEnabled)
                {
                    String text = "";
                    Intent intent = null;

                    if (playlist != null)
                    {
                        item = playlist.getItem(id);

                        if (item != null)
                        {
                            text = describeTrack(item);

                            // When describeTrack yields nothing, the app name is shared instead,
                            // so the share text is never empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio269481.this, appLabelRes));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }

                        else
                        {
                            Toast.makeText(Audio269481.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(Audio269481.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        // Launch the activity.
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog, whether or not the track is live.
            // onPrepareDialog(3) then starts the fetch for trackItem.
            case 6:
                if (playlist != null)
                {
                    item = playlist.getItem(id);

                    if (item != null)
                    {
                        boolean live = item.type.isLive();

                        if (live)
                        {
                            trackItem = item;
                            showDialog(3);
                        }

                        else
                        {
                            trackItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;

            // Downloads only downloadable, non-live items. It uses the bound cache service
            // directly, or otherwise a DOWNLOAD intent to AudioCacheService carrying the URI and
            // an AUTOPLAY extra.
            case 11:
                if (playlist != null)
                {
                    item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.velvavo.lgusndapplroffln.AudioCache"
                                            + ".action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.velvavo.lgusndapplroffln."
                                            + "extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.velvavo.lgusndapplroffln."
                                            + "extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }

                        activityEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as group 11 except that it passes false where group 11 passes true, both to
            // download and in the AUTOPLAY extra, and it logs no event.
            case 12:
                if (playlist != null)
                {
                    item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.velvavo.lgusndapplroffln.AudioCache"
                                            + ".action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.velvavo.lgusndapplroffln."
                                            + "extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.velvavo.lgusndapplroffln."
                                            + "extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(id);

                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Groups 14 and 15 both start playback at the chosen index.
            case 14:
                playTrackAt(id);
                activityEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(id);
                activityEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service holds this playlist and the chosen index is its current
            // track; other tracks are left alone.
            case 16:
                if (audioService != null && playlist != null)
                {
                    playerStopped = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        playerStopped = true;

                    if (playerStopped)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stops under the same condition as group 16.
            case 17:
                if (audioService != null && playlist != null)
                {
                    playerStopped = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        playerStopped = true;

                    if (playerStopped)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Rewinds. For the current track of the shared playlist, the service seeks to 0. With
            // a bound cache service, the stored progress for the track's URI is reset to 0 in
            // either case. The list is redrawn only when something changed.
            case 18:
                boolean updateUI = false;

                if (audioService != null && playlist != null)
                {
                    playerStopped = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        playerStopped = true;

                    if (playerStopped)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updateUI = true;

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        updateUI = true;
                    }

                    if (updateUI)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19:
                if (playlist != null)
                {
                    item = playlist.getItem(id);

                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.velvavo.lgusndapplroffln.AudioCache"
                                            + ".action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.velvavo.lgusndapplroffln."
                                            + "extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups return the base class result immediately and skip the processed flag
            // below.
            default:
                return super.onContextItemSelected(menuItem);
            }

            processed = true;
        }

        else
        {
            processed = super.onContextItemSelected(menuItem);
        }

        return processed;
    }

    /**
     * Handles results from permission requests.
     *
     * @param requestCode
     *            The permission request code.
     * @param permissions
     *            The array of requested permissions (in this activity, the
     *            only permission requested is
     *            manifest.permission.WRITE_EXTERNAL_STORAGE).
     * @param grantResults
     *            The array of granted results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code selects the sound type with the same mapping as
        // requestStoragePermissionFor, so 3 becomes alarm type 4, and pendingRequestType supplies
        // the track index. A denial or an empty result does nothing.
        switch (requestCode)
        {
        case 1:

            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestType, 1);
            }

            break;

        case 2:

            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestType, 2);
            }

            break;

        case 3:

            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestType, 4);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every result, including results passed to the base class, so a later
        // result cannot reuse a stale request.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // 50 is the return from the modify-settings screen. If the permission is now held and a
        // sound request is pending, the storage step resumes with the stored values; otherwise the
        // request is dropped. The base class is called in every case.
        case 50:

            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                    requestStoragePermissionFor(pendingRequestCode, pendingRequestType);
            }

            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }

            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when an item on the interface is clicked.
     *
     * @param view The view for the clicked item.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist, with player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra(
                            "com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    activityEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, and no playback
                // starts.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        Toast.makeText(Audio269481.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        Toast.makeText(Audio269481.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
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
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            // SHUFFLE keeps the current drawable and tints it colorOn. SEQUENTIAL and any other
            // mode set the shuffle icon tinted colorOff.
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist is reshuffled every time SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // The service's playlist takes the mode too. It is reshuffled only when it holds different
        // tracks from the local playlist, or when there is no local playlist.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = false;

                if (playlist != null)
                {
                    if (!servicePlaylist.isSameAs(playlist))
                        shuffle = true;
                }

                else
                {
                    shuffle = true;
                }

                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // Persisted as the enum name under PLAYLIST_MODE. getShuffleMode reads it back with
        // valueOf, so the stored name must stay a valid constant.
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            // ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon.
            // ONE_TRACK and ALL_TRACKS end tinted colorOn; OFF and any other mode end tinted
            // colorOff.
            switch (mode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                repeatIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applied to the service and to the local playlist independently, so either may be
        // missing. The mode name is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Called when the activity must create a dialog.
     *
     * @param id The id of the dialog that must be created.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        // Dialog 2 shows track details; onPrepareDialog fills its text each time it is shown.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and cancel both clear showingTrackInfo, which onCreate reads back
                            // after recreation.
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
                    });

            dialog = builder.create();
            break;

        // Dialog 3 is an indeterminate progress dialog shown while track details are fetched.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running task, clears trackItem and removes the dialog.
                    // With no task running, nothing else is done.
                    if (currentTrackInfoTask != null)
                    {
                        currentTrackInfoTask.cancel(true);
                        currentTrackInfoTask = null;
                        trackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Called to prepare a dialog that is being displayed for the first time.
     *
     * @param id
     *            The id of the dialog that is being prepared.
     * @param dialog
     *            The dialog that is being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:

            // Fills the view only while showingTrackInfo is set. The title falls back to
            // track_has_no_title when it is empty.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title.setText(trackInfoTitle);

                        else
                            title.setText(getString(R.string.track_has_no_title));
                    }

                    // The artist, album, year, trackInfoShoutcast and description sections follow
                    // one pattern: the heading, divider line and text are shown together for
                    // non-empty text and all hidden otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posting defers the scroll until after this method returns, so
                                // trackInfoScrollY is applied once the new text is in place.
                                scrollView.post(new Runnable()
                                {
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Dialog 3 starts the fetch for trackItem. Live items use MetadataFetchTask only when
        // isNewHtml reports the URI as new; otherwise showTrackInfo is called at once with
        // AudioResult.empty(). Other items use AssetInfoTask for assets and FileInfoTask for other
        // paths.
        case 3:
            final AudioItem item = trackItem;

            if (item != null)
            {
                if (item.type.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackItem = item;

                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(AudioResult meta)
                            {
                                // The listener may run off the UI thread, so showTrackInfo posts
                                // its UI work.
                                showTrackInfo(item, meta);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        currentTrackInfoTask = task;
                        String path = item.uri;
                        task.execute(new String[] { path });
                    }

                    else
                    {
                        showTrackInfo(item, AudioResult.empty());
                    }
                }

                else
                {
                    trackItem = item;

                    // The fetched info is not read here. The dialog shows the item's own title and
                    // description, with the other sections empty.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(AudioResult info)
                        {
                            currentTrackInfoTask = null;
                            trackItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoShoutcast = "";
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTrackInfoTask = task;

                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are resolved inside the playlist's folder when one is
                            // set. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { descriptor });
                        }

                        catch (IOException e)
                        {
                            // An asset that cannot be opened still yields the info dialog, with
                            // the item's own title and description.
                            e.printStackTrace();
                            currentTrackInfoTask = null;
                            trackItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        currentTrackInfoTask = task;
                        String path = item.uri;
                        task.execute(new String[] { path });
                    }
                }
            }

            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // from a posted task.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Called to prepare the options menu before it is displayed.
     *
     * @param menu The menu that must be prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes. Repeat modes
        // outside the switch fall back to the repeat-off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(checkedMenuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int checkedMenuItemId;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                case OFF:
                    checkedMenuItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedMenuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedMenuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedMenuItemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem subItem = subMenu.findItem(checkedMenuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity is being initialized.
     *
     * @param savedInstanceState
     *            The state that was saved in onSaveInstanceState(), if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269481_activity_title);

        // The controls layout is inflated into its stub. An inflated id of -1 leaves the root with
        // the id from its own layout, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // Apply the layout to the ViewStub
            stub.setLayoutResource(R.layout.music_controls);

            // Inflate the layout
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons found in the layout route their clicks to onClick; missing ones are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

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

        // The recycler must exist here; refreshTrackList attaches the adapter later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = AppInfo.getLabelResource(this);

        boolean showingDialog = false;

        // Restores the dialog and header state saved in onSaveInstanceState. A pending trackItem
        // also counts as a showing dialog for the reload decision below.
        if (savedInstanceState != null)
        {
            showingDialog = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackItem != null)
                showingDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored header text is shown again at once.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Every creation starts with no pending refresh.
        pendingRefresh = false;

        // If the manager is not already loading, an expandable playlist is reloaded from its saved
        // file, and a fixed one is built directly from the four track arrays and shown.
        if (!Audio269481_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269481_track_types, R.array.Audio269481_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long age = 86400000; // 24 hours

                // If a dialog was showing at recreation, the age limit passed to the manager
                // becomes 0.
                if (showingTrackInfo || showingDialog)
                    age = 0;

                // Start the service to load a saved playlist that is not older than the
                // given age.
                loadPlaylistWithMaxAge(age);
            }

            else
            {
                // The id, source, stored shuffle and repeat modes and class name are set on the
                // expander before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.id = "Audio269481/playlist_752433_544913_269481";
                expander = expander.addTracks(this,
                        R.array.Audio269481_track_files,
                        R.array.Audio269481_track_titles,
                        R.array.Audio269481_track_descriptions,
                        R.array.Audio269481_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }

        else
        {
            // While the manager is busy, expandability is computed only on a fresh start; after
            // recreation it comes from the saved state. A running expansion shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269481_track_types, R.array.Audio269481_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio269481_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is read once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColors to take colours from the theme until a toolbar swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Called to create the options menu.
     *
     * @param menu The menu that must be created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share action is always shown in the toolbar with the share
        // icon; otherwise it is removed.
        if (shareMenuEnabled)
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

        // The refresh item is kept only when needed, and a spinner request made before the menu
        // existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshSpinner();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class also receives the inflater and a false flag.
        boolean processed = super.onCreateOptionsMenu(inflater, menu, false);
        return processed;
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer and cancels any running info fetch; the service reference is
        // dropped last.
        blinkController.stop();

        if (currentTrackInfoTask != null)
        {
            currentTrackInfoTask.cancel(true);
            currentTrackInfoTask = null;
        }

        trackItem = null;
        audioService = null;
    }

    /**
     * Called when the activity is being paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshTrackList can scroll back to it.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is being restarted from stopped state.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists resync. An EXPANDED status re-runs the expansion, and a SAVED
        // status reloads the file with a 24 hour limit.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio269481_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long age = 86400000; // This is 24 hours. (24*60*60*1000=86400000)
                // Start the service to load a saved playlist that is not older than 24 hours
                // old.
                loadPlaylistWithMaxAge(age);
            }
        }
    }

    /**
     * Called when the activity is being resumed from paused state.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the view's state should be saved.
     *
     * @param outState The Bundle in which to save the view's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys must match the ones onCreate reads. trackItem is written only when a fetch is
        // pending.
        if (trackItem != null)
            outState.putParcelable("GettingTrackInfo", trackItem);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is open.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Binds with a START action and player type 0, and the connection callback finishes
            // the setup. The cache service is bound right after in the same way, and its
            // connection starts the cache sync task.
            serviceBinding = true; // Set to prevent double binding
            Intent intent = new Intent(
                    "com.velvavo.lgusndapplroffln.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, 1);
        }

        // Bind to the audio cache service
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Listens for the results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Listens for the manager's load, save, expand and error broadcasts, which deliver the
        // playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velvavo.lgusndapplroffln.Audio269481." + "PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269481." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269481." + "PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269481." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269481." + "PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The seek bar is refreshed even when the service is not yet connected. It stays disabled
        // until the connection callback updates it again.
        updateSeekBar();
    }

    /**
     * Called when the activity is being closed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back unless a save is already running.
        if (playlistExpandable)
        {
            // Start the service to save the current playlist to a file
            if (!Audio269481_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        // Cancelling the cache task makes onPostExecute skip the adapter refresh.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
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

        // Cached views are dropped so they are looked up again after a restart, and the spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Called when the activity is being placed in the background.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    private void refreshTrackList()
    {
        // Creates the adapter on first use, with this activity as the click and context-menu
        // listener; later calls only swap the playlist in.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio269481));
            }

            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scrolls to the row index saved by savePosition, or to 0 when none is stored.
            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // A pending refresh plays track 0 only when the service is stopped, or when it is
            // paused on different tracks.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name defaults to OFF, and valueOf throws IllegalArgumentException for an
        // unknown name. The playlist, service and OFF fallbacks apply only while mode is still
        // null, which happens when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;

            else if (audioService != null)
                mode = audioService.getRepeatMode();

            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the
        // PLAYLIST_MODE key.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;

            else if (audioService != null)
                mode = audioService.getShuffleMode();

            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void expandPlaylist()
    {
        // Start the service to expand the playlist.
        Intent intent = new Intent(
                "com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio269481_PlaylistManager.class);

        // The manager receives a playlist built from the id, source, stored modes and class name,
        // with no tracks added here, before the EXPAND action names the four track arrays. Saving
        // after expansion is requested, and the spinner stays until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269481/playlist_752433_544913_269481";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio269481_PlaylistManager.setCurrentPlaylist(expander.build());

        // Put the array resource identifier of the tracks as an extra.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269481_track_files);

        // Put the array resource identifier of the track titles as an extra.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269481_track_titles);

        // Put the array resource identifier of the track descriptions as an extra.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269481_track_descriptions);

        // Put the array resource identifier of the track types array as an extra.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269481_track_types);

        // Put the filename of the playlist as an extra
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269481" + "_playlist.json");

        // Save the playlist after expanding it.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePosition()
    {
        // Stores the first fully visible row, or 0 when no row is fully visible, plus the
        // playlist's playback state and current index when a playlist exists. Without a layout
        // manager nothing is written.
        int index = -1;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service's playlist isSameAs the local one, whatever the playback
        // state; false when either playlist or the service is missing.
        boolean samePlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist service = audioService.getPlaylist();
            samePlaylist = playlist.isSameAs(service);
        }

        return samePlaylist;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the permission counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
        // none counts.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets up the SeekBar for the current track, shows the play time and starts
     * the progress updater while playing.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, so this also refills the field that onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this playlist; otherwise it is just
            // disabled.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The maximum and the total time come from the service's duration, and a
                    // duration of -1 shows as "0:00".
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached title view is null,
                    // as after playTrackAt or a restart.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(formatTime(duration));

                    else
                        setTotalTime("0:00");

                    // The once-per-second updater starts only while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // Add OnChangeListener to SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Seek if user has seeked
                        if (fromUser && audioService != null)
                        {
                            // A user drag seeks the service only when it still holds this
                            // playlist; the time label follows the thumb in either case.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(formatTime(progress));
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

                // The play or pause button follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile()
    {
        // Start the service to save the current playlist to a file
        Intent intent = new Intent(
                "com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.action.SAVE", null, this,
                Audio269481_PlaylistManager.class);

        // The playlist is handed over through the manager's static setter before the SAVE action
        // starts, because the intent carries only the file name.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269481" + "_playlist.json");

        Audio269481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int index)
    {
        // Set the playlist's position to the clicked position.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is looked up through the adapter, so nothing plays before refreshTrackList has
        // attached one, and nothing plays without a service.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null && audioService != null)
        {
            // Start (or restart) the player
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra(
                    "com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                    index);

            startService(intent);
            // Clearing the view cache makes updateSeekBar reload the title from the service's
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true; // Set to prevent double binding
                // Bind to the audio service
                bindService(intent, playerConnection, 1);
            }

            else
            {
                updateSeekBar();
            }
        }
    }

    private static String activityEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showRefreshSpinner()
    {
        // Expands the refresh action when the menu item exists; otherwise the request is recorded
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        // Also clears any deferred spinner request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service holds this playlist.
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // State names must match PlaybackState constants, because valueOf throws for
                    // unknown or null names.
                    PlaybackState state = PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                    // Playing refreshes the seek bar, which restarts the progress updater, and
                    // stops the blinking with the label visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused swaps the buttons and starts the blinking label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();

                        break;

                    // Preparing shows the new track's text and resets the progress and time to
                    // zero.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the progress and time, and clears the title unless it already
                    // shows the no_track string.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Each state change redraws the list so that the rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The broadcast carries the position, which is 0 when the extra is missing.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                }

                else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title is not already no_track.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null &&
                                audioService.getPlaybackState() == PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    else
                    {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                }

                else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
                        && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
                {
                    // Shows the error message in the title when one is supplied.
                    String error = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");

                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both result actions are received, and neither changes the screen.
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action))
            {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED run the same adoption steps,
            // PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR carrying ERROR_EXPANDING
            // hides the spinner.
            String action = intent.getAction();
            boolean playerStopped;
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action))
            {
                // Computed before the playlist is replaced: true when there is no service, or when
                // the service holds tracks different from the old local playlist.
                playerStopped = audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                mode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The new playlist arrives through the manager's static getter, and the stored
                // modes override whatever it carried.
                Playlist loadedPlaylist = Audio269481_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean unrelatedPlaylist = false;

                        if (servicePlaylist != null)
                        {
                            Playlist.prepare();

                            // Unless the service already holds this playlist, synchronize the
                            // positions of the two playlists if they hold the same tracks.
                            if (!servicePlaylist.isSameInstance(playlist))
                            {
                                if (servicePlaylist.isSameAs(playlist))
                                {
                                    // Index alignment example: the service's playlist has index 4,
                                    // but the item there is not the service's current item. That
                                    // item is then searched in the loaded playlist, first with
                                    // indexOf and then by URI; if it sits at 2, the loaded
                                    // playlist's current index becomes 2. An invalid result leaves
                                    // the index unchanged.
                                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                                    int newIndex = servicePlaylistIndex;

                                    if (servicePlaylistIndex == -1 || !AudioItem
                                            .areSame(servicePlaylist.getItem(
                                                    servicePlaylistIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null)
                                        {
                                            newIndex = playlist.indexOf(item);

                                            if (newIndex == -1)
                                                newIndex = playlist.indexOfUri(item.uri);
                                        }

                                        else
                                        {
                                            newIndex = -1;
                                        }
                                    }

                                    if (playlist.isValidIndex(newIndex))
                                        playlist.setCurrentIndex(newIndex);
                                }

                                else
                                {
                                    // Different tracks mark the playlist as unrelated, so the
                                    // service keeps its own playlist and state.
                                    unrelatedPlaylist = true;
                                }
                            }

                            // Related playlists take the service's playback state.
                            if (!unrelatedPlaylist)
                                playlist.playbackState = audioService.getPlaybackState();
                        }

                        if (!unrelatedPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The list, the indicators and the saved file follow the new playlist.
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Start the service to save the current playlist to a file
                    savePlaylistToFile();

                    // When the player was not stopped under the earlier check, the service
                    // receives the new playlist again.
                    if (!playerStopped)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service restarts the blinking label for the new list.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused)
                        {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }

            else if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action))
            {
                // No usable saved playlist exists, so it is expanded from resources.
                expandPlaylist();
            }

            else if ("com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action))
            {
                // Mirrors the PLAYLIST_LOADED branch, except that the list is not saved and the
                // seek bar is not refreshed here, and the spinner is hidden afterwards.
                playerStopped = audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                mode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269481_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean unrelatedPlaylist = false;

                        if (servicePlaylist != null)
                        {
                            Playlist.prepare();

                            // Unless the service already holds this playlist, synchronize the
                            // positions of the two playlists if they hold the same tracks.
                            if (!servicePlaylist.isSameInstance(playlist))
                            {
                                if (servicePlaylist.isSameAs(playlist))
                                {
                                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                                    int newIndex = servicePlaylistIndex;

                                    if (servicePlaylistIndex == -1 || !AudioItem
                                            .areSame(servicePlaylist.getItem(
                                                    servicePlaylistIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null)
                                        {
                                            newIndex = playlist.indexOf(item);

                                            if (newIndex == -1)
                                                newIndex = playlist.indexOfUri(item.uri);
                                        }

                                        else
                                        {
                                            newIndex = -1;
                                        }
                                    }

                                    if (playlist.isValidIndex(newIndex))
                                        playlist.setCurrentIndex(newIndex);
                                }

                                else
                                {
                                    unrelatedPlaylist = true;
                                }
                            }

                            if (!unrelatedPlaylist)
                                playlist.playbackState = audioService.getPlaybackState();
                        }

                        if (!unrelatedPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (!playerStopped)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }

            else if (!"com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)
                    && "com.velvavo.lgusndapplroffln.Audio269481.PlaylistManager.broadcast.ERROR".
                    equals(action))
            {
                // The status name must match a PlaylistStatus constant, and only ERROR_EXPANDING
                // has an effect.
                String statusName = intent.getStringExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player, off the UI thread;
     * activity must be set before execute. It returns true when any record changed.
     */
    final class CacheStateSyncTask extends AsyncTask
    {
        Audio269481 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                int n;
                String path;
                // With caching disabled, no file counts as existing, so every record marked
                // downloaded is reset. With caching enabled, only records whose file is gone are
                // reset.
                boolean remove = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // Don't care about the item if playlists don't match.
                    AudioItem currentlyPlayingItem = playlistsMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();

                    // The loop checks isCancelled on each track, so onStop can end it early.
                    for (n = 0; n < length && !isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);

                        if (item != null)
                        {
                            path = item.uri;
                            boolean match = item.matches(currentlyPlayingItem);

                            // For each cached track: fix a stale downloaded flag, start a queued
                            // download when auto-download is on, and set a PLAYING or STREAMING
                            // record to STOPPED unless the playlists match and the track matches
                            // the service's current item.
                            if (activity.audioCacheService.hasItem(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        path);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded)
                                {
                                    boolean exists = remove &&
                                            activity.hasCachedFile(path);

                                    if (!exists)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autodownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }

                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistsMatch || !match)
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The matching current track gets STREAMING or PLAYING while the
                            // service plays, PAUSED while it is paused, and is left as it is
                            // otherwise.
                            if (playlistsMatch && match)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without a service, only the downloaded flags are reconciled.
                    int length = activity.playlist.size();

                    for (n = 0; n < length && !isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);

                        if (item != null)
                        {
                            path = item.uri;

                            if (activity.audioCacheService.hasItem(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        path);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded)
                                {
                                    boolean exists = remove &&
                                            activity.hasCachedFile(path);

                                    if (!exists)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled task never touches the adapter; otherwise the list is redrawn only when
            // a record changed.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
