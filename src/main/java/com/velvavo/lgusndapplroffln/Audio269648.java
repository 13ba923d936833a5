/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with downloads
 * and caching handled by a bound AudioCacheService. onCreate either builds the playlist directly
 * from resource arrays or asks Audio269648_PlaylistManager to load or expand it, and the result
 * comes back through PlaylistManagerReceiver broadcasts. onStart binds both services and registers
 * the receivers; onStop saves, unbinds and unregisters them, so each start/stop pair leaves no
 * registration behind. Playback commands go to the service as intents, and its state returns as
 * broadcasts that update the seek bar, play/pause buttons and title. Setting a ringtone,
 * notification or alarm sound runs a permission chain (write settings, then storage) that carries
 * pendingRequestCode and pendingTrackIndex across dialogs, the settings screen and permission
 * callbacks.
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
 * The activity is its own click listener for the music controls and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected all dispatch on ids rather than on separate
 * listener objects.
 */
public class Audio269648 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Background colour applied to the music controls bar; it is only assigned when
     * onToolbarSwatchReady gets a real swatch, meaning one other than -1.
     */
    private int toolbarColor;

    private static boolean sInitialized;
    static {
        sInitialized = true;
    }

    /**
     * One checker shared by every instance of the activity; isParentReachable asks it with the
     * "material" key whether the parent activity can be navigated to.
     */
    private static ParentChecker sParentResolver = new ParentChecker();

    /**
     * Service taken from the binder in playerConnection. It stays null until the first connection
     * and is set back to null in onDestroy, which is why nearly every method tests it before use.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection. When it is null, the download and delete menu actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and it is
     * unregistered and nulled in onStop; that null check is what prevents a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Starts at -1 as a "not resolved yet" marker. onCreate resolves it once through AppInfo, and
     * the share actions use it to fall back to the app name when there is no track text.
     */
    int appLabelRes = -1;
    /**
     * Background pass that reconciles cache records with the playlist. It is started each time the
     * cache service connects and is cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by the adapter. It can be swapped for the service's own instance when the
     * two are equivalent, or for the manager's result after a load or expand, so other methods
     * must re-read the field rather than keep old copies.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * View references are looked up lazily. playTrackAt and onStop set trackTitleView back to null
     * so that the next updateSeekBar fetches the now-playing text from the service again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Placeholder value that applyToolbarTheme overwrites at the end of onCreate. Primary tints
     * the buttons, texts and active indicators; secondary tints indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row index of the permission
     * flow in progress; -1 in both means nothing is pending. Every exit path of the flow resets
     * both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick toggles of shuffle or repeat change the text of a
     * single toast rather than creating a new one each time.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested covers the gap between
     * calling bindService and getting the connection, so onStart and playTrackAt do not bind
     * twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing so that
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Flags that decide which context-menu entries are added and whether their handlers act;
     * shareOptionEnabled decides whether the share action stays in the toolbar menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; the runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * When set, the next playlist refresh or service connection starts track 0, after which the
     * flag is cleared. onCreate resets it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Handler on the thread that creates the activity. The track-info code posts dialog removal
     * and display through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created, recorded in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Each run of the runnable flips the current-time view between visible and invisible, so runs
     * between blinker.start() and blinker.stop() make the elapsed time blink. It is started when
     * playback is paused and stopped on prepare, play and stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying the value means that, from false, the first tick hides
                // the view and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Expects the service to return a ServiceBinder; any other binder type fails the cast.
            // The service must be assigned before updateSeekBar below runs, because that method
            // reads it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // The service is already paused on connect, so the blink starts here instead of
            // waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service has none or an empty one, it gets ours
            // without autoplay. If it holds an equivalent one, we adopt the service's instance so
            // index and state are shared, and the adapter is pointed at it. A different,
            // non-equivalent playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service doesn't have a playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Consumes a pending start request now that a service exists to play it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the saved preferences, since the service connection may
            // have changed the modes shown.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file before the refresh task
            // reads its records.
            cacheService.selectCache("Audio269648_cache.dat");
            // Bring the cache states of the playlist's items in line with the loaded cache
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute().
            cacheRefreshTask.activity = Audio269648.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for one item as "title (album, artist, year)", leaving out empty parts
     * and adding the URI for remote items. For example, title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)"; with no title the URI alone is used, or an empty
     * string. The result is wrapped in the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String s = "";
        String album = "";
        String artist = "";
        String year = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // Remote items also carry their URI so the receiver of the shared text can open
                // the stream; a space separates it from any text before it.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // With no title, the URI stands in; a null or empty URI becomes "" so the format
                // call never gets null.
                s = item.uri;
                if (s != null && s.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * True when the text is non-null and differs from lastBadHtml. onPrepareDialog uses it to skip
     * fetching live-stream metadata for a source already recorded as bad, showing empty info
     * instead.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound when write-settings access is already granted. If storage
     * permission is missing, it either shows a rationale dialog or requests the permission
     * directly, and the answer arrives in onRequestPermissionsResult. If it is already granted,
     * setRingtone runs immediately and the pending state is cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check whether the permission is already granted or not.
        if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Asynchronously display an explanation for why we need this permission. When the
                // user acknowledges the explanation, we request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The same listener serves both buttons, so it switches on which
                                // button was pressed. "Yes" requests the permission with the
                                // stored code; any other button abandons the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269648.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        // User cancelled the dialog
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialogInterface){
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // These codes match the context-menu group ids 1 to 3, which is how a menu choice
                // becomes a RingtoneManager type.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings changes. "Yes" opens the system screen with request
     * code 50, and onActivityResult then continues to the storage step using the stored pending
     * values. "No" or cancel clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.
                                                ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects which app's toggle the settings screen
                                // shows. It is a literal here, so it must follow any change of the
                                // application id.
                                intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Yes/No confirmation with one click listener for both buttons, plus a cancel listener for
     * back or outside taps. Callers have to handle all three paths to reset their pending state.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio269648.this).setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Ignores null or empty messages. The toast is created lazily with empty text and then given
     * the message.
     */
    private void showToast(String message) {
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

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts. Any value other than
     * the ringtone, notification or alarm type throws IllegalArgumentException, so callers must
     * pass only those three.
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
     * A swatch of -1 means there is no swatch: the primary colour then comes from the toolbar
     * theme's primary text colour, and stays at its previous value if that theme attribute does
     * not resolve. The secondary colour starts equal to the primary and is replaced by the theme's
     * secondary text colour when the theme resolves. Both colours are then applied to the controls
     * bar.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor; // default unless theme sets something different

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the secondary tint here. updateShuffleIndicator and
        // updateRepeatIndicator retint them with the primary colour when a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type, after checks that each end in
     * a toast: storage must be mounted, a playlist must exist, the index must be valid, the track
     * must not be a live stream, and a ringtone additionally requires phone hardware. The
     * service's result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras; the service
                        // needs the folder together with the item's URI to locate the audio.
                        Intent setRintetoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        setRintetoneIntent.putExtra(
                                "com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        setRintetoneIntent.putExtra(
                                "com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRintetoneIntent.putExtra(
                                "com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRintetoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the phone type is anything but PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available, so a missing telephony service counts as having a phone.
     */
    private boolean hasCellularPhone() {
        // Determine if the device has cellular phone capabilities.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Makes the given row current, hands our playlist to the service without autoplay, and sends
     * the play action with TRACK_INDEX. The item is fetched from the adapter, so row positions
     * must equal playlist indexes. Nothing is sent when the row has no item or the service is not
     * connected yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio269648.this,
                    audioService.getClass()
            );
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the new now-playing text
            // from the service.
            trackTitleView = null;
            // Binding with the same play intent; onServiceConnected then refreshes the seek bar.
            // When already bound, the refresh happens here instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track selected in it.
     * If the service holds a different, non-equivalent playlist, it returns without replacing it.
     * If the service has no playlist, newPlaylist is handed over directly. The service's playback
     * state is copied onto newPlaylist before the handover.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field to newPlaylist before calling, so this checks
                // whether the service already holds that very instance, in which case no index
                // mapping is needed.
                if (!svcPlaylist.isSameInstance(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new playlist.
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the current item is searched in newPlaylist,
                    // first as an item and then by URI. For example, a stale index 3 whose item
                    // differs from the current one, found again at 5 in the new list, selects 5.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (not found) fails this check and leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed only when the shared checker reports the parent reachable
        // with the "material" key.
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269648_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position; onContextItemSelected reads both back. An invalid
     * position produces no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only for a real item, which then also supplies the
                // header title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without phone hardware, matching the
            // refusal in setRingtone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If access is now granted and a
        // request is pending, the flow continues with the storage permission; otherwise the
        // pending state is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The row position travels as the menu item id; -1 means there is no row, and the item
        // goes straight to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // canWriteSettings is true below API 23, so older devices skip straight to
                        // the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            // request permission to write system settings
                            // then try storage permission
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            // request permission to write system settings
                            // then try storage permission
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            // request permission to write system settings
                            // then try storage permission
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Shares the formatted title of the chosen row as plain text, falling back to
                    // the app name; a missing playlist or item only shows a toast.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Both branches store the item for onPrepareDialog, which starts the
                            // metadata loader once the progress dialog is shown.
                            if (audioItem.type.isLive()) {
                                pendingTrackItem = audioItem;
                                showDialog(GET_TRACK_INFO_DIALOG_ID);
                            } else {
                                pendingTrackItem = audioItem;
                                showDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    }
                    return true;
                // Download and play: the direct call passes true as the third argument, matching
                // the AUTOPLAY extra of the fallback intent used when the cache service is not
                // bound. Live or non-downloadable items are skipped.
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent =
                                        new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Same as group 11 with autoplay off, in both the direct call and the fallback
                // intent.
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent =
                                        new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without it this does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both simply play the chosen row.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service holds our playlist and the chosen row
                // is the current one; for any other row they do nothing.
                case 16:
                    // Pause the selected track if it is the current one.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio269648.this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    // Stop the selected track if it is the current one.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio269648.this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    return true;
                // For the current row the service seeks to 0 and the stored progress is reset. For
                // any other row only the stored progress is reset, which needs the cache service.
                // The list is redrawn only when something changed.
                case 18:
                    // Reset the saved position of the selected track.
                    if (audioService != null && playlist != null) {
                        boolean restartRequired = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            restartRequired = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                restartRequired = true;
                            }
                        }

                        if (restartRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file directly or, without a bound cache service, through a
                // DELETE intent carrying the URI.
                case 19:
                    // Remove the selected track from the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Unhandled groups, and the -1 position, go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269648_activity_title);

        // Inflates the music controls into the stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all share this activity as listener;
        // onClick tells them apart by view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler; unlike the other views it is not null-checked, so
        // a missing view fails on the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, since the field starts at -1.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        // Restores the track-info dialog state and flags saved by onSaveInstanceState; the keys
        // must match the ones written there. A non-null saved item means a fetch was in progress,
        // so wasShowingTrackInfo becomes true.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any start request from an earlier instance is dropped on recreation.
        refreshPending = false;

        // Get or create the playlist.
        if (!Audio269648_PlaylistManager.isLoading(this)) {
            // Get the building blocks to make a playlist.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio269648_track_types,
                            R.array.Audio269648_track_files);
            // Expandable playlists are loaded from the saved JSON file. The maximum age is 0 when
            // a track-info dialog was showing or being fetched, and 86400000 ms (24 hours)
            // otherwise. Non-expandable ones are built right here from the four resource arrays
            // and shown at once.
            if (playlistExpandable) {
                // Show the refresh button.
                needRefreshAction = true;
                // Load the saved playlist.
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : 86400000L);
            } else {
                // No need to expand into a playlist.
                Playlist.PlaylistExpander builder = new  Playlist.PlaylistExpander(this);
                // Same id string as in expandPlaylist, so both ways of building give the playlist
                // the same id.
                builder.id = "Audio269648/playlist_752433_544913_269648";
                builder = builder.addTracks(this,
                        R.array.Audio269648_track_files,
                        R.array.Audio269648_track_titles,
                        R.array.Audio269648_track_descriptions,
                        R.array.Audio269648_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                // Creates the adapter for the freshly built playlist.
                refreshList();
            }
        } else {
            // The playlist manager is already working on the playlist.
            if (savedInstanceState == null) {
                // The manager is busy, so its result will arrive by broadcast. Without saved state
                // the expandable flag is computed again; with saved state the restored values
                // stand.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio269648_track_types,
                                R.array.Audio269648_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, which PLAYLIST_EXPANDED or an
            // expansion error will stop.
            if (Audio269648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means there is no swatch yet, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the adapter on the first call, passing this activity as context and both listeners,
     * and on later calls just gives the adapter the current playlist. It then scrolls to the
     * position saved by savePosition and, if a start is pending and the service is connected, may
     * start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // Create or update adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio269648)
                );
            } else {
                // Just update the list as data may have changed in the playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the previous scroll location, if available.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and playing another
                // playlist). Paused on our own playlist therefore does not restart from track 0.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                // The flag is cleared even when no playback was started, so a pending start is
                // tried at most once here.
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. valueOf throws on a stored name that
     * is not a ShuffleMode and never returns null, so the fallback chain below runs only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies the mode to our playlist, shuffling it for SHUFFLE, then to the service's playlist.
     * The service's list is reshuffled only when its order differs from ours. The mode is then
     * drawn, saved to preferences, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so loadShuffleMode sees the new value immediately
                // after this.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and only switches to the primary tint; every
            // other mode resets the icon and uses the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirror of loadShuffleMode for the repeat mode, defaulting to OFF; the same valueOf rules
     * apply to the stored name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * The service gets the new mode first, then our playlist, so playback follows it even when the
     * two hold different playlist instances. The mode is then drawn and saved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the primary colour is what
                    // shows for ALL_TRACKS.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK uses the repeat-one icon; the other modes use the plain repeat
                // icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded before the view lookup so it survives even while the view is
        // missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, saved modes and class name. The
     * manager service then fills it from the four resource arrays and saves it as JSON because
     * SAVE_AFTER_EXPANDING is true. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio269648_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269648/playlist_752433_544913_269648";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio269648_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269648_track_files);
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269648_track_titles);
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269648_track_descriptions);
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269648_track_types);
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269648_playlist.json");
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is remembered in
     * progressWhenReady and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even when there is no menu item, so a recreated menu does not start
     * a spinner that is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean enabled) {
        // Pause is shown only when enabled is true and the service holds our playlist; in every
        // other case play is shown. For example, while the service plays another activity's
        // playlist, this screen shows play.
        boolean visible = (enabled == true && isPlayingCurrentPlaylist());
        // Show either a play or pause button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist equivalent to ours, whatever the playback
        // state.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks up the seek bar again on each call. It is enabled only while the service holds our
     * playlist: the maximum is set to the duration, progress and times are filled in (-1 shows as
     * 0 and "0:00"), a one-second progress tick is scheduled if playing, and drags are turned into
     * seeks.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only after the cached view was dropped,
                    // as happens in playTrackAt and onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1) {
                        setTotalTime(TimeFormatter.format(currentPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Schedules the first tick; progressUpdater keeps rescheduling itself
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean isUser) {
                                // isUser filters out the programmatic setProgress calls from the
                                // tick and from broadcasts, so only the user's drags seek the
                                // service.
                                if (isUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(i);
                                    }
                                    setCurrentTime(TimeFormatter.format(i));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // Pause is shown when the service reports playing, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position every 1000 ms and mirrors it on the seek bar and the time label;
     * it stops rescheduling as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Handles the service's broadcasts, but only while the service holds our playlist, so another
     * screen's playback does not change this one. State changes update buttons, blink, progress
     * and title and redraw the list; the other actions update the title, the position or show an
     * error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String op = intent.getAction();
            AudioService.PlaybackState state;
            String message;
            String errorMessage;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(op)) {
                // The STATE extra holds an enum name; valueOf needs an exact PlaybackState name.
                state = AudioService.PlaybackState.valueOf(
                                intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE"));
                intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Preparing:
                        // While a track is preparing, the title is updated and the position is
                        // reset to 0:00, and the blink stops so the label stays visible.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, so it is fetched here
                        // before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status unless it already reads no track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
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
            } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(op)) {
            } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(op)) {
                message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, while stopped, the title is
                // cleared unless it already reads no_track; for example, "Song" arriving while
                // stopped with the title "Song" results in "".
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the text unless the status already reads no track.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(op)) {
                // Position updates are shown only once the seek bar has been looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(op)) {
                errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces ours, gets the saved
     * modes, is synced with the service and shown. NOT_LOADED triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String op = intent.getAction();
            String statusString;
            boolean syncWithService;

            if ("com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(op)) {
                // Computed before the playlist field is replaced: the service gets the new
                // playlist below only if it held none or our old one.
                syncWithService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio269648_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the adopted playlist back through the manager.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the progress for the new playlist and, if the service is paused on
                    // it, restarts the blink.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(op)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(op)) {
                syncWithService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio269648_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist was returned.
                stopRefreshAnimation();
            } else if ("com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(op)) {
            } else if ("com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.ERROR".equals(op)) {
                statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING leads to
                    // any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No action is taken for these broadcasts.
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity knows an instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row (0 when there is none), plus the playlist's playback state
     * name and current index, to this activity's preferences; refreshList reads "listIndex" back
     * to scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Remember the list position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.LOAD",
                null,
                Audio269648.this,
                Audio269648_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269648_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is sent, so the service saves
     * this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.action.SAVE",
                null,
                Audio269648.this,
                Audio269648_PlaylistManager.class);
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269648_playlist.json");
        Audio269648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START action is bound only when neither bound nor already requested, so repeated
        // onStart calls before the connection arrives bind once.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.velvavo.lgusndapplroffln.audio.action.START",
                    null,
                    Audio269648.this,
                    AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            // The filters carry CATEGORY_DEFAULT; broadcasts without any category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.velvavo.lgusndapplroffln.Audio269648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs now with whatever service reference exists and again when playerConnection
        // connects.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so recreation and the return from other
        // screens start at the same row.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink and cancels any running metadata loader so neither touches views after
        // destruction.
        blinker.stop();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Update the contents of the playlist, if needed.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio269648_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex only when the first result is a
     * grant. An empty result array, as on an interrupted request, counts as a denial. Other codes
     * go to the superclass, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only if a fetch is running; onCreate treats its presence as an
        // interrupted track-info request.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise nothing is written
        // under that key and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving.
        if (playlistExpandable && !Audio269648_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // bindRequested is reset along with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Views may be replaced before the next start, so the cached references are dropped and
        // looked up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeSwatchColor) {
        // Only a real swatch, other than -1, recolours the controls bar; the theme swatch,
        // possibly -1, always goes to applyToolbarTheme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeSwatchColor);
    }

    /**
     * Runs off the main thread to bring cache records in line with the files on disk and the
     * service's playback. It is cancelled in onStop; the loops check isCancelled on each item and
     * onPostExecute skips the redraw once cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio269648 activity;

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean refreshNeeded = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // isRegistered is the cache-enabled setting: with the cache disabled, every
                // downloaded record is treated as missing its file.
                boolean isRegistered = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track so that matchesCurrent can still be computed.
                    AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean matchesCurrent = item.matches(currentTrack);
                            boolean itemNeedsRefresh = false;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cache = activity.cacheService.getItem(filePath);
                                if (cache.downloaded) {
                                    // Example: cache enabled, record says downloaded, but no file
                                    // exists at getPath for the URI; the record is then marked not
                                    // downloaded and the row needs a redraw.
                                    boolean hasCacheRecord =
                                            (isRegistered &&
                                                    (activity.cacheService != null && filePath != null && filePath.length() > 0 &&
                                                            new File(activity.cacheService.getPath(filePath)).exists()));
                                    if (!hasCacheRecord) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        itemNeedsRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cache.state;
                                // Queued items start downloading only with auto-download on, and
                                // only if downloadable and not live.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !matchesCurrent) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        itemNeedsRefresh = true;
                                    }
                                }
                            }
                            // The item the service is playing is marked STREAMING or PLAYING, or
                            // PAUSED, even if it had no cache record before.
                            if (isPlaying && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                        itemNeedsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                        itemNeedsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    itemNeedsRefresh = true;
                                }
                            }
                            if (itemNeedsRefresh) {
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check is done, since the playback
                    // state is unknown.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean itemNeedsRefresh = false;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cache = activity.cacheService.getItem(filePath);
                                if (cache.downloaded) {
                                    boolean hasCacheRecord =
                                            (isRegistered &&
                                                    (activity.cacheService != null && filePath != null && filePath.length() > 0 &&
                                                            new File(activity.cacheService.getPath(filePath)).exists()));
                                    if (!hasCacheRecord) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        itemNeedsRefresh = true;
                                    }
                                }
                            }
                            if (itemNeedsRefresh) {
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshNeeded);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            // The list is redrawn once at the end, and only if at least one record changed.
            if (!isCancelled() && refreshNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands our playlist to the service and plays its current index, or 0 when there
            // is no playlist; pause and stop just send the service's actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent = null;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio269648.this,
                            audioService.getClass()
                    );
                    intent.putExtra(
                            "com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = null;
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio269648.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = null;
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio269648.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds our playlist. Otherwise
                // only our playlist's current index moves and the list is redrawn, with no
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio269648.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio269648.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // any field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, announcing each new mode with a
                // toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
            }
        }
    }

    // Support for track info display/updates
    private View trackInfoView;
    /**
     * Scroll offset of the description area. It is reset to 0 for new info, saved on recreation
     * and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog hides each
     * empty section, and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG_ID),
     * read by onPrepareDialog, and cleared when the results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata loader, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by hasNewHtml. volatile makes writes visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is forced into the toolbar with its icon, or removed when disabled. Refresh stays
        // only for expandable playlists, and a spinner requested before the menu existed is
        // started now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            android.view.MenuItem item =
                    menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes. Shuffle defaults to the "on" entry
     * unless the mode is SEQUENTIAL, and any unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 no runtime check is made and the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean itemHandled = false;
        Intent intent;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            // The shuffle entries leave itemHandled false, so the superclass also sees them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries take effect only when a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.refresh:
                // A manual refresh saves the scroll position first so the rebuilt list can return
                // to it.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                message = "";
                // Share text comes from the service's now-playing text when it has a track (empty
                // or no_track counts as nothing), plus the URI for remote items. Otherwise it
                // comes from our playlist's current item, and as a last resort from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message == null || message.length() == 0 ||
                            message.equals(getString(R.string.no_track))) {
                        message = "";
                    } else {
                        message = getString(R.string.listening_to, message);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = formatNowPlaying(audioItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = null;
                    playerIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio269648.this,
                            audioService.getClass()
                    );
                    startService(playerIntent);
                }
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }
        // Returns true when handled here; otherwise the superclass decides.
        return (itemHandled == true || super.onOptionsItemSelected(item));
    }

    /**
     * Managed-dialog ids; onCreateDialog and onPrepareDialog switch on them.
     */
    private final static int GET_TRACK_INFO_DIALOG_ID = 3;
    private final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * True while the info dialog is showing; cleared by its OK button or by cancelling, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Null until the menu is created, and also when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the menu existed, so onCreateOptionsMenu starts
     * it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Each managed dialog is built once and reused until removeDialog. The progress dialog's
     * cancel stops the loader and removes it so the next request builds it again; the info dialog
     * inflates trackInfoView, which onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Only acts while a loader is running; cancel then also drops the
                            // pending item.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    }
                );
                break;
            case TRACK_INFO_DIALOG_ID:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dlg) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, each section's heading, line and text show only when its text is
     * non-empty, and an empty title falls back to track_has_no_title. For the progress dialog, it
     * starts the loader that fits the pending item; every loader's result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String labelText;
        TextView textView;
        View view;
        View headingView;
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    labelText = trackInfoTitle;
                    if (labelText != null && labelText.length() > 0) {
                        textView.setText(labelText);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                labelText = trackInfoArtist;
                if (labelText != null && labelText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(labelText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                labelText = trackInfoAlbum;
                if (labelText != null && labelText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(labelText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                labelText = trackInfoYear;
                if (labelText != null && labelText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(labelText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                labelText = trackInfoShoutcast;
                if (labelText != null && labelText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(labelText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                labelText = trackInfoDescription;
                if (labelText != null && labelText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(labelText);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description is laid out;
                        // before layout the view has no height to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live source that hasNewHtml rejects gets empty info right away instead of
                    // a fetch.
                    if (!hasNewHtml(item.uri)) {
                        showTrackInfo(item, AudioResult.empty());
                    } else {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(AudioResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoLoader = metadataTask;
                        // The stream URI is the only argument; the listener passes the result on
                        // to showTrackInfo.
                        metadataTask.execute(new String[] {item.uri});
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(AudioResult metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened through the AssetManager; anything else goes to
                    // FileInfoTask with its URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String filePath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // A non-empty playlist folder is prefixed: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            final AudioItem pendingItem = item;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        showTrackInfo(pendingItem, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoLoader = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on the next pass of the
                // handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * May be called from loader callbacks. It clears the loader and pending item, then on the
     * handler's thread removes the progress dialog, fills the info fields and shows the info
     * dialog. With metadata, the title gains the song title after a blank line, and the streaming
     * block lists status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // Get the track name and description.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String CR_LF = System.getProperty("line.separator");
                        String labelText = metadata.getSongTitle();
                        // getSongTitle must return non-null here; an empty song title leaves just
                        // the item's title.
                        if (labelText.length() > 0) {
                            trackInfoTitle = item.title + CR_LF + CR_LF + labelText;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = "";
                        // Any non-zero status reads as online, 0 as offline.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = status +  CR_LF +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + CR_LF +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + CR_LF +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + CR_LF +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
}
