package com.brineria.mobilelegendsringtone;

/**
 * Receives the result of a metadata fetch for one item and forwards it to the host.
 */
final class ShoutcastDialogCallback implements MetadataFetchTask.DialogCallback {

    /**
	 * The host.
	 */
    final Audio476056 audio;
    
    /**
     * The item.
     */
    final AudioItem item;
    
    /**
     * Initialises a new instance of the {@link ShoutcastDialogCallback} class.
     * @param audio The host.
     * @param item The item.
     */
    ShoutcastDialogCallback(Audio476056 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

	@Override
	public void onError(String url, int errorCode) {
		// Only ERROR_HTTP_STATUS or ERROR_NOT_SHOUTCAST keep the URL; any other failure leaves the last
		// stored URL in place.
		if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS || errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
			this.audio.lastBadHtml = url;
        }
    }
}
