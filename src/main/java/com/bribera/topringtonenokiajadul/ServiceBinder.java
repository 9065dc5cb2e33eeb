package com.bribera.topringtonenokiajadul;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	ServiceBinder(final T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
