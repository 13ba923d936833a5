package com.velvavo.lgusndapplroffln;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to activities that bind to AudioService or AudioCacheService. It holds the service
// weakly, so a client that keeps the binder does not keep a destroyed service alive.
public class ServiceBinder extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it before use.
     */
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(final Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
