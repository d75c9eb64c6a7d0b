// Stand-in for AMap SDK com.amap.api.maps.model.BitmapDescriptorFactory: icons from resources.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
