package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

// The screen Audio269470 opened from the launcher, one test a job
@RunWith(RobolectricTestRunner.class)
public class Audio269470Test {

    private static final String P = "com.velvavo.lgusndapplroffln.";

    // The screen's context menu groups
    private static final int RINGTONE_GROUP = 1;
    private static final int SHARE_GROUP = 4;
    private static final int PLAY_ITEM_GROUP = 6;
    private static final int START_PLAYBACK_ITEM_GROUP = 11;

    private ServiceHost host;
    private ActivityController<Audio269470> controller;
    private Audio269470 screen;
    private String[] titles;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        host = new ServiceHost();
        final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        launcher.getListView().performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio269470.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        host.deliver();
        titles = screen.getResources().getStringArray(R.array.Audio269470_track_titles);
    }

    private void click(final int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        host.deliver();
    }

    private void menu(final int itemId) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        host.deliver();
    }

    // A pick from a track's context menu: the item id is the track's position, the group the action
    private void contextMenu(final int group, final int position) throws Exception {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.deliver();
    }

    // Hands the screen a playlist as its playlist manager does: the current playlist, then PLAYLIST_LOADED
    private void loadPlaylist(final AudioItem... items) throws Exception {
        Audio269470_PlaylistManager.setCurrentPlaylist(new Playlist("Audio269470/test", Arrays.asList(items)));
        screen.sendBroadcast(new Intent(P + "Audio269470.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.deliver();
    }

    @Test
    public void showsItsPlaylist() {
        assertEquals(screen.getString(R.string.Audio269470_activity_title), screen.getTitle().toString());
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        final TextView firstRow = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1);
        assertEquals(titles[0], firstRow.getText().toString());
    }

    @Test
    public void playsPausesSeeksStepsAndStopsThroughTheService() throws Exception {
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, host.audio.getPosition());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // While paused, the current time blinks
        final View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(blink, time.getVisibility());

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        controller.pause().stop().destroy();
        final ServiceHost restarted = new ServiceHost();
        Robolectric.buildActivity(Audio269470.class).setup();
        restarted.deliver();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.audio.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTrackAndAMissingAssetGivesItsToast() throws Exception {
        contextMenu(PLAY_ITEM_GROUP, 0);
        assertTrue(host.await(() -> screen.showingTrackInfo));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(titles[0]));

        loadPlaylist(new AudioItem("Gone", "", "Audio269470/missing.wav", AudioItem.TrackType.ASSET));
        contextMenu(PLAY_ITEM_GROUP, 0);
        assertEquals(screen.getString(R.string.unable_to_find_asset, "Audio269470/missing.wav"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        contextMenu(SHARE_GROUP, 1);
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // What the user has allowed on the system's "Modify system settings" page
    private void writeSettings(final int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(RINGTONE_GROUP, 0);

        // The screen explains, and Yes opens the system's write-settings page
        final AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted there, the screen asks for storage; granted too, the track is set
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();

        final List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void cacheMenuDownloadsARemoteTrackAndPlaysItCached() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        try {
            final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            loadPlaylist(new AudioItem("Remote", "", uri, AudioItem.TrackType.FILE));
            contextMenu(START_PLAYBACK_ITEM_GROUP, 0);
            assertTrue(host.await(() -> host.audio.isPlaying()));
            assertTrue(host.cache.getItem(uri).downloaded);
            assertFalse(host.audio.isStreaming());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshReloadsThePlaylistAndGoToCurrentTrackAnswers() throws Exception {
        final Playlist before = host.audio.getPlaylist();
        menu(R.id.refresh);
        assertTrue(host.await(() -> host.audio.getPlaylist() != before));
        assertSame(Audio269470_PlaylistManager.getCurrentPlaylist(), host.audio.getPlaylist());
        assertEquals(titles.length, host.audio.getPlaylist().size());

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
