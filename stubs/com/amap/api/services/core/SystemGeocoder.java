// Part of the AMap stand-in (no SDK counterpart): the search and location stand-ins ask Android's
// Geocoder through here and get its answer on the main thread. get(context) is the one Geocoder they
// use, so a test can feed it (Robolectric: shadowOf(SystemGeocoder.get(app)).setFromLocation(list)).
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class SystemGeocoder {
	public interface Callback {
		/** On the main thread: the addresses, or null and the error. */
		void onResult(List<Address> addresses, String error);
	}

	private static Context owner;
	private static Geocoder geocoder;

	public static synchronized Geocoder get(Context context) {
		Context app = context.getApplicationContext();
		if (geocoder == null || owner != app) {
			owner = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	public static void fromLocation(Context context, final double lat, final double lng, final int max,
			final Callback callback) {
		final Geocoder g = get(context);
		final Handler main = new Handler(Looper.getMainLooper());
		if (Build.VERSION.SDK_INT >= 33) {
			// Android runs the query off this thread and calls back
			g.getFromLocation(lat, lng, max, listener(main, callback));
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						deliver(main, callback, g.getFromLocation(lat, lng, max), null);
					} catch (IOException e) {
						deliver(main, callback, null, String.valueOf(e.getMessage()));
					}
				}
			}.start();
		}
	}

	public static void fromLocationName(Context context, final String name, final int max,
			final Callback callback) {
		final Geocoder g = get(context);
		final Handler main = new Handler(Looper.getMainLooper());
		if (Build.VERSION.SDK_INT >= 33) {
			g.getFromLocationName(name, max, listener(main, callback));
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						deliver(main, callback, g.getFromLocationName(name, max), null);
					} catch (IOException e) {
						deliver(main, callback, null, String.valueOf(e.getMessage()));
					}
				}
			}.start();
		}
	}

	private static Geocoder.GeocodeListener listener(final Handler main, final Callback callback) {
		return new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				deliver(main, callback, addresses, null);
			}

			@Override
			public void onError(String errorMessage) {
				deliver(main, callback, null, String.valueOf(errorMessage));
			}
		};
	}

	private static void deliver(Handler main, final Callback callback, final List<Address> addresses,
			final String error) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(addresses, error);
			}
		});
	}
}
