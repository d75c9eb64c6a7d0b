// Stand-in for AMap SDK com.amap.api.services.poisearch.PoiSearch: keyword search for places, handed on
// to Android's Geocoder (getFromLocationName, "<city> <keyword>"); the result reaches the listener on the
// main thread, rCode 0 on success, non-zero when the Geocoder failed. The category is not passed on.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SystemGeocoder;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private static final int CODE_ERROR = 27; // 搜索失败（网络或服务错误）

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		final String query;
		final String city;
		int pageSize = 20;
		int pageNum = 0; // 从 0 开始

		public Query(String query, String ctgr, String city) {
			this.query = query;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	private final Context context;
	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final Query q = query;
		String name = q.city == null || q.city.length() == 0 ? q.query : q.city + " " + q.query;
		final int from = q.pageNum * q.pageSize;
		SystemGeocoder.fromLocationName(context, name, from + q.pageSize, new SystemGeocoder.Callback() {
			@Override
			public void onResult(List<Address> addresses, String error) {
				if (listener == null) {
					return;
				}
				if (addresses == null) {
					listener.onPoiSearched(null, CODE_ERROR);
					return;
				}
				ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
				for (int i = from; i < addresses.size(); i++) {
					Address a = addresses.get(i);
					String title = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
					pois.add(new PoiItem(title));
				}
				listener.onPoiSearched(new PoiResult(q, pois), 0);
			}
		});
	}
}
