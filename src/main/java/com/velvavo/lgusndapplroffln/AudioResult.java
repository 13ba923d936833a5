package com.velvavo.lgusndapplroffln;

// What a track info task found for the info dialog: the tags of an asset or remote file, or the
// status of a live stream as its server reports it
public final class AudioResult {

    // The one result that stands for "nothing fetched"; screens compare against it by identity
    private static final AudioResult EMPTY = new AudioResult("");

    // Tags of a file
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";

    // Status of a live stream: nonzero when the stream is up
    public int status;
    /**
     * Counts and bitrate as the server reports them; 0 when not set.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    public AudioResult(final String songTitle) {
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * A single shared instance whose fields are public, so setting one changes it for every
     * caller.
     */
    public static AudioResult empty() {
        return EMPTY;
    }

    // Title of the file, or of the song the stream is playing now; never null
    public String getSongTitle() {
        return songTitle;
    }
}
