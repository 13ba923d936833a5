package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A playlist manager driven by intents as its screen drives it: load, expand (from a feed served
// here on 127.0.0.1), errors, cancel.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The action, broadcast and extra names are all built from this prefix; the broadcast asserts
	 * below only pass when they equal the names the manager uses.
	 */
	private static final String P = "com.velvavo.lgusndapplroffln.";
	private static final String ACTION = P + "Audio269470.PlaylistManager.action.";
	private static final String BROADCAST = P + "Audio269470.PlaylistManager.broadcast.";
	private static final String EXTRA = P + "PlaylistManager.extra.";

	/** The manager with the screen's resource arrays replaced by arrays the test sets. */
	public static class TestManager extends Audio269470_PlaylistManager {
		/**
		 * Static because a new Resources wrapper is made on every getResources call; expandIntent
		 * fills both arrays before the manager reads them.
		 */
		static String[] files, types;

		// The test hands the manager its intents itself, as ServiceHost does: none goes to its worker thread
		@Override
		public void onStart(final Intent intent, final int startId) {
		}

		@Override
		public Resources getResources() {
			// Ids 1 and 4 are the numbers expandIntent passes for files and track types. Any other
			// id, such as titles or descriptions, gets one generated text per file, e.g. two files
			// give {"text 0", "text 1"}, so every array has the files' length.
			final Resources base = super.getResources();
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(final int id) {
					if (id == 1) return files;
					if (id == 4) return types;
					final String[] texts = new String[files.length];
					for (int i = 0; i < texts.length; i++) texts[i] = "text " + i;
					return texts;
				}
			};
		}
	}

	private Application app;
	private HttpServer server;
	private TestManager manager;
	/**
	 * requested opens once the slow handler has the request; release lets that handler reply. Each
	 * test gets fresh latches because JUnit makes a new instance per test.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildService(TestManager.class).create().get();
		// Port 0 lets the system pick a free port; url() reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// The second item has a CDATA title with a bare & and no description, which exercises the
		// CDATA branch of the feed parser.
		server.createContext("/feed.xml", exchange -> reply(exchange, "<rss><channel><title>Cast</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title><![CDATA[Two & more]]></title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
				+ "</channel></rss>"));
		server.createContext("/bad.xml", exchange -> reply(exchange, "this is no feed"));
		// Waits at most 10 seconds, so a handler whose release never comes still ends.
		server.createContext("/slow.xml", exchange -> {
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// ends the reply
			}
			reply(exchange, "<rss></rss>");
		});
		// A thread pool runs each exchange on its own thread, so a blocked slow handler does not
		// hold up the server's dispatcher.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void tearDown() {
		// Released before stopping, so the slow handler is not left waiting on the latch.
		release.countDown();
		server.stop(0);
		Audio269470_PlaylistManager.setCurrentPlaylist(null);
	}

	private static void reply(final com.sun.net.httpserver.HttpExchange exchange, final String body) throws java.io.IOException {
		final byte[] bytes = body.getBytes("UTF-8");
		// The length is the byte count of the UTF-8 body, not its character count.
		exchange.sendResponseHeaders(200, bytes.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent intent(final String action) {
		final Intent intent = new Intent(ACTION + action, null, app, TestManager.class);
		// Every intent names the same file, so a LOAD reads what an earlier expand with
		// SAVE_AFTER_EXPANDING wrote.
		intent.putExtra(EXTRA + "FILENAME", "Audio269470_playlist.json");
		return intent;
	}

	private Intent expandIntent(final String... filesAndTypes) {
		// Arguments come in pairs: file, then type. E.g. ("a.wav", "asset", feedUrl, "podcast")
		// gives files {a.wav, feedUrl} and types {asset, podcast}.
		TestManager.files = new String[filesAndTypes.length / 2];
		TestManager.types = new String[filesAndTypes.length / 2];
		for (int i = 0; i < TestManager.files.length; i++) {
			TestManager.files[i] = filesAndTypes[2 * i];
			TestManager.types[i] = filesAndTypes[2 * i + 1];
		}
		// Seeds the current playlist with an empty one carrying the id that the expanded playlist
		// is later checked for.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "Audio269470/playlist";
		Audio269470_PlaylistManager.setCurrentPlaylist(builder.build());
		final Intent intent = intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", 1);
		intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
		return intent;
	}

	private Intent lastBroadcast() {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast, or null when none was sent.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void expandsAFeedSavesItAndLoadsItBack() {
		final Intent expand = expandIntent("Audio269470/tone_a.wav", "asset", url("/feed.xml"), "podcast");
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);

		final Playlist expanded = Audio269470_PlaylistManager.getCurrentPlaylist();
		// One asset track plus the feed's two enclosures give 3 items. The feed items follow the
		// asset at indexes 1 and 2.
		assertEquals(3, expanded.size());
		assertEquals("Audio269470/playlist", expanded.id);
		assertEquals("One", expanded.getItem(1).title);
		assertEquals("First", expanded.getItem(1).description);
		assertEquals("http://127.0.0.1/1.mp3", expanded.getUri(1));
		// The CDATA text is taken as it stands, so the & is kept.
		assertEquals("Two & more", expanded.getItem(2).title);
		assertEquals(AudioItem.TrackType.FILE, expanded.getItem(2).type);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Expanding with save sends two broadcasts in order: expanded, then saved.
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
		assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio269470_PlaylistManager.readStatus(manager));

		// Cleared so the LOAD below must rebuild the playlist from the saved file.
		Audio269470_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("LOAD"));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.FRESH, Audio269470_PlaylistManager.readStatus(manager));
		final Playlist loaded = Audio269470_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(expanded));
		// The type is saved by name and read back with valueOf, so "asset" survives the round trip
		// as ASSET.
		assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).type);
	}

	@Test
	public void missingFileIsNotLoaded() {
		manager.onHandleIntent(intent("LOAD"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio269470_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void oldFileIsStale() throws Exception {
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "Audio269470/playlist";
		new Playlist.PlaylistFile(builder.build()).save(app, "Audio269470_playlist.json");
		// The save's timestamp is taken when it writes. Sleeping 5 ms makes the file older than
		// the 1 ms MAX_AGE_MILLISECS below, so the load reports STALE.
		Thread.sleep(5);
		final Intent load = intent("LOAD");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		manager.onHandleIntent(load);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	// These two managers ask whether the load is done (isLoaded, isDone) rather than whether it failed.
	@Test
	public void managersThatAskIfTheLoadIsDoneLoadAFreshFile() throws Exception {
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "saved";
		final Playlist saved = builder.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
				new String[] {"asset"}).build();
		// A one-track playlist under its own filename, loaded below by two other manager classes
		// through their own LOAD actions.
		new Playlist.PlaylistFile(saved).save(app, "saved.json");

		final Audio269548_PlaylistManager m548 = Robolectric.buildService(Audio269548_PlaylistManager.class).create().get();
		m548.onHandleIntent(new Intent(P + "Audio269548.PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals(PlaylistStatus.FRESH, Audio269548_PlaylistManager.readStatus(m548));
		assertTrue(Audio269548_PlaylistManager.getCurrentPlaylist().isSameAs(saved));

		final Audio269646_PlaylistManager m646 = Robolectric.buildService(Audio269646_PlaylistManager.class).create().get();
		m646.onHandleIntent(new Intent(Audio269646_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals(PlaylistStatus.FRESH, Audio269646_PlaylistManager.readStatus(m646));
		assertTrue(Audio269646_PlaylistManager.getCurrentPlaylist().isSameAs(saved));
	}

	@Test
	public void badFeedIsAnExpansionError() {
		// The text has neither <rss nor <channel, so the feed parser throws and the expansion
		// fails.
		manager.onHandleIntent(expandIntent(url("/bad.xml"), "podcast"));
		assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio269470_PlaylistManager.readStatus(manager));
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		final Intent expand = expandIntent(url("/slow.xml"), "podcast");
		// The expansion runs on its own thread because its fetch blocks on the slow handler.
		// Waiting on requested makes the cancel arrive while that fetch is in progress.
		final Thread worker = new Thread(() -> manager.onHandleIntent(expand));
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// CANCEL goes through onStartCommand on this thread while the worker is still blocked. The
		// join below allows 5 s, well under the 10 s the handler would wait.
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		worker.join(5000);
		assertTrue("expansion still running after cancel", !worker.isAlive());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio269470_PlaylistManager.readStatus(manager));
		assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
		// The seeded playlist remains after the cancelled expansion.
		assertNotNull(Audio269470_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandQueuedBehindACancelIsReportedOnceAsCancelledAndASaveStillRuns() {
		// CANCEL arrives before any expand. The expand after it must be reported exactly once, as
		// cancelled, and a later SAVE must still run.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		// The service is not stopped at once, which would drop what is queued: it stops when its queue is done
		assertFalse(shadowOf(manager).isStoppedBySelf());
		manager.onHandleIntent(expandIntent(url("/feed.xml"), "podcast"));
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(sent -> (BROADCAST + "ERROR").equals(sent.getAction())).count());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio269470_PlaylistManager.readStatus(manager));
		manager.onHandleIntent(intent("SAVE"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
	}
}
