package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class TrackInfoFailedTask implements Runnable {

    /**
	 * The host.
	 */
    final Audio476056 audio;
    
    /**
     * Initialises a new instance of the {@link TrackInfoFailedTask} class.
     * @param audio The host.
     */
    TrackInfoFailedTask(Audio476056 audio) {
        this.audio = audio;
    }
    
	@Override
	public void run() {
        this.audio.removeDialog(Audio476056.DIALOG_CALCULATING_TRACK_INFO);
        // The host Audio476056 serves as the Toast context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
