// Stand-in for AMap SDK com.amap.api.maps.CameraUpdate: a camera move (new target and/or zoom).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
	final LatLng target; // null: target unchanged
	final float zoom; // NaN: zoom unchanged

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
