/*
 * Wraps a service reference for clients in the same process, so binding gives them the service
 * object itself.
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to clients in this process; they cast getService() to the service they bound.
 */
public final class LocalBinder extends Binder {
    private final Service service;

    LocalBinder(final Service SERVICE) {
        service = SERVICE;
    }

    /**
     * Returns the exact instance given to the constructor.
     */
    public final Service getService() {
        return service;
    }
}
