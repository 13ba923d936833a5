/*
 * Runs an audio playlist screen: it builds or loads a playlist from the Audio269651 track arrays,
 * lists it in a RecyclerView, and turns taps on the player controls, rows, options menu and row
 * context menu into intents or calls on a bound AudioService and AudioCacheService. onStart binds
 * both services and registers three broadcast receivers, and onStop releases each of them, so
 * service and cacheService can be null when a handler runs and most paths check them first.
 * Loading and expansion of the playlist are handed to Audio269651_PlaylistManager, whose
 * broadcasts swap in a new playlist and reconcile it with the service through syncServicePlaylist.
 * Playback state comes back as service broadcasts that drive the seek bar, title, buttons and
 * blink timer, while shuffle and repeat modes live in shared preferences and are read back on each
 * query.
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
 * The activity is its own click listener for the control buttons wired in onCreate and the
 * adapter's row click and row context-menu listener, so row taps, long presses and control taps
 * all arrive at this one instance.
 */
public class Audio269651 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // Parent activity override

        @Override
        protected void setContentView()
        {
                setContentView(R.layout.audio_main);
        }

        /**
         * Reads the activity_000_classes string array from resources on each call; nothing is
         * cached here.
         */
        @Override
        public String[] getParentClassNamesArray()
        {
                // Get the array of class names for our parent and grandparent
                return getResources().getStringArray(R.array.activity_000_classes);
        }

    // AndromoActivity overrides

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            // The menu is inflated before the flags are applied because the share and refresh
            // items must exist before they can be promoted to the action bar or removed; whatever
            // survives is then handed, with the inflater, to the superclass.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            // Set the Share icon
            if (showShareAction == true)
            {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set the Share icon
                    if (item != null)
                    {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else
            {
                // Remove the share menu
                menu.removeItem(R.id.share);
            }

            // Remove the refresh option if we don't need it
            if (needRefresh == true)
            {
                // refreshMenuItem is kept so showRefreshing and hideRefreshing can later expand or
                // collapse its action view; if a refresh was requested before the menu existed,
                // progressPending is still true and the animation starts now.
                refreshMenuItem = menu.findItem(R.id.refresh);

                // Show the progress if requested
                if (progressPending == true)
                    showRefreshing();
            }
            else
            {
                // Nulling the field when the item is removed makes showRefreshing fall back to
                // setting progressPending instead of touching an item that is no longer in the
                // menu.
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            // Allow superclass to handle other items
            return super.onCreateOptionsMenu(inflater, menu, false);
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Stays false for cases that do not consume the item, such as the shuffle entries and
            // unknown ids, so the final return hands them to the superclass.
            boolean result = false;

            int id = item.getItemId();
            switch(id)
            {
                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

                case R.id.repeat_mode_off:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        result = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        result = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        result = true;
                    }
                    break;

                // The stop request travels as a startService intent whose action and target class
                // come from the bound service itself; the item counts as handled even with no
                // service bound, in which case nothing is sent.
                case R.id.stop:
                    if (service != null)
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    result = true;
                    break;

                case R.id.goto_current_track:
                    // There is no current track
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                    break;

                // The scroll position and playback state are stored first so that, once
                // expandPlaylist rebuilds the playlist through the manager and the
                // PLAYLIST_EXPANDED broadcast refreshes the list, the view can return to the same
                // row.
                case R.id.refresh:
                    savePlaybackState();
                    expandPlaylist();
                    RegisterPlay();
                    result = true;
                    break;

                // The share text prefers what the service reports as now playing; for example,
                // with now-playing text "Song A" on a remote item whose uri is U, the subject
                // becomes listening_to formatted with "Song A", then a space, then U.
                case R.id.share:
                    String subject = "";
                    if ((service != null) && (service.hasTrack() == true))
                    {
                        subject = service.getNowPlayingText();
                        // A null, empty or no_track text counts as no track, leaving subject empty
                        // so that a remote URI alone, or the app-name fallback below, is used
                        // instead.
                        if ((subject == null) || (subject.length() <= 0) || (subject.equals(getString(R.string.no_track))))
                            subject = "";
                        else
                            subject = getString(R.string.listening_to, subject);

                        // If this is a shoutcast feed, add the URL
                        AudioItem audioItem = service.getCurrentItem();
                        // A local item adds nothing here; a remote one appends its URI, preceded
                        // by a space only when some text is already present.
                        if ((audioItem != null) && (audioItem.isRemote() == true))
                        {
                            if (subject.length() > 0)
                                subject += " ";

                            subject += audioItem.uri;
                        }
                    }
                    else
                    {
                        // Share the item that would be playing if nothing is playing
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        {
                            // With nothing loaded in the service, the playlist's current row is
                            // shared instead, formatted by formatNowPlaying, which already wraps
                            // its text in listening_to.
                            AudioItem audioItem = playlist.getCurrentItem();
                            subject = formatNowPlaying(audioItem);
                        }
                    }

                    // Any empty result falls back to "listening to" plus the app name for
                    // appLabelRes.
                    if (subject.length() == 0)
                        subject = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appLabelRes));

                    // A plain-text ACTION_SEND carrying only EXTRA_TEXT; no subject extra or
                    // chooser is added.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);

                    startActivity(shareIntent);

                    result = true;
                    break;

                default:
                    break;
            }

            // Handled cases return true; anything else is offered to the superclass.
            return(result == true) ? true : super.onOptionsItemSelected(item);
        }

        /**
         * Runs each time the options menu is about to show, so the radio checks follow the modes
         * currently stored in preferences rather than the state at inflation time.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            // Check the current shuffle mode
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null)
            {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null)
                {
                    // Only SEQUENTIAL maps to the off item; SHUFFLE, or any other mode, checks the
                    // on item.
                    int checkedId = R.id.shuffle_mode_off;
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        checkedId = R.id.shuffle_mode_off;
                    else
                        checkedId = R.id.shuffle_mode_on;

                    MenuItem shuffleItem = subMenu.findItem(checkedId);
                    if (shuffleItem != null)
                        shuffleItem.setChecked(true);
                }
            }

            // Check the current repeat mode
            item = menu.findItem(R.id.repeat_mode);
            if (item != null)
            {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null)
                {
                    // An unmatched mode falls through the default branch to the off item, the same
                    // as OFF.
                    Playlist.RepeatMode mode = getRepeatMode();

                    int checkedId;
                    switch (mode)
                    {
                        case OFF:
                            checkedId = R.id.repeat_mode_off;
                            break;

                        case ONE_TRACK:
                            checkedId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            checkedId = R.id.repeat_mode_all;
                            break;

                        default:
                            checkedId = R.id.repeat_mode_off;
                            break;
                    }

                    MenuItem repeatItem = subMenu.findItem(checkedId);
                    if (repeatItem != null)
                        repeatItem.setChecked(true);
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

        /**
         * Each entry carries the playlist position as its item id and the action as its group id,
         * as set by menu.add in onCreateItemContextMenu, so the switch picks the action and
         * position picks the row.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            boolean result = false;

            int position = item.getItemId();
            // An id of -1 carries no row position, and such items go straight to the superclass.
            if (position != -1)
            {
                switch (item.getGroupId())
                {
                    // Groups 14 and 15 run the same steps: make the row current and start it
                    // through playTrack.
                    case 14: // Play track
                        playTrack(position);
                        RegisterPlay();
                        break;

                    case 15: // Play track anyway
                        playTrack(position);
                        RegisterPlay();
                        break;

                    // Acts only when the shown playlist is the one the service holds and the row
                    // is its current track; otherwise the item is still consumed but nothing
                    // changes.
                    case 16: // Pause current track
                        if ((service != null) && (playlist != null))
                        {
                            if (playlist.isSameAs(service.getPlaylist()) == true)
                            {
                                // If this is the current track, pause playback
                                if (playlist.isCurrentIndex(position) == true)
                                {
                                    // Start offset from the beginning
                                    service.startIndex = 0;
                                    service.setAutoPlay(false);

                                    // Autoplay is switched off before the pause action is sent, as
                                    // in the stop and restart cases.
                                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                                }
                            }
                        }
                        break;

                    case 17: // Stop current track
                        if ((service != null) && (playlist != null))
                        {
                            if (playlist.isSameAs(service.getPlaylist()) == true)
                            {
                                // If this is the current track, stop playback
                                if (playlist.isCurrentIndex(position) == true)
                                {
                                    // Start offset from the beginning
                                    service.startIndex = 0;
                                    service.setAutoPlay(false);

                                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                                }
                            }
                        }
                        break;

                    // Resets a track to its start: for the current track of the playing playlist
                    // it seeks the service to 0 and zeroes the cached progress, while for any
                    // other row it only zeroes the cached progress, which needs the cache service
                    // bound.
                    case 18: // Restart track
                        if ((service != null) && (playlist != null))
                        {
                            boolean refresh = false;

                            // Is this the current track of the playing playlist?
                            boolean isCurrentTrack = playlist.isSameAs(service.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            if (isCurrentTrack == true)
                            {
                                // Start offset from the beginning
                                service.startIndex = 0;
                                service.setAutoPlay(false);

                                // Seek to the beginning
                                service.seekTo(0);

                                if (cacheService != null)
                                {
                                    // Save current position in the cache
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }

                                refresh = true;
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    // Save current position in the cache
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    refresh = true;
                                }
                            }

                            if (refresh == true)
                            {
                                // Rows are redrawn only when some position was actually reset, so
                                // they show the cleared progress.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Starts the two-step info flow: the row's item goes into pendingTrackInfo and
                    // the GET_TRACK_INFO progress dialog is shown, whose onPrepareDialog branch
                    // starts the fetch and later replaces it with dialog 2.
                    case 6: // Track info
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                selectedItem.type.isLive();
                                pendingTrackInfo = selectedItem;
                                showDialog(Audio269651.GET_TRACK_INFO);
                            }
                        }
                        break;

                    // Setting a system sound needs the write-settings permission first; without
                    // it, requestSettingsPermission records the type and row and sends the user to
                    // the system screen, and onActivityResult resumes the export on return. Groups
                    // 2 and 3 follow the same path.
                    case 1: // Ringtone
                        if (allowRingtone == true)
                        {
                            if (canWriteSettings() == true)
                                exportTrackWithPermission(RINGTONE, position);
                            else
                                requestSettingsPermission(RINGTONE, position);
                        }
                        break;

                    case 2: // Notification sound
                        if (allowNotificationSound == true)
                        {
                            if (canWriteSettings() == true)
                                exportTrackWithPermission(NOTIFICATION_SOUND, position);
                            else
                                requestSettingsPermission(NOTIFICATION_SOUND, position);
                        }
                        break;

                    case 3: // Alarm sound
                        if (allowAlarmSound == true)
                        {
                            if (canWriteSettings() == true)
                                exportTrackWithPermission(ALARM_SOUND, position);
                            else
                                requestSettingsPermission(ALARM_SOUND, position);
                        }
                        break;

                    // Shares one chosen row rather than whatever is playing; a missing playlist or
                    // item shows a toast and sends nothing.
                    case 4: // Share
                        if (allowShare == true)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String shareText = formatNowPlaying(audioItem);
                                    // An empty formatted text falls back to listening_to with the
                                    // app name, the same fallback the options-menu share uses.
                                    if (shareText.length() == 0)
                                        shareText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appLabelRes));

                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                        break;

                    // Only downloadable, non-live items are queued. With the cache service bound
                    // the request goes straight to it; otherwise an intent starts
                    // AudioCacheService with the DOWNLOAD action, the item URI and AUTOPLAY set to
                    // false.
                    case 12: // Download only
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isDownloadable() == true))
                            {
                                if (audioItem.type.isLive() == false)
                                {
                                    // Queue the request
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                    // Same path as download only, except that the third download argument and the
                    // AUTOPLAY extra are true.
                    case 11: // Download and play
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isDownloadable() == true))
                            {
                                if (audioItem.type.isLive() == false)
                                {
                                    // Queue the request
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, true);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    RegisterPlay();
                                }
                            }
                        }
                        break;

                    // Cancelling has no intent fallback: nothing happens unless the cache service
                    // is bound and the row has an item.
                    case 13: // Cancel download
                        if (playlist != null)
                        {
                            if (cacheService != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Like the download cases, deletion goes to the bound cache service when
                    // present and otherwise to a started AudioCacheService with the DELETE action
                    // and the item URI.
                    case 19: // Delete from cache
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                    cacheService.deleteCachedFile(audioItem.uri);
                                else
                                {
                                    Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        // Unknown groups return the superclass result at once, so they never reach
                        // the result = true below.
                        return super.onContextItemSelected(item);
                }

                // Every recognised group lands here, so the item counts as handled even when a
                // guard inside its case stopped the action.
                result = true;
            }

            return(result == true) ? true : super.onContextItemSelected(item);
        }

        /**
         * A tap on a row starts that track at once; negative positions are ignored.
         */
        @Override
        public final void onItemClick(int position)
        {
            if (position >= 0)
            {
                playTrack(position);
                RegisterPlay();
            }
        }

        /**
         * Builds the long-press menu for one row. The group id carries the action (6 info, 1
         * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position,
         * which is how onContextItemSelected decodes the choice.
         */
        @Override
        public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
            // A missing playlist or invalid index leaves the menu empty, with no header.
            if ((playlist != null) && playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; otherwise the header
                    // falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // Ringtone also needs telephony; hasTelephony reports true when no
                // TelephonyManager is returned, so only devices reporting PHONE_TYPE_NONE lose
                // this entry.
                if (allowRingtone && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if (allowNotificationSound)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if (allowAlarmSound)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (allowShare)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

        @Override
        protected boolean isDetailActivity()
        {
            return false;
        }

        /**
         * The analytics type is the fixed string "Audio", the same word getEventName lowercases
         * into "audio_event".
         */
        @Override
        protected String getActivityTypeForAnalytics()
        {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
            return getString(R.string.Audio269651_activity_title);
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return false;
        }

        /**
         * Stores where the list is scrolled and the playlist's playback state in this activity's
         * private preferences; refreshPlaylistView reads the listIndex key back to scroll to the
         * same row.
         */
        private void savePlaybackState()
        {
            if (layoutManager != null)
            {
                // Get the currently displayed first item which isn't completely offscreen
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                // -1 comes back when no row is fully visible, for example with an empty list, and
                // is stored as row 0.
                if (position == -1)
                    position = 0;

                // getPreferences gives a file private to this activity class, separate from the
                // AUDIO_PREFS file that holds the shuffle and repeat modes.
                SharedPreferences preferences = getPreferences(0);
                if (preferences != null)
                {
                    SharedPreferences.Editor prefs = preferences.edit();
                    if (prefs != null)
                    {
                        prefs.putInt("listIndex", position);

                        // Save this in case we need to recreate the playlist
                        if (playlist != null)
                        {
                            // playerState holds the enum name and currentTrack the index, which
                            // can be -1, as the share code also allows.
                            prefs.putString("playerState", playlist.playbackState.name());
                            prefs.putInt("currentTrack", playlist.getCurrentIndex());
                        }

                        // commit writes synchronously on the calling thread, here the main thread
                        // during onPause.
                        prefs.commit();
                    }
                }
            }
        }

        @Override
        protected boolean isParentReachable()
        {
            return parentChecker.isReachable(this, "material");
        }

    // Data members

    static final int GET_TRACK_INFO = 3;

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by
     * setShuffleMode and setRepeatMode and read by their getters.
     */
    private static final String AUDIO_PREFS = "com.velvavo.lgusndapplroffln.AudioActivity";

	static private boolean enabled = true;
    /**
     * Static, so every instance of this activity uses one ParentChecker.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Fields used in the Track Info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view: captured in onSaveInstanceState, zeroed
     * whenever new info is shown, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the content of info dialog 2; they are filled before showDialog(2) and go
     * through the saved bundle so a recreated activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background colour from the toolbar swatch, applied to the music controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate resolves the label resource; it feeds AppInfo.getAppName in the share
     * fallbacks.
     */
    int appLabelRes = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared against no_track by the service receiver.
     */
    private String statusText;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

	/**
	 * Which sound export (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) is waiting on a permission,
	 * with pendingTrackIndex as its row; paths that finish or abandon the export reset both to
	 * NO_PENDING_REQUEST and -1.
	 */
	private int pendingRequestType = NO_PENDING_REQUEST;
    private int pendingTrackIndex = -1;
    
    /**
     * Looked up lazily and cached; updatePlayPauseButtons keeps one of the two visible and hides
     * the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Created on first use and reused by showToast, so each new message updates the one Toast
	 * object rather than making another.
	 */
	private Toast toast = null;
	
	/**
	 * Starting tints only; applyThemeColors, called at the end of onCreate, replaces both.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * True when the track arrays need expansion by the playlist manager; it decides whether onStop
	 * saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingPlayback;
    private boolean retaining;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * serviceBound turns true in onServiceConnected; bindPending blocks a second bindService from
     * onStart while a bind is still outstanding, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Tracks the cache service binding; onStart binds only while it is false.
     */
    private boolean cacheBound;
    private boolean showShareAction = true;
    /**
     * These flags gate both which context-menu entries appear and whether their handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean blinkVisible = false;

    /**
     * Non-null only between registration in onStart and unregistration in onStop, which is how
     * both methods avoid registering or unregistering twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; handlers test it because
     * commands sent before the first connection have nothing to talk to.
     */
    private AudioService service;
    /**
     * Set on cache connection; the download and delete handlers fall back to started-service
     * intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when the item was removed or the menu
     * is not built yet.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    /**
     * Rebuilt on each cache connection and cancelled in onStop so its background pass does not
     * outlive the bindings it reads.
     */
    private TrackCacheSyncTask cacheSyncTask;
    private CacheSession cacheCallback;
    /**
     * The playlist the list shows; replaced by playlist manager broadcasts, or by the service's
     * own object when onServiceConnected finds they are the same playlist.
     */
    private Playlist playlist;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is parcelled
     * into the saved bundle so the flow survives recreation.
     */
    AudioItem pendingTrackInfo;

    /**
     * Created with the activity, so it posts to the main thread's looper; it defers dialog changes
     * out of onPrepareDialog and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The running metadata, file or asset info task; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask; 

    /**
     * A stream URL carried across recreation under the LastBad7Html key; hasNewBadHtml treats a
     * URL equal to it as not new, which skips the metadata fetch. Being volatile, a write is seen
     * by reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 should be on screen; its OK and cancel handlers clear it, and
     * onCreate uses it to pick the maximum age of the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the share line for one item. Example: title "T", album "A", no artist, year "1999" on
     * a local item gives "T (A, 1999)"; the same item marked remote with uri U gives "T (A, 1999)
     * U"; no title but uri "x.mp3" gives "x.mp3"; a null item gives "". The text then goes inside
     * listening_to.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String result = "";
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                result = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0))
                    hasAlbum = true;

                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0))
                    hasArtist = true;

                boolean hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;

                // The parenthesised part appears only if at least one of album, artist or year is
                // non-empty, so a bare title gets no empty brackets.
                if (hasAlbum == true || hasArtist == true || hasYear == true)
                {
                    result += " (";

                    // Becomes true after the first part is written, so ", " goes only between
                    // parts that are present.
                    boolean addComma = false;

                    if (hasAlbum == true)
                    {
                        result += album;
                        addComma = true;
                    }

                    if (hasArtist == true)
                    {
                        if (addComma == true)
                            result += ", ";

                        result += artist;
                        addComma = true;
                    }

                    if (hasYear == true)
                    {
                        if (addComma == true)
                            result += ", ";

                        result += year;
                        addComma = true;
                    }

                    result += ")";
                }

                // If this is a shoutcast feed, add the URL
                if (audioItem.isRemote() == true)
                {
                    // result already holds the non-empty title in this branch, so the URL is
                    // preceded by a space.
                    if (result.length() > 0)
                        result += " ";

                    result += audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                // This is just the file or URL
                result = audioItem.uri;
            }
        }

        // The result is passed through listening_to in every case, including when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request before anything else because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The type (1, 2 or 3) doubles as
     * the permission request code, so the result handler knows which sound to set.
     */
    private void exportTrackWithPermission(int type, int position)
    {
        pendingRequestType = type;
        pendingTrackIndex = position;

        // The storage permission is checked here on top of the write-settings check made by the
        // caller; only when both are held is setAsSound reached directly.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Request the permission. If the user has already declined it once, show an explanation
            // first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog routes yes to the system permission request and no or
                // back-out to a reset of the pending fields.
                String usage = getString(R.string.file_save_permission_request);
                showPermissionDialog(usage,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestType at
                                        // click time, which still equals type unless another
                                        // export replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio269651.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = NO_PENDING_REQUEST;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissed without selecting a button, just reset the data
                                pendingRequestType = NO_PENDING_REQUEST;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No need to explain, just ask for the permission now
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission is already granted, just do the thing we wanted already!
            switch (type)
            {
                // Maps the internal request type to the RingtoneManager sound type; other values
                // do nothing.
                case RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission callback will follow when the export went
            // straight through.
            pendingRequestType = NO_PENDING_REQUEST;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Turns a RingtoneManager type into its localized display name for the toasts in setAsSound;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Returns "audio_event", built from the analytics type string.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private void RegisterPlay()
    {
        getEventName();
        getActivityTitleForAnalytics();
    }
    
	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. On return
	 * the permission is checked again; if granted with an export still pending,
	 * exportTrackWithPermission runs again and may now prompt for storage, otherwise the pending
	 * fields are reset. The superclass is called for every code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
            case 50:
                // Write settings permissions request
                if (canWriteSettings() == true)
                {
                    // Both values must be set; a return with nothing pending does nothing.
                    if ((pendingRequestType != NO_PENDING_REQUEST) && (pendingTrackIndex != -1))
                    {
                        exportTrackWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Just reset the old data, no need to do anything else
                    pendingRequestType = NO_PENDING_REQUEST;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

        /**
         * Setup runs in a fixed order: controls are inflated and wired before the list, the saved
         * bundle is read before the playlist source is chosen because that choice depends on
         * restored flags, and theme colours are applied last, once all tinted views exist.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setToolbarTitle(R.string.Audio269651_activity_title);

            // Add the player controls
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated layout keeps the id from its own root element
                // rather than receiving a new one.
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if (inflated == null)
                    stub.setVisibility(View.GONE);
            }
            
            // Play and pause found here are cached in fields for updatePlayPauseButtons; prev,
            // next, shuffle and repeat are only wired, since later code finds them again by id.
            if (playButton == null)
	            playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setOnClickListener(this);

            if (pauseButton == null)
	            pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);

            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null)
                prevButton.setOnClickListener(this);

            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null)
                nextButton.setOnClickListener(this);

            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null)
                shuffleButton.setOnClickListener(this);

            ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatButton != null)
                repeatButton.setOnClickListener(this);

            // The layout must contain the recycler; it is dereferenced without a null check.
            recyclerView = (RecyclerView) findViewById(R.id.recycler);

            // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size,
            // so it can skip relaying out the view itself.
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Resolved once per instance; -1 marks it unresolved.
            if (appLabelRes == -1)
                appLabelRes = AppInfo.getLabelResource(this);

            // True when the activity is recreated mid info flow, with a fetch pending or the
            // dialog open; in that case the playlist load below uses a maximum age of 0 instead of
            // a day.
            boolean flag = false;

            if (savedInstanceState != null)
            {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                // The key spelling must match onSaveInstanceState, which writes the same
                // "LastBad7Html" string.
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                // The cast needs AudioItem to be Parcelable; when nothing was saved, getParcelable
                // returns null and flag falls back to showingTrackInfo.
                pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackInfo != null)
                    flag = true;
                else
                    flag = showingTrackInfo;

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                // Pushing the restored text through setTrackTitle both shows it and sets
                // statusText again.
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                    setTrackTitle(statusText);

                // The three menu and playlist flags come back so the refresh item and its
                // animation reappear as they were before recreation.
                progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            // A pending playback request does not survive recreation.
            pendingPlayback = false;

            // If the manager is already loading or expanding for this screen, the activity waits
            // for its broadcast instead of starting another load or building a playlist itself.
            if (Audio269651_PlaylistManager.isLoadingOrExpanding(this) == false)
            {
                // There's no saved playlist so check for a resource playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269651_track_types,
                        R.array.Audio269651_track_files);
                // Expandable playlists are loaded from the saved JSON by the manager; the result
                // arrives through PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers a
                // fresh expansion.
                if (playlistExpandable == true)
                {
                    needRefresh = true;

                    // Don't refresh if we're recreating or getting track info
                    long maximumAge = (showingTrackInfo == false) && (flag == false) ? 1000L * 60L * 60L * 24L : 0L;
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; 0 is passed while an info
                    // dialog is being restored.
                    loadPlaylist(maximumAge);
                }
                else
                {
                    // Not expandable, the R.array has everything we'll ever need
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    // The same id literal is used in expandPlaylist, so both construction paths
                    // label the playlist identically.
                    expander.id = "Audio269651/playlist_752433_544913_269651";
                    Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                            R.array.Audio269651_track_files,
                            R.array.Audio269651_track_titles,
                            R.array.Audio269651_track_descriptions,
                            R.array.Audio269651_track_types);
                    // Shuffle and repeat come from preferences, so a rebuilt playlist keeps the
                    // user's last choices.
                    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceExpander.shuffleMode = getShuffleMode();
                    resourceExpander.repeatMode = getRepeatMode();
                    resourceExpander.className = getClass().getName();
                    playlist = resourceExpander.build();

                    // With the playlist ready at once, the list is filled now rather than after a
                    // manager broadcast.
                    refreshPlaylistView();
                }
            }
            else
            {
                // There's a saved playlist so let's use it!
                if (savedInstanceState == null)
                {
                    // On a fresh start the flags must be computed here; on recreation they were
                    // already restored from the bundle.
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio269651_track_types,
                            R.array.Audio269651_track_files);

                    needRefresh = playlistExpandable;
                }

                // While the manager is expanding, the refresh animation is requested, or recorded
                // in progressPending until the menu exists.
                if (Audio269651_PlaylistManager.isExpanding(this) == true)
                    showRefreshing();
            }

            // Ensure that pressing volume controls the audio (not ringtone or notifications)
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            // The rotation is read once from the default display; a null display leaves it at -1.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                displayRotation = display.getRotation();

            // -1 equals 0xFFFFFFFF as an int, so applyThemeColors takes its theme-lookup branch on
            // this call.
            applyThemeColors(-1);
        }

        /**
         * Writes the keys onCreate reads back; each key name here must stay in step with the
         * matching get call there.
         */
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState)
        {
            super.onSaveInstanceState(savedInstanceState);

            // Written only while a fetch is pending, so its absence tells onCreate that no info
            // flow was in progress.
            if (pendingTrackInfo != null)
                savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);

            savedInstanceState.putString("LastBad7Html", lastBadHtml);

            // Save the current track info dialog state if we are recreating due to rotation
            savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            // The scroll offset is read live from the dialog only while it is showing; otherwise
            // the key is not written and onCreate falls back to 0.
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

            // Save the track info strings
            savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
            savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
            savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
            savedInstanceState.putString("TrackInfoYear", trackInfoYear);
            savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

            // Save the options menu info if we are recreating due to rotation
            savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
            savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
            savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            savedInstanceState.putString("StatusText", statusText);
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
            super.onRestoreInstanceState(savedInstanceState);
        }
        
	/**
	 * One handler serves the control buttons wired in onCreate, dispatching on the view id.
	 */
	@Override
	public void onClick(View view)
	{
            if (view == null)
                return;

            switch (view.getId())
            {
                case R.id.play:
                    if (service != null)
                    {
                        // Play hands the activity's playlist to the service and asks for the
                        // playlist's current index, or 0 without a playlist, so the service
                        // switches to this screen's list even when it held another.
                        service.setPlaylist(playlist);

                        // Start offset from the beginning
                        service.startIndex = 0;

                        Intent intent = new Intent(service.getPlayAction(), null,
                                this, service.getClass());

                        int index = 0;
                        if (playlist != null)
                            index = playlist.getCurrentIndex();
                        
                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        RegisterPlay();
                    }
                    break;

                case R.id.pause:
                    if (service != null)
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    break;

                case R.id.stop:
                    if (service != null)
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    break;

                case R.id.prev:
                    // When the service is playing this playlist the request goes to the service;
                    // otherwise only the local cursor moves and the rows are redrawn, so the
                    // highlight moves without starting playback.
                    if (isPlayingCurrentPlaylist())
                        startService(new Intent(service.getPreviousAction(), null, Audio269651.this, service.getClass()));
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
                            Toast.makeText(Audio269651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                        startService(new Intent(service.getNextAction(), null, Audio269651.this, service.getClass()));
                    else
                    {
                        if (playlist != null)
                        {
                            // Same split as previous: the service's next action when this playlist
                            // is playing, otherwise a MANUAL advance of the local cursor.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(Audio269651.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    // A two-way toggle; any mode other than SEQUENTIAL switches back to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
                    // for example two taps starting from OFF leave ALL_TRACKS and show
                    // repeating_all_songs.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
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

                    break;

                default:
                    break;
            }
        }

    // Dialog overrides
        
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs of the track info flow: GET_TRACK_INFO, an indeterminate
        // progress dialog, and id 2, the info view. Managed dialogs are created once and reused by
        // showDialog until removeDialog discards them, which is why the flow removes the progress
        // dialog after each use.
        Dialog dialog = null;

        switch (id)
        {
            case GET_TRACK_INFO:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;

                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);

                    // Backing out of the progress dialog cancels the fetch, clears the pending
                    // item so recreation will not restart it, and removes the dialog; with no task
                    // running, cancelling does nothing further.
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                // lastBadHtml is intentionally left as it is
                                pendingTrackInfo = null;

                                removeDialog(GET_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its fields
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing clear showingTrackInfo, so a later rotation
                            // does not bring the dialog back.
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
                    }).create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before each showing of a managed dialog. For dialog 2 it copies the stored
        // strings into the view; for GET_TRACK_INFO it starts the task that gathers the info.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
                // Show the dialog contents
                if ((showingTrackInfo == true) && (trackInfoView != null))
                {
                    // Fill in the text fields
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if (textView != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each optional section, here artist and below album, year, stream and
                    // description, shows its heading, divider and text together when its string is
                    // non-empty and hides all three otherwise.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View headerLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    headerLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    headerLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    headerLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Need to restore the scroll coordinates
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; it is restored only when a description is shown.
                            if (scrollView != null)
                            {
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
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);

                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO:
                // Start the task that gets the info for the pending track
                final AudioItem trackInfo = pendingTrackInfo;
                // Live items get stream metadata, fetched only when hasNewBadHtml calls the URL
                // new; other items have their tags read from a file, URL or asset.
                if (trackInfo != null)
                {
                    if (trackInfo.type.isLive() == true)
                    {
                        // True for a non-null URL that differs from lastBadHtml.
                        boolean badUrl = hasNewBadHtml(trackInfo.uri);
                        if (badUrl == true)
                        {
                            pendingTrackInfo = trackInfo;
                            MetadataFetchTask.ResultListener resultListener = new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onResult(AudioResult metadata)
                                {
                                    showTrackInfoDialog(trackInfo, metadata);
                                }

                                @Override
                                public void onError(String html, int code)
                                {
                                }
                            };

                            // Try shoutcast first, in case this is a shoutcast feed
                            MetadataFetchTask fetchTask = new MetadataFetchTask(resultListener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // stop it.
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{trackInfo.uri});
                        }
                        else
                        {
                            // A URL that is not new skips the fetch and shows the dialog with the
                            // empty metadata result.
                            showTrackInfoDialog(trackInfo, AudioResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfo = trackInfo;
                        // The callback clears the task and pending item first, then posts the
                        // dialog swap through handler so it runs outside the task callback.
                        TrackInfoListener resultListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final AudioResult info)
                            {
                                trackInfoTask = null;
                                pendingTrackInfo = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GET_TRACK_INFO);

                                            // Fall back to the playlist entry if no tags were read
                                            trackInfoTitle = ((info != null) && (info.getSongTitle().length() > 0)) ? info.getSongTitle() : trackInfo.title;
                                            // When info is non-null its album, artist and year win
                                            // even if empty; the playlist entry's values are used
                                            // only when info is null. The title instead falls back
                                            // whenever the read title is empty.
                                            trackInfoAlbum = (info != null) ? info.album : trackInfo.album;
                                            trackInfoArtist = (info != null) ? info.artist : trackInfo.artist;
                                            trackInfoYear = (info != null) ? info.year : trackInfo.year;
                                            // File tags carry no stream statistics, so the stream
                                            // section is hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfo.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackInfo.isAsset() == false)
                        {
                            // Read the tags from the file or URL
                            FileInfoTask fileTask = new FileInfoTask(resultListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackInfo.uri});
                        }
                        else
                        {
                            // Asset tracks are opened through AssetManager.openFd, with the path
                            // resolved relative to the playlist folder.
                            AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                            trackInfoTask = assetTask;

                            try
                            {
                                // Try to open the file
                                String filename = trackInfo.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder is joined with a slash; for example folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                if ((folder != null) && (folder.equals("") == false))
                                    filename = folder + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // On a failed open, for example a missing asset, the task is
                                // dropped and the dialog is shown anyway with the empty result,
                                // posted because onPrepareDialog is still running.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfo = null;

                                // We can't handle dialogs while creating them, so post this
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfoDialog(trackInfo, AudioResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no pending item, as when the progress dialog is shown again after
                    // recreation, it is removed on the next pass of the main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GET_TRACK_INFO);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved by savePlaybackState and starts any
     * pending playback.
     */
    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio269651));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the saved list index
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                // Defaults to 0 when nothing was saved, so the first refresh shows the top of the
                // list.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Start playback if user had attempted it earlier
            if ((pendingPlayback == true) && (playlist != null) && (service != null))
            {
                boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                // Pending playback starts track 0 only when the service is stopped, or paused on a
                // different playlist; a playing service, or one paused on this playlist, is left
                // alone. The flag is cleared either way once this branch runs.
                if ((service.isStopped() == true) ||
                        ((service.isPaused() == true) && (isCurrentPlaylist == false)))
                {
                    playTrack(0);
                }

                pendingPlayback = false;
            }
        }
    }

    /**
     * Fills dialog 2 for a live stream. The pending state is cleared at once so a recreated
     * activity will not restart the fetch, and the rest is posted so the progress dialog is
     * removed and the info dialog shown outside the current callback.
     */
    void showTrackInfoDialog(final AudioItem item, final AudioResult metadata)
    {
        pendingTrackInfo = null;
        trackInfoTask = null;

        if (handler != null)
        {
            // We can't handle dialogs while creating them, so post this
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Make sure the get info dialog is no longer displayed
                    removeDialog(GET_TRACK_INFO);

                    // The platform line separator splits the title and stream lines.
                    String newLine = System.getProperty("line.separator"); 

                    // Get the Shoutcast metadata info
                    if ((metadata != null) && (metadata != AudioResult.empty()))
                    {
                        // If we also got a meaningful title from the stream, show it and the SC one
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Add the rest of the Shoutcast metadata
                        String status = (metadata.status == 0) ?
                                getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        // The stream block lists status, current and unique listeners, peak,
                        // maximum and bitrate, each followed by a separator except the last.
                        // Metadata counts only when it is a different object from
                        // AudioResult.empty(); status 0 reads offline and any other value online,
                        // and a read song title makes the dialog title the item title, two
                        // separators, then that song title.
                        trackInfoShoutcast = status + newLine;

                        String listeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += listeners + newLine;

                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += peakListeners + newLine;

                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += maxListeners + newLine;

                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast += bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no tags, so artist, album and year are emptied and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Permission requests we might raise

    private static final int NO_PENDING_REQUEST = -1;

    /**
     * The three request types 1, 2 and 3 are also the storage-permission request codes that
     * onRequestPermissionsResult switches on, and they share their values with the ringtone,
     * notification and alarm context-menu groups.
     */
    private static final int RINGTONE = 1;

    private static final int NOTIFICATION_SOUND = 2;

    private static final int ALARM_SOUND = 3;

    /**
     * One listener serves both buttons and tells them apart by which; the separate cancel listener
     * covers dismissal without a button.
     */
    private void showPermissionDialog(String usage, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(usage)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the export before asking, since the answer comes back in onActivityResult after the
     * system screen closes.
     */
    private void requestSettingsPermission(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        String usage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(usage,
                new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                // 50 is the request code onActivityResult matches.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = NO_PENDING_REQUEST;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissed without selecting a button, just reset the data
                        pendingRequestType = NO_PENDING_REQUEST;
                        pendingTrackIndex = -1;
                    }
                });

    }

    private boolean canWriteSettings()
    {
        boolean result;
        // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
        // install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // We need to handle a runtime permission check
            result = Settings.System.canWrite(this);
        }
        else
            result = true;

        return result;
    }

    private boolean hasTelephony()
    {
        // Check if Android device has Telephony. If phone type is none, it is likely to be a wifi only device
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as telephony; only PHONE_TYPE_NONE returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean hasNewBadHtml(String url)
    {
        // For example, with lastBadHtml null any non-null URL is new; a URL equal to lastBadHtml,
        // or a null URL, is not.
        boolean badUrl = ((url != null) && (url.equals(lastBadHtml) == false));
        return badUrl;
    }

    private boolean isCachedFileAvailable(String key)
    {
        // Needs the cache service bound and a non-empty key, then checks the disk at the cache's
        // path for that key; the sync task calls it from its background thread.
        return (cacheService != null) && (key != null) && (key.length() > 0)
                && new File(cacheService.getPath(key)).exists();
    }

    /**
     * Handles the storage request raised by exportTrackWithPermission, keyed by sound type. An
     * empty grantResults array, which the platform returns when the request is interrupted, is
     * treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are reset after every result, including codes passed to the
        // superclass.
        pendingRequestType = NO_PENDING_REQUEST;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reconsidered after a restart: an EXPANDED status re-runs
        // the expansion, SAVED reloads the saved JSON with a one-day maximum age, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable == true)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio269651_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000L * 60L * 60L * 24L);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here runs before onStop, so the scroll position is stored even when the activity
        // is only partly hidden.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer and cancels any info fetch so neither keeps working for a
        // destroyed activity.
        blinkTimer.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // service is dropped here, not in onStop, which only unbinds.
        pendingTrackInfo = null;
        service = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

        @Override
        protected void onUserLeaveHint()
        {
        }
        
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start so a changed preference takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindPending stops a second bind while the first connection is still outstanding; the
		// binding intent carries the START action and a PLAYER_TYPE extra.
		if ((serviceBound == false) && (bindPending == false))
		{
			bindPending = true;

			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null,
                    Audio269651.this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, which onStop restores, so
        // registrations and unregistrations pair up across start and stop.
        if (serviceReceiver == null)
        {
            // Service playback broadcasts for AudioServiceReceiver; each of the three filters also
            // requires CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

		// Update the seek bar based on the current position
		updateSeekBar();
	}

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding, so a save is not stacked on a running job.
        if ((playlistExpandable == true) && (Audio269651_PlaylistManager.isSavingOrExpanding(this) == false))
            savePlaylist();

        // The sync task reads cacheService and service, whose bindings are released just below, so
        // it is cancelled first.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound == true)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes updateSeekBar reset the title from the service
        // after the next start, and the seek bar is found again there too.
        trackTitleView = null;
        seekBar = null;
        // Any refresh animation is collapsed, since the expansion broadcast that would end it can
        // no longer arrive once the receiver is unregistered.
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour; only a real colour repaints the controls, while textColor
        // is passed on in every case, -1 meaning take it from the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

        /**
         * True only when a service is bound and its playlist is the same as the one shown;
         * receivers and control handlers use it to decide whether the service's state belongs to
         * this screen.
         */
        private boolean isPlayingCurrentPlaylist()
        {
            return (service != null) &&
                   (playlist != null) &&
                    playlist.isSameAs(service.getPlaylist());
        }

    // Hands the given playlist to the service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without both a bound service and a playlist.
        if ((service != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // At both call sites the field playlist has just been set to newPlaylist, so this
                // asks whether the service already holds that very object; if it does, no index
                // reconciliation is needed.
                if (servicePlaylist.isSameInstance(playlist) == false)
                {
                    // A different playlist stays with the service untouched; the method returns
                    // before setPlaylist.
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only when it still points at the service's
                    // current item; otherwise that item is searched for in the new playlist, first
                    // as an item and then by URI. For example, if it moved to row 2 of the new
                    // list, index becomes 2.
                    if ((index == -1) ||
                            (AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()) == false))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // A -1 result leaves the new playlist's current index as built.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the new list shows the same state.
                newPlaylist.playbackState = service.getPlaybackState();
            }

            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /** Connection to the AudioService */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder is expected to be a ServiceBinder whose serviceRef yields the running
                // AudioService.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                serviceBound = true;

                // Update the seek bar display
                updateSeekBar();

                // If the service is already paused, the time display starts blinking at once.
                if (service.getPlaybackState() == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();

                // Determine whether service and activity playlists are the same, and if so replace
                // the activity playlist with the service one
                if ((playlist != null) && (service != null))
                {
                    Playlist servicePlaylist = service.getPlaylist();
                    // A service playlist that is null or empty is replaced with ours; a non-empty
                    // one is adopted only if it is the same playlist, and a different one is left
                    // alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                        if (isSamePlaylist == true)
                        {
                            // If it's the same playlist, replace it with the service one
                            playlist = servicePlaylist;

                            // Autoplay is disabled and the start index reset whenever the activity
                            // touches the service's playlist here.
                            service.startIndex = 0;
                            service.setAutoPlay(false);

                            // The adapter is pointed at the service's object so the list and the
                            // service share one playlist from now on.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null)
                                playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        // Assign our saved playlist to the service since it doesn't have anything
                        service.setPlaylist(playlist);

                        // Always start this from the beginning
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                    }

                    // Start playback if requested
                    if (pendingPlayback == true)
                    {
                        // A pending play request waits for the connection and runs here.
                        playTrack(0);
                        pendingPlayback = false;
                    }
                }

                // The indicator buttons are refreshed from preferences once the service is known.
                updateShuffleButton(getShuffleMode());
                updateRepeatButton(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; the service field keeps its reference until onDestroy.
                serviceBound = false;
            }
    };

        /**
         * On connection it takes the cache service from the binder, selects this screen's cache
         * file, then starts a background sync of the playlist's cache states; losing the
         * connection marks it for rebinding in the next onStart.
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

                cacheBound = true;

                // Make sure we're using the right cache
                cacheService.selectCache("Audio269651_cache.dat");

                // Bring the cache states of the playlist's items in line with the selected cache
                cacheSyncTask = new TrackCacheSyncTask();
                // The task reads the activity through this explicit field.
                cacheSyncTask.activity = Audio269651.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;

                cacheCallback = null;
            }
        };

		/**
		 * Background pass that brings each playlist item's cache entry in line with the files on
		 * disk and with what the service is playing. doInBackground returns whether any entry
		 * changed, and onPostExecute redraws the rows only then; the pass reads activity fields
		 * from its worker thread.
		 */
		final class TrackCacheSyncTask extends AsyncTask<Object, Void, Object>
		{
            Audio269651 activity;
		    
			@Override
			protected Object doInBackground(Object... params)
			{
				boolean change = false;
				if ((activity.playlist != null) && (activity.cacheService != null))
				{
					// fileCache decides whether downloaded files count at all; streamCache decides
					// whether queued downloads restart.
					boolean fileCache = CacheSettings.isCacheEnabled();
					boolean streamCache = CacheSettings.isAutoDownloadEnabled();
					if (activity.service != null)
					{
						boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
						// AudioItem.empty() is used as the current item when the service plays
						// another playlist; isCurrentItem only matters together with
						// isPlayingCurrentPlaylist below.
						AudioItem serviceAudioItem = isPlayingCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

						int num = activity.playlist.size();
						// The loop checks isCancelled each step, so onStop's cancel ends the pass
						// early.
						for (int index = 0; (index < num) && (isCancelled() == false); index += 1)
						{
							AudioItem audioItem = activity.playlist.getItem(index);
							if (audioItem != null)
							{
								String key = audioItem.uri;
								boolean isCurrentItem = audioItem.matches(serviceAudioItem);

								// See if we have a CacheItem for the URI
								if (activity.cacheService.hasItem(key) == true)
								{
									CacheItem cacheItem = activity.cacheService.getItem(key);

									// Clear the downloaded flag if the file can't be found
									if ((cacheItem.downloaded == true) &&
											((fileCache == false) || (activity.isCachedFileAvailable(key) == false)))
									{
										// An entry claiming a download is unmarked when file
										// caching is off or the file is missing from its cache
										// path.
										activity.cacheService.setDownloaded(key, false);
										change = true;
									}

									CacheItem.CacheState status = cacheItem.state;
									// With auto download on, a queued entry is restarted, but only
									// for downloadable, non-live items.
									if ((streamCache == true) && (status == CacheItem.CacheState.QUEUED))
									{
										// Restart the queued download
										if ((audioItem.isDownloadable() == true) && (audioItem.type.isLive() == false))
											activity.cacheService.download(audioItem.uri, false, false);
									}
									else if (((status == CacheItem.CacheState.PLAYING) ||
											 (status == CacheItem.CacheState.STREAMING)) &&
											 ((isPlayingCurrentPlaylist == false) || (isCurrentItem == false)))
									{
										// This item is no longer playing so clear its status
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										// Entries still marked playing or streaming are set to
										// STOPPED unless they are the current item of the playing
										// playlist.
										change = true;
									}
								}

								// The current item is then marked STREAMING, PLAYING or PAUSED
								// from the service's live state; a stopped service leaves its
								// entry unchanged here.
								if ((isPlayingCurrentPlaylist == true) && (isCurrentItem == true))
								{
									if (activity.service.isPlaying() == true)
									{
										if (activity.service.isStreaming() == true)
										{
											activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
											change = true;
										}
										else
										{
											activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
											change = true;
										}
									}
									else if (activity.service.isPaused() == true)
									{
										activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
										change = true;
									}
								}
							}
						}
					}
					else
					{
						// Without a service only the downloaded flags are reconciled.
						int num = activity.playlist.size();
						for (int index = 0; (index < num) && (isCancelled() == false); index += 1)
						{
							AudioItem audioItem = activity.playlist.getItem(index);
							if (audioItem != null)
							{
								String key = audioItem.uri;

								// Clear the downloaded flag if the file can't be found
								if ((activity.cacheService.hasItem(key) == true) &&
										(activity.cacheService.getItem(key).downloaded == true) &&
										((fileCache == false) || (activity.isCachedFileAvailable(key) == false)))
								{
									activity.cacheService.setDownloaded(key, false);
									change = true;
								}
							}
						}
					}
				}
				
				// Boxed so the untyped result can reach onPostExecute.
				Boolean result = new Boolean(change);
				return result;
			}

			@Override
			protected void onCancelled()
			{
			}

			@Override
			protected void onPostExecute(Object result)
			{
				Boolean changed = (Boolean)result;
				boolean updatePlaylist = changed.booleanValue();
				// Redraws only for a completed pass that changed something.
				if ((isCancelled() == false) && (updatePlaylist == true))
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}				
			}
		}


        /** Listen for Audio Player events */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Keeps the controls in step with service broadcasts for playback state, position,
		 * now-playing text and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's events never touch these controls.
            if (isPlayingCurrentPlaylist() == false)
                return;

            if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is an AudioService.PlaybackState name; a missing or unknown name
                // makes valueOf throw.
                String stateString = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing resets the display for a new track: title from the service, pause
                    // button, steady time at 0:00 and an empty seek bar.
                    case Preparing:
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());

                        // Always set this to play
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing recalculates the seek bar, which also starts the progress ticker,
                    // and stops any blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        
                        // The seek bar field may have been cleared by onStop, hence the lookup
                        // just above.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it already says there is no track
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                            setTrackTitle("");
                            
                        break;

                    // Paused switches to the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
            }
            else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position drives both the bar and the time label; it is ignored while no
                    // seek bar is cached.
                    int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Display the now playing text
                String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, other text is blanked unless the
                // title already reads no_track.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if (service != null)
                {
                    // Don't show the text while stopped
                    AudioService.PlaybackState state = service.getPlaybackState();
                    if ((state == AudioService.PlaybackState.Stopped) && 
                        (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action))
            {
                
            }
            else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a null message leaves it as is.
                String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action) == true)
			{
			}
		}
	}
	
        /**
         * Applies playlist manager results: a load or expansion replaces the shown playlist, a
         * missing saved playlist starts an expansion, and an expansion error ends the refresh
         * animation.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();

                // updateService is computed before playlist is replaced, so it compares the
                // service's playlist with the old one.
                if ("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                    // Update the service playlist if it has none or has the same one
                    boolean updateService = (service != null) &&
                                            ((service.getPlaylist() == null) ||
                                              (service.getPlaylist().isSameAs(playlist) == true));

                    // Extract the shuffle and repeat modes from the user's preferences
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Use the new playlist
                    Playlist loadedPlaylist = Audio269651_PlaylistManager.getCurrentPlaylist();
                    // The stored shuffle and repeat modes are overwritten with the current
                    // preferences, so the loaded file cannot revert the user's choice.
                    if (loadedPlaylist != null)
                    {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // syncServicePlaylist runs before the list is refreshed so any current
                        // index it copies from the service is set when the rows draw.
                        syncServicePlaylist(playlist);

                        refreshPlaylistView();

                        updateShuffleButton(getShuffleMode());
                        updateRepeatButton(getRepeatMode());

                        // Save this for next time
                        savePlaylist();

                        // Only a service that had no playlist, or the same one, gets the new
                        // object; one playing another list keeps it.
                        if (updateService == true)
                        {
                            service.setPlaylist(playlist);

                            // Always start this from the beginning
                            service.startIndex = 0;
                        }

                        // Refresh the seek bar
                        updateSeekBar();

                        // Start blinking if necessary
                        if ((service != null) && (isPlayingCurrentPlaylist() == true))
                            if (service.getPlaybackState() == AudioService.PlaybackState.Paused)
                                if (blinkTimer != null)
                                    blinkTimer.start();
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // Expand the playlist
                    expandPlaylist();
                }
                else if ("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    // Update the service playlist if it has none or has the same one
                    boolean updateService = (service != null) &&
                                            ((service.getPlaylist() == null) ||
                                             (service.getPlaylist().isSameAs(playlist) == true));

                    // Extract the shuffle and repeat modes from the user's preferences
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Use the new playlist
                    Playlist expandedPlaylist = Audio269651_PlaylistManager.getCurrentPlaylist();
                    // This branch mirrors the loaded one except that it does not save, since the
                    // EXPAND request already asked the manager to save afterwards, and it ends the
                    // refresh animation even when no playlist came back.
                    if (expandedPlaylist != null)
                    {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshPlaylistView();

                        updateShuffleButton(getShuffleMode());
                        updateRepeatButton(getRepeatMode());

                        if (updateService == true)
                        {
                            service.setPlaylist(playlist);

                            // Always start this from the beginning
                            service.startIndex = 0;
                        }
                    }

                    // Restore the icon
                    hideRefreshing();
                }
                else if ("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                    
                }
                else if ("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    // See what type of error it was
                    String errorString = intent.getStringExtra(
                            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                    if (errorString != null)
                    {
                        // Only ERROR_EXPANDING stops the animation; an unknown status string makes
                        // valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                        switch(status)
                        {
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
         * Collapses the refresh item's action view if the menu has one and drops any pending
         * request, so a later menu build will not restart the animation.
         */
        void hideRefreshing()
        {
            // Revert only if the refresh button was found originally
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            progressPending = false;
        }

        /**
         * Expands the refresh action view when the item exists; otherwise it sets progressPending
         * so onCreateOptionsMenu starts it once the menu is built.
         */
        private void showRefreshing()
        {
            // Start the progress animation if the refresh button was found originally
            if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                progressPending = false;
            }
            else
                progressPending = true;
        }

        /**
         * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds
         * for the manager to judge; the answer arrives at PlaylistManagerReceiver.
         */
        private void loadPlaylist(long maxAge)
        {
            // Ask the playlist manager to load the saved playlist
            Intent listenerIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.action.LOAD", null,
                    this, Audio269651_PlaylistManager.class);
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269651_playlist.json");
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(listenerIntent);
        }

        /**
         * Seeds the manager with a playlist carrying this screen's id and current modes, then
         * sends the track resource ids with SAVE_AFTER_EXPANDING set so the manager expands and
         * saves them, and starts the refresh animation while it works.
         */
        private void expandPlaylist()
        {
            // Ask the playlist manager to expand the playlist
            Intent listenerIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio269651_PlaylistManager.class);

            // Create the playlist now
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio269651/playlist_752433_544913_269651";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();

            Audio269651_PlaylistManager.setCurrentPlaylist(expander.build());

            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269651_track_files);
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269651_track_titles);
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269651_track_descriptions);
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269651_track_types);
            
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269651_playlist.json");
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(listenerIntent);

            showRefreshing();
        }

        /**
         * Publishes the current playlist to the manager and asks it to write it to the same JSON
         * file that loadPlaylist reads.
         */
        private void savePlaylist()
        {
            Intent listenerIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269651.PlaylistManager.action.SAVE", null,
                    this, Audio269651_PlaylistManager.class);
            listenerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269651_playlist.json");

            // Set before startService so the manager's current playlist is in place when the
            // request is sent.
            Audio269651_PlaylistManager.setCurrentPlaylist(playlist);

            startService(listenerIntent);
        }

    // Playlist management methods

    private void playTrack(int position)
    {
        // Makes the row current, then starts it through the service. The item is read through the
        // adapter, so position is an adapter row; with no adapter item nothing is sent.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null)
        {
            if (service != null)
            {
                // The service takes this playlist, replacing whatever it held.
                service.setPlaylist(playlist);

                // Always start this from the beginning
                service.startIndex = 0;
                service.setAutoPlay(false);

                // Start the requested track
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // TRACK_INDEX names the row the service should play.
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar take the title from
                // the service.
                trackTitleView = null;

                // If not yet bound, the same play intent is used to bind and the seek bar updates
                // once onServiceConnected runs; if bound, it updates now.
                if (serviceBound == false)
                {
                    // Always bind to this instance so we can go away and reconnect
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones, a telephony device; each failure shows a toast naming the problem. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioItem.type.isLive() == true)
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {
                        boolean supportedForDevice = true;

                        // If this is not a telephony device, notify the user and abort if it's a ringtone
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            supportedForDevice = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                        if (supportedForDevice)
                        {
                            // Start the SetRingtoneService class
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item travels as an intent extra, so it must be parcelable or
                            // serializable.
                            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
        /**
         * SHUFFLE only changes the tint and keeps whatever drawable is set; SEQUENTIAL and any
         * other mode reset the icon and dim it.
         */
        private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
        {
            // Set the shuffle icon
            ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (imageButton != null)
            {
                switch(shuffleMode)
                {
                    case SEQUENTIAL:
                        // NOTE: Both shuffle modes use the same icon, but the color of
                        // the icon indicates the mode in use
                        imageButton.setImageDrawable(
                                                         getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case SHUFFLE:
                        imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        imageButton.setImageDrawable(
                                                         getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                        imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

	/**
	 * Changes the mode on both the shown playlist and the service's, reshuffling where needed,
	 * then updates the indicator, stores the mode under PLAYLIST_MODE and shows toastMessage when
	 * one is given; menu calls pass null, so they change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
            if (playlist != null)
            {
                playlist.shuffleMode = mode;

                // Turning shuffle on reorders the shown playlist; turning it off only changes the
                // mode field here.
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                    playlist.shuffle();
            }

            Playlist servicePlaylist = null;
            if (service != null)
                servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;

                // If we just turned on shuffle mode we need to shuffle the playlist
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // Don't shuffle again if it has the same order as ours
                    boolean isNewPlaylist = (playlist == null) ||
                                            (servicePlaylist.hasSameOrder(playlist) == false);
                    if (isNewPlaylist == true)
                        servicePlaylist.shuffle();
                }
            }

            updateShuffleButton(mode);

            // Written with commit, so getShuffleMode sees the new value on its next call.
            SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
            if (preferences != null)
            {
                SharedPreferences.Editor prefs = preferences.edit();
                if (prefs != null)
                {
                    prefs.putString("PLAYLIST_MODE", mode.name());
                    prefs.commit();
                }
            }

            // Have the user confirm the change. 
            if ((toastMessage != null) && (toastMessage.length() > 0))
                showToast(toastMessage);
	}

	/**
	 * Preferences win: the stored name is parsed with valueOf, defaulting to SEQUENTIAL when the
	 * key is absent, and the playlist and service fallbacks apply only when no preferences object
	 * is returned. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
        {
          Playlist.ShuffleMode result = null;

          SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
          if (preferences != null)
          {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
          }
          if (result == null)
          {
            if (playlist != null)
              result = playlist.shuffleMode;
            else if (service != null)
              result = service.getShuffleMode();
            else
              result = Playlist.ShuffleMode.SEQUENTIAL;
          }

          return result;
        }

        /**
         * ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
         * differ only in tint, dim versus accent.
         */
        private void updateRepeatButton(Playlist.RepeatMode mode)
        {
            // Set the repeat icon
            ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
            if (imageView != null)
            {
                switch(mode)
                {
                    case OFF:
                        imageView.setImageDrawable(
                                                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(dimColor,   PorterDuff.Mode.SRC_IN);
                        break;

                    case ONE_TRACK:
                        imageView.setImageDrawable(
                                                       getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                        imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case ALL_TRACKS:
                        imageView.setImageDrawable(
                                                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                        imageView.setColorFilter(tintColor);

                        imageView.setColorFilter(accentColor,  PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        imageView.setImageDrawable(
                                                       getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

	/**
	 * Pushes the mode to the service and to the shown playlist, updates the indicator and stores
	 * it under REPEAT_MODE; a message, when given, confirms the change in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
            if (service != null)
                service.setRepeatMode(mode);

            if (playlist != null)
                playlist.repeatMode = mode;

            updateRepeatButton(mode);

            // Save the new repeat mode
            SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
            if (preferences != null)
            {
                SharedPreferences.Editor prefs = preferences.edit();
                if (prefs != null)
                {
                    prefs.putString("REPEAT_MODE", mode.name());
                    prefs.commit();
                }
            }

            // Have the user confirm the change 
            if ((toastMessage != null) && (toastMessage.length() > 0))
                showToast(toastMessage);
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default for a missing key; an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences preferences = this.getSharedPreferences(AUDIO_PREFS, 0);
		if (preferences != null)
		{
			String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(mode);
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (service != null)
				result = service.getRepeatMode();
			else
                result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

    // Other playlist management methods

    private void setTotalTime(String totalTime)
    {
        // Looked up on first use and cached.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }
    
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String title)
    {
        // statusText is set before the view lookup so the text is kept for the saved bundle even
        // when no title view exists.
        statusText = title;

        // The cached view is cleared in onStop and playTrack, forcing a fresh lookup.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * screen's playlist; it then copies duration, position and title from the service, starts the
     * one-second progress ticker while playing, installs the seek listener and updates the play
     * and pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((service != null) && (isPlayingCurrentPlaylist() == true))
            {
                // Turn on the seek bar
                seekBar.setEnabled(true);

                // Assign the values from the service
                if (service.hasTrack() == true)
                {
                    // Set the length of the track
                    seekBar.setMax(service.getDuration());

                    // The title is filled only when no title view is cached, which after onStop or
                    // playTrack makes the service's text reappear.
                    if (trackTitleView == null)
                        setTrackTitle(service.getNowPlayingText());

                    int seekPosition = service.getPosition();
                    // -1 from getPosition resets the bar and shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int totalLength = service.getDuration();
                    if (totalLength != -1)
                        setTotalTime(TimeFormatter.format(totalLength));
                    else
                        setTotalTime("0:00");

                    // Track the progress
                    if (service.isPlaying() == true)
                        seekBar.postDelayed(progressTicker, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Allow changing the track position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only progress changes are used; touch start and stop need no handling.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from the ticker and receiver
                        // report fromUser false and are ignored.
                        if (fromUser == true)
                        {
                            if (service != null)
                            {
                                // While the service plays another playlist, a drag only updates
                                // the time label and no seek is sent.
                                if (isPlayingCurrentPlaylist() == true)
                                    service.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // service is non-null here, as the enclosing check requires it.
                updatePlayPauseButtons(service.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while the current playlist is playing
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the bar and current time from the service once a second; it reposts itself only
     * while the service reports playing, so pausing or stopping ends the chain.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = service.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Continue the progress ticker
                    if (service.isPlaying() == true)
                        seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Each tick flips currentTimeView between visible and invisible, with blinkVisible recording
     * which state comes next. It runs while paused and is stopped when playback prepares, plays or
     * stops, and when the activity is destroyed.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible == true)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Picks the accent colour from the argument or, for -1, from the toolbar theme's primary text
	 * colour; derives the dim colour from the theme's secondary text colour; then tints the
	 * transport buttons and time labels with the accent and the shuffle and repeat indicators with
	 * the dim colour.
	 */
	private void applyThemeColors(int toolbarColor)
	{
        // Without a given color, use the one from the toolbar theme
        if (toolbarColor == 0xFFFFFFFF)
        {
            // -1 and 0xFFFFFFFF are the same int, so an opaque white passed in also takes this
            // path; without a toolbar_theme attribute the accent keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            accentColor = toolbarColor;

        // Set the dim color from the accent color
        dimColor = accentColor;

        // dim starts equal to the accent, so without a toolbar theme both tints match.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Set the track title color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        // Set the clock text color
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        // Set the clock text color
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }
}
