/*
 * Holds the service in a WeakReference, so serviceRef.get() returns null once the service has been
 * collected, and callers must check for that.
 */
package com.sytaza.maesmadrina;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
