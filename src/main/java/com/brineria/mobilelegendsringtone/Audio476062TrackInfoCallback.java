/*
 * Receives fetched track info for one item, closes dialog 3, clears the pending task and item,
 * fills the activity's track-info fields and opens dialog 2.
 */
package com.brineria.mobilelegendsringtone;

final class Audio476062TrackInfoCallback implements TrackInfoCallback {
	final Audio476062 activity;
	final AudioItem item;

	Audio476062TrackInfoCallback(Audio476062 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
