// Stand-in for AMap SDK com.amap.api.maps.AMap: the map of a MapView. It keeps its markers, camera and
// the one info window shown at a time (a child of the MapView); nothing is drawn. Taps come from the
// host: performMarkerClick / performMapClick stand in for a finger on a marker / on the map.
package com.amap.api.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface OnMarkerClickListener {
		/** true: the click is handled, the map does not show the info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole window; null: use getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The window's contents; null too: the default window (the title). */
		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView mapView;
	private final List<Marker> markers = new ArrayList<Marker>();
	private int markerCount;
	private LatLng cameraTarget;
	private float cameraZoom = 10;
	private OnMarkerClickListener onMarkerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;
	private Marker infoWindowMarker;
	private View infoWindow;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			cameraZoom = update.zoom;
		}
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(cameraTarget, cameraZoom);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "Marker" + (++markerCount), options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map (with no screen to clip to, all of them). */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A tap on the marker: the click listener first, then its info window unless the listener took the click. */
	public void performMarkerClick(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
	}

	/** A tap on the map away from any marker. */
	public void performMapClick(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	// Marker 调用：信息窗口的显示、隐藏，删除
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null && marker.getTitle() != null) {
			TextView title = new TextView(mapView.getContext());
			title.setText(marker.getTitle());
			window = title;
		}
		if (window == null) {
			return;
		}
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindowMarker = marker;
		infoWindow = window;
	}

	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			mapView.removeView(infoWindow);
			infoWindowMarker = null;
			infoWindow = null;
		}
	}

	public boolean isInfoWindowShown(Marker marker) {
		return infoWindowMarker == marker;
	}

	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		markers.remove(marker);
	}
}
