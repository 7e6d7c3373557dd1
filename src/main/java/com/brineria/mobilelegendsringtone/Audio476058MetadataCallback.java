package com.brineria.mobilelegendsringtone;

/**
 * Forwards metadata fetch results for one item to the activity; only error codes ERROR_HTTP_STATUS
 * and ERROR_NOT_SHOUTCAST keep anything.
 */
final class Audio476058MetadataCallback implements MetadataFetchTask.DialogCallback {

    final Audio476058 audio;
    final AudioItem item;
    Audio476058MetadataCallback(final Audio476058 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
                // The URL is kept for these two codes only; every other error code is dropped
                // without effect.
                this.audio.lastHtml = url;
                break;
        }
    }
}
