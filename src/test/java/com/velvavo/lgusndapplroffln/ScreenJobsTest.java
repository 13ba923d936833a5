/*
 * Runs the same tests once for each screen named in the launcher's activity_000_classes array.
 * Each run opens MainActivity, clicks that screen's entry and builds the started activity from the
 * intent the launcher sent. A ServiceHost made before any activity gives the tests the audio
 * service (host.audio), the cache (host.cache) and the app. After each click, menu pick or
 * broadcast the tests call host.deliver(), and they use host.await with a condition for work that
 * finishes later. Each screen's resources, playlist manager class and broadcast actions are found
 * by prefixing its name.
 */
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import org.w3c.dom.NodeList;

// Each screen the launcher lists (R.array.activity_000_classes), opened from the launcher, one test a job
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Package prefix for names built from the screen, as in P + name + "_PlaylistManager" or the
     * PLAYLIST_LOADED action.
     */
    private static final String P = "com.velvavo.lgusndapplroffln.";

    // The screen's context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * contextMenu sets one of these as the item's group; the item id carries the track's position.
     */
    private static final int SHARE_GROUP = 4;
    private static final int PLAY_ITEM_GROUP = 6;
    private static final int START_PLAYBACK_ITEM_GROUP = 11;

    // The entries of activity_000_classes, read from the app's resources before Robolectric starts
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        // arrays.xml is read from the source tree, relative to the working directory, because the
        // parameters are needed before Robolectric loads any resources. If no array has that name,
        // the list is empty and no test runs.
        final NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
        final List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < arrays.getLength(); i++) {
            final org.w3c.dom.Element array = (org.w3c.dom.Element) arrays.item(i);
            if (array.getAttribute("name").equals("activity_000_classes")) {
                final NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    // Items are trimmed so that whitespace around the text in the XML doesn't
                    // change the screen name.
                    screens.add(new Object[]{items.item(j).getTextContent().trim()});
                }
            }
        }
        return screens;
    }

    // What a screen's own code shows for a missing asset where it isn't the unable_to_find_asset toast:
    // another toast (its string), the info dialog with the track's own title (SHOWS_TRACK_INFO), the
    // info dialog with nothing filled in for the missing track, so still what it held before
    // (SHOWS_INFO_AS_BEFORE), an alert that the track's info could not be read, naming it by its title
    // (SHOWS_READ_ERROR_DIALOG), or neither: the request is only dropped (SHOWS_NOTHING)
    private static final int SHOWS_TRACK_INFO = 0;
    /**
     * The sentinels are zero or negative, so they can't collide with R.string ids, which are
     * positive.
     */
    private static final int SHOWS_NOTHING = -1;
    private static final int SHOWS_INFO_AS_BEFORE = -2;
    private static final int SHOWS_READ_ERROR_DIALOG = -3;
    /**
     * A screen absent from this map is expected to show unable_to_find_asset formatted with the
     * asset path.
     */
    private static final Map<String, Integer> MISSING_ASSET_TOASTS = new HashMap<>();
    static {
        MISSING_ASSET_TOASTS.put("Audio269468", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269469", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269471", R.string.unable_to_get_track_info);
        MISSING_ASSET_TOASTS.put("Audio269472", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269473", R.string.cant_get_track_info);
        MISSING_ASSET_TOASTS.put("Audio269474", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269475", R.string.error_could_not_get_selected_item);
        MISSING_ASSET_TOASTS.put("Audio269477", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269481", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269482", R.string.cannot_find_local_file);
        MISSING_ASSET_TOASTS.put("Audio269484", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269506", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269510", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269511", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269514", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269515", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269517", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269519", R.string.error_track_info_from_url);
        MISSING_ASSET_TOASTS.put("Audio269537", SHOWS_INFO_AS_BEFORE);
        MISSING_ASSET_TOASTS.put("Audio269539", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269540", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269542", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269543", R.string.error_could_not_get_selected_item);
        MISSING_ASSET_TOASTS.put("Audio269546", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269547", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269550", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269551", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269565", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269568", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269569", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269573", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269645", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269646", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269648", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269649", SHOWS_READ_ERROR_DIALOG);
        MISSING_ASSET_TOASTS.put("Audio269650", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269651", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269653", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269654", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269655", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269656", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269657", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269658", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269660", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269662", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269663", SHOWS_NOTHING);
        MISSING_ASSET_TOASTS.put("Audio269664", SHOWS_TRACK_INFO);
        MISSING_ASSET_TOASTS.put("Audio269666", SHOWS_TRACK_INFO);
    }

    // The screens whose own missing-asset toast names the missing asset by its path, not the track by its title
    private static final Set<String> MISSING_ASSET_TOASTS_NAMING_THE_PATH = new HashSet<>(Arrays.asList("Audio269519"));

    /**
     * The screen's entry from the array, used as the prefix for its resources, its manager class
     * and its actions.
     */
    private final String name;
    /**
     * Taken from the launcher's intent; used to rebuild the screen and to read its
     * showingTrackInfo field.
     */
    private Class<? extends AndromoActivity> screenClass;
    private ServiceHost host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    /**
     * The titles from <name>_track_titles, which the playlist and info checks compare against.
     */
    private String[] titles;

    public ScreenJobsTest(final String name) {
        this.name = name;
    }

    // A resource of this screen, by its name: <screen>_track_titles, <screen>_activity_title, ...
    private int resource(final String suffix, final String type) {
        // getIdentifier returns 0 when no such resource exists, so the getString or getStringArray
        // call that follows would throw.
        return screen.getResources().getIdentifier(name + suffix, type, screen.getPackageName());
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Every data source the MediaPlayer shadow opens reports 4000 ms with no preparation
        // delay, so a seek to 2000 lies inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Created before the launcher starts, so it is in place before the screen starts.
        host = new ServiceHost();
        final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The screen's index in the launcher list; the click then starts it exactly as a user's
        // tap would.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        launcher.getListView().performItemClick(null, position, position);
        final Intent started = shadowOf(launcher).getNextStartedActivity();
        // asSubclass throws ClassCastException if the started activity isn't an AndromoActivity.
        screenClass = Class.forName(started.getComponent().getClassName()).asSubclass(AndromoActivity.class);
        // Built from the started intent so the screen gets whatever the launcher put in it; setup
        // runs create, start and resume.
        controller = Robolectric.buildActivity(screenClass, started).setup();
        screen = controller.get();
        // Lets the screen's startup work finish before the tests read its resources and views.
        host.deliver();
        titles = screen.getResources().getStringArray(resource("_track_titles", "array"));
    }

    private void click(final int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        // Each action helper ends with deliver, so the assertions see the results of the action.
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

    // A static method of the screen's playlist manager, <screen>_PlaylistManager
    private java.lang.reflect.Method manager(final String method, final Class<?>... parameterTypes) throws Exception {
        // setAccessible is needed because the manager's methods are looked up by declaration and
        // need not be public.
        final java.lang.reflect.Method found = Class.forName(P + name + "_PlaylistManager").getDeclaredMethod(method, parameterTypes);
        found.setAccessible(true);
        return found;
    }

    // Hands the screen a playlist as its playlist manager does: the current playlist, then PLAYLIST_LOADED
    private void loadPlaylist(final AudioItem... items) throws Exception {
        // Invoked with a null receiver because the method is static; the id name + "/test" keeps
        // the playlist apart from the screen's own.
        manager("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist(name + "/test", Arrays.asList(items)));
        // The action must match the screen's filter exactly, or nothing reloads.
        screen.sendBroadcast(new Intent(P + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.deliver();
    }

    private boolean showingTrackInfo() {
        try {
            // getDeclaredField looks only at screenClass itself, not its superclasses; any
            // reflective failure becomes an AssertionError, which fails the test instead of being
            // caught by await.
            return screenClass.getDeclaredField("showingTrackInfo").getBoolean(screen);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsItsPlaylist() {
        // The screen's title, the row count and the first row's text1 must all come from this
        // screen's own resources.
        assertEquals(screen.getString(resource("_activity_title", "string")), screen.getTitle().toString());
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        final TextView firstRow = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1);
        assertEquals(titles[0], firstRow.getText().toString());
    }

    @Test
    public void playsPausesSeeksStepsAndStopsThroughTheService() throws Exception {
        click(R.id.play);
        // Play starts the service and swaps in the pause button and the first track's title.
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.next);
        // Next and prev move the service's current index from 0 to 1 and back to 0.
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; idling then
        // runs the seek and the time update, where 2000 ms shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, host.audio.getPosition());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // While paused, the current time blinks
        final View time = screen.findViewById(R.id.time_current);
        // Across two half-second steps the time view's visibility must change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(blink, time.getVisibility());

        // Stop comes from the options menu and brings the play button back.
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void itsReceiversHearThisAppOnly() {
        // Every receiver registered on the app must carry RECEIVER_NOT_EXPORTED; the isEmpty check
        // makes sure the loop tests at least one.
        final List<ShadowApplication.Wrapper> receivers = shadowOf(host.app).getRegisteredReceivers();
        assertFalse(receivers.isEmpty());
        for (final ShadowApplication.Wrapper receiver : receivers) {
            assertTrue(receiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
    }

    @Test
    public void theBlinkEndsWithTheScreen() throws Exception {
        click(R.id.play);
        click(R.id.pause);
        final View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(blink, time.getVisibility());

        // Once the screen is gone, nothing toggles its time view any more
        controller.pause().stop().destroy();
        // After destroy, four more half-second steps must leave the visibility where it was.
        final int left = time.getVisibility();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(left, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        // From the default, the repeat indicator goes to ONE_TRACK with its toast; the menu then
        // sets ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        controller.pause().stop().destroy();
        // A new host and a screen started without the launcher's intent must both come back with
        // ALL_TRACKS and SHUFFLE.
        final ServiceHost restarted = new ServiceHost();
        Robolectric.buildActivity(screenClass).setup();
        restarted.deliver();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.audio.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTrackAndAMissingAssetGivesItsToast() throws Exception {
        // Picking the first track's play item opens track info; await waits until the screen's
        // flag is set.
        contextMenu(PLAY_ITEM_GROUP, 0);
        assertTrue(host.await(this::showingTrackInfo));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(titles[0]));

        // Removed, as Robolectric (unlike Android) prepares a managed dialog only when it creates it: the
        // info dialog, and the progress dialog (3) where the screen only dismissed it
        screen.removeDialog(shadowOf(screen).getLastShownDialogId());
        screen.removeDialog(3);
        // A single asset track whose path doesn't exist replaces the playlist.
        loadPlaylist(new AudioItem("Gone", "", name + "/missing.wav", AudioItem.TrackType.ASSET));
        // The count taken before the pick lets the branches with no toast check that none was
        // added.
        final int toasts = ShadowToast.shownToastCount();
        contextMenu(PLAY_ITEM_GROUP, 0);
        final Integer shown = MISSING_ASSET_TOASTS.get(name);
        // null means the screen is missing from the map, so the shared unable_to_find_asset toast
        // is expected.
        if (shown == null) {
            assertEquals(screen.getString(R.string.unable_to_find_asset, name + "/missing.wav"), ShadowToast.getTextOfLatestToast());
        } else if (shown == SHOWS_TRACK_INFO) {
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().startsWith("Gone"));
        } else if (shown == SHOWS_NOTHING) {
            // No toast, and the progress dialog (3) is gone
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(null, shadowOf(screen).getDialogById(3));
        } else if (shown == SHOWS_READ_ERROR_DIALOG) {
            // No toast; the progress dialog (3) gives way to an alert that names the track
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(null, shadowOf(screen).getDialogById(3));
            final Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(screen.getString(R.string.error_audio_could_not_read_track_info, "Gone"),
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        } else if (shown == SHOWS_INFO_AS_BEFORE) {
            // No toast; the progress dialog (3) gives way to the info dialog, which still shows the track before
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(null, shadowOf(screen).getDialogById(3));
            final Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(titles[0]));
        } else {
            // A string with a placeholder names the track (by its title, or by its asset path where the screen's toast does)
            final String missing = MISSING_ASSET_TOASTS_NAMING_THE_PATH.contains(name) ? name + "/missing.wav" : "Gone";
            assertEquals(screen.getString(shown, missing), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aLiveStreamThatAnsweredIsAskedAgain() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        // Bound to loopback with port 0, so the system picks a free port, which is read back for
        // the URI.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Each request bumps the counter and answers 200 with the same fixed HTML body.
            fetches.incrementAndGet();
            final byte[] body = "<html><body>5,1,9,100,4,128,Artist - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The counter rises only when /7.html is requested, so each passing ask means the
            // screen fetched that page from the stream's host and port.
            loadPlaylist(new AudioItem("Live", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
                    AudioItem.TrackType.STREAM));
            // A second ask must fetch again, bringing the counter to 2, rather than reuse the
            // first answer.
            for (int ask = 1; ask <= 2; ask++) {
                final int asked = ask;
                contextMenu(PLAY_ITEM_GROUP, 0);
                assertTrue(host.await(() -> fetches.get() == asked && showingTrackInfo()));
                ShadowDialog.getLatestDialog().dismiss();
                // Dismissed and removed so that the next ask creates the info dialog anew.
                screen.removeDialog(shadowOf(screen).getLastShownDialogId());
                host.deliver();
            }
        } finally {
            // Stopped in finally, with no delay, so a failed assertion doesn't leave the port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        // Sharing the second track must send ACTION_SEND with listening_to formatted with its
        // title.
        contextMenu(SHARE_GROUP, 1);
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // What the user has allowed on the system's "Modify system settings" page
    private void writeSettings(final int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        // Registers the MediaStore provider from SetRingtoneServiceTest and mounts storage;
        // write-settings starts denied so the screen must ask.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(RINGTONE_GROUP, 0);

        // The screen explains, and Yes opens the system's write-settings page
        final AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes is clicked, and idling lets the click handler start the settings page.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted there, the screen asks for storage; granted too, the track is set
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before the result arrives, so the screen sees the grant when it
        // checks.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // The storage request uses code 1, and the grant is replayed to the screen with that same
        // code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();

        final List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast must be RINGTONE_SET, and the system's default ringtone must now be
        // set.
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void cacheMenuDownloadsARemoteTrackAndPlaysItCached() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // Answers 200 with 1000 zero bytes and a matching Content-Length.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        try {
            final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            // A FILE track at an http URI; picking start playback must download it into the cache
            // and play it without streaming.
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
        // Refresh must replace the service's playlist with a new object, the manager's current
        // one, sized like the titles.
        assertTrue(host.await(() -> host.audio.getPlaylist() != before));
        assertSame(manager("getCurrentPlaylist").invoke(null), host.audio.getPlaylist());
        assertEquals(titles.length, host.audio.getPlaylist().size());

        menu(R.id.goto_current_track);
        // With nothing playing, go-to-current answers with the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A refresh while a track plays keeps the service on that track
        click(R.id.play);
        // Play and next leave index 1 current, and the refreshed playlist must keep index 1.
        click(R.id.next);
        final Playlist playing = host.audio.getPlaylist();
        menu(R.id.refresh);
        assertTrue(host.await(() -> host.audio.getPlaylist() != playing));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }
}
