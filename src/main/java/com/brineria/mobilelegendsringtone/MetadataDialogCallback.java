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


	@Override
	public final void onError(String url, int code) {
		// Only result codes -3 and -1 store the URL
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}

}
