/*
 * Shows the owner's track-info dialog for one item using only its own title and description, with
 * artist, album, year and status left blank.
 */
package com.brineria.mobilelegendsringtone;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio476081 owner;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio476081 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void run() {
       // Dialog 3 waits for track info, dialog 2 shows it
       owner.removeDialog(3);
       // Nulling metadataTask and pendingItem leaves the owner with no lookup or item still
       // pending.
       owner.metadataTask = null;
       owner.pendingItem = null;

       // Refresh track information
       owner.infoTitle = item.title;
       owner.infoArtist = "";
       owner.infoAlbum = "";
       owner.infoYear = "";
       owner.infoStatus = "";
       owner.infoDescription = item.description;
       // Each newly shown item starts scrolled to the top.
       owner.trackInfoScrollY = 0;
       owner.showingTrackInfo = true;
       owner.showDialog(2);
    }
}
