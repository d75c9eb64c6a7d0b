// Stand-in for AMap SDK com.amap.api.services.geocoder.RegeocodeQuery: which point to name. Radius and
// coordinate type are taken but not passed on: Android's Geocoder takes the point only.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
