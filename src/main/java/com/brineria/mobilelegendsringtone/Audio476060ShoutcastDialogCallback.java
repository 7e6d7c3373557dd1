package com.brineria.mobilelegendsringtone;

/**
 * Routes the result of a Shoutcast lookup for one item back to its Audio476060 screen.
 */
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
	 * Only ERROR_NOT_SHOUTCAST and ERROR_HTTP_STATUS keep the stream's URL for later use; every
	 * other code is dropped without a trace.
	 */
	@Override
	public final void onError( String url, int errorCode ) {
		// These codes end the same way as the default, with no action.
		switch ( errorCode ) {
			case 0:
			case MetadataFetchTask.ERROR_NETWORK:
			case -4:
				break;
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
				// The URL is kept on the activity and replaces any earlier one.
				audioActivity.mLastBadHtml = url;
				break;
			default:
				// Ignore anything else
		}
	}
}
