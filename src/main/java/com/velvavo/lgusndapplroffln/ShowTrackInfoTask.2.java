package com.velvavo.lgusndapplroffln;

/**
 * Shows the track info dialog using only the item's title and description, with every fetched
 * field left blank.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Audio269569 outer;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio269569 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// The dialog is refreshed before the fields below are set; only showDialog(2) comes after
		// them.
		outer.updateTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoDescription();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
