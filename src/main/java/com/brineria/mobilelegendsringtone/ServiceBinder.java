package com.brineria.mobilelegendsringtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service of this app hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        // Kept weak so that a client still holding the binder cannot keep a destroyed service
        // alive. get() may return null.
        serviceReference = new WeakReference<>(service);
    }
}
