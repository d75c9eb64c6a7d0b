/*
 * Runs the seller's main screen: a map with the current position and nearby buyer markers, a
 * bottom bar for starting an order by text or by press-and-hold voice recording, and panels for an
 * order that is waiting for a buyer or has been started. The screen state lives in
 * currLayoutStatus and is switched only through changeLayoutByStatus, while order data comes from
 * the shared SendingOrder and CurrStartedOrder instances and static listeners set in onCreate.
 * Timer threads never touch views; they post messages to mHandler, which updates the countdown,
 * the volume image and the map position on the UI thread. onDestroy removes pending messages,
 * cancels both timers and clears the static listeners and CurrStartedOrder.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bean.NearbyBuyer;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zenvilio.seller.R;

import config.BaseApplication;
import config.CommonConstants;
import config.Urls;

import data.CurrStartedOrder;
import data.OrderCategoryChangeControler;
import data.OrderCategoryChangeListener;
import data.SendingOrder;

import dialog.CommonDialog;
import dialog.CompleteOrderDialog;

import httptask.GetTask;
import httptask.HttpCallback;
import httptask.PostTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPref;

import service.CommonService;

import slidemenu.SlidingMenu;

import utils.CommonUtils;
import utils.FileMgr;
import utils.ImageLoaderManager;

import voicerecord.VoiceRecorder;

public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
	/**
	 * Layout states kept in currLayoutStatus; each maps to one visible bottom panel and one
	 * title-bar right button setup in changeLayoutByStatus.
	 */
	private static final int STATUS_DEFAULT = 0;
	private static final int STATUS_SENDING_ORDER = 1;
	private static final int STATUS_ORDER_STARTED = 2;
	/** 订单等待接单的有效时长（毫秒） */
	private static final long SERVER_DEFAULT_VALID_TIME = 15 * 60 * 1000;
	private View ibInText;
	private EditText etContent;
	private View btnSendText;
	
	/** 录音相关的组件 */
	private View layoutTextMode;
	private View layoutAudioMode;
	private View layoutBottom;
	private View layoutCounting;
	private View layoutOrderStarted;
	private TextView tvBuyerCount;
	private TextView tvCountingTime;
	private View ibInAudio;
	private View layoutTouchRecord;
	private ImageView ivCall;
	private Button btnConfirmSold;
	
	private View layoutRecordingDialog;
	private View layoutRecording;
	private View layoutPlayOrGarbage;
	private TextView tvToPlay;
	private TextView tvGarbage;
	private ImageView ivToPlay;
	private ImageView ivGarbage;
	private ImageView ivRecordingLevel;
	private ImageView ivHead;
	private TextView tvBuyerCompany;
	private TextView tvBuyerAddress;
	private TextView tvBuyerPhone;
	/**
	 * Created during field initialisation of the activity, so it runs on the UI thread; all Timer
	 * callbacks post here rather than touching views from their own threads.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Posted every 200 ms while recording; the null check covers a message still queued
			// after releaseRecorder has cleared the recorder.
			if(MSG_UPDATE_VOLUME_LEVEL == msg.what){
				if(null != mVoiceRecorder){
					updateVolumeLevelImage(mVoiceRecorder.getAmplitudeEMA());
				}
			}else if(MSG_FINISH_COUNTING == msg.what){
				// One-second countdown tick; a null instance means the waiting order was cancelled
				// or released elsewhere, so the screen falls back to the default layout.
				final SendingOrder sendingOrder = SendingOrder.getInstance();
				if(null == sendingOrder){
					changeLayoutByStatus(STATUS_DEFAULT);
				}else{
					// Expiry is 15 * 60 * 1000 = 900000 ms after createTime; with createTime t the
					// tick at t + 900000 or later ends the wait instead of redrawing.
					if(System.currentTimeMillis() - sendingOrder.createTime >=  SERVER_DEFAULT_VALID_TIME){
						//关闭取消订单的对话框
						if(null != dialogCancelSendingOrder && dialogCancelSendingOrder.isShowing()){
							dialogCancelSendingOrder.dismiss();
						}
						//恢复默认布局
						changeLayoutByStatus(STATUS_DEFAULT);
						//停止等待
						if(null != timerSendingOrder){
							// Stopping the timer here keeps later ticks from reaching this branch
							// again and opening a second resend dialog.
							timerSendingOrder.cancel();
							timerSendingOrder = null;
						}
						//询问是否重新下单
						showResendDialog(sendingOrder.orderId);
					}else{
						updateCountingTime();
					}
				}
			}else if(MSG_UPDATE_CURR_POS == msg.what){
				// Tracks the device position: once known, the camera recentres (changeLatLng keeps
				// the zoom) and polls again in 30 s; until then it retries every 5 s.
				LatLng currGeoPoint = CommonService.getCurrPoint();
				if(null != currGeoPoint){
					mAMap.moveCamera(CameraUpdateFactory.changeLatLng(currGeoPoint));
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURR_POS, 30*1000);
					updateCurrPosMarker(currGeoPoint);
				}else{
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURR_POS, 5*1000);
				}
			}
		}
	};
	/**
	 * True while the play/cancel sub-layout replaces the recording sub-layout; changeDialogView
	 * uses it to change visibility only on a real switch.
	 */
	private boolean inLayoutPlayOrGarbage;
	/**
	 * Screen density factor, used to turn the 30 dp drag threshold in onTouch into pixels.
	 */
	private float density;
	private Timer timerVolumeLevelUpdate;
	/**
	 * Holds one of STATE_DEFAULT, STATE_PLAY or STATE_CANCEL; read when the finger is lifted to
	 * pick preview, discard or send.
	 */
	private int currPlayOrGarbageState;//0->初始状态，1->移动到此切换至播放状态，2->移动到此切换至取消状态
	private long touchDownTime;
	/**
	 * Measured from ACTION_DOWN to ACTION_UP/CANCEL, so it includes time before the recorder
	 * started; sendAudio accepts only 1500 to 60000 ms.
	 */
	private long recordLength;//录音时长（毫秒），松开手指时记下
	private VoiceRecorder mVoiceRecorder;
	/**
	 * The same file object is used for every recording, for PlayDialog playback and as the extra
	 * handed to NewOrderDetailActivity.
	 */
	private File mRecordFile;
	private PlayDialog mPlayDialog;
	/** 当前布局状态 */
	private int currLayoutStatus = STATUS_DEFAULT;
	/**
	 * Drives MSG_FINISH_COUNTING once per second while an order waits; set to null whenever
	 * cancelled so callers can test for a running countdown.
	 */
	private Timer timerSendingOrder;
	/**
	 * Kept as a field so the expiry branch in mHandler can dismiss it if it is still open when
	 * time runs out.
	 */
	private CommonDialog dialogCancelSendingOrder;
	/** 类别发生改变的监听 */
	private OrderCategoryChangeListener categoryChangeListener = new OrderCategoryChangeListener() {
		// Registered in onCreate and unregistered in onDestroy; only a change to the order
		// currently held in CurrStartedOrder resets the layout, matched by orderId.equals, so
		// orderId must be non-null.
		@Override
		public void onStatusChange(final String orderId, int beforeChange,
				int afterChange) {
			final CurrStartedOrder currStartedOrder = CurrStartedOrder.getInstance();
			if(null != currStartedOrder && orderId.equals(currStartedOrder.orderId)){
				changeLayoutByStatus(STATUS_DEFAULT);
			}
		}
	};
	/**
	 * Confirm resends through reSendOrder; cancel drops the local SendingOrder and asks the server
	 * to delete the expired order.
	 */
	private void showResendDialog(final String orderId) {
		//询问是否重新下单
		CommonDialog dialog = new CommonDialog(MainActivity.this, "无人接单", "无人接单，重新发送订单吗？",
				"确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reSendOrder(orderId);
					}
				}, "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SendingOrder.releaseInstance();
						deleteOrder(orderId);
					}
				});
		dialog.show();
	}

	/**
	 * Asks the server (COPY_ORDER) to copy the expired order; with no network or on a failed
	 * request the resend dialog is shown again, so the user can only leave the loop by choosing
	 * cancel.
	 */
	private void reSendOrder(final String orderId) {
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
			showResendDialog(orderId);
		}else{
			PostTask task = new PostTask(this, new HttpCallback(){
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result){
						// The new SendingOrder must exist before updateCountingTime, which reads
						// createTime from SendingOrder.getInstance(); the copy gets a fresh
						// 15-minute window.
						SendingOrder order = SendingOrder.newInstance();
						order.orderId = obj.optString("orderId");
						order.createTime = System.currentTimeMillis();
						//修改UI状态
						changeLayoutByStatus(STATUS_SENDING_ORDER);
						updateCountingTime();
						timerSendingOrder = new Timer();
						// Zero delay and a 1000 ms period: the first tick runs at once, then every
						// second until cancelled.
						timerSendingOrder.schedule(new TimerTask(){
							@Override
							public void run() {
								mHandler.sendEmptyMessage(MSG_FINISH_COUNTING);
							}
						}, 0, 1000);
						//删除应不存在的订单
						deleteOrder(orderId);
					}else{
						toast(obj.optString("errMsg"));
					}
				}
				@Override
				public void onFail(Throwable ex) {
					toast(R.string.network_error);
					showResendDialog(orderId);
				}
			});
			// Every request in this class sends its fields as one JSON string in a single form
			// parameter named "value".
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				json.put("orderId", orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.COPY_ORDER, params);
			task.execute("");
		}
	}

	/**
	 * Silent server-side delete: no progress indicator, no result handling, and nothing is sent
	 * when the network is unavailable.
	 */
	private void deleteOrder(final String orderId) {
		if(CommonUtils.isNetAvaliable(this)){
			PostTask task = new PostTask(this, new HttpCallback(){
				@Override
				public void onSuccess(JSONObject obj) {
				}
				@Override
				public void onFail(Throwable ex) {
					//静默删除，原来的订单不存在就不存在了吧
				}
			});
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				json.put("orderId", orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.DELETE_ORDER, params);
			task.setShowProgress(false);
			task.execute("");
		}
	}

	/**
	 * Sets currLayoutStatus first, then shows exactly one of layoutBottom, layoutCounting and
	 * layoutOrderStarted; any other status value only updates the field.
	 */
	@SuppressWarnings("deprecation")
	private void changeLayoutByStatus(int status) {
		currLayoutStatus = status;
		
		if(STATUS_DEFAULT == status){
			//修改右边按钮布局
			btnTitleBarRight.setVisibility(View.GONE);
			//修改底部布局
			layoutBottom.setVisibility(View.VISIBLE);
			layoutCounting.setVisibility(View.GONE);
			layoutOrderStarted.setVisibility(View.GONE);
		}else if(STATUS_SENDING_ORDER == status){
			//修改右边按钮布局
			btnTitleBarRight.setVisibility(View.VISIBLE);
			btnTitleBarRight.setText(R.string.cancel);
			//修改底部布局
			layoutBottom.setVisibility(View.GONE);
			layoutCounting.setVisibility(View.VISIBLE);
			layoutOrderStarted.setVisibility(View.GONE);
			//隐藏地图上正在显示的信息窗口
			if(null != focusMarker && focusMarker.isInfoWindowShown()){
				// Entering the sending state closes whatever map info window was last opened
				// through getInfoWindow.
				focusMarker.hideInfoWindow();
			}
		}else if(STATUS_ORDER_STARTED == status){
			//修改右边按钮布局
			btnTitleBarRight.setVisibility(View.VISIBLE);
			btnTitleBarRight.setText("未卖");
			//修改底部布局
			layoutBottom.setVisibility(View.GONE);
			layoutCounting.setVisibility(View.GONE);
			layoutOrderStarted.setVisibility(View.VISIBLE);
			// Expects CurrStartedOrder and its buyerItem to be set before the started state is
			// entered; the buyer panel is filled from them.
			CurrStartedOrder currStartedOrder = CurrStartedOrder.getInstance();
			//设置买家信息
			ImageLoaderManager.getImageLoader().displayImage(currStartedOrder.buyerItem.header, ivHead, ImageLoaderManager.getImageOptions());
			tvBuyerCompany.setText(currStartedOrder.buyerItem.title);
			tvBuyerAddress.setText(currStartedOrder.buyerItem.address);
			tvBuyerPhone.setText(currStartedOrder.buyerItem.phoneNumber);
		}
	}

	/**
	 * 更新倒计时的值
	 */
	private void updateCountingTime() {
		SendingOrder sendingOrder = SendingOrder.getInstance();
		// Remaining milliseconds, e.g. 125000 ms elapsed gives 900000 - 125000 = 775000, so minute
		// 12 and second 55, shown as "00:12:55".
		int leftTime = (int) (SERVER_DEFAULT_VALID_TIME - (System.currentTimeMillis() - sendingOrder.createTime));
		int minute = (leftTime)/(60*1000);
		int second = (leftTime%(60*1000))/1000;
		String mStr = String.format("%02d:", minute);
		String sStr = String.format("%02d", second);
		tvCountingTime.setText("00:" + mStr + sStr);
		// The buyer count text is replaced only when at least one buyer was notified; otherwise
		// the label keeps its previous content.
		if(sendingOrder.sendedBuyerCount > 0){
			String msg = "已通知了<font color=#00aa1c>"+sendingOrder.sendedBuyerCount+"</font>家废品回收店　等待";
			tvBuyerCount.setText(Html.fromHtml(msg));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Paired with unregisterListener in onDestroy.
		OrderCategoryChangeControler.registerListener(categoryChangeListener);
		mapView = (MapView)findViewById(R.id.map);
		// The AMap MapView needs the activity lifecycle forwarded to it; onResume, onPause and
		// onDestroy below do the same.
		mapView.onCreate(savedInstanceState);
		
		// Views must be bound before the status restore below, because changeLayoutByStatus and
		// updateCountingTime write to them.
		initView();
		// Static listeners, replaced on every creation and set back to null in onDestroy.
		SendingOrder.orderStartedListener = new SendingOrder.OrderStartedListener() {
			@Override
			public void onOrderStarted() {
				changeLayoutByStatus(STATUS_ORDER_STARTED);
			}
		};
		SendingOrder.orderResponsedListener = new SendingOrder.OrderResponsedListener() {
			@Override
			public void onOrderResponsed() {
				if(null != timerSendingOrder){
					timerSendingOrder.cancel();
					timerSendingOrder = null;
				}
				changeLayoutByStatus(STATUS_DEFAULT);
			}
		};
		
		//恢复仍在等待接单的订单状态
		SendingOrder sendingInstance = SendingOrder.getInstance();
		// Restores the waiting state after the activity is recreated, as long as the 15-minute
		// window has not passed; an expired instance is left untouched here.
		if(null != sendingInstance){
			if(System.currentTimeMillis() - sendingInstance.createTime < SERVER_DEFAULT_VALID_TIME){
				changeLayoutByStatus(STATUS_SENDING_ORDER);
				updateCountingTime();
				if(null == timerSendingOrder){
					timerSendingOrder = new Timer();
					timerSendingOrder.schedule(new TimerTask(){
						@Override
						public void run() {
							mHandler.sendEmptyMessage(MSG_FINISH_COUNTING);
						}
					}, 0, 1000);
				}
			}
		}
		
		// Runs after the status restore so updateCurrPosMarker sees the right currLayoutStatus
		// when deciding whether to open the info window.
		initMap();
		
		// Automatic check at most once per 24 * 60 * 60 * 1000 = 86400000 ms; the stored time
		// defaults to 0, so the first launch always checks, and the time is saved whatever the
		// check returns.
		if(System.currentTimeMillis() - CommonPref.getLong(CommonConstants.CHECK_VERSION_TIME, 0) > 24*60*60*1000L){
			checkVersion(true);
			CommonPref.setLong(CommonConstants.CHECK_VERSION_TIME, System.currentTimeMillis());
		}
	}

	/**
	 * 初始化地图控件
	 */
	private void initMap() {
		// One MapOperateListener object handles marker clicks, builds info windows and handles map
		// clicks.
		mAMap = mapView.getMap();
		mAMap.setOnMarkerClickListener(mapOperateListener);
		mAMap.setInfoWindowAdapter(mapOperateListener);
		mAMap.setOnMapClickListener(mapOperateListener);
		//地图窗口中移动到当前位置
		LatLng currGeoPoint = CommonService.getCurrPoint();
		if(null != currGeoPoint){
			// Zoom 14 is set only here; later position updates move the camera without changing
			// zoom.
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currGeoPoint, 14));
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURR_POS, 30*1000);
			updateCurrPosMarker(currGeoPoint);
		}else{
			// No fix yet: only the zoom is applied and the position poll starts at the 5-second
			// retry interval.
			mAMap.moveCamera(CameraUpdateFactory.zoomTo(14));
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURR_POS, 5*1000);
		}
		//获取附近客户列表
		mHandler.postDelayed(new Runnable(){
			// Nearby buyers are requested once, 5 s after map setup; if the position is still
			// unknown then, getNearbyBuyers returns without a request and nothing schedules it
			// again.
			@Override
			public void run() {
				getNearbyBuyers();
			}
		}, 5*1000);
	}
	/**
	 * Created on the first known position and then only moved; setInfoWindowData compares marker
	 * ids against it.
	 */
	private Marker currPosMarker;
	/**
	 * The marker whose info window was built last; used to hide that window on map click or when
	 * an order starts waiting.
	 */
	private Marker focusMarker;
	/** 更新当前位置图标 */
	private void updateCurrPosMarker(LatLng geoPoint) {
		// First fix: the marker is added and its info window opened, except while an order is
		// waiting for a buyer.
		if(null == currPosMarker){
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(geoPoint);
			markerOptions.title(String.valueOf(geoPoint));
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.curr_pos));
			currPosMarker = mAMap.addMarker(markerOptions);
			if(STATUS_SENDING_ORDER != currLayoutStatus){
				currPosMarker.showInfoWindow();
			}
		}else{
			if(currPosMarker.isInfoWindowShown()){
				currPosMarker.hideInfoWindow();
				currPosMarker.showInfoWindow();
			}
			currPosMarker.setPosition(geoPoint);
		}
	}
	private TextView tvNumber;
	private AMap mAMap;
	private MapView mapView;
	private SlidingMenu slideMenu;
	
	/** 地图上点击覆盖物的监听 */
	private MapOperateListener mapOperateListener = new MapOperateListener();
	
	private class MapOperateListener implements AMap.OnMarkerClickListener,AMap.InfoWindowAdapter,AMap.OnMapClickListener{
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Returning false leaves the map's default marker click handling in place.
			return false;
		}
		@Override
		public View getInfoContents(Marker marker) {
			// Never used for content, because getInfoWindow already returns a full custom window.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// A new view is inflated on every call and filled by setInfoWindowData for either the
			// position marker or a buyer marker.
			View infoWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);
			setInfoWindowData(marker, infoWindow);
			focusMarker = marker;
			return infoWindow;
		}
		@Override
		public void onMapClick(LatLng point) {
			// Tapping empty map closes the open info window, if any.
			if(null != focusMarker && focusMarker.isInfoWindowShown()){
				focusMarker.hideInfoWindow();
			}
		}
	}
	
	private void initView() {
		// The sliding menu is attached before the view lookups below, which include the menu
		// entries.
		initSlideMenu();
		// Title-bar buttons come from BaseActivity; the right one starts hidden and is shown by
		// changeLayoutByStatus.
		btnTitleBarLeft.setOnClickListener(this);
		btnTitleBarLeft.setBackgroundResource(R.drawable.xml_slide_btn);
		btnTitleBarRight.setOnClickListener(this);
		btnTitleBarRight.setText(R.string.cancel);
		btnTitleBarRight.setVisibility(View.GONE);
		
		//侧边menu
		tvNumber = (TextView) findViewById(R.id.tvNumber);
		// Menu entries are dispatched in onClick by view id.
		findViewById(R.id.tvMyOrder).setOnClickListener(this);
		findViewById(R.id.tvVersion).setOnClickListener(this);
		findViewById(R.id.tvResponseBuyers).setOnClickListener(this);
		findViewById(R.id.tvExit).setOnClickListener(this);
		layoutTextMode = findViewById(R.id.layoutTextMode);
		ibInText = findViewById(R.id.ibInText);
		etContent = (EditText) findViewById(R.id.etContent);
		btnSendText = findViewById(R.id.btnSendText);
		
		layoutAudioMode = findViewById(R.id.layoutAudioMode);
		ibInAudio = findViewById(R.id.ibInAudio);
		layoutTouchRecord = findViewById(R.id.layoutTouchRecord);
		
		layoutBottom = findViewById(R.id.layoutBottom);
		layoutCounting = findViewById(R.id.layoutCounting);
		tvBuyerCount = (TextView) findViewById(R.id.tvBuyerCount);
		tvCountingTime = (TextView) findViewById(R.id.tvCountingTime);
		
		layoutOrderStarted = findViewById(R.id.layoutOrderStarted);
		btnConfirmSold = (Button) findViewById(R.id.btnConfirmSold);
		btnConfirmSold.setOnClickListener(this);
		ivCall = (ImageView) findViewById(R.id.ivCall);
		ivCall.setOnClickListener(this);
		ivHead = (ImageView) findViewById(R.id.ivHead);
		tvBuyerCompany = (TextView) findViewById(R.id.tvBuyerCompany);
		tvBuyerAddress = (TextView) findViewById(R.id.tvBuyerAddress);
		tvBuyerPhone = (TextView) findViewById(R.id.tvBuyerPhone);
		
		
		ibInText.setOnClickListener(this);
		btnSendText.setOnClickListener(this);
		ibInAudio.setOnClickListener(this);
		layoutTouchRecord.setOnTouchListener(this);
		initRecordingDialog();
		// Cached for the drag threshold check in onTouch.
		density = getResources().getDisplayMetrics().density;
		// Fixed temporary path for the voice recording in the order audio directory.
		mRecordFile = FileMgr.newFile(CommonConstants.DIR_COMMIT_ORDER_AUDIO, "tmp.amr");
		tvNumber.setText(BaseApplication.getApplication().getPhoneNumber());
	}
	/**
	 * Forwarded to the MapView as its lifecycle requires.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	/**
	 * Forwarded to the MapView as its lifecycle requires.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	/**
	 * Tears down everything this activity started: listeners, queued handler messages, the map and
	 * both timers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		OrderCategoryChangeControler.unregisterListener(categoryChangeListener);
		// Removing queued messages stops the self-rescheduling position poll and any pending tick
		// after the activity is gone.
		mHandler.removeMessages(MSG_UPDATE_CURR_POS);
		mHandler.removeMessages(MSG_UPDATE_VOLUME_LEVEL);
		mHandler.removeMessages(MSG_FINISH_COUNTING);
		// Cleared so SendingOrder no longer calls back into this destroyed activity.
		SendingOrder.orderStartedListener = null;
		CurrStartedOrder.releaseInstance();
		SendingOrder.orderResponsedListener = null;
		// Makes the next ACTION_UP/CANCEL in onTouch only release the recorder instead of showing
		// the preview, discarding or sending.
		recreated = true;
		mapView.onDestroy();
		if(null != timerSendingOrder){
			timerSendingOrder.cancel();
			timerSendingOrder = null;
		}
		if(null != timerVolumeLevelUpdate){
			timerVolumeLevelUpdate.cancel();
			timerVolumeLevelUpdate = null;
		}
	}
	private void initSlideMenu(){
		slideMenu = new SlidingMenu(this);
		// The touch mode is set here and set again after the menu is attached.
		slideMenu.setTouchModeAbove(1);//设置手势模式
		slideMenu.setMode(0);//设置内容在左边或者右边
		slideMenu.setFadeDegree(0.35f);//设置渐变程度
		slideMenu.setShadowDrawable(R.drawable.slidemenu_shadow);
		// Shadow width is 5 dp in pixels, e.g. 15 px at density 3.
		slideMenu.setShadowWidth((int) (5 * getResources().getDisplayMetrics().density));
		slideMenu.attachToActivity(this, 1);
		slideMenu.setMenu(R.layout.main_menu);//设置菜单视图
		slideMenu.setTouchModeAbove(0);//设置手势模式
		// The menu covers four fifths of the screen width, e.g. 1080 px gives 864 px.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		slideMenu.setBehindWidth(width * 4 /5);//设置显示对边视图大小
	}
	
	/**
	 * A created order starts the countdown (a new timer only if none runs); a cancelled started
	 * order returns to the default layout.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from NewOrderDetailActivity is taken to mean a SendingOrder now exists, since
		// updateCountingTime reads it right away.
		if(REQUEST_CODE_CREATE_ORDER == requestCode && RESULT_OK == resultCode){
			//修改UI状态
			changeLayoutByStatus(STATUS_SENDING_ORDER);
			updateCountingTime();
			if(null == timerSendingOrder){
				timerSendingOrder = new Timer();
				timerSendingOrder.schedule(new TimerTask(){
					@Override
					public void run() {
						mHandler.sendEmptyMessage(MSG_FINISH_COUNTING);
					}
				}, 0, 1000);
			}
		}else if(REQUEST_CODE_CANCEL_ORDER == requestCode && RESULT_OK == resultCode){
			// CancelReasonActivity reports a finished cancellation of the started order.
			changeLayoutByStatus(STATUS_DEFAULT);
		}
	}
	

	/**
	 * Request codes telling order creation and cancellation of a started order apart in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_CREATE_ORDER = 1;
	private static final int REQUEST_CODE_CANCEL_ORDER = 2;

	/**
	 * Sends the server-side cancel of a waiting order; the caller has already reset the UI and
	 * timer, so only a toast reports the result.
	 */
	private void cancelOrder(final String orderId) {
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		}else{
			PostTask task = new PostTask(this, new HttpCallback(){
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result){
						toast("取消成功");
					}else{
						toast(obj.optString("errMsg"));
					}
				}
				@Override
				public void onFail(Throwable ex) {
					toast(R.string.network_error);
				}
			});
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				json.put("orderId", orderId);
				String reason = "13";//固定的取消原因，这里不做选择
				json.put("cancelReason", reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.CANCEL_ORDER, params);
			task.execute("");
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Returned only when the recorder fails to start; every other path returns true so this
		// view keeps receiving the gesture's MOVE and UP events.
		boolean consumed = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				layoutTouchRecord.setSelected(true);
				touchDownTime = System.currentTimeMillis();
				// Showing the recording overlay also resets it to the recording sub-layout and the
				// default play/cancel state.
				showRecordingDialog(true);
				mVoiceRecorder = new VoiceRecorder();
				if(mVoiceRecorder.start(mRecordFile)){
					timerVolumeLevelUpdate = new Timer();
					// Volume image refresh every 200 ms, done by mHandler on the UI thread.
					timerVolumeLevelUpdate.schedule(new TimerTask(){
						@Override
						public void run() {
							mHandler.sendEmptyMessage(MSG_UPDATE_VOLUME_LEVEL);
						}
					}, 0, 200);
				}else{
					// Start failure: the overlay is hidden and false is returned, so Android
					// delivers no further events of this gesture to the view.
					toast("启动录音失败，请确认SD卡和录音机是否可以");
					mVoiceRecorder = null;
					layoutTouchRecord.setSelected(false);
					showRecordingDialog(false);
					return consumed;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				layoutTouchRecord.setSelected(false);
				// Computed before the recreated check, so it is set for every release.
				recordLength = System.currentTimeMillis() - touchDownTime;
				// After onDestroy the gesture is abandoned: the flag is cleared and only the
				// recorder and timer are released.
				if(recreated){
					recreated = false;
					releaseRecorder();
					return consumed;
				}
				showRecordingDialog(false);
				// The sub-zone selected by the last move decides the outcome; with no zone
				// selected the recording is sent.
				if(STATE_PLAY == currPlayOrGarbageState){
					showPlayDialog();
				}else if(STATE_CANCEL == currPlayOrGarbageState){
					cancelAudio();
				}else{
					sendAudio();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// getY is relative to the touched view, so it is negative above it; at density 2
				// the finger must be more than 60 px above the view's top to show the play/cancel
				// layout.
				if(-event.getY() > 30*density){
					changeDialogView(true);
					// Raw screen Y minus the top of the content area is compared with the
					// overlay's top and bottom, which are taken from its layout position.
					int contentY = getWindow().findViewById(android.R.id.content).getTop();
					if(event.getRawX() >= layoutRecordingDialog.getLeft() 
							&& event.getRawX() <= layoutRecordingDialog.getRight()
							&& event.getRawY()-contentY >= layoutRecordingDialog.getTop() 
							&& event.getRawY()-contentY <= layoutRecordingDialog.getBottom()){
						// Left half selects preview, right half cancel; e.g. left 100 and width
						// 400: rawX 250 gives 150 < 200 (play), rawX 350 gives 250 (cancel).
						if(event.getRawX()-layoutRecordingDialog.getLeft() < (layoutRecordingDialog.getWidth()/2)){
							changePlayGarbageState(STATE_PLAY);
						}else{
							changePlayGarbageState(STATE_CANCEL);
						}
					}else{
						changePlayGarbageState(STATE_DEFAULT);
					}
				}else{
					changeDialogView(false);
				}
				break;
		}
		return true;
	}

	//录音时根据音量大小更新图片
	private void updateVolumeLevelImage(double amplitudeEMA) {
		// Rounds the smoothed amplitude to the nearest level, e.g. 3.4 gives 3 and 3.5 gives 4;
		// levels above 10 and other values not listed use the last image.
		int level =  (int) (0.5+amplitudeEMA);
		switch(level){
		case 0:
			ivRecordingLevel.setImageResource(R.drawable.mirc_0); break;
		case 1:
			ivRecordingLevel.setImageResource(R.drawable.mirc_1); break;
		case 2:
			ivRecordingLevel.setImageResource(R.drawable.mirc_2); break;
		case 3:
			ivRecordingLevel.setImageResource(R.drawable.mirc_3); break;
		case 4:
			ivRecordingLevel.setImageResource(R.drawable.mirc_4); break;
		case 5:
			ivRecordingLevel.setImageResource(R.drawable.mirc_5); break;
		case 6:
			ivRecordingLevel.setImageResource(R.drawable.mirc_6); break;
		case 7:
			ivRecordingLevel.setImageResource(R.drawable.mirc_7); break;
		case 8:
			ivRecordingLevel.setImageResource(R.drawable.mirc_8); break;
		case 9:
			ivRecordingLevel.setImageResource(R.drawable.mirc_9); break;
		case 10:
			ivRecordingLevel.setImageResource(R.drawable.mirc_10); break;
		default: 
			ivRecordingLevel.setImageResource(R.drawable.mirc_11);break;
		}
	}

	private static final int SELECT_PLAY = 1;
	private static final int NORMAL_PLAY_GARBAGE = 0;
	private static final int SELECT_GARBAGE = 2;
	/**
	 * what codes handled by mHandler.
	 */
	private static final int MSG_UPDATE_VOLUME_LEVEL = 1001;
	private static final int MSG_UPDATE_CURR_POS = 1003;
	private static final int MSG_FINISH_COUNTING = 1002;
	/**
	 * Set in onDestroy and cleared by the next release in onTouch.
	 */
	boolean recreated;
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivCall:
				Intent dialIntent = new Intent();
				dialIntent.setAction(Intent.ACTION_DIAL);
				// Only reachable in the started layout; the number comes from CurrStartedOrder's
				// buyer.
				dialIntent.setData(Uri.parse("tel:" + CurrStartedOrder.getInstance().buyerItem.phoneNumber));
				startActivity(dialIntent);
				break;
			case R.id.btnSendText:
			{
				// Text orders need both a network and a resolved current address before
				// NewOrderDetailActivity opens; its result arrives in onActivityResult.
				if(!CommonUtils.isNetAvaliable(this)){
					toast(R.string.no_network);
					return;
				}
				if(TextUtils.isEmpty(CommonService.getCurrAddress())){
					toast("无法获取您的当前位置，请确认网络是否畅通");
					return;
				}
				Intent intent = new Intent(this,NewOrderDetailActivity.class);
				intent.putExtra("typeText", true);
				intent.putExtra("title", etContent.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_CREATE_ORDER);
				// The input is cleared as soon as the detail screen is launched, whatever its
				// result.
				etContent.setText("");
				break;
			}
			// ibInText hides the text row and shows the audio row; ibInAudio does the reverse.
			case R.id.ibInText:
				layoutTextMode.setVisibility(View.GONE);
				layoutAudioMode.setVisibility(View.VISIBLE);
				break;
			case R.id.ibInAudio:
				layoutTextMode.setVisibility(View.VISIBLE);
				layoutAudioMode.setVisibility(View.GONE);
				break;
			// Two steps: a warning dialog, then CompleteOrderDialog for the started order, whose
			// callback resets the layout and opens ShareActivity.
			case R.id.btnConfirmSold:
				CommonDialog dialog = new CommonDialog(this, "订单信息", "未卖之前确认，可能会给您带来爽约风险~", "已卖",
						new View.OnClickListener(){
							public void onClick(View v) {
								CompleteOrderDialog dlg = new CompleteOrderDialog(MainActivity.this, CurrStartedOrder.getInstance().orderId, new View.OnClickListener(){
									public void onClick(View v) {
										changeLayoutByStatus(STATUS_DEFAULT);
										startActivity(new Intent(MainActivity.this,ShareActivity.class));
									}
								});
								dlg.show();
							}
						}, "取消", null);
				dialog.show();
				break;
			// The right button cancels a waiting order directly; in the started state it opens
			// CancelReasonActivity for that order.
			case R.id.btnTitleBarRight:
				if(STATUS_SENDING_ORDER == currLayoutStatus){
					dialogCancelSendingOrder = new CommonDialog(this, "订单取消", "您确定要取消订单？",
							"确定", new View.OnClickListener(){
								public void onClick(View v) {
									changeLayoutByStatus(STATUS_DEFAULT);
									if(null != timerSendingOrder){
										timerSendingOrder.cancel();
										timerSendingOrder = null;
									}
									// The order id is read before releaseInstance clears
									// SendingOrder.
									cancelOrder(SendingOrder.getInstance().orderId);
									SendingOrder.releaseInstance();
								}
							}, "取消", null);
					dialogCancelSendingOrder.show();
				}else{
					Intent intent = new Intent(this, CancelReasonActivity.class);
					intent.putExtra("orderId", CurrStartedOrder.getInstance().orderId);
					startActivityForResult(intent, REQUEST_CODE_CANCEL_ORDER);
				}
				break;
				
			case R.id.tvMyOrder:
				startActivity(new Intent(this,MyOrderListActivity.class));
				break;
			case R.id.tvResponseBuyers:
				// Opens the responding buyers list for SendingOrder.backupOrderId, which is read
				// here whatever the layout state.
				startActivity(new Intent(this,ResponseBuyersActivity.class).putExtra("orderId", SendingOrder.backupOrderId));
				break;
			case R.id.tvVersion:
				checkVersion(false);
				break;
			case R.id.tvExit:
				CommonDialog dlg = new CommonDialog(this, getString(R.string.exit_login), "确定退出登录吗？", getString(R.string.confirm), new View.OnClickListener(){
					public void onClick(View v) {
						// Logging out clears both tokens before LoginActivity opens and this
						// activity finishes.
						BaseApplication.getApplication().setAccessToken("");
						BaseApplication.getApplication().setRefreshToken("");
						startActivity(new Intent(MainActivity.this,LoginActivity.class));
						finish();
					}
				}, getString(R.string.cancel), null);
				dlg.setCancelable(true);
				dlg.show();
				break;
			case R.id.btnTitleBarLeft:
				// The left title button toggles between the menu and the content.
				if(!slideMenu.isMenuShowing()){
					slideMenu.showMenu();
				}else{
					slideMenu.showContent();
				}
				break;
		}
	}
	
	/**
	 * background true hides the progress indicator and every toast; any parse error or false
	 * result is reported as already up to date.
	 */
	private void checkVersion(final boolean background){
		if(!CommonUtils.isNetAvaliable(this)){
			if(!background){
				toast(R.string.no_network);
			}
			return;
		}
		GetTask task = new GetTask(this, new HttpCallback(){
			@Override
			public void onSuccess(JSONObject obj) {
				boolean result = obj.optBoolean("result");
				if(result){
					try {
						int versionCode = obj.getInt("versionCode");
						String remark = obj.getString("remark");
						final String newAppDownloadUrl = obj.getString("appUrl");
						// An update is offered only when the server's versionCode is greater than
						// the installed one; "download" opens appUrl with ACTION_VIEW.
						if(CommonUtils.getCurrentVersion(MainActivity.this) < versionCode){
							CommonDialog versionDialog = new CommonDialog(MainActivity.this, "版本更新", remark, "下载", new View.OnClickListener(){
								public void onClick(View v) {
									Uri uri = Uri.parse(newAppDownloadUrl);
									Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(downloadIntent);
								}
							}, "取消", null);
							versionDialog.show();
						}else{
							if(!background){
								toast("已是最新版本");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if(!background){
							toast("已是最新版本");
						}
					}
				}else{
					if(!background){
						toast("已是最新版本");
					}
				}
			}
			
			@Override
			public void onFail(Throwable ex) {
				if(!background){
					toast(R.string.network_error);
				}
			}
		});
		task.setRequestParams(Urls.VERSION, null);
		if(background){
			task.setShowProgress(false);
		}
		task.execute("");
	}

	/** 切换试听/取消发送的选中状态 */
	private void changePlayGarbageState(int state) {
		//减少对对话框的刷新
		if(currPlayOrGarbageState == state){
			return;
		}
		// Labels and selected icons always reflect the state passed in; the state is stored last,
		// after the views are updated.
		if(STATE_PLAY == state){
			tvToPlay.setText("松开手指试听");
			tvGarbage.setText("移动到此取消发送");
			ivToPlay.setSelected(true);
			ivGarbage.setSelected(false);
		}else if(STATE_CANCEL == state){
			tvToPlay.setText("移动到此试听");
			tvGarbage.setText("松开手指取消发送");
			ivToPlay.setSelected(false);
			ivGarbage.setSelected(true);
		}else{
			tvToPlay.setText("移动到此试听");
			tvGarbage.setText("移动到此取消发送");
			ivToPlay.setSelected(false);
			ivGarbage.setSelected(false);
		}
		currPlayOrGarbageState = state;
	}

	/** 停止录音并显示试听对话框 */
	private void showPlayDialog() {
		// The recorder is stopped first so the file is complete before PlayDialog reads it.
		releaseRecorder();
		mPlayDialog = new PlayDialog(this);
		mPlayDialog.show();
	}
	/** 停止录音，释放资源 */
	private void releaseRecorder() {
		// Parts already released are skipped, so it can run more than once, e.g. showPlayDialog
		// and then PlayDialog's send button.
		if(null != mVoiceRecorder){
			mVoiceRecorder.stop();
			mVoiceRecorder = null;
		}
		if(null != timerVolumeLevelUpdate){
			timerVolumeLevelUpdate.cancel();
			timerVolumeLevelUpdate = null;
		}
		// Resets the volume image for the next recording.
		ivRecordingLevel.setImageResource(R.drawable.mirc_0);
	}

	/** 录音取消后，删除缓存文件 */
	private void cancelAudio() {
		// Deleting the file means a later preview or send finds nothing to use.
		releaseRecorder();
		if(null != mRecordFile && mRecordFile.exists()){
			mRecordFile.delete();
		}
	}

	/** 释放资源，并转到NewOrderDetailActivity发送语音订单 */
	private void sendAudio() {
		releaseRecorder();
		// Bounds are inclusive: 1500 ms passes, 1200 ms or 61000 ms gets the length toast.
		if(recordLength >= 1500 && recordLength <= 60000){
			if(!CommonUtils.isNetAvaliable(this)){
				toast(R.string.no_network);
				return;
			}
			if(TextUtils.isEmpty(CommonService.getCurrAddress())){
				toast("无法获取您的当前位置，请确认网络是否畅通");
				return;
			}
			// Without the file nothing opens and no message is shown.
			if(mRecordFile.exists()){
				Intent intent = new Intent(this, NewOrderDetailActivity.class);
				intent.putExtra("typeText", false);
				intent.putExtra("file", mRecordFile);
				startActivityForResult(intent, REQUEST_CODE_CREATE_ORDER);
			}
		}else{
			toast("录音时长必须1~60秒");
		}
	}
	
	/**
	 * 试听录音的对话框
	 */
	private class PlayDialog extends Dialog implements View.OnClickListener{
		/**
		 * A non-cancelable preview dialog; only the send and cancel buttons close it, and both
		 * release the player first.
		 */
		private ImageView ivPlayPause;
		private TextView tvTimeLength;
		private Button btnSend;
		private Button btnCancel;
		private MediaPlayer player;
		
		public PlayDialog(Context context) {
			super(context,R.style.playDialog);
			setCancelable(false);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.play_dialog_layout);
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ivPlayPause = (ImageView) findViewById(R.id.ivPlayPause);
			tvTimeLength = (TextView) findViewById(R.id.tvTimeLength);
			btnSend = (Button) findViewById(R.id.btnSend);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			
			ivPlayPause.setOnClickListener(this);
			btnSend.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			// MediaPlayer.create returns null when the file cannot be prepared; every later use of
			// player checks for null.
			player = MediaPlayer.create(MainActivity.this, Uri.parse(mRecordFile.getAbsolutePath()));
			if(player == null){//录音过短或失败，无法播放
				tvTimeLength.setText("0\"");
				return;
			}
			// Whole seconds, truncated: a 2750 ms recording shows 2".
			tvTimeLength.setText(player.getDuration()/1000+"\"");
			// When playback ends the button goes back to the play icon so the next tap restarts
			// it.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				public void onCompletion(MediaPlayer mp) {
					ivPlayPause.setImageResource(R.drawable.play);
				}
			});
		}
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivPlayPause://播放或暂停
				if(player == null){
					break;
				}
				if(player.isPlaying()){
					player.pause();
					ivPlayPause.setImageResource(R.drawable.play);
				}else{
					player.start();
					ivPlayPause.setImageResource(R.drawable.pause);
				}
				break;
			case R.id.btnSend:
				// The player is freed before sendAudio hands the same file to
				// NewOrderDetailActivity.
				releasePlayer();
				MainActivity.this.sendAudio();
				dismiss();
				break;
			case R.id.btnCancel:
				releasePlayer();
				cancelAudio();
				dismiss();
				break;
			}
		}
		
		private void releasePlayer(){
			if(player == null){
				return;
			}
			// reset then release frees the native player; null marks it as gone for the checks
			// above.
			player.reset();
			player.release();
			player = null;
		}
	}
	
	/** 录音对话框中试听/取消发送的选中状态 */
	private static final int STATE_PLAY = 1;
	/**
	 * Recording-overlay zone states shared by onTouch and changePlayGarbageState.
	 */
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_CANCEL = 2;
	/**
	 * 按住语言按钮时的录音等待对话框初始化
	 */
	private void initRecordingDialog() {
		// Binds the recording overlay views that onTouch, changeDialogView and releaseRecorder
		// update.
		layoutRecordingDialog = findViewById(R.id.layoutRecordingDialog);
		layoutRecording = findViewById(R.id.layoutRecording);
		layoutPlayOrGarbage = findViewById(R.id.layoutPlayOrGarbage);
		tvToPlay = (TextView) findViewById(R.id.tvToPlay);
		tvGarbage = (TextView) findViewById(R.id.tvGarbage);
		ivToPlay = (ImageView) findViewById(R.id.ivToPlay);
		ivGarbage = (ImageView) findViewById(R.id.ivGarbage);
		ivRecordingLevel = (ImageView) findViewById(R.id.ivRecordingLevel);
	}

	/**
	 * 发送状态<->播放和移动到垃圾桶状态
	 * @param showPlayOrGarbage 为true时显示试听/取消布局，为false时显示录音布局
	 */
	public void changeDialogView(boolean showPlayOrGarbage) {
		//减少布局层次变换
		if(showPlayOrGarbage){
			// Visibility changes only when the requested sub-layout differs from the one
			// inInLayoutPlayOrGarbage records.
			if(!inLayoutPlayOrGarbage){
				layoutPlayOrGarbage.setVisibility(View.VISIBLE);
				layoutRecording.setVisibility(View.GONE);
				inLayoutPlayOrGarbage = true;
			}
		}else{
			if(inLayoutPlayOrGarbage){
				layoutPlayOrGarbage.setVisibility(View.GONE);
				layoutRecording.setVisibility(View.VISIBLE);
				inLayoutPlayOrGarbage = false;
			}
		}
	}

	private void showRecordingDialog(boolean show) {
		if(show){
			layoutRecordingDialog.setVisibility(View.VISIBLE);
			// Each new recording starts in the recording sub-layout with no zone selected.
			changeDialogView(false);
			changePlayGarbageState(STATE_DEFAULT);
		}else{
			layoutRecordingDialog.setVisibility(View.GONE);
		}
	}
	
	/** 设置地图信息窗口的内容 */
	private void setInfoWindowData(Marker marker,View infoWindow){
		// Same layout for both marker kinds; the position marker shows only a title, a buyer
		// marker shows head image, title, address and phone.
		ImageView ivHead = (ImageView) infoWindow.findViewById(R.id.ivHead);
		TextView tvTitle = (TextView) infoWindow.findViewById(R.id.tvTitle);
		TextView tvAddress = (TextView) infoWindow.findViewById(R.id.tvAddress);
		TextView tvNumber = (TextView) infoWindow.findViewById(R.id.tvNumber);
		String address = CommonService.getCurrAddress();
		// Needs currPosMarker to exist; it is created before any info window can open.
		if(marker.getId().equals(currPosMarker.getId())){
			ivHead.setVisibility(View.GONE);
			tvAddress.setVisibility(View.GONE);
			tvNumber.setVisibility(View.GONE);
			if(TextUtils.isEmpty(address)){
				tvTitle.setText("正在搜索您的地址...");
			}else{
				tvTitle.setText("我在"+CommonService.getCurrAddress());
			}
		}else{
			ivHead.setVisibility(View.VISIBLE);
			tvAddress.setVisibility(View.VISIBLE);
			tvNumber.setVisibility(View.VISIBLE);
			
			// Buyer markers carry their NearbyBuyer as the marker object, set in getNearbyBuyers.
			NearbyBuyer buyer = (NearbyBuyer) marker.getObject();
			if(null != buyer){
				ImageLoaderManager.getImageLoader().displayImage(buyer.header, ivHead,ImageLoaderManager.getImageOptions());
				tvTitle.setText(buyer.title);
				tvAddress.setText(buyer.address);
				tvNumber.setText("联系电话："+buyer.phoneNumber);
			}
		}
	}

	/** 切换到后台时若在录音，停止录音并释放资源 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//切换到后台时依然释放资源	
		if(null != mVoiceRecorder){
			// Only the recorder is stopped here; the volume timer keeps running until
			// releaseRecorder or onDestroy.
			mVoiceRecorder.stop();
			mVoiceRecorder = null;
		}
	}
	
	/** 获取附近的回收店买家 */
	private void getNearbyBuyers() {
		// Offline, or without a known position, the request is skipped quietly.
		if(!CommonUtils.isNetAvaliable(this)){
			return;
		}
		final LatLng currP = CommonService.getCurrPoint();
		if(null != currP){
			PostTask task = new PostTask(this, new HttpCallback(){
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result){
						JSONArray array = obj.optJSONArray("data");
						// An empty or missing array adds no markers; markers from earlier calls
						// are never removed.
						if(null != array && array.length() > 0){
							for(int i=0;i<array.length();i++){
								NearbyBuyer buyer = NearbyBuyer.fromJson(array.optJSONObject(i));
								MarkerOptions markerOptions = new MarkerOptions();
								LatLng geoPoint = new LatLng(buyer.latitude, buyer.longitude);
								markerOptions.position(geoPoint);
								markerOptions.title(String.valueOf(geoPoint));
								markerOptions.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.buyer_pos));
								Marker marker = mAMap.addMarker(markerOptions);
								// Attaching the buyer lets setInfoWindowData fill the info window
								// when this marker is tapped.
								marker.setObject(buyer);
							}
						}
					}
				}
				@Override
				public void onFail(Throwable ex) {
					toast(R.string.network_error);
				}
			});
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				json.put("latitude", currP.latitude);
				json.put("longitude", currP.longitude);
				// Position and a distance of 10 go in the same single "value" JSON field as the
				// other requests.
				json.put("distance", 10);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.NEARBY_BUYERS, params );
			task.setShowProgress(false);
			task.execute("");
		}
	}
	@Override
	public void onBackPressed() {
		// Back does not leave directly; finish runs only after confirmation.
		CommonDialog dlg = new CommonDialog(this, getString(R.string.exit_app), "确定退出程序吗？", getString(R.string.confirm), new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		}, getString(R.string.cancel), null);
		dlg.setCancelable(true);
		dlg.show();
	}
}
