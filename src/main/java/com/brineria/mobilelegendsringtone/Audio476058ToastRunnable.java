package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio476058ToastRunnable implements Runnable {

    final Audio476058 audio;
    Audio476058ToastRunnable(final Audio476058 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio476058.DialogId_GetTrackInfo);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
