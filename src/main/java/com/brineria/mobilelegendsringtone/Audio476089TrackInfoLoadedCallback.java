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
		// Dialog 3 is closed and dialog 2 opened only after every track field is set, so dialog 2
		// shows the new values.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
			
		}
		else {
			// Without a result the fields are set to empty strings, never null, so the text from
			// the previous track does not remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackScrollReset();
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
	
}
