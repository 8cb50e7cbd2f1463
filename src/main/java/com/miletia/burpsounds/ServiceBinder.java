/*
 * Wraps a service in a weak reference inside a local Binder. Bound clients reach the service
 * through serviceReference.get() and must handle null.
 */
package com.miletia.burpsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds the service
 * weakly, so a client that keeps the binder does not keep a destroyed service alive; get() may
 * then yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
