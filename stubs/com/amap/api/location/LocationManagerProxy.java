// Stand-in for AMap SDK com.amap.api.location.LocationManagerProxy: hands location requests on to
// Android's LocationManager ("lbs" is the network provider). Each fix is turned into an AMapLocation,
// its city and city code looked up with Android's Geocoder, and given to the listener on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.services.core.SystemGeocoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Each call gives a new proxy, unlike AMap, whose getInstance hands back one shared proxy;
	 * removeUpdates or destroy on another proxy finds none of this one's listeners.
	 */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String systemProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener systemListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				deliver(location, listener);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}
		};
		removeUpdates(listener);
		listeners.put(listener, systemListener);
		// minTime goes to Android as it is, so -1 is not the single fix it asks for in AMap;
		// updates keep coming until removeUpdates or destroy.
		locationManager.requestLocationUpdates(systemProvider, minTime, minDistance, systemListener);
	}

	private void deliver(Location location, final AMapLocationListener listener) {
		final AMapLocation aMapLocation = new AMapLocation(location);
		if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			aMapLocation.setProvider("lbs");
		}
		SystemGeocoder.fromLocation(context, location.getLatitude(), location.getLongitude(), 1,
				new SystemGeocoder.Callback() {
					@Override
					public void onResult(List<Address> addresses, String error) {
						if (addresses != null && !addresses.isEmpty()) {
							aMapLocation.setCity(addresses.get(0).getLocality());
							aMapLocation.setCityCode(addresses.get(0).getPostalCode());
						}
						// 地址查询期间已取消监听的，不再回调
						if (listeners.containsKey(listener)) {
							listener.onLocationChanged(aMapLocation);
						}
					}
				});
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener systemListener = listeners.remove(listener);
		if (systemListener != null) {
			locationManager.removeUpdates(systemListener);
		}
	}

	public void destroy() {
		for (LocationListener systemListener : listeners.values()) {
			locationManager.removeUpdates(systemListener);
		}
		listeners.clear();
	}
}
