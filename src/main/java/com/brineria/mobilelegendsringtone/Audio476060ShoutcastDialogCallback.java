package com.brineria.mobilelegendsringtone;

final class Audio476060ShoutcastDialogCallback implements MetadataFetchTask.DialogCallback {

	final Audio476060 audioActivity;
	final AudioItem audioItem;

	Audio476060ShoutcastDialogCallback( Audio476060 audioActivity, AudioItem audioItem ) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onShoutcastInfo( ShoutcastInfo sc ) {
		this.audioActivity.showTrackInfo( audioItem, sc );
	}

	/**
	 * Only codes -1 and -3 keep the returned content for later use; every other code is dropped
	 * without a trace.
	 */
	@Override
	public final void onError( String lastContent, int statusCode ) {
		switch ( statusCode ) {
			case 0:
			case -2:
			case -4:
				break;
			case -3:
			case -1:
				audioActivity.mLastBadHtml = lastContent;
				break;
			default:
				// Ignore anything else
		}
	}
}
