/*
 * Passes a fetched metadata result for one item to the owner's showTrackInfo, and on a bad-HTML or
 * HTTP error keeps the message in owner.lastBadHtml; other error codes are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269472$16 implements MetadataFetchTask.ResultListener {
	Audio269472$16(final Audio269472 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Audio269472 owner;
	
	final AudioItem item;
	
	@Override
	public final void onResult(AudioResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String message, int responseCode) {
		switch (responseCode) {
		case MetadataFetchTask.ERROR_BAD_HTML:
		case MetadataFetchTask.ERROR_HTTP:
			this.owner.lastBadHtml = message;
			break;
		}
	}
}
