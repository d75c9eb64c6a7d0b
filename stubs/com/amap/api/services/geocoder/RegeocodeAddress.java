// Stand-in for AMap SDK com.amap.api.services.geocoder.RegeocodeAddress: the address of a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String formatAddress;
	private final String city;

	RegeocodeAddress(String formatAddress, String city) {
		this.formatAddress = formatAddress;
		this.city = city;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getCity() {
		return city;
	}
}
