package com.brineria.mobilelegendsringtone;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track info
 * field.
 */
final class Audio476064$18 implements Runnable {
    final Audio476064 owner;
    final AudioItem item;

    Audio476064$18(Audio476064 audio476064, AudioItem audioItem) {
        owner = audio476064;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike the loaded path, the menu is refreshed before showingTrackInfo is set, so it
        // still sees the old flag value.
        owner.removeDialog(3);
        owner.stopBlink();
        owner.updateRefreshMenu();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
