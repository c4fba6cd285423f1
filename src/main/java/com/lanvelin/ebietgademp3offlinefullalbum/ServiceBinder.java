/*
 * Holds one service instance so that a client in the same process can get that very instance back
 * through getService.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind, so that a bound client can call the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
