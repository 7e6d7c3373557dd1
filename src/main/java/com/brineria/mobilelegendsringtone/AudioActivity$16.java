package com.brineria.mobilelegendsringtone;

final class AudioActivity$16 implements MetadataFetchTask.DialogCallback {
    final AudioActivity outer;
    final AudioItem item;

    AudioActivity$16(AudioActivity audioActivity, AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }

    // Working Shoutcast info
    @Override
    public final void onMetadataReceived(ShoutcastInfo metadata) {
        outer.showTrackInfo(item, metadata);
    }

    // Failed to get Shoutcast info
    @Override
    public final void onMetadataFailed(String lastBadHtml, int lastException) {
        // Only these two failure codes keep the returned HTML in lastBadHtml; other failures leave
        // it unchanged.
        if (lastException == -3
                || lastException == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
