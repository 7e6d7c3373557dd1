package com.brineria.mobilelegendsringtone;

import com.brineria.mobilelegendsringtone.MetadataFetchTask.DialogCallback;

/**
 * Callback for a Shoutcast info request started for one audio item.
 */
final class Audio476062MetadataCallback implements DialogCallback {
	final Audio476062 activity;
	final AudioItem item;

	Audio476062MetadataCallback(Audio476062 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		// Shows the info for the item this callback was made for, not whatever item is current.
		this.activity.showTrackInfo(this.item, shoutcastInfo);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// ERROR_HTTP_STATUS falls through into ERROR_NOT_SHOUTCAST, so both codes store the URL in
		// lastBadHtml; other codes store nothing.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			this.activity.lastBadHtml = url;
		case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
			this.activity.lastBadHtml = url;
		}
	}
}
