/*
 * Receives a metadata fetch result for one audio item and passes it to the owner's
 * showShoutcastInfo. On HTTP or bad-HTML errors it stores the returned HTML in owner.lastBadHtml,
 * and it ignores other error codes.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269653$16 implements MetadataFetchTask.ResultListener
{
	final Audio269653 owner;
	final AudioItem item;
	
	Audio269653$16( Audio269653 activity, AudioItem item )
	{
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult( AudioResult result )
	{
		this.owner.showShoutcastInfo(this.item, result);
	}
	
	@Override
	public final void onError( String html, int errorCode )
	{
		switch ( errorCode )
		{
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_HTML:
				this.owner.lastBadHtml = html;
				break;
		
			default:
				break;
		}
	}
}
