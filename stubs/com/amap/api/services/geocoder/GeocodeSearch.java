// Stand-in for AMap SDK com.amap.api.services.geocoder.GeocodeSearch: reverse geocoding handed on to
// Android's Geocoder (getFromLocation); the result reaches the listener on the main thread, rCode 0 on
// success, non-zero (and no result) when the Geocoder failed.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.SystemGeocoder;

import java.util.List;

public class GeocodeSearch {
	private static final int CODE_ERROR = 27; // 搜索失败（网络或服务错误）

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		SystemGeocoder.fromLocation(context, query.point.getLatitude(), query.point.getLongitude(), 1,
				new SystemGeocoder.Callback() {
					@Override
					public void onResult(List<Address> addresses, String error) {
						if (listener == null) {
							return;
						}
						if (addresses == null) {
							listener.onRegeocodeSearched(null, CODE_ERROR);
							return;
						}
						RegeocodeAddress address = null;
						if (!addresses.isEmpty()) {
							Address a = addresses.get(0);
							StringBuilder lines = new StringBuilder();
							for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
								lines.append(a.getAddressLine(i));
							}
							address = new RegeocodeAddress(lines.toString(), a.getLocality());
						}
						listener.onRegeocodeSearched(new RegeocodeResult(address), 0);
					}
				});
	}
}
