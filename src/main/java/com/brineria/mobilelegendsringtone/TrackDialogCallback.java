package com.brineria.mobilelegendsringtone;

final class TrackDialogCallback implements MetadataFetchTask.DialogCallback {

    Audio476091 outer;
    AudioItem item;

    TrackDialogCallback(Audio476091 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo info) {
        Audio476091.access$3300(this.outer, this.item, info);
    }

    @Override
    public final void onResult(String html, int resultCode) {
        // The html is kept only for result codes -3 and -1. Every other code leaves lastHtml
        // unchanged.
        if ((resultCode == -3) || (resultCode == -1))
            this.outer.lastHtml = html;
    }
}
