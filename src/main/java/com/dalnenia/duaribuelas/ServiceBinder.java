package com.dalnenia.duaribuelas;

import android.os.Binder;

/**
 * The binder that a service returns from onBind, through which a client in the same process
 * reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * This is the service object itself, so only a client in the same process can use it.
     */
    public T getService() {
        return service;
    }
}
