package com.velvavo.lgusndapplroffln;

/**
 * Forwards metadata fetch results for one item back to the owning activity.
 */
final class ItemResultListener implements MetadataFetchTask.ResultListener {
	private final Audio269471 outer;
	private final AudioItem item;
	
	ItemResultListener(final Audio269471 outer, final AudioItem item) {
		this.outer=outer;
		this.item=item;
	}
	
	@Override
	public final void onResult(final AudioResult result) {
		outer.updateWithImageAndHtml(item,result);
	}

	@Override
	public final void onError(final String errMsg, final int whichBtn) {
		// Only the -1 and -3 button codes store the message; any other code drops it.
		switch (whichBtn) {
		case -1:
		case -3:
			outer.errorMessage=errMsg;
			break;
		}
	}
}
