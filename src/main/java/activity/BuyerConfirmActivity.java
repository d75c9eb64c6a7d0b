/*
 * Shows one buyer's details beside the order being confirmed, runs a countdown, and lets the
 * seller confirm that buyer. onCreate reads the buyer, remaining seconds and order id from the
 * intent, then starts a one-second Timer whose ticks are posted to mHandler so the countdown runs
 * on the main thread. The order side is filled from the in-memory SendingOrder singleton, or from
 * order details downloaded from the server when no singleton exists. Reaching zero releases the
 * SendingOrder and a dialog ends the screen with RESULT_OK. Confirming the buyer on the server
 * also releases it, stops the timer, and on dismissal notifies the SendingOrder started listener.
 */
package activity;

import adapter.HorizontalPhotosAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import bean.HorizontalPhotosItem;
import bean.OrderItem;
import bean.ResponseBuyerItem;

import com.google.gson.Gson;
import com.zenvilio.seller.R;

import config.BaseApplication;
import config.CommonConstants;
import config.Urls;

import data.CurrStartedOrder;
import data.SendingOrder;
import data.SendingOrderData;

import dialog.CommonDialog;
import dialog.ViewImageDialog;

import httptask.GetMultiFileTask;
import httptask.HttpCallback;
import httptask.PostTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPref;

import utils.CommonUtils;
import utils.FileMgr;
import utils.ImageLoaderManager;

import view.HorizontalListView;

// 卖家确认买家页面
public class BuyerConfirmActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message code each timer tick posts; the handler acts only on this code.
	 */
	private final static int MSG_UPDATE_COUNTING = 1001;

	/**
	 * Created in fillView when the order has audio; onClick checks for null because creation can
	 * fail or the download may not have finished.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Kept so a stopped player can be pointed back at the same file and prepared again.
	 */
	private File audioFile;
	// 订单信息
	private OrderItem mOrder;
	// 买家信息
	private ResponseBuyerItem buyerData;
	/**
	 * Read from the intent; used for the detail download and handed to CurrStartedOrder after
	 * confirmation.
	 */
	private String mOrderId;
	// 倒计时剩余秒
	private int currCountingSecond;

	private TextView tvName, tvAddress, tvPhone, tvDistance, tvTime, tvDate,
			tvTitle, tvAudioLength, tvCity, tvSellerAddress, tvKind, tvNumber,
			tvRemark, tvMinuteCount, tvSecondCount;

	private ImageView ivHead, ivRedDot;

	private View layoutTextType, layoutAudioType;

	private Timer timerCounting;
	private HorizontalListView hlvPhotos;
	private HorizontalPhotosAdapter photosAdapter;

	private List<HorizontalPhotosItem> photoList = new ArrayList<HorizontalPhotosItem>();

	/**
	 * stop is wrapped because MediaPlayer throws if stopped in a state that allows no stop;
	 * nulling the field afterwards makes later play taps do nothing.
	 */
	private void releasePlayer() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Set in onDestroy; the detail and audio download callbacks return early once it is true.
	 */
	private boolean destroyed = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Nulling the field also makes the handler ignore any tick messages already queued.
		if (timerCounting != null) {
			timerCounting.cancel();
			timerCounting = null;
		}
		releasePlayer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyer_confirm);
		buyerData = (ResponseBuyerItem) getIntent().getSerializableExtra(
				"data");
		// With no extra the value is 0, so the first tick takes it to -1 and the expiry path runs
		// after one second. With 90, the first tick shows 1 and 29.
		currCountingSecond = getIntent().getIntExtra("counting", 0);
		mOrderId = getIntent().getStringExtra("orderId");
		initView();
		timerCounting = new Timer();
		// The task runs on the Timer's own thread, so it only posts a message and leaves all view
		// work to mHandler.
		timerCounting.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_UPDATE_COUNTING);
			}
		}, 1000, 1000);
		// A live SendingOrder means the order was just sent from this device and its data is
		// local; otherwise the details must be fetched by id.
		if (SendingOrder.getInstance() != null)
			fillView(true);
		else
			downloadOrderDetail(mOrderId);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The null check drops ticks posted before the timer was cancelled by expiry,
			// confirmation or onDestroy.
			if (msg.what == MSG_UPDATE_COUNTING && timerCounting != null) {
				currCountingSecond--;
				setTimerText();
				// Expiry: the timer stops and the SendingOrder is released before the dialog, so
				// only the dialog's button finishes the screen.
				if (currCountingSecond <= 0) {
					timerCounting.cancel();
					timerCounting = null;
					SendingOrder.releaseInstance();
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setResult(RESULT_OK);
							finish();
						}
					};
					CommonDialog dlg = new CommonDialog(
							BuyerConfirmActivity.this, "提醒", "非常抱歉，由于您还没有确认买家，本次买卖已取消", "确定", listener,
							null, null);
					dlg.show();

				}
			}
		}
	};

	private void setTimerText() {
		// Minutes and seconds are split without zero padding, e.g. 125 seconds shows 2 and 5.
		tvMinuteCount.setText(String.valueOf(currCountingSecond / 60));
		tvSecondCount.setText(String.valueOf(currCountingSecond % 60));
	}

	/**
	 * Binds the views and shows the starting count before the first tick; fillView relies on these
	 * fields being set.
	 */
	private void initView() {
		btnTitleBarLeft.setOnClickListener(this);
		btnTitleBarRight.setVisibility(View.GONE);
		tvTitleBarTitle.setText(R.string.completed_order);
		findViewById(R.id.tvConfirm).setOnClickListener(this);
		tvMinuteCount = (TextView) findViewById(R.id.tvMinuteCount);
		tvSecondCount = (TextView) findViewById(R.id.tvSecondCount);
		setTimerText();
		tvName = (TextView) findViewById(R.id.tvName);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvDate = (TextView) findViewById(R.id.tvDate);
		layoutTextType = findViewById(R.id.layoutTextType);
		layoutAudioType = findViewById(R.id.layoutAudioType);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvAudioLength = (TextView) findViewById(R.id.tvAudioLength);
		ivRedDot = (ImageView) findViewById(R.id.ivRedDot);
		tvCity = (TextView) findViewById(R.id.tvCity);
		tvSellerAddress = (TextView) findViewById(R.id.tvSellerAddress);
		tvKind = (TextView) findViewById(R.id.tvKind);
		tvNumber = (TextView) findViewById(R.id.tvNumber);
		tvRemark = (TextView) findViewById(R.id.tvRemark);
		ivHead = (ImageView) findViewById(R.id.ivHead);
	}

	/**
	 * true reads local SendingOrder data whose media are already files; false reads the downloaded
	 * mOrder and fetches audio and photos to files first.
	 */
	private void fillView(boolean useSendingOrder) {
		findViewById(R.id.ivCall).setOnClickListener(this);
		if (useSendingOrder) {
			SendingOrder sendingOrder = SendingOrder.getInstance();
			// If the in-memory data is gone, it is rebuilt from the JSON backup kept in
			// preferences.
			if (sendingOrder.orderData == null) {
				String jdata = CommonPref.getString(CommonConstants.SENDING_ORDER_BACKUP, "");
				sendingOrder.orderData = new Gson().fromJson(jdata,
						SendingOrderData.class);
			}
			// No audio file means a text order: the title is shown instead of the player.
			if (sendingOrder.orderData.audio == null) {
				layoutTextType.setVisibility(View.VISIBLE);
				layoutAudioType.setVisibility(View.GONE);
				tvTitle.setText(sendingOrder.orderData.title);
			} else {
				layoutTextType.setVisibility(View.GONE);
				layoutAudioType.setVisibility(View.VISIBLE);
				audioFile = sendingOrder.orderData.audio;
				// MediaPlayer.create returns null when the file cannot be opened, which the length
				// text below shows as 0.
				mMediaPlayer = MediaPlayer.create(this,
						Uri.parse(audioFile.getAbsolutePath()));
				tvAudioLength
						.setText((mMediaPlayer == null ? 0 : mMediaPlayer.getDuration() / 1000) + "\"");
				findViewById(R.id.ivPlay).setOnClickListener(this);
			}
			ImageLoaderManager.getImageLoader().displayImage(buyerData.header,
					ivHead, ImageLoaderManager.getImageOptions());
			tvName.setText(buyerData.title);
			tvAddress.setText(buyerData.address);
			tvPhone.setText(buyerData.phoneNumber);
			tvDistance.setText(buyerData.kmDistance);
			tvTime.setText(buyerData.minuteTime);
			tvDate.setText(getTimeStr(sendingOrder.orderData.appointTime));
			tvCity.setText(sendingOrder.orderData.city);
			tvSellerAddress.setText(sendingOrder.orderData.address);
			tvKind.setText(sendingOrder.orderData.kind);
			tvNumber.setText(sendingOrder.orderData.phoneNumber);
			tvRemark.setText(sendingOrder.orderData.remark);
			hlvPhotos = (HorizontalListView) findViewById(R.id.hlvPhotos);
			photosAdapter = new HorizontalPhotosAdapter(this, photoList);
			// Each local photo path is added to photoList, the list the adapter displays and
			// onItemClick indexes.
			for (int i = 0; i < sendingOrder.orderData.photo.length; i++) {
				HorizontalPhotosItem photo = new HorizontalPhotosItem();
				photo.photoPath = sendingOrder.orderData.photo[i]
						.getAbsolutePath();
				photoList.add(photo);
			}
			hlvPhotos.setAdapter(photosAdapter);
			hlvPhotos.setOnItemClickListener(this);

		} else {
			if (mOrder.audios == null) {
				layoutTextType.setVisibility(View.VISIBLE);
				layoutAudioType.setVisibility(View.GONE);
				tvTitle.setText(mOrder.title);
			} else {
				layoutTextType.setVisibility(View.GONE);
				// Both layouts stay hidden until the audio file arrives; onSuccess then shows the
				// audio layout.
				layoutAudioType.setVisibility(View.GONE);
				GetMultiFileTask task = new GetMultiFileTask(this,
						new GetMultiFileTask.Callback() {
							@Override
							public void onSuccess(HashMap<String, File> reqParams) {
								if (destroyed)
									return;
								// Plays from the audioFile field set before the task ran, not from
								// the returned map.
								mMediaPlayer = MediaPlayer.create(
										BuyerConfirmActivity.this, Uri
												.parse(audioFile
														.getAbsolutePath()));
								tvAudioLength.setText((mMediaPlayer == null ? 0 : mMediaPlayer
										.getDuration() / 1000) + "\"");
								findViewById(R.id.ivPlay).setOnClickListener(
										BuyerConfirmActivity.this);
								layoutAudioType.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFail(Throwable ex) {
								toast(R.string.network_error);
							}

						});
				HashMap<String, File> audioMap = new HashMap<String, File>();
				// Only the first audio URL is fetched; its file name comes from an MD5 of the URL
				// inside the order media directory, so the same URL always maps to the same file.
				String audioUrl = mOrder.audios.get(0);
				audioFile = FileMgr.newFile(CommonConstants.DIR_ORDER_MEDIA_FILES,
						CommonUtils.getMD5fnameByUrl(audioUrl));
				audioMap.put(audioUrl, audioFile);
				task.setRequestParams(audioMap);
				task.execute("");
			}
			ImageLoaderManager.getImageLoader().displayImage(buyerData.header,
					ivHead, ImageLoaderManager.getImageOptions());
			tvName.setText(buyerData.title);
			tvAddress.setText(buyerData.address);
			tvPhone.setText(buyerData.phoneNumber);
			tvDistance.setText(buyerData.kmDistance);
			tvTime.setText(buyerData.minuteTime);
			tvDate.setText(getTimeStr(mOrder.time));
			tvCity.setText(mOrder.city);
			tvSellerAddress.setText(mOrder.sellerAddress);
			tvKind.setText(mOrder.kind);
			tvNumber.setText(mOrder.sellerPhoneNumber);
			tvRemark.setText(mOrder.remark);
			// With no photo URLs the photo list is never bound to an adapter.
			if (mOrder.photos != null) {
				GetMultiFileTask task = new GetMultiFileTask(this,
						new GetMultiFileTask.Callback() {
							@Override
							public void onSuccess(
									HashMap<String, File> reqParams) {
								hlvPhotos = (HorizontalListView) findViewById(R.id.hlvPhotos);
								photosAdapter = new HorizontalPhotosAdapter(
										BuyerConfirmActivity.this, photoList);
								// Photos are added in HashMap key order, which need not match the
								// order of mOrder.photos.
								for (String url : reqParams.keySet()) {
									HorizontalPhotosItem photo = new HorizontalPhotosItem();
									photo.photoPath = reqParams.get(url)
											.getAbsolutePath();
									photoList.add(photo);
								}
								hlvPhotos.setAdapter(photosAdapter);
								hlvPhotos
										.setOnItemClickListener(BuyerConfirmActivity.this);
							}

							// A failed photo download shows no message and leaves the list
							// unbound.
							@Override
							public void onFail(Throwable ex) {
							}
						});
				HashMap<String, File> imageMap = new HashMap<String, File>();
				for (String url : mOrder.photos) {
					File imgFile = FileMgr.newFile(CommonConstants.DIR_ORDER_MEDIA_FILES,
							CommonUtils.getMD5fnameByUrl(url));
					imageMap.put(url, imgFile);
				}
				task.setRequestParams(imageMap);
				task.execute("");
			}
		}
	}

	// 下载订单信息
	private void downloadOrderDetail(final String orderId) {
		// Without a network only a toast appears; the countdown keeps running with the order
		// fields empty.
		if (!CommonUtils.isNetAvaliable(this)) {
			toast(R.string.no_network);
			return;
		}
		PostTask task = new PostTask(this, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				boolean result = obj.optBoolean("result");
				if (result) {
					if (destroyed)
						return;
					// mOrder must be built before fillView(false), which reads it.
					mOrder = new OrderItem();
					mOrder.orderId = orderId;
					mOrder.detailDataParseJson(obj);
					fillView(false);
				} else {
					toast(obj.optString("errMsg"));
				}
			}

			@Override
			public void onFail(Throwable ex) {
				toast(R.string.network_error);
			}
		});
		// The server takes one form field named value holding a JSON string with the access token
		// and order id.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject json = new JSONObject();
		try {
			json.put("accessToken",
					BaseApplication.getApplication().getAccessToken());
			json.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("value", json.toString()));
		task.setRequestParams(Urls.MY_ORDER_DETAIL, params);
		task.setShowProgress(false);
		task.execute("");
	}

	@SuppressLint("SimpleDateFormat")
	private String getTimeStr(long time) {
		// A new formatter is built on each call, giving year, month and day followed by 24-hour
		// time.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年M月d日  HH:mm");
		return sf.format(new Date(time));
	}

	// 选定买家
	private void selectBuyer(final ResponseBuyerItem buyerData) {
		if (!CommonUtils.isNetAvaliable(this)) {
			toast(R.string.no_network);
			return;
		}
		PostTask task = new PostTask(this, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				boolean result = obj.optBoolean("result");
				if (result) {
					// Releasing the order and stopping the timer first keeps the expiry dialog
					// from appearing over this one.
					SendingOrder.releaseInstance();
					if (timerCounting != null) {
						timerCounting.cancel();
						timerCounting = null;
					}
					CommonDialog dlg = new CommonDialog(BuyerConfirmActivity.this,
							"提醒", "恭喜您，订单已完成，请保持联系畅通哦~", "确定",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									setResult(RESULT_OK);
									finish();

									// After finishing, a registered listener gets a fresh
									// CurrStartedOrder holding this order id and buyer, then is
									// notified.
									if (SendingOrder.orderStartedListener != null) {
										CurrStartedOrder currStartedOrder = CurrStartedOrder.newInstance();
										currStartedOrder.orderId = mOrderId;
										currStartedOrder.buyerItem = buyerData;
										SendingOrder.orderStartedListener.onOrderStarted();
									}
								}
							}, null, null);
					dlg.show();

				} else {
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
			json.put("accessToken",
					BaseApplication.getApplication().getAccessToken());
			// The buyer is identified by its orderBuyerId, not by the order id.
			json.put("orderBuyerId", buyerData.orderBuyerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("value", json.toString()));
		task.setRequestParams(Urls.SELECT_BUYER, params);
		task.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPlay:
			// The red dot is hidden on any tap, even when no player exists yet.
			ivRedDot.setVisibility(View.GONE);
			if (mMediaPlayer == null) {
				break;
			}
			// Stopping leaves MediaPlayer unable to start again, so it is reset, given the file
			// again and prepared, ready for the next tap to play from the start.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				try {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(audioFile.getAbsolutePath());
					mMediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mMediaPlayer.start();
			}
			break;
		case R.id.btnTitleBarLeft:
			finish();
			break;
		case R.id.ivCall:
			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the buyer's number filled in; it does not place
			// the call.
			dialIntent.setData(Uri.parse("tel:" + buyerData.phoneNumber));
			startActivity(dialIntent);
			break;
		case R.id.tvConfirm:
			selectBuyer(buyerData);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes photoList, the same list the adapter shows.
		ViewImageDialog dialog = new ViewImageDialog(this,
				photoList.get(position).photoPath);
		dialog.show();
		// Window attributes are changed after show so the window exists; width is the full screen
		// and height leaves 200dp, e.g. 1920px at density 3 gives 1320px.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		params.width = dm.widthPixels;
		params.height = (int) (dm.heightPixels - 200 * dm.density);
		params.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(params);
	}

}
