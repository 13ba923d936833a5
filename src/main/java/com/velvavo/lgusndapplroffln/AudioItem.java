package com.velvavo.lgusndapplroffln;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where it is played from (uri) and its track type.
 * Parcelable so the screens can keep it in their saved state.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is, read from the screen's track types array. ASSET is a file under assets/
	 * (below the playlist folder when one is set), FILE a remote file, STREAM a live stream;
	 * PODCAST (an RSS feed) and PLAYLIST (an M3U or PLS file) are expanded into their items by
	 * Playlist.PlaylistExpander.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == PODCAST || this == PLAYLIST;
		}

		/**
		 * Reads a track types array entry: "asset", "file", "stream", "podcast" or "playlist".
		 * A missing entry gives ASSET for a plain file name and FILE for a URL.
		 */
		public static TrackType fromName(final String name, final String uri) {
			if ((name == null) || (name.length() == 0)) {
				return (isUrl(uri) ? FILE : ASSET);
			}
			// Case-insensitive; Locale.US makes the upper-casing the same in every locale. Any
			// other name throws IllegalArgumentException.
			return valueOf(name.toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(final String title, final String description, final String uri, final TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		// album, artist and year stay null until set.
		this.type = (type != null ? type : TrackType.ASSET);
	}

	/**
	 * Reads fields in the order writeToParcel writes them; the two must change together.
	 */
	protected AudioItem(final Parcel in) {
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		uri = in.readString();
		final String typeName = in.readString();
		// A type name this enum doesn't know throws IllegalArgumentException.
		type = (typeName != null ? TrackType.valueOf(typeName) : TrackType.ASSET);
	}

	/** The item that stands for "no track": never the same track as a real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe same-track check: two nulls are the same, a null and an item are not. */
	public static boolean areSame(final AudioItem a, final AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.matches(b);
	}

	/** Same track: same uri and same type. The empty item matches only itself. */
	public boolean matches(final AudioItem other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		if (this == EMPTY || other == EMPTY) {
			return false;
		}
		// Titles and other texts are ignored, and an asset and a file with the same uri count as
		// different tracks.
		return (uri != null ? uri.equals(other.uri) : other.uri == null) && type == other.type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that can be downloaded to the cache (live streams and assets can't). */
	public boolean isDownloadable() {
		return (type == TrackType.FILE) && isUrl(uri);
	}

	/** A remote item: its uri is a web link, added to the shared text. */
	public boolean isRemote() {
		// A stream or podcast with a web uri is remote; an asset never is, even with a web uri.
		return !isAsset() && isUrl(uri);
	}

	/** The track info dialog shows the uri of remote items only. */
	public boolean showsUrl() {
		return !isAsset();
	}

	static boolean isUrl(final String uri) {
		if (uri == null) {
			return false;
		}
		final String u = uri.toLowerCase(java.util.Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
