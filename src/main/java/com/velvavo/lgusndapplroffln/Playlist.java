package com.velvavo.lgusndapplroffln;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, in list order, with the play order (sequential or shuffled), the
 * current track and the repeat mode. Built by PlaylistExpander from the screen's resource arrays
 * or from a remote feed, and saved to and loaded from a JSON file by PlaylistFile.
 */
public class Playlist extends PlaylistDetails {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked for it, or the current track finished. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/** Where a playlist came from: built from the screen's resources. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	private static final Random RANDOM = new Random();

	/** The player's state while this playlist is the service's; kept by AudioService. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order: list indexes in the order they are played when shuffled. */
	private int[] order;
	private int currentIndex = -1;

	public Playlist(final String id, final List<AudioItem> items) {
		this.id = id;
		this.items = new ArrayList<AudioItem>(items != null ? items : Collections.<AudioItem>emptyList());
		this.order = identityOrder(this.items.size());
	}

	/**
	 * Called by the screens before they compare their playlist with the service's. Nothing is
	 * cached between calls, so there is nothing to prepare.
	 */
	public static void prepare() {
	}

	/**
	 * True when any track of the arrays is a feed or remote playlist, which the screen's playlist
	 * manager expands into its items.
	 */
	public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesResId);
		final String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			final String file = (i < files.length ? files[i] : null);
			if (AudioItem.TrackType.fromName(types[i], file).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			final String u = items.get(i).uri;
			if (u != null ? u.equals(uri) : uri == null) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(final int index) {
		return currentIndex != -1 && currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order and returns it. When the current track COMPLETED,
	 * ONE_TRACK repeats it, ALL_TRACKS starts over after the last one and OFF stops there: null
	 * is returned and the index stays. A MANUAL move always goes on, round to the first track.
	 */
	public AudioItem advance(final AdvanceReason reason) {
		if (items.isEmpty()) {
			return null;
		}
		final boolean completed = (reason != AdvanceReason.MANUAL);
		if (completed && currentIndex != -1 && repeatMode == RepeatMode.ONE_TRACK) {
			return getCurrentItem();
		}
		int next = playPosition(currentIndex) + 1;
		if (next >= items.size()) {
			if (completed && repeatMode == RepeatMode.OFF) {
				return null;
			}
			next = 0;
		}
		currentIndex = playOrder()[next];
		return getCurrentItem();
	}

	/** Moves to the previous track in play order, round to the last one, and returns it. */
	public AudioItem previous() {
		if (items.isEmpty()) {
			return null;
		}
		int position = (currentIndex == -1 ? 0 : playPosition(currentIndex) - 1);
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = playOrder()[position];
		return getCurrentItem();
	}

	/** Draws a new play order; the current track, if any, comes first in it. */
	public void shuffle() {
		final int[] newOrder = identityOrder(items.size());
		for (int i = newOrder.length - 1; i > 0; i--) {
			final int j = RANDOM.nextInt(i + 1);
			final int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		if (currentIndex != -1) {
			for (int i = 0; i < newOrder.length; i++) {
				if (newOrder[i] == currentIndex) {
					newOrder[i] = newOrder[0];
					newOrder[0] = currentIndex;
					break;
				}
			}
		}
		order = newOrder;
	}

	/** The same playlist: same id and the same tracks in the same list order. */
	public boolean isSameAs(final Playlist other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (id != null ? !id.equals(other.id) : other.id != null) {
			return false;
		}
		if (items.size() != other.items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist, played in the same order (so a shared one need not be shuffled again). */
	public boolean hasSameOrder(final Playlist other) {
		if (!isSameAs(other)) {
			return false;
		}
		final int[] mine = playOrder();
		final int[] theirs = other.playOrder();
		for (int i = 0; i < mine.length; i++) {
			if (mine[i] != theirs[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean isSameInstance(final Playlist other) {
		return other == this;
	}

	/** The list in play order: shuffled order in SHUFFLE mode, list order otherwise. */
	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order.length != items.size()) {
				order = identityOrder(items.size());
			}
			return order;
		}
		return identityOrder(items.size());
	}

	private int playPosition(final int index) {
		final int[] o = playOrder();
		for (int i = 0; i < o.length; i++) {
			if (o[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private static int[] identityOrder(final int size) {
		final int[] o = new int[size];
		for (int i = 0; i < size; i++) {
			o[i] = i;
		}
		return o;
	}

	/**
	 * Builds a playlist: from a screen's resource arrays (addTracks), or, in a playlist manager,
	 * by expanding the arrays' feeds and remote playlists into their items (expand). Cancel stops
	 * an expansion; a failed or cancelled expansion builds null.
	 */
	public static class PlaylistExpander extends PlaylistDetails {

		private enum State {
			PENDING, RUNNING, DONE, CANCELLED, FAILED
		}

		private static final int TIMEOUT_MILLISECS = 15000;

		/** The current track of the built playlist, or -1 for none. */
		public int currentIndex = -1;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds one item per entry of the arrays, unexpanded. */
		public PlaylistExpander addTracks(final Context context, final int filesResId, final int titlesResId,
				final int descriptionsResId, final int typesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
						AudioItem.TrackType.fromName(at(types, i), files[i])));
			}
			return this;
		}

		/**
		 * Adds the arrays' tracks, replacing each feed or remote playlist by the items fetched from
		 * it. A fetch or parse failure fails the expansion; cancel stops it.
		 */
		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					final AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i), files[i]);
					if (type.isExpandable()) {
						final String text = fetch(files[i]);
						if (state != State.RUNNING) {
							break;
						}
						final List<AudioItem> found = (type == AudioItem.TrackType.PODCAST ? parseFeed(text) : parsePlaylist(text));
						if (found.isEmpty()) {
							throw new IOException("No tracks in " + files[i]);
						}
						items.addAll(found);
					} else {
						items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
					}
				}
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			} catch (IOException e) {
				if (state == State.RUNNING) {
					e.printStackTrace();
					state = State.FAILED;
				}
			}
			return this;
		}

		public Playlist build() {
			if (state == State.CANCELLED || state == State.FAILED) {
				return null;
			}
			final Playlist playlist = new Playlist(id, items);
			playlist.copyDetails(this);
			playlist.setCurrentIndex(currentIndex);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Stops a running expansion; the connection it reads from is closed. */
		public void cancel() {
			state = State.CANCELLED;
			final HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/** True once an expansion has finished with all its items. */
		public boolean isDone() {
			return state == State.DONE;
		}

		/** True until the expansion is over: pending or running. */
		public boolean isBusy() {
			return state == State.PENDING || state == State.RUNNING;
		}

		/** True while a feed or remote playlist is being fetched. */
		public boolean isLoading() {
			return connection != null;
		}

		private String fetch(final String address) throws IOException {
			final HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLISECS);
				c.setReadTimeout(TIMEOUT_MILLISECS);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
				}
				final InputStream in = c.getInputStream();
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
				return out.toString("UTF-8");
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		private static final Pattern ITEM = Pattern.compile("<item\\b.*?</item>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		private static final Pattern ENCLOSURE_URL = Pattern.compile("<enclosure\\b[^>]*\\burl\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

		/** RSS: one FILE item per item with an enclosure. */
		static List<AudioItem> parseFeed(final String text) throws IOException {
			if (!text.contains("<rss") && !text.contains("<channel")) {
				throw new IOException("Not an RSS feed");
			}
			final List<AudioItem> found = new ArrayList<AudioItem>();
			final Matcher item = ITEM.matcher(text);
			while (item.find()) {
				final String xml = item.group();
				final Matcher url = ENCLOSURE_URL.matcher(xml);
				if (url.find()) {
					found.add(new AudioItem(tag(xml, "title"), tag(xml, "description"), unescape(url.group(1)),
							AudioItem.TrackType.FILE));
				}
			}
			return found;
		}

		/** M3U or PLS: one STREAM item per entry. */
		static List<AudioItem> parsePlaylist(final String text) throws IOException {
			final List<AudioItem> found = new ArrayList<AudioItem>();
			final BufferedReader reader = new BufferedReader(new StringReader(text));
			String pendingTitle = null;
			final List<String> plsFiles = new ArrayList<String>();
			final List<String> plsTitles = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF")) {
					final int comma = line.indexOf(',');
					pendingTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
				} else if (line.matches("(?i)File\\d+=.*")) {
					plsFiles.add(line.substring(line.indexOf('=') + 1).trim());
				} else if (line.matches("(?i)Title\\d+=.*")) {
					plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
				} else if (AudioItem.isUrl(line)) {
					found.add(new AudioItem(pendingTitle != null ? pendingTitle : line, "", line, AudioItem.TrackType.STREAM));
					pendingTitle = null;
				}
			}
			for (int i = 0; i < plsFiles.size(); i++) {
				final String t = (i < plsTitles.size() ? plsTitles.get(i) : plsFiles.get(i));
				found.add(new AudioItem(t, "", plsFiles.get(i), AudioItem.TrackType.STREAM));
			}
			return found;
		}

		private static String tag(final String xml, final String name) {
			final Matcher m = Pattern.compile("<" + name + "\\b[^>]*>(.*?)</" + name + ">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
			if (!m.find()) {
				return "";
			}
			String value = m.group(1).trim();
			if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
				return value.substring(9, value.length() - 3).trim();
			}
			return unescape(value);
		}

		private static String unescape(final String s) {
			return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		}

		private static String at(final String[] array, final int index) {
			return (array != null && index < array.length) ? array[index] : "";
		}
	}

	/**
	 * A playlist's file in the app's private files, written by the playlist managers: JSON with
	 * a format version, the time it was saved (timestamp, milliseconds) and the playlist with its
	 * items. state tells a load or save in progress; setting it to CANCELLED from another thread
	 * makes a load drop what it read.
	 */
	public static class PlaylistFile {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		private static final int VERSION = 1;

		public volatile LoaderState state = LoaderState.PENDING;
		/** Whether the last load or save started was a save. */
		private volatile boolean saving;
		/** When the file was saved, milliseconds since the epoch; set by load and save. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; throws FileNotFoundException when there is none, IOException when it is unreadable. */
		public void load(final Context context, final String filename) throws IOException {
			saving = false;
			state = LoaderState.RUNNING;
			try {
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				final JSONObject root = new JSONObject(out.toString("UTF-8"));
				timestamp = root.getLong("timestamp");
				json = root.getJSONObject("playlist");
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist of the file last loaded, or null when none was loaded. */
		public Playlist readPlaylist(final Context context) throws IOException {
			if (json == null) {
				return null;
			}
			try {
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> list = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.getJSONObject(i);
					final AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
							o.optString("uri", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					list.add(item);
				}
				final Playlist p = new Playlist(json.optString("id", null), list);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.category = json.optString("category", null);
				p.image = json.optString("image", null);
				p.version = json.optString("version", null);
				p.location = json.optString("location", null);
				p.folder = json.optString("folder", null);
				p.className = json.optString("className", null);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				if (p.shuffleMode == ShuffleMode.SHUFFLE) {
					p.shuffle();
				}
				playlist = p;
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist in file", e);
			}
		}

		/** Writes the playlist given to the constructor; timestamp is the time of the save. */
		public void save(final Context context, final String filename) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			saving = true;
			state = LoaderState.RUNNING;
			try {
				final JSONObject p = new JSONObject();
				p.put("id", playlist.id);
				p.put("title", playlist.title);
				p.put("description", playlist.description);
				p.put("author", playlist.author);
				p.put("category", playlist.category);
				p.put("image", playlist.image);
				p.put("version", playlist.version);
				p.put("location", playlist.location);
				p.put("folder", playlist.folder);
				p.put("className", playlist.className);
				p.put("source", playlist.source.name());
				p.put("shuffleMode", playlist.shuffleMode.name());
				p.put("repeatMode", playlist.repeatMode.name());
				p.put("currentIndex", playlist.getCurrentIndex());
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					final JSONObject o = new JSONObject();
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					o.put("uri", item.uri);
					o.put("type", item.type.name());
					array.put(o);
				}
				p.put("items", array);
				timestamp = System.currentTimeMillis();
				final JSONObject root = new JSONObject();
				root.put("version", VERSION);
				root.put("timestamp", timestamp);
				root.put("playlist", p);
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(root.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** True once the last load or save has finished. */
		public boolean isDone() {
			return state == LoaderState.DONE;
		}

		/** True until the work is over: pending or running. */
		public boolean isBusy() {
			return state == LoaderState.PENDING || state == LoaderState.RUNNING;
		}

		/** True while a load is running. */
		public boolean isLoading() {
			return state == LoaderState.RUNNING && !saving;
		}

		/** True while a save is running. */
		public boolean isSaving() {
			return state == LoaderState.RUNNING && saving;
		}
	}
}
