package com.brineria.mobilelegendsringtone;

/**
 * Forwards track metadata results for one item to its owning Audio476064 screen.
 */
final class Audio476064$16 implements MetadataFetchTask.DialogCallback {
    final Audio476064 owner;
    final AudioItem item;

    Audio476064$16(Audio476064 audio476064, AudioItem audioItem) {
        owner = audio476064;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        Audio476064.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only errors -3 and -1 keep the returned text.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            case -2:
            default:
                break;
        }
    }
}
