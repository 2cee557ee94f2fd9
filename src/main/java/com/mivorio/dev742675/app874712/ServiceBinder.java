package com.mivorio.dev742675.app874712;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The local binder of AudioService and AudioCacheService: bound clients reach the service through it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
