package com.nortetec.Goyang.Dangdut.Hot;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 *
 * @param <T> the service type
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so clients must check it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
