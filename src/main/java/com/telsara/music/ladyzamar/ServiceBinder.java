package com.telsara.music.ladyzamar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a client that outlives the service
 * does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() gives null once the service has been collected, so clients check it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
