package com.brineria.mobilelegendsringtone;

final class MetadataCallback implements MetadataFetchTask.DialogCallback {

    Audio476091 outer;
    AudioItem item;

    MetadataCallback(Audio476091 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // The html is kept only for result codes -3 and -1. Every other code leaves lastHtml
        // unchanged.
        if ((resultCode == -3) || (resultCode == -1))
            this.outer.lastHtml = html;
    }
}
