package com.velvavo.lgusndapplroffln;

/**
 * Listener for a metadata fetch started for one track; on success it shows that track's info
 * dialog.
 */
final class Audio269651$16 implements MetadataFetchTask.ResultListener {

	Audio269651$16(Audio269651 audioactivity, AudioItem audioitem) {
		this$0 = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onResult(AudioResult audioresult) {
		this$0.showTrackInfoDialog(item, audioresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the returned text as the activity's lastBadHtml; other error
		// codes are ignored.
		switch (i) {
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}

	final Audio269651 this$0;
	final AudioItem item;
}
