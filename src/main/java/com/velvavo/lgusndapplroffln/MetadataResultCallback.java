/*
 * Passes a fetched metadata result to the owner's track-info display. On an HTTP or bad-HTML error
 * it keeps the returned HTML in owner.lastBadHtml; it ignores any other error code.
 */
package com.velvavo.lgusndapplroffln;

final class MetadataResultCallback implements MetadataFetchTask.ResultListener {
	final Audio269552 owner;
	final AudioItem item;
	
	MetadataResultCallback(Audio269552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result) { 
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String htmlResult, int statusCode) {
		switch (statusCode) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			owner.lastBadHtml = htmlResult;
			break;
		}
	}

}
