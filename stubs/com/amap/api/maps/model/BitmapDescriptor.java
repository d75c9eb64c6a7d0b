// Stand-in for AMap SDK com.amap.api.maps.model.BitmapDescriptor: a marker icon (here the drawable id).
package com.amap.api.maps.model;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
