// Stand-in for AMap SDK com.amap.api.services.geocoder.GeocodeResult: a forward geocoding result. Only
// named by OnGeocodeSearchListener; the stand-in does reverse geocoding only, so none is ever made.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
