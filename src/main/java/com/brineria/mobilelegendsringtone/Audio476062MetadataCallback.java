package com.brineria.mobilelegendsringtone;

import android.content.DialogInterface;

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
		this.activity.showTrackInfo(this.item, shoutcastInfo);
	}
	@Override
	public final void onError(String lastBadHtml, int whichButton) {
		// Neutral falls through into the positive case, so both buttons store lastBadHtml; other
		// buttons store nothing.
		switch (whichButton) {
		case DialogInterface.BUTTON_NEUTRAL: 
			this.activity.lastBadHtml = lastBadHtml;
		case DialogInterface.BUTTON_POSITIVE: 
			this.activity.lastBadHtml = lastBadHtml;
		}
	}
}
