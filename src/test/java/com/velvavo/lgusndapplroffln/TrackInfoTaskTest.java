/*
 * Tests the track info tasks. MetadataFetchTask is run against a local HttpServer that serves one
 * status page, and AssetInfoTask against a small WAV file whose tags are registered with
 * Robolectric's metadata retriever. Each task is run and then finished by waiting on its
 * background result and idling the main looper, so the listener's callback runs before the
 * asserts. Two latches shared with the server handler let the cancel test hold a request open at a
 * known point. The server is stopped after each test, and the WAV file lives in a temporary
 * folder.
 */
package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

// The track info tasks: a live stream's status from its server, an asset's tags, cancelling
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Holds the WAV file written by openWav and deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One server per test; stopServer skips it when null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Serves one page at /7.html on 127.0.0.1; returns the stream URL of that server
    private String serve(final String page, final CountDownLatch arrived, final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            arrived.countDown();
            try {
                // A release latch of count 0 lets the response go at once; the cancel test passes
                // count 1 to hold it open for up to 10 seconds.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then sends the page anyway.
                Thread.currentThread().interrupt();
            }
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned URL has the stream form, with ";stream.mp3" after the root path, not the
        // status page's path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    // Waits for the task's background work, then runs what it posted to the main thread
    private static void finish(final AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 10 seconds for the background work. The result callback is posted to the
        // main looper, so idling it is what calls the listener.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What a MetadataFetchTask posted
    private static final class StreamListener implements MetadataFetchTask.ResultListener {
        /**
         * Each field stays null unless its matching callback ran.
         */
        final AtomicReference<AudioResult> result = new AtomicReference<>();
        final AtomicReference<String> html = new AtomicReference<>();
        int code;
        /**
         * Set by either callback; the cancel test checks it stayed false.
         */
        boolean called;

        @Override
        public void onResult(final AudioResult metadata) {
            called = true;
            result.set(metadata);
        }

        @Override
        public void onError(final String page, final int errorCode) {
            called = true;
            html.set(page);
            code = errorCode;
        }
    }

    @Test
    public void streamTaskReadsTheStatusPageOfTheStreamServer() throws Exception {
        // Per the asserts, the six leading numbers map in order to current listeners, status,
        // peak, max, unique listeners and bitrate; everything after the sixth comma, comma
        // included, is the song title.
        final String url = serve("<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>",
                new CountDownLatch(1), new CountDownLatch(0));
        final StreamListener listener = new StreamListener();
        finish(new MetadataFetchTask(listener).execute(url));

        final AudioResult result = listener.result.get();
        assertEquals("Artist - Song, Live", result.getSongTitle());
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // A successful read goes to onResult only, so no page is passed.
        assertNull(listener.html.get());
    }

    @Test
    public void streamTaskGivesTheBadHtmlCodeAndThePageWhenThePageIsNoStatus() throws Exception {
        final String page = "<html><body><h1>Welcome</h1></body></html>";
        final StreamListener listener = new StreamListener();
        finish(new MetadataFetchTask(listener).execute(serve(page, new CountDownLatch(1), new CountDownLatch(0))));

        // A page without the status line gives ERROR_BAD_HTML along with the page text as
        // received.
        assertEquals(MetadataFetchTask.ERROR_BAD_HTML, listener.code);
        assertEquals(page, listener.html.get());
        assertNull(listener.result.get());
    }

    @Test
    public void streamTaskGivesNoAnswerWhenNothingListens() throws Exception {
        final String url = serve("", new CountDownLatch(1), new CountDownLatch(0));
        // Stopping the server closes its port, so the request gets no answer. Clearing the field
        // keeps stopServer from stopping it again.
        server.stop(0);
        server = null;
        final StreamListener listener = new StreamListener();
        finish(new MetadataFetchTask(listener).execute(url));

        // With no server, the error comes with no page and no result.
        assertEquals(MetadataFetchTask.ERROR_NO_ANSWER, listener.code);
        assertNull(listener.html.get());
        assertNull(listener.result.get());
    }

    @Test
    public void cancelStopsTheTaskBeforeItsListenerRuns() throws Exception {
        // Arrived tells the test the request has reached the server; release holds the reply back,
        // so the cancel lands while the task is waiting on it.
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final String url = serve("<html><body>5,1,9,100,4,128,Song</body></html>", arrived, release);
        final StreamListener listener = new StreamListener();
        // A separate executor lets the test wait for the background thread to finish by shutting
        // the executor down.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final TrackInfoTask<String> task = new MetadataFetchTask(listener);
        task.executeOnExecutor(executor, url);

        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // Passing true interrupts the background thread; a cancelled AsyncTask calls onCancelled
        // in place of onPostExecute.
        task.cancel(true);
        // Lets the handler finish so the server thread doesn't wait out its 10 seconds.
        release.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // Runs anything the task posted, so a listener call would show up in the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listener.called);
    }

    // A tiny WAV file opened the way a screen opens an asset: as an AssetFileDescriptor
    private AssetFileDescriptor openWav() throws Exception {
        // The temporary folder is fresh for each test, so the fixed name can't clash.
        final File file = folder.newFile("tone.wav");
        final byte[] header = {'R', 'I', 'F', 'F', 44, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0,
                'd', 'a', 't', 'a', 8, 0, 0, 0, (byte) 0x80, (byte) 0x90, (byte) 0xa0, (byte) 0x90,
                (byte) 0x80, 0x70, 0x60, 0x70};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
        }
        // The descriptor spans the whole file from offset 0, and the same offset and length key
        // the retriever's metadata.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    // Runs an AssetInfoTask on the file and returns what its listener got
    private static AudioResult readAsset(final AssetFileDescriptor fd) throws Exception {
        // Holders, because the lambda can only capture effectively final locals.
        final AtomicReference<AudioResult> result = new AtomicReference<>();
        final AtomicBoolean called = new AtomicBoolean();
        finish(new AssetInfoTask(info -> {
            called.set(true);
            result.set(info);
        }).execute(fd));
        // The listener must run even when it gets null, so a missing callback fails here rather
        // than passing as a null result.
        assertTrue(called.get());
        return result.get();
    }

    @Test
    public void assetTaskReadsTheTagsOfAnAsset() throws Exception {
        final AssetFileDescriptor fd = openWav();
        // Robolectric's retriever gives the tags registered for the file's data source
        final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

        final AudioResult info = readAsset(fd);
        assertEquals("Tone", info.getSongTitle());
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        // No year tag is registered, and the task gives an empty string rather than null.
        assertEquals("", info.year);
    }

    @Test
    public void assetTaskGivesNullForAFileItCannotRead() throws Exception {
        final AssetFileDescriptor fd = openWav();
        // The retriever throws for this source, and the task must then give its listener null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("not an audio file"));

        assertNull(readAsset(fd));
    }
}
