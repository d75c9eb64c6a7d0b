// Stand-in for AMap SDK com.amap.api.maps.AMapUtils: straight-line distance between two points.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class AMapUtils {
	private static final double EARTH_RADIUS = 6371000; // 地球平均半径，米

	/** Great-circle (haversine) distance in metres; 0 when a point is missing, as the SDK answers. */
	public static float calculateLineDistance(LatLng p1, LatLng p2) {
		if (p1 == null || p2 == null) {
			return 0;
		}
		double lat1 = Math.toRadians(p1.latitude);
		double lat2 = Math.toRadians(p2.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(p2.longitude - p1.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}
}
