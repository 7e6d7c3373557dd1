package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio476057ToastRunnable implements Runnable {

    final Audio476057 audio;
    Audio476057ToastRunnable(final Audio476057 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
