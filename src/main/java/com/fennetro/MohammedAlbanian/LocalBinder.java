/*
 * Lets an in-process client cast the IBinder it receives and reach the service object directly.
 */
package com.fennetro.MohammedAlbanian;

import android.os.Binder;

/**
 * A binder for clients in the same process: it hands back the object it was built with.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
