/*
 * Builds small playlists of asset tracks through one helper and drives them with advance, previous
 * and setCurrentIndex, checking both the track each call returns and where the current index ends
 * up. A null from advance marks the end of the order, and the tests check that it leaves the index
 * on the last track. The later tests save a shuffled playlist with PlaylistFile in the Robolectric
 * application context and load it back three times, then write an AudioItem into a Parcel and read
 * it back.
 */
package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The playlist rules the screens and the service rest on: next and previous under the shuffle and
// repeat modes, the same-playlist check, and AudioItem through a Parcel
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Each uri becomes one ASSET track titled "t " + uri with description "d", so isSameAs
	 * comparisons turn on the id and the uris alone.
	 */
	private static Playlist playlist(final String id, final String... uris) {
		final List<AudioItem> items = new ArrayList<AudioItem>();
		for (String uri : uris) {
			items.add(new AudioItem("t " + uri, "d", uri, AudioItem.TrackType.ASSET));
		}
		return new Playlist(id, items);
	}

	@Test
	public void sequentialNextAndPreviousFollowRepeatMode() {
		final Playlist p = playlist("p", "a", "b", "c");
		// On a new playlist, the first COMPLETED advance returns the first track, "a".
		assertEquals("a", p.advance(Playlist.AdvanceReason.COMPLETED).uri);
		p.setCurrentIndex(2);
		// Repeat off: the list ends after its last track, but the user can still go round.
		assertNull(p.advance(Playlist.AdvanceReason.COMPLETED));
		// The refused advance leaves the index on "c", so MANUAL wraps from index 2 to "a" and
		// previous wraps from 0 back to "c".
		assertEquals(2, p.getCurrentIndex());
		assertEquals("a", p.advance(Playlist.AdvanceReason.MANUAL).uri);
		assertEquals("c", p.previous().uri);

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The current track is "c" again here, so ALL_TRACKS turns the end of the list into a wrap
		// to "a".
		assertEquals("a", p.advance(Playlist.AdvanceReason.COMPLETED).uri);

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current "a" on completion, but a manual step still moves on to
		// "b".
		assertEquals("a", p.advance(Playlist.AdvanceReason.COMPLETED).uri);
		assertEquals("b", p.advance(Playlist.AdvanceReason.MANUAL).uri);
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
		final Playlist p = playlist("p", "a", "b", "c", "d", "e");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(3);
		// The order is drawn with index 3 first, so the next four advances must each return an
		// index not yet in the set.
		p.shuffle();
		final Set<Integer> seen = new HashSet<Integer>();
		seen.add(p.getCurrentIndex());
		for (int i = 0; i < 4; i++) {
			assertTrue(seen.add(p.indexOf(p.advance(Playlist.AdvanceReason.COMPLETED))));
		}
		assertNull(p.advance(Playlist.AdvanceReason.COMPLETED));
		final int last = p.getCurrentIndex();
		// Stepping back and then forward again must land on the same last track of the shuffled
		// order.
		p.previous();
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, p.getCurrentIndex());
		p.setCurrentIndex(last);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the end of the order wraps to its start, which is index 3, the track
		// current when shuffle was called.
		assertEquals(3, p.indexOf(p.advance(Playlist.AdvanceReason.COMPLETED)));
	}

	@Test
	public void aShuffledPlaylistLoadsBackWithItsCurrentTrackFirst() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final Playlist p = playlist("p", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(9);
		new Playlist.PlaylistFile(p).save(app, "p.json");
		// Each load draws a new order: all of them still play every other track once after the current one
		for (int load = 0; load < 3; load++) {
			final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
			file.load(app, "p.json");
			final Playlist loaded = file.readPlaylist(app);
			// The loaded playlist keeps index 9 current, and nine advances are still needed before
			// the null.
			assertEquals(9, loaded.getCurrentIndex());
			for (int i = 0; i < 9; i++) {
				assertNotNull(loaded.advance(Playlist.AdvanceReason.COMPLETED));
			}
			assertNull(loaded.advance(Playlist.AdvanceReason.COMPLETED));
		}
	}

	@Test
	public void samePlaylistNeedsSameIdAndTracks() {
		final Playlist p = playlist("p", "a", "b");
		// Equal only with the same id and the same uris in the same order and count; null is never
		// the same.
		assertTrue(p.isSameAs(playlist("p", "a", "b")));
		assertFalse(p.isSameAs(playlist("q", "a", "b")));
		assertFalse(p.isSameAs(playlist("p", "b", "a")));
		assertFalse(p.isSameAs(playlist("p", "a")));
		assertFalse(p.isSameAs(null));
		// Two nulls count as the same item, while a real track differs from AudioItem.empty().
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(p.getItem(0), AudioItem.empty()));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		final AudioItem item = new AudioItem("Title", "Desc", "http://127.0.0.1/live", AudioItem.TrackType.STREAM);
		item.album = "Album";
		item.year = "1999";
		final Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinding to position 0 is needed before reading, because the write leaves the position
		// at the end of the data.
		parcel.setDataPosition(0);
		final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(copy.matches(item));
		assertEquals("Title", copy.title);
		assertEquals("Album", copy.album);
		// Fields never set, such as artist, come back null, and the STREAM type reports itself as
		// live.
		assertNull(copy.artist);
		assertEquals("1999", copy.year);
		assertTrue(copy.type.isLive());
	}
}
