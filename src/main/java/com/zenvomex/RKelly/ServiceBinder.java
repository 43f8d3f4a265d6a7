package com.zenvomex.RKelly;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service; a bound client reads the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a client holding the binder does not keep the service alive. get() returns null
	 * once the service has been collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
