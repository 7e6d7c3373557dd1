/*
 * Takes the result of a track info lookup and copies it, with the item's title and description,
 * into the owning screen's track fields. The progress dialog is then closed, the pending task and
 * item are cleared, and the track info dialog is shown.
 */
package com.brineria.mobilelegendsringtone;

final class Audio476089TrackInfoLoadedCallback
		implements TrackInfoCallback {
	
	final Audio476089 owner;
	final AudioItem item;
	
	
	Audio476089TrackInfoLoadedCallback(Audio476089 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The track info dialog is opened only after every track field is set, so it shows the
		// new values.
		owner.removeDialog(Audio476089.TRACK_INFO_PROGRESS_DIALOG);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
			
		}
		else {
			// A null result still opens the dialog, with empty artist, album and year fields.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackScrollReset();
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio476089.TRACK_INFO_DIALOG);
	}
	
}
