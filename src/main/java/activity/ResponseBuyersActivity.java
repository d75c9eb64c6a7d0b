/*
 * Shows the buyers who answered a seller's order, lets the seller sort them, open one for
 * confirmation, pick one or cancel the order, all while a 30-minute countdown runs. An order id
 * from the launching intent (or a later onNewIntent) drives getBuyersList, which posts to the
 * server, fills buyerList, sorts it with currSort, refreshes SlideAdapter and restarts the
 * countdown. A Timer posts a message to mHandler every second; the handler counts down on the main
 * thread and, at zero, releases SendingOrder and shows a dialog that closes the screen. Back and
 * both title-bar buttons go through a confirmation dialog to cancelOrder, a row's select area
 * calls selectBuyer, and a row tap opens BuyerConfirmActivity. buyerList is shared by the adapter,
 * the comparators and the click handlers, and mLastSlideViewWithStatusOn keeps at most one row
 * slid open.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import bean.ResponseBuyerItem;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.zenvilio.seller.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import config.BaseApplication;
import config.Urls;

import data.CurrStartedOrder;
import data.SendingOrder;

import dialog.CommonDialog;

import httptask.HttpCallback;
import httptask.PostTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.CommonService;

import utils.CommonUtils;
import utils.ImageLoaderManager;

import view.slideview.ListViewCompat;
import view.slideview.SlideView;

/**
 * 收购商列表界面
 */
public class ResponseBuyersActivity extends BaseActivity
		implements RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, View.OnClickListener, SlideView.OnSlideListener{

	/**
	 * 1800 seconds is 30 minutes, the full countdown that startTimer restores on every list load.
	 */
	private final static int MAX_COUNTING_SECOND = 1800;
	private final static int MSG_UPDATE_COUNTING = 1001;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	private RadioGroup radioGroup;
	private ListViewCompat mListView;
	private SlideAdapter mAdapter;
	private TextView tvBuyerCount;
	private TextView tvMinuteCount;
	private TextView tvSecondCount;
	private String mOrderId;
	/**
	 * Non-null only while the countdown runs; startTimer creates it, and it is cancelled and
	 * cleared either at zero or in onDestroy.
	 */
	private Timer timerCounting;
	
	/**
	 * Seconds left in the countdown, shown by setTimerText and handed to BuyerConfirmActivity so
	 * that screen can continue from the same value.
	 */
	private int currCountingSecond;
	
	/**
	 * Built while the activity is constructed, so its messages run on the main thread; this lets
	 * the Timer's background thread trigger view updates safely.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_UPDATE_COUNTING){
				currCountingSecond--;
				setTimerText();
				// The timer is cancelled and nulled first so that no further ticks drive the count
				// below zero; the screen stays open until the dialog's only button is pressed.
				if(currCountingSecond==0) {
					// 30分钟计时结束，提示用户自动取消订单
					timerCounting.cancel();
					timerCounting = null;
					SendingOrder.releaseInstance();
					View.OnClickListener onConfirm = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					};
					CommonDialog dlg = new CommonDialog(ResponseBuyersActivity.this,
							"提醒", "非常抱歉，由于您还没有确认买家，本次买卖已取消",
							"确定", onConfirm, null, null);
					dlg.show();
				}
			}
		}
		
	};

	/**
	 * Rows in display order, reordered in place by the comparators; each row's index keeps its
	 * position in the server response.
	 */
	private List<SlideListViewItem> buyerList = new ArrayList<SlideListViewItem>();

	/**
	 * Row that is currently slid fully open, if any; used to close it before another row opens or
	 * a tap is handled.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_response_buyers);
		
		mImageLoader = ImageLoaderManager.getImageLoader();
		mDisplayImageOptions = ImageLoaderManager.getImageOptions();

		initView();
	}

	private void initView() {
		btnTitleBarLeft.setOnClickListener(this);
		btnTitleBarRight.setOnClickListener(this);
		btnTitleBarRight.setText(R.string.cancel);
		tvTitleBarTitle.setText(R.string.response_buyers);

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);

		mListView = (ListViewCompat) findViewById(R.id.mListView);
		mAdapter = new SlideAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		tvBuyerCount = (TextView) findViewById(R.id.tvBuyerCount);
		tvMinuteCount = (TextView) findViewById(R.id.tvMinuteCount);
		tvSecondCount = (TextView) findViewById(R.id.tvSecondCount);
		
		// getStringExtra yields null when the extra is missing, and that null is sent as the
		// orderId.
		mOrderId = getIntent().getStringExtra("orderId");
		getBuyersList(mOrderId);
	}
	
	/**
	 * Minutes and seconds are written separately with no zero padding, for example 125 seconds
	 * shows as "2" and "5", and 1800 shows as "30" and "0".
	 */
	private void setTimerText(){
		tvMinuteCount.setText(String.valueOf(currCountingSecond / 60));
		tvSecondCount.setText(String.valueOf(currCountingSecond % 60));
	}

	/**
	 * When a timer is already running, only the count is reset, so a reload restarts the full 30
	 * minutes without scheduling a second timer; the first tick arrives after one second.
	 */
	private void startTimer() {
		currCountingSecond = MAX_COUNTING_SECOND;
		if(timerCounting == null){
			// 启动定时器，每秒刷新一次倒计时
			timerCounting = new Timer();
			timerCounting.schedule(new TimerTask() {
				
				@Override
				public void run() {
					mHandler.sendEmptyMessage(MSG_UPDATE_COUNTING);
				}
			}, 1000, 1000);
		}
		setTimerText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timerCounting!=null){
			timerCounting.cancel();
			timerCounting = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mOrderId = intent.getStringExtra("orderId");
		getBuyersList(mOrderId);
	}

	/**
	 * Without a network connection only a toast appears; otherwise the list is fetched
	 * asynchronously and the results are applied in onSuccess.
	 */
	private void getBuyersList(String orderId) {
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		} else{
			// Any earlier list request that is still running is cancelled, so only the latest
			// fetch is left in progress.
			if(requestTask != null
					&& requestTask.getStatus() != AsyncTask.Status.FINISHED){
				requestTask.cancel(true);
			}
			requestTask = new PostTask(this, new HttpCallback() {

				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result) {
						JSONArray array = obj.optJSONArray("data");
						// A missing or empty array leaves the current list, the count and the
						// countdown untouched.
						if(array!=null && array.length()>0){
							buyerList.clear();
							for (int i = 0; i < array.length(); i++) {
								try {
									SlideListViewItem item = new SlideListViewItem();
									// A row that fails to parse is skipped but still uses up its
									// index i, so indices may have gaps; defaultSort still keeps
									// server order because it only compares them.
									item.data = ResponseBuyerItem.fromJson(array.getJSONObject(i));
									item.index = i;
									buyerList.add(item);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// The freshly built list is already in server order, so sorting is
							// needed only when another order is chosen.
							if(currSort!=defaultSort) {
								Collections.sort(buyerList, currSort); // 排序
							}
							mAdapter.notifyDataSetChanged();
							tvBuyerCount.setText(String.valueOf(buyerList.size()));

							startTimer();	// 启动30分钟计时，时间到自动取消处理
						}
					} else{
						toast(obj.optString("errMsg"));
					}
				}

				@Override
				public void onFail(Throwable ex) {
					toast(R.string.network_error);
				}
			});
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The server expects a single form field "value" whose content is a JSON string
			// carrying the token and order id.
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken",
						BaseApplication.getApplication().getAccessToken());
				json.put("orderId", orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			requestTask.setRequestParams(
					Urls.BUYERS_LIST, params);
			requestTask.execute("");
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unrecognised id leaves currSort as it was; the list is re-sorted and redrawn in
		// either case.
		switch (checkedId) {
		case R.id.rbAppraise:
			currSort = scoreSort;
			break;
		case R.id.rbDefault:
			currSort = defaultSort;
			break;
		case R.id.rbDistance:
			currSort = distanceSort;
			break;
		}
		Collections.sort(buyerList, currSort); // 排序
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleBarRight:	// 点击取消，弹出取消订单确认框
			cancelSelectBuyer();
			break;
			
		case R.id.btnTitleBarLeft:	// 点击返回，弹出取消订单确认框
			cancelSelectBuyer();
			break;
			
		}
	}
	
	/**
	 * Only the confirm button cancels the order; the second button has no listener and just
	 * dismisses the dialog.
	 */
	private void cancelSelectBuyer(){
		CommonDialog dialogCancel = new CommonDialog(this, "订单取消", "您确定要取消订单？", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOrder(mOrderId);
			}
		}, "取消", null);
		dialogCancel.show();
	}

	/**
	 * Success and failure alike release SendingOrder and close the screen, so a failed server call
	 * still ends the order locally; with no network nothing changes besides the toast.
	 */
	private void cancelOrder(String orderId){
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		} else{
			PostTask task = new PostTask(this, new HttpCallback() {
				
				@Override
				public void onSuccess(JSONObject obj) {
					SendingOrder.releaseInstance();
					finish();
				}
				
				@Override
				public void onFail(Throwable ex) {
					SendingOrder.releaseInstance();
					finish();
				}
			});
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				json.put("orderId", orderId);
				// A fixed reason code is sent with every cancellation from this screen.
				json.put("cancelReason", "13");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.CANCEL_ORDER, params);
			task.execute("");
		}
	}
	
	@Override
	public void onBackPressed() {
		cancelSelectBuyer();
	}
	
	/**
	 * Sends the chosen row's orderBuyerId; a false result shows the server's errMsg and leaves the
	 * screen open.
	 */
	private void selectBuyer(final ResponseBuyerItem buyerData){
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		} else{
			PostTask task = new PostTask(this, new HttpCallback() {
				
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result) {
						SendingOrder.releaseInstance();
						CommonDialog dlg = new CommonDialog(ResponseBuyersActivity.this,
								"提醒", "恭喜您，订单已完成，请保持联系畅通哦~",
								"确定", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// CurrStartedOrder is filled with this order and buyer
										// before the listener fires, and that happens only when a
										// listener is registered.
										finish();	// 返回上一级界面
										if(SendingOrder.orderStartedListener!=null){
											CurrStartedOrder order = CurrStartedOrder.newInstance();
											order.orderId = mOrderId;
											order.buyerItem = buyerData;
											SendingOrder.orderStartedListener.onOrderStarted();
										}
									}
								}, null, null);
						dlg.show();
					} else{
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
				json.put("orderBuyerId", buyerData.orderBuyerId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.SELECT_BUYER, params);
			task.execute("");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 判断是否有删除事件发生
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn.getScrollX() != 0) {
			mLastSlideViewWithStatusOn.shrink();	// 有打开的状态，先关闭当前界面
			return;
		}

		// 进入确认收购商界面
        Intent intent = new Intent(this, BuyerConfirmActivity.class);
        // Position indexes buyerList directly, matching the adapter, which takes its rows from the
        // same list.
        intent.putExtra("data", buyerList.get(position).data);
        intent.putExtra("orderId", mOrderId);	// 传递订单id
        intent.putExtra("counting", currCountingSecond);	// 传递当前30分钟计时剩余时长
        // Request code 100; the result is handled in onActivityResult.
        startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any RESULT_OK closes this screen, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

    /**
	 * 定义自定义的变量, 记录当前的ListView中的子项是否有删除事件 <br/> 记录上一个触发删除事件的子项，若有, 打开另一个删除事件的时候, 需要关闭它
	 */
	@Override
	public void onSlide(View view, int status) {
		// Opening a different row first closes the previously open one, so at most one row stays
		// slid open.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		if (status == SlideView.STATUS_ON) {	// 滑动已完全展开
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	public static class SlideListViewItem {

		public ResponseBuyerItem data;
		public SlideView slideView;
		
		public int index;

		/**
		 * Builds a row straight from one JSON buyer object; index is left at 0 here.
		 */
		public static SlideListViewItem fromJson(JSONObject obj){
			SlideListViewItem item = new SlideListViewItem();
			item.data = new ResponseBuyerItem();
			item.data.buyerId = obj.optString("buyerId");
			item.data.orderBuyerId = obj.optString("orderBuyerId");
			item.data.name = obj.optString("name");
			item.data.phoneNumber = obj.optString("phoneNumber");
			item.data.header = obj.optString("header");
			item.data.title = obj.optString("title");
			item.data.kind = obj.optString("kind");
			item.data.idPhoto = obj.optString("idPhoto");
			item.data.address = obj.optString("address");
			item.data.score = obj.optInt("score");
			item.data.orderSuccess = obj.optInt("orderSuccess");
			item.data.buyerLatitude = obj.optDouble("latitude");
			item.data.buyerLongitude = obj.optDouble("longitude");
			
			// The line distance comes back in metres and is divided by 1000, for example 1234 m
			// gives 1.234 km, stored as "1.2".
			float km = AMapUtils.calculateLineDistance(new LatLng(
					item.data.buyerLatitude, item.data.buyerLongitude),
					CommonService.getCurrPoint())/1000;
			item.data.kmDistance = String.format("%.1f", km);
			// Estimated minutes are three per kilometre, for example 2.4 km gives 7.2, stored as
			// "7".
			item.data.minuteTime = String.format("%.0f", 3*km);
			
			return item;
		}
	}

	/**
	 * ListView的适配器
	 * 
	 */
	private class SlideAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buyerList.size();
		}

		@Override
		public Object getItem(int position) {
			return buyerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows arrive as SlideView instances with their ViewHolder already in the
			// tag; new ones wrap the inflated layout in a SlideView.
			SlideView slideView = (SlideView) convertView;
			ViewHolder holder;

			if (slideView == null) {
				View itemView = View.inflate(ResponseBuyersActivity.this, R.layout.response_buyers_item, null);

				slideView = new SlideView(ResponseBuyersActivity.this);
				slideView.setContentView(itemView);

				holder = new ViewHolder(slideView);
				slideView.setOnSlideListener(ResponseBuyersActivity.this);
				slideView.setTag(holder);
			} else {
				holder = (ViewHolder) slideView.getTag();
			}
			SlideListViewItem item = buyerList.get(position);
			// Shrinking on every bind stops a recycled view from showing the open state left by
			// its previous row.
			item.slideView = slideView;
			item.slideView.shrink();

			mImageLoader.displayImage(item.data.header,
					holder.ivHead, mDisplayImageOptions);
			holder.tvName.setText(item.data.name);
			holder.tvTitle.setText(item.data.title);
			holder.tvDistance.setText(item.data.kmDistance);
			holder.tvTime.setText(item.data.minuteTime);
			holder.tvTelephone.setText(item.data.phoneNumber);

			// Scores are divided by 20 for the rating bar, for example 90 gives 4.5 stars.
			holder.rbAppraise.setRating(item.data.score/20f);
			holder.tvOrderAmount.setText(String
					.valueOf(item.data.orderSuccess));

			// 事件处理
			holder.layoutSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Position is captured when the row is bound, and the buyer is read from
					// buyerList at click time.
					selectBuyer(buyerList.get(position).data);
				}
			});

			return slideView;
		}

	}

	private static class ViewHolder {
		private ImageView ivHead;
		private TextView tvName;
		private TextView tvTitle;
		private TextView tvDistance;
		private TextView tvTime;
		private TextView tvTelephone;
		private TextView tvOrderAmount;
		private RatingBar rbAppraise;

		public View layoutSelect;

		ViewHolder(View view) {
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvDistance = (TextView) view.findViewById(R.id.tvDistance);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvTelephone = (TextView) view.findViewById(R.id.tvTelephone);
			tvOrderAmount = (TextView) view.findViewById(R.id.tvOrderAmount);
			rbAppraise = (RatingBar) view.findViewById(R.id.rbAppraise);
			layoutSelect = view.findViewById(R.id.layoutSelect);
		}
	}

	private PostTask requestTask;
	
	/**
	 * 默认排序：按顺延
	 */
	private Comparator<SlideListViewItem> defaultSort = new Comparator<SlideListViewItem>(){
		@Override
		public int compare(SlideListViewItem lhs, SlideListViewItem rhs) {
			// Ascending by index, which restores the server order.
			return lhs.index > rhs.index ? 1 : lhs.index < rhs.index ? -1 : 0;
		}};
	
	/**
	 * 按评分由高至低排序
	 */
	private Comparator<SlideListViewItem> scoreSort = new Comparator<SlideListViewItem>(){
			@Override
			public int compare(SlideListViewItem lhs, SlideListViewItem rhs) {
				// Descending by score, so higher scores come first; ties compare equal.
				return lhs.data.score > rhs.data.score ? -1 : lhs.data.score < rhs.data.score ? 1 : 0;
			}};
	
	/**
	 * 按距离由近至远排序
	 */
	private Comparator<SlideListViewItem> distanceSort = new Comparator<SlideListViewItem>(){
		@Override
		public int compare(SlideListViewItem lhs, SlideListViewItem rhs) {
			// Parses the stored kilometre strings on every comparison, ascending, so nearer buyers
			// come first.
			return Float.parseFloat(lhs.data.kmDistance) > Float.parseFloat(rhs.data.kmDistance) ? 1 :
				Float.parseFloat(lhs.data.kmDistance) < Float.parseFloat(rhs.data.kmDistance) ? -1 : 0;
		}};
		
	/**
	 * Starts as the default order and is kept across reloads, so a new list follows the last
	 * chosen sort.
	 */
	private Comparator<SlideListViewItem> currSort = defaultSort;
}
