// Stand-in for AMap SDK com.amap.api.location.core.AMapLocException: the error state of a location
// (getAMapException()); error code 0 means the location is good.
package com.amap.api.location.core;

public class AMapLocException extends Exception {
	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
