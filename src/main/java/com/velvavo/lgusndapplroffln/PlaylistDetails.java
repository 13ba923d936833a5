package com.velvavo.lgusndapplroffln;

/**
 * What a playlist says about itself, shared by Playlist and the PlaylistExpander that builds it:
 * the expander is filled under these names and hands them on to the playlist it builds.
 */
public class PlaylistDetails {

	/**
	 * Every field declared here must also be assigned in copyDetails, or it is lost when the
	 * expander hands its details on.
	 */
	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String image;
	public String version;
	public String location;
	/**
	 * More details of a playlist, under the names the playlist managers copy them by. Only those
	 * managers use them, carrying them over to the expanded playlist; the playlist file does not
	 * keep them. timestamp is the time of the last change, milliseconds since the epoch.
	 */
	public String info;
	public String comment;
	public String genre;
	public String minorVersion;
	public String created;
	public long timestamp;
	public String format;
	public String extension;
	public String kind;
	public String mode;
	public String language;
	public String copyright;
	public String background;
	public String layout;
	public String colors;
	public String shareIcon;
	public String shareIconUrl;
	public String sort;
	public int flags;
	public String extras;
	public String options;
	public String settings;
	public String filename;
	public String links;
	public boolean includePlaylistItems;
	public String sourceId;
	public String sourceName;
	public boolean sourceFlag;
	public String primaryUrl;
	public String alternateUrl;
	public String secondaryUrl;
	public String fallbackUrl;
	public AudioItem.TrackType trackType;
	public int trackCount;
	public int total;
	public int maxNrTracks;
	public int numTrackModulo;
	public long outdatedRecentTrackMillis;
	public long durationMillisecs;
	public boolean isInterleavingAllowed;
	public int interleaveAssetAtPosition;
	public String interleavingAssetId;
	public String genreFilter;
	public boolean useStreaming;
	public boolean shuffleAfterExpanding;
	public String credirection;
	public String cuacaza;
	public String countrylist;
	public String codage;
	public String codes;
	/** Asset tracks live under this folder of assets/ when it is set. */
	public String folder;
	/** The class name of the screen that owns the playlist. */
	public String className;
	/**
	 * These are the defaults for a new object. copyDetails takes over the other object's values as
	 * they are.
	 */
	public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/** Takes over every detail of the other playlist or expander. */
	void copyDetails(final PlaylistDetails from) {
		// Assignments are field by field in declaration order, so a new field is easy to check
		// against this list. A field left out keeps this object's own value.
		id = from.id;
		title = from.title;
		description = from.description;
		author = from.author;
		category = from.category;
		image = from.image;
		version = from.version;
		location = from.location;
		info = from.info;
		comment = from.comment;
		genre = from.genre;
		minorVersion = from.minorVersion;
		created = from.created;
		timestamp = from.timestamp;
		format = from.format;
		extension = from.extension;
		kind = from.kind;
		mode = from.mode;
		language = from.language;
		copyright = from.copyright;
		background = from.background;
		layout = from.layout;
		colors = from.colors;
		shareIcon = from.shareIcon;
		shareIconUrl = from.shareIconUrl;
		sort = from.sort;
		flags = from.flags;
		extras = from.extras;
		options = from.options;
		settings = from.settings;
		filename = from.filename;
		links = from.links;
		includePlaylistItems = from.includePlaylistItems;
		sourceId = from.sourceId;
		sourceName = from.sourceName;
		sourceFlag = from.sourceFlag;
		primaryUrl = from.primaryUrl;
		alternateUrl = from.alternateUrl;
		secondaryUrl = from.secondaryUrl;
		fallbackUrl = from.fallbackUrl;
		trackType = from.trackType;
		trackCount = from.trackCount;
		total = from.total;
		maxNrTracks = from.maxNrTracks;
		numTrackModulo = from.numTrackModulo;
		outdatedRecentTrackMillis = from.outdatedRecentTrackMillis;
		durationMillisecs = from.durationMillisecs;
		isInterleavingAllowed = from.isInterleavingAllowed;
		interleaveAssetAtPosition = from.interleaveAssetAtPosition;
		interleavingAssetId = from.interleavingAssetId;
		genreFilter = from.genreFilter;
		useStreaming = from.useStreaming;
		shuffleAfterExpanding = from.shuffleAfterExpanding;
		credirection = from.credirection;
		cuacaza = from.cuacaza;
		countrylist = from.countrylist;
		codage = from.codage;
		codes = from.codes;
		folder = from.folder;
		className = from.className;
		source = from.source;
		shuffleMode = from.shuffleMode;
		repeatMode = from.repeatMode;
	}
}
