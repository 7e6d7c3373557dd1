package com.brineria.mobilelegendsringtone;

/**
 * Opens the info dialog using only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {

    /**
	 * The host.
	 */
    final Audio476056 audio;
    
    /**
     * The item.
     */
    final AudioItem item;
    
    /**
     * Initialises a new instance of the {@link TrackInfoFallback} class.
     * @param audio The host.
     * @param item The item.
     */
    TrackInfoFallback(Audio476056 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
	@Override
	public void run() {
        // Same fields as the loaded callback, but the task and pending item are cleared before the
        // fields are set.
        this.audio.removeDialog(Audio476056.DIALOG_CALCULATING_TRACK_INFO);

        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio476056.DIALOG_TRACK_INFO);
    }
}
