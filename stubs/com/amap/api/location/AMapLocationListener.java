// Stand-in for AMap SDK com.amap.api.location.AMapLocationListener: receives AMap locations (and, being
// an Android LocationListener, the provider callbacks).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
