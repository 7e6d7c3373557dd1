package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
    final AudioActivity outer;

    AudioActivity$19(AudioActivity audioActivity) {
        outer = audioActivity;
    }

    // Failed to get track info
    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
