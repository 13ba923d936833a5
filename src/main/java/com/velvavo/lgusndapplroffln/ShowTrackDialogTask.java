package com.velvavo.lgusndapplroffln;

/**
 * Shows the track dialog using only the item's own title and description, with the other fields
 * left blank.
 */
final class ShowTrackDialogTask implements Runnable {
	private final Audio269471 outer;
	private final AudioItem item;

	ShowTrackDialogTask(final Audio269471 outer, final AudioItem item) {
		this.outer = outer;
		this.item=item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearData();
		// TTS is started before the fields are set here, while TrackLoadListener starts it after
		// them.
		outer.initTTS();

		outer.trackTitle=item.title;
		outer.trackArtist="";
		outer.trackAlbum="";
		outer.trackGenre="";
		outer.trackComment="";
		outer.trackDescription=item.description;
		outer.updateNotif();
		outer.trackInfoShown=true;
		outer.showDialog(2);
	}
}
