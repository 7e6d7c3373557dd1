package com.brineria.mobilelegendsringtone;

/**
 * Fills the host's track-info fields from a lookup result and opens the info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    /**
	 * The host.
	 */
    final Audio476056 audio;
    
    /**
     * The item.
     */
    final AudioItem item;
    
    /**
     * Initialises a new instance of the {@link TrackInfoLoadedCallback} class.
     * @param audio The host.
     * @param item The item.
     */
    TrackInfoLoadedCallback(Audio476056 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is closed before the info dialog is shown, so the two never appear
        // together.
        this.audio.removeDialog(Audio476056.DIALOG_CALCULATING_TRACK_INFO);

        audio.trackInfoTask = null;

        this.audio.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with only the item's own title and description
        // filled in.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared so values from an earlier stream do not carry
        // over.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;

        audio.pendingTrackItem = null;

        // show the information
        this.audio.showDialog(Audio476056.DIALOG_TRACK_INFO);
    }
}
