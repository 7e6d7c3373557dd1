package com.brineria.mobilelegendsringtone;

final class TrackInfoLoadedCallback
		implements TrackInfoCallback {
	
	final Audio476089 owner;
	final AudioItem item;
	
	
	TrackInfoLoadedCallback(Audio476089 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is closed and dialog 2 opened only after every track field is set, so dialog 2
		// shows the new values.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (result != null) {
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
			
		}
		else {
			// Without a result the fields are set to empty strings, never null, so the text from
			// the previous track does not remain.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.cancelLoadingTrackInfo();
		owner.showDialog(2);
	}
	
}
