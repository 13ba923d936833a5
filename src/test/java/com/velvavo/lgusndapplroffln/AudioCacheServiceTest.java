/*
 * Serves two paths from an HttpServer on a free loopback port: one returns a fixed body and one
 * returns 404. Each test drives an AudioCacheService bound through its ServiceBinder. Downloads
 * run on a background thread and post their broadcasts to the main looper, so awaitBroadcast
 * alternates between idling that looper and sleeping. The success test then rebinds a second
 * instance to check that the index file kept the item and its progress, and deletes it.
 */
package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// AudioCacheService: downloading a track served on 127.0.0.1 into the cache, its index file, a failed download
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The exact bytes served, later compared with the cached file.
     */
    private static final byte[] TRACK = "ID3 a small track".getBytes();

    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // The declared length matches the body, so the client reads exactly TRACK.length
            // bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since it is not known in advance.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = bind();
    }

    @After
    public void tearDown() {
        // Stop with no delay so the next test can open a new server.
        server.stop(0);
    }

    private static AudioCacheService bind() {
        final AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder whose weak reference yields the service. The local strong
        // reference keeps it alive for the test.
        final AudioCacheService bound = (AudioCacheService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        // Both calls to bind select the same index file, so the second instance reads what the
        // first wrote.
        bound.selectCache("Audio269470_cache.dat");
        return bound;
    }

    // Waits for the download thread, then runs what it posted to the main thread
    private Intent awaitBroadcast(final String action) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        // Gives up after 1000 rounds of at least 10 ms each, about 10 s or more.
        for (int i = 0; i < 1000; i++) {
            // Runs the tasks the download thread posted, which send the broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // The list holds every broadcast sent so far, so one sent during an earlier round
            // still matches.
            for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void downloadsATrackAndKeepsItInTheIndex() throws Exception {
        final String uri = base + "/track.mp3";
        service.download(uri, false, true);
        final Intent done = awaitBroadcast("com.velvavo.lgusndapplroffln.AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI"));

        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(uri).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getPath(uri)).toPath()));

        // Asked to play, it hands the track to AudioService
        final Intent play = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(uri, play.getStringExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI"));

        // Another instance reads the screen's index file
        service.setProgress(uri, 1500);
        final AudioCacheService reloaded = bind();
        assertTrue(reloaded.hasItem(uri));
        assertTrue(reloaded.getItem(uri).downloaded);
        assertEquals(1500, reloaded.getItem(uri).progress);

        // Deleting must remove both the index entry and the file on disk.
        reloaded.deleteCachedFile(uri);
        assertFalse(reloaded.hasItem(uri));
        assertFalse(new File(reloaded.getPath(uri)).exists());
    }

    @Test
    public void aFailedDownloadReportsItsError() throws Exception {
        final String uri = base + "/missing.mp3";
        service.download(uri, false, false);
        final Intent error = awaitBroadcast("com.velvavo.lgusndapplroffln.AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI"));
        assertTrue(error.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE").contains("404"));

        // The failed item stays in the index as not downloaded and stopped, and no partial file is
        // left behind.
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(uri).state);
        assertFalse(new File(service.getPath(uri)).exists());
    }
}
