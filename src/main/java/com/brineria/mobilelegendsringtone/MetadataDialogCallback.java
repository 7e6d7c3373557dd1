/*
 * Passes a metadata fetch outcome to the owning screen: stream info opens the track info display
 * for the stored item, and some errors record the failing URL.
 */
package com.brineria.mobilelegendsringtone;

import com.brineria.mobilelegendsringtone.MetadataFetchTask.DialogCallback;

final class MetadataDialogCallback
		implements DialogCallback {

	final Audio476089 owner;
	final AudioItem item;


	MetadataDialogCallback(Audio476089 owner,
						   AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item,
				shoutcastInfo);
	}


	/**
	 * No dialog is closed or shown here for any error code.
	 */
	@Override
	public final void onError(String url, int code) {
		// Only these two result codes store the URL
		if (code == MetadataFetchTask.ERROR_HTTP_STATUS || code == MetadataFetchTask.ERROR_NOT_SHOUTCAST)
			owner.lastBadHtml = url;
	}

}
