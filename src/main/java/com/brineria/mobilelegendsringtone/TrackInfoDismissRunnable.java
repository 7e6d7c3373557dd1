package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

final class TrackInfoDismissRunnable implements Runnable {

    Audio476091 outer;

    TrackInfoDismissRunnable(Audio476091 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after a failure.
        this.outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
