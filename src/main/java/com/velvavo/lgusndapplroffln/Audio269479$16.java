package com.velvavo.lgusndapplroffln;

final class Audio269479$16 implements MetadataFetchTask.ResultListener {
	final Audio269479 outer;
	final AudioItem item;
	
	Audio269479$16(Audio269479 outer, AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.showTrackInfo(item, result);
	}
	
	/**
	 * Only codes -3 and -1 record the HTML; others are ignored.
	 */
	@Override
	public final void onError(String html, int code) {
		//保存最新的数据错误
        switch (code) {
        case MetadataFetchTask.ERROR_HTTP:
        case MetadataFetchTask.ERROR_BAD_HTML:
        	// Keeps the HTML of the last such failure on the activity.
        	outer.lastBadHtml = html;
        	break;
        }
	}
}
