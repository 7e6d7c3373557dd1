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
        // This is also called after a failed lookup, with ShoutcastInfo.empty().
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // The url is kept only for these two result codes. Every other code leaves lastHtml
        // unchanged.
        if ((resultCode == MetadataFetchTask.ERROR_HTTP_STATUS) || (resultCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST))
            this.outer.lastHtml = url;
    }
}
