// Stand-in for AMap SDK com.amap.api.location.AMapLocation: an Android Location (provider "lbs" for a
// network fix) with the city and city code Android's Geocoder gave for it.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	private String city;
	private String cityCode;

	public AMapLocation(Location location) {
		super(location);
	}

	public String getCity() {
		return city;
	}

	void setCity(String city) {
		this.city = city;
	}

	/** The Geocoder has no city (area) code; its postal code stands in. */
	public String getCityCode() {
		return cityCode;
	}

	void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public AMapLocException getAMapException() {
		return new AMapLocException(0);
	}
}
