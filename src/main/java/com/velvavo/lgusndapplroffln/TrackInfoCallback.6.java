package com.velvavo.lgusndapplroffln;

/**
 * On track info, replaces the dialog with id 3 with the track info dialog, id 2. A null track
 * shows blank artist, album and year.
 */
final class TrackInfoCallback implements TrackInfoListener 
{
	final Audio269569 outer;
	final AudioItem item;

	TrackInfoCallback(Audio269569 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult track) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// The title and description always come from the AudioItem, not from the track result.
		outer.trackInfoTitle = item.title;
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum  = track.album;
			outer.trackInfoYear   = track.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoDescription();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoDialog();
		outer.showDialog(2);
	}
}
