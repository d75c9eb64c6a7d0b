// Stand-in for AMap SDK com.amap.api.services.core.PoiItem: one place found by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
	private final String title;

	public PoiItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
