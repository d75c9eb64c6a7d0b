// Stand-in for AMap SDK com.amap.api.services.geocoder.RegeocodeResult: a reverse geocoding result.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
	private final RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	/** null when the Geocoder knew no address there. */
	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
