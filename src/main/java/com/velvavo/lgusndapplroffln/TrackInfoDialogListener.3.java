package com.velvavo.lgusndapplroffln;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Audio269547 outer;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio269547 audio_act, AudioItem audio_object) {
		outer = audio_act;
		item = audio_object;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo)
    {
		// Dialog 3 is dismissed before the info fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Audio269547.access$5100(outer);
		outer.infoTitle = item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and genre.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoExtra = "";
		outer.infoDescription = item.description;
		Audio269547.access$4900(outer);
		// infoReady is set after every field is filled, so dialog 2 never sees partial data.
		outer.infoReady = true;
		Audio269547.access$5300(outer);
		outer.showDialog(2);
    }
}
