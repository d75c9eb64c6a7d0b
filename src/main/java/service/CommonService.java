/*
 * Background started service that keeps push, a location cache and the server-side user record up
 * to date. onCreate starts push, asks for a location fix every 30 seconds or 10 metres, and starts
 * a worker thread that posts the access token, push id and city code every ten minutes. Location
 * callbacks fill static fields that other code reads through the static getters, and reverse
 * geocoding adds the address. onStartCommand handles intents carrying push messages about the
 * current sending order, or a token refresh failure that sends the user back to login.
 */
package service;

import activity.LoginActivity;
import activity.ResponseBuyersActivity;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import bean.OrderItem;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.igexin.sdk.PushManager;

import config.BaseApplication;
import config.CommonConstants;
import config.PushConstants;
import config.Urls;

import data.OrderCategoryChangeControler;
import data.SendingOrder;

import httptask.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPref;

import utils.ActivityManager;
import utils.CommonUtils;

public class CommonService extends Service implements AMapLocationListener {
	/**
	 * Created with the service on the main thread, so the delayed runnables below run on the main
	 * looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Static, so the last fix outlives the service instance; each field stays null until the first
	 * successful location or geocode result.
	 */
	private static LatLng currPoint;
	private static String currCity;
	private static String cityCode;
	private static String currAddress;
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * Sleeps first, so the first upload happens ten minutes after onCreate, and no upload is made
	 * while there is no access token. An interrupt goes straight back to the loop test, which ends
	 * the loop once onDestroy has cleared threadFlag.
	 */
	private Thread threadUpdateUserInfo = new Thread() {
		public void run() {
			while (threadFlag) {
				try {
					Thread.sleep(10 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}

				if (TextUtils.isEmpty(BaseApplication.getApplication().getAccessToken())) {
					continue;
				}

				uploadUserInfo();
			}
		};
	};

	/**
	 * Volatile so the worker thread sees the write that onDestroy makes on the main thread.
	 */
	private volatile boolean threadFlag = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean isPush = false;
		// A restarted service can receive a null intent, hence the null checks.
		if (intent != null)
			isPush = intent.getBooleanExtra("push", false);
		boolean isRefreshTokenError = false;
		if (intent != null)
			isRefreshTokenError = intent.getBooleanExtra(CommonConstants.REFRESH_TOKEN_ERROR, false);

		// A push intent takes precedence over the token-error flag. Any parse failure or missing
		// key is caught below and the intent is dropped, and an unknown type does nothing.
		if (isPush) {
			String dataStr = intent.getStringExtra("data");
			try {
				JSONObject json = new JSONObject(dataStr);
				int type = json.getInt("type");
				switch (type) {
				case PushConstants.TYPE_SENDED_BUYER_COUNT:// 推送到了卖家
					SendingOrder notifiedOrder = SendingOrder.getInstance();
					if (notifiedOrder != null) {
						notifiedOrder.sendedBuyerCount = json.getInt("total");
					}
					break;
				case PushConstants.TYPE_BUYER_ACCEPTED_ORDER:// 买家响应了
					SendingOrder sendingOrder = SendingOrder.getInstance();
					final String orderId = json.getString("orderId");

					// A reply for a different order drops the current sending order, while a reply
					// for the same order keeps it. The listener is then told, and 100 ms later the
					// buyers screen opens for the replying order.
					if (sendingOrder != null && !sendingOrder.orderId.equals(orderId)) {
						SendingOrder.releaseInstance();
					}

					if (SendingOrder.orderResponsedListener != null) {
						SendingOrder.orderResponsedListener.onOrderResponsed();
					}

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent buyersIntent = new Intent(CommonService.this, ResponseBuyersActivity.class);
							buyersIntent.putExtra("orderId", orderId);
							// Starting an activity from a service needs the new-task flag.
							buyersIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(buyersIntent);
						}
					}, 100);
					break;
				case PushConstants.TYPE_BUYER_CANCEL_ORDER:// 买家取消了订单
					CommonUtils.toast(CommonService.this, "买家取消了订单，请在“我的订单”列表中查看详情");
					// Moves the order from the unfinished category to the canceled one.
					OrderCategoryChangeControler.notifyChange(json.getString("orderId"), OrderItem.CATEGORY_UNFINISHED, OrderItem.CATEGORY_CANCELED);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (isRefreshTokenError) {
			// Clears the activity stack before opening login; the toast follows one second later.
			ActivityManager.finishAllActivities();
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CommonUtils.toast(CommonService.this, "您已太久未登录或在异地登录，请重新登录");
				}
			}, 1000);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PushManager.getInstance().initialize(this.getApplicationContext());

		mAMapLocationManager = LocationManagerProxy.getInstance(this);
		// Network location, with updates at most every 30000 ms or after 10 metres of movement;
		// results arrive in onLocationChanged(AMapLocation).
		mAMapLocationManager.requestLocationData("lbs", 30000, 10, this);

		threadFlag = true;
		threadUpdateUserInfo.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The flag is cleared before the interrupt so the woken thread leaves its loop instead of
		// sleeping again.
		threadFlag = false;
		threadUpdateUserInfo.interrupt();

		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
			// Nulling the manager makes a second onDestroy skip this cleanup.
			mAMapLocationManager = null;
		}
	}

	/**
	 * Runs on the worker thread and blocks on the POST; the JSON is sent as a single form field
	 * named value. pushId and cityCode are left out when empty, and any failure is only printed,
	 * so the next attempt comes ten minutes later.
	 */
	private void uploadUserInfo() {
		try {
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				String pushId = CommonPref.getString(CommonConstants.PUSH_ID, "");
				if (!TextUtils.isEmpty(pushId)) {
					json.put("pushId", pushId);
				}
				// This local shadows the static field but reads the same value through the getter.
				String cityCode = getCityCode();
				if (!TextUtils.isEmpty(cityCode)) {
					json.put("cityCode", cityCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("value", json.toString()));
			HttpUtil.doPost(Urls.UPDATE_USER_INFO, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Only error code 0 updates the cache. The point and the city code are replaced on each
		// fix, even when the code is empty, but an empty city keeps the last known one.
		if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
			currPoint = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

			if (!TextUtils.isEmpty(aMapLocation.getCity())) {
				currCity = aMapLocation.getCity();
			}
			cityCode = aMapLocation.getCityCode();

			// Network fixes are geocoded with coordinate type "autonavi" and GPS fixes with "gps";
			// any other provider gets no address lookup.
			if (aMapLocation.getProvider().equals("lbs")) {
				getAddress(aMapLocation.getLatitude(), aMapLocation.getLongitude(), "autonavi");
			} else if (aMapLocation.getProvider().equals("gps")) {
				getAddress(aMapLocation.getLatitude(), aMapLocation.getLongitude(), "gps");
			}
		}
	}

	private void getAddress(double lat, double lng, String type) {
		// A new search object is made for each fix; its reply arrives asynchronously and
		// overwrites currAddress, and currCity when that is non-empty.
		GeocodeSearch mGeocodeSearch = new GeocodeSearch(this);
		mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int type) {
				if (result != null) {
					RegeocodeAddress mAddress = result.getRegeocodeAddress();
					if (mAddress != null) {
						currAddress = mAddress.getFormatAddress();
						if (!TextUtils.isEmpty(mAddress.getCity())) {
							currCity = mAddress.getCity();
						}
					}
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
			}
		});

		LatLonPoint latLng = new LatLonPoint(lat, lng);
		// 200 is the search radius around the point.
		RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLng, 200, type);
		mGeocodeSearch.getFromLocationAsyn(regeocodeQuery);
	}

	public static LatLng getCurrPoint() {
		return currPoint;
	}

	public static String getCurrCity() {
		// Strips one trailing 市 and stores the result back, so the field keeps the short form
		// until a later fix sets the full name again.
		if (currCity != null && currCity.endsWith("市")) {
			currCity = currCity.substring(0, currCity.length() - 1);
		}
		return currCity;
	}

	public static String getCityCode() {
		return cityCode;
	}

	public static String getCurrAddress() {
		return currAddress;
	}
}
