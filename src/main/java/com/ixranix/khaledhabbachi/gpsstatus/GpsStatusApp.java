/*
 * Application subclass that hands out a shared component through getComponent. It creates the
 * component provider in an instance initializer and forces the component to be built on the first
 * onCreate.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import components.ComponentProvider;

import android.app.Application;

import holders.ComponentHolder;

import providers.SwitchProvider;

import injection.AppComponent;

public final class GpsStatusApp
	extends Application
	implements
	ComponentHolder {

	public boolean initialized = false;

	public final ComponentProvider _componentHolder;

	@Override
	public final Object getComponent() {
		return _componentHolder.get();
	}

	{
		_componentHolder = new ComponentProvider(new SwitchProvider(
				4,
				this));
	}

	@Override
	public void onCreate() {
		// The flag limits the eager get() to the first onCreate. The cast fails fast if the
		// provider returns something other than an AppComponent.
		if (!initialized) {
			initialized = true;
			((AppComponent) _componentHolder.get()).getClass();
		}
		super.onCreate();
	}
}
