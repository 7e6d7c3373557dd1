package com.brineria.mobilelegendsringtone;

import android.os.AsyncTask;

/**
 * A background lookup of what to show about a track; the screens keep the running one so they
 * can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
