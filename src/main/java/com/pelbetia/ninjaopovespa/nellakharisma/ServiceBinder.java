/*
 * Wraps the service in a WeakReference at construction; serviceRef.get() returns null once the
 * service has been collected, so clients must check.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * <p>Binder that a local service returns from onBind; clients get the service from serviceRef.
 * The reference is weak, so a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
