package com.brineria.mobilelegendsringtone;

/**
 * Forwards metadata fetch results for one item to the activity; only error codes -3 and -1 keep
 * anything.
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
    public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // The HTML is kept for these two codes only; every other error code is dropped
                // without effect.
                this.audio.lastHtml = html;
                break;
        }
    }
}
