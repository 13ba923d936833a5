package com.velvavo.lgusndapplroffln;

/**
 * Metadata callback bound to a single AudioItem.
 */
final class Audio269550$16 implements MetadataFetchTask.ResultListener {

	
	final Audio269550 this$0;
	final AudioItem val$item;
	
	Audio269550$16(Audio269550 act, AudioItem audioItem) {
		this$0 = act;
		
		val$item = audioItem;
	}
	
	@Override
	public final void onResult(AudioResult info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String msg, int code) {
		// For codes -3 and -1, msg is kept in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this$0.lastBadHtml = msg;
			return;
		default:
			return;
		}
	}
	
}
