/*
 * Shows the detail of one seller order, passed in the intent as "data", for the finished,
 * accepted-but-unfinished and cancelled categories. onCreate sets the header from the intent copy,
 * then posts the order id with the access token. On a good reply the same OrderItem is filled from
 * the JSON, and onOrderInfoDownloaded renders it, loading the first audio clip and the photos in
 * background tasks. For an unfinished order the title-bar button leads to completing or to
 * cancelling the order; both paths report the category change through OrderCategoryChangeControler
 * and close the page. A listener registered with that controller closes the page on any reported
 * change, and onDestroy unregisters it and frees the MediaPlayer.
 */
package activity;

import adapter.HorizontalPhotosAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import bean.HorizontalPhotosItem;
import bean.OrderItem;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.zenvilio.seller.R;

import config.BaseApplication;
import config.CommonConstants;
import config.Urls;

import data.OrderCategoryChangeControler;
import data.OrderCategoryChangeListener;

import dialog.CommonDialog;
import dialog.CompleteOrderDialog;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils;
import utils.FileMgr;
import utils.ImageLoaderManager;

import view.HorizontalListView;

// 已完成订单 页面(包括未关闭订单)
public class CompletedOrderDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView tvTitle, tvTipMain, tvTipSub, tvCancelReason, tvSellerAmount, tvName, tvAddress;
	private TextView tvPhone, tvDistance, tvTime, tvDate;					
	private TextView tvKind, tvNumber, tvRemark, tvCity, tvSellerAddress;
	
	private TextView tvAudioLength;
	private RatingBar rbAppraise;
	private ImageView ivRedDot, ivHead;		
	private HorizontalListView hlvPhotos;
	private View layoutContent, layoutAmountAppraise, layoutFail;
	private View layoutTextType, layoutAudioType;
	
	
	/**
	 * Links the startActivityForResult call for CancelReasonActivity to the check in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_CANCEL_ORDER = 1001;
	
	/**
	 * Shared with photosAdapter, which is built on this same list, and indexed by onItemClick with
	 * the clicked position.
	 */
	private List<HorizontalPhotosItem> photoList = new ArrayList<HorizontalPhotosItem>();
	private HorizontalPhotosAdapter photosAdapter;
	/**
	 * Set just before the audio download starts, then read by the download callback and by the
	 * replay path in onClick.
	 */
	private File audioFile;
	private MediaPlayer mMediaPlayer;
	/**
	 * Starts as the copy from the intent and is later filled in place by detailDataParseJson, so
	 * every later read sees the downloaded detail.
	 */
	private OrderItem mOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completed_order_detail);
		
		// Must run before initView, which reads mOrder.category.
		mOrder = (OrderItem) getIntent().getSerializableExtra("data");
		
		initView();
		downloadOrderDetail(mOrder);
		
		// Registered after the detail request is sent. Any category change reported while the page
		// is open closes it.
		OrderCategoryChangeControler.registerListener(categoryChangeListener);

	}
	
	private void initView() {		
		btnTitleBarLeft.setOnClickListener(this);
		btnTitleBarRight.setVisibility(View.GONE);
		tvTipMain = (TextView) findViewById(R.id.tvTipMain);
		tvTipSub = (TextView) findViewById(R.id.tvTipSub);
		layoutAmountAppraise = findViewById(R.id.layoutAmountAppraise);
		layoutFail = findViewById(R.id.layoutFail);
		// Sets the header from the category carried in the intent, so the status shows before the
		// detail reply arrives; a category outside these three leaves the header unchanged.
		if (mOrder.category == OrderItem.CATEGORY_FINISHED) {	
			layoutAmountAppraise.setVisibility(View.VISIBLE);
			tvTitleBarTitle.setText(R.string.completed_order);	
			tvTipMain.setText("您的订单已完成");	
			tvTipMain.setTextColor(getResources().getColor(R.color.text_green));
			tvTipSub.setText("感谢你对破烂王客户端的支持");
		} else if (mOrder.category == OrderItem.CATEGORY_UNFINISHED) {
			tvTitleBarTitle.setText(R.string.uncompleted_order);
			tvTipMain.setText("买家已经接收了您的订单");	
			tvTipMain.setTextColor(getResources().getColor(R.color.text_orange));
			tvTipSub.setText("保持手机畅通，以便联系");
		} else if (mOrder.category == OrderItem.CATEGORY_CANCELED) {
			layoutFail.setVisibility(View.VISIBLE);
			tvTitleBarTitle.setText(R.string.broken_order);
			tvTipMain.setText("交易失败的订单");	
			tvTipMain.setTextColor(getResources().getColor(R.color.text_red));
			tvTipSub.setText("很遗憾本次订单未成功，期待您下次下单");
		}
		
		layoutContent = findViewById(R.id.layoutContent);
		// Kept hidden until onOrderInfoDownloaded has filled the fields, so a failed or offline
		// load never shows empty content.
		layoutContent.setVisibility(View.GONE);
		tvCancelReason = (TextView) findViewById(R.id.tvCancelReason);
		tvSellerAmount = (TextView) findViewById(R.id.tvSellerAmount);
		rbAppraise = (RatingBar) findViewById(R.id.rbAppraise);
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
		findViewById(R.id.ivCall).setOnClickListener(this);
		
	}
	
	/**
	 * Called only from the detail request's success path, after mOrder has been refilled from the
	 * reply. Text orders show the title; audio orders hide both layouts until the clip is on disk.
	 */
	private void onOrderInfoDownloaded() {
		if (mOrder.audios == null) {
			layoutTextType.setVisibility(View.VISIBLE);
			layoutAudioType.setVisibility(View.GONE);
			tvTitle.setText(mOrder.title);
		} else {
			layoutTextType.setVisibility(View.GONE);
			layoutAudioType.setVisibility(View.GONE);
			// The audio layout and the play button listener appear only on success. On failure
			// both layouts stay hidden.
			GetMultiFileTask task = new GetMultiFileTask(this, new GetMultiFileTask.Callback() {
				
				public void onSuccess(HashMap<String, File> reqParams) {
					// The download can finish after the page has closed, and touching views or
					// creating a player then is skipped.
					if (isDestroyed()) {
						return;
					}
					mMediaPlayer = MediaPlayer.create(CompletedOrderDetailActivity.this, Uri.parse(audioFile.getAbsolutePath()));
					// Duration is in milliseconds, so this shows whole seconds.
					tvAudioLength.setText((mMediaPlayer == null ? 0 : mMediaPlayer.getDuration() / 1000) + "\"");
					findViewById(R.id.ivPlay).setOnClickListener(CompletedOrderDetailActivity.this);
					layoutAudioType.setVisibility(View.VISIBLE);
				}						
				public void onFail(Throwable ex) {
				}			
			});
			HashMap<String, File> audioMap = new HashMap<String, File>();                                                                                    
			// Only the first audio URL is fetched; any further entries are ignored.
			String audioUrl = mOrder.audios.get(0);
			// The local name is derived from the URL, so the same clip always maps to the same
			// file in the order media folder.
			audioFile = FileMgr.newFile(CommonConstants.DIR_ORDER_MEDIA_FILES, CommonUtils.getMD5fnameByUrl(audioUrl));
			audioMap.put(audioUrl, audioFile);
			task.setRequestParams(audioMap);
			task.execute("");
		}
		
		String cancelStr = "";
		// Two codes map to each text, for example "12" or "22" gives cancel_reason_two; any other
		// code leaves the reason empty.
		if (mOrder.cancelReason.equals("11") || mOrder.cancelReason.equals("21")) {
			cancelStr = getString(R.string.cancel_reason_one);
		} else if (mOrder.cancelReason.equals("12") || mOrder.cancelReason.equals("22")) {
			cancelStr = getString(R.string.cancel_reason_two);
		} else if (mOrder.cancelReason.equals("13") || mOrder.cancelReason.equals("23")) {
			cancelStr = getString(R.string.cancel_reason_three);
		}
		tvCancelReason.setText(cancelStr);

		// mOrder.time is read as epoch milliseconds.
		tvDate.setText(getTimeStr(mOrder.time));
		tvCity.setText(mOrder.city);
		tvSellerAddress.setText(mOrder.sellerAddress); 
		tvKind.setText(mOrder.kind);  	
		tvNumber.setText(mOrder.sellerPhoneNumber);  
		tvRemark.setText(mOrder.remark);  
        if (mOrder.category == OrderItem.CATEGORY_FINISHED) {          	
        	tvSellerAmount.setText(String.valueOf(mOrder.price) + "元");  	
        	// The score is divided by 20 for the rating bar.
        	rbAppraise.setRating(mOrder.appraiseScore / 20); 
        }
        
        ImageLoaderManager.getImageLoader().displayImage(mOrder.buyerHeader, ivHead, ImageLoaderManager.getImageOptions()); 
        tvName.setText(mOrder.buyerTitle);
        tvAddress.setText(mOrder.buyerAddress);   
        tvPhone.setText(mOrder.buyerPhoneNumber);   
        
        // Repeats the header set in initView, now using the category from the downloaded detail,
        // which may differ from the intent copy.
        if (mOrder.category == OrderItem.CATEGORY_FINISHED) {
			layoutAmountAppraise.setVisibility(View.VISIBLE);
			tvTitleBarTitle.setText(R.string.completed_order);	
			tvTipMain.setText("您的订单已完成");
			tvTipMain.setTextColor(getResources().getColor(R.color.text_green));			
			tvTipSub.setText("感谢你对破烂王客户端的支持");
		} else if (mOrder.category == OrderItem.CATEGORY_UNFINISHED) {
			tvTitleBarTitle.setText(R.string.uncompleted_order);
			tvTipMain.setText("买家已经接收了您的订单");
			tvTipMain.setTextColor(getResources().getColor(R.color.text_orange));			
			tvTipSub.setText("保持手机畅通，以便联系");
		} else if (mOrder.category == OrderItem.CATEGORY_CANCELED) {
			layoutFail.setVisibility(View.VISIBLE);
			tvTitleBarTitle.setText(R.string.broken_order);
			tvTipMain.setText("交易失败的订单");	
			tvTipMain.setTextColor(getResources().getColor(R.color.text_red));
			tvTipSub.setText("很遗憾本次订单未成功，期待您下次下单");
		}
        
        // The "已卖" action is offered only for an accepted but unfinished order.
        if (mOrder.category == OrderItem.CATEGORY_UNFINISHED) {
        	btnTitleBarRight.setText("已卖");
			btnTitleBarRight.setVisibility(View.VISIBLE);
			btnTitleBarRight.setOnClickListener(this);
        } else {
        	btnTitleBarRight.setVisibility(View.GONE);
        }
        
        // The distance comes back in metres, so dividing by 1000 gives kilometres. Under 1 km it
        // shows one decimal, otherwise whole kilometres.
        float km = AMapUtils.calculateLineDistance(
        		new LatLng(mOrder.sellerLatitude, mOrder.sellerLongitude), 
        		new LatLng(mOrder.buyerLatitude, mOrder.buyerLongitude)) / 1000;
        // Example: 2500 m gives 2.5 km, shown as "3"; 430 m gives 0.43 km, shown as "0.4".
        if (km < 1) {
        	tvDistance.setText(String.format("%.1f", km));
        } else {
        	tvDistance.setText(String.format("%.0f", km));
        }
        
        // Three minutes per kilometre, rounded to a whole number.
        tvTime.setText(String.format("%.0f", km * 3));    
        
        // Photos are fetched in one task, and the strip is built only when the whole batch
        // succeeds.
        if (mOrder.photos != null) {
        	GetMultiFileTask task = new GetMultiFileTask(this, new GetMultiFileTask.Callback() {
				
				public void onSuccess(HashMap<String, File> reqParams) {
					hlvPhotos = (HorizontalListView)findViewById(R.id.hlvPhotos);
					photosAdapter = new HorizontalPhotosAdapter(CompletedOrderDetailActivity.this, photoList);
					// Keys come from a HashMap, so the strip order need not match the order of
					// mOrder.photos.
					for (String url : reqParams.keySet()) {
						HorizontalPhotosItem photo = new HorizontalPhotosItem();
						photo.photoPath = reqParams.get(url).getAbsolutePath();
						photoList.add(photo);
					}
					hlvPhotos.setAdapter(photosAdapter);
					hlvPhotos.setOnItemClickListener(CompletedOrderDetailActivity.this);
				}						
				public void onFail(Throwable ex) {
				}			
			});
			HashMap<String, File> imageMap = new HashMap<String, File>();                                                                                    
			for (String url : mOrder.photos) {
				File imgFile = FileMgr.newFile(CommonConstants.DIR_ORDER_MEDIA_FILES, CommonUtils.getMD5fnameByUrl(url));
				imageMap.put(url, imgFile);
			}
			task.setRequestParams(imageMap);
			task.execute("");
        }
        
        // Shown here even while the audio and photo downloads are still running.
        layoutContent.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("SimpleDateFormat") 
	private String getTimeStr(long time) {
		// Uses the device's default time zone and a 24-hour clock.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年M月d日  HH:mm");
		return sf.format(new Date(time));
	}
	
	
	/**
	 * With no network only a toast is shown and no request is made, so the content stays hidden.
	 */
	private void downloadOrderDetail(OrderItem order) {
		if (!CommonUtils.isNetAvaliable(this)) {
			toast(R.string.no_network);
		} else {
			PostTask task = new PostTask(this, new HttpCallback() {					
				public void onSuccess(JSONObject obj) {
					// A reply with "result" false shows its "errMsg" and nothing is rendered.
					boolean result = obj.optBoolean("result");
					if (result) {
						mOrder.detailDataParseJson(obj);
						onOrderInfoDownloaded();
					} else {
						toast(obj.optString("errMsg"));
					}
				}						
				public void onFail(Throwable ex) {
					toast(R.string.network_error);
				}			
			});
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("accessToken", BaseApplication.getApplication().getAccessToken());
				json.put("orderId", order.orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The server gets a single form field named "value" whose content is the JSON text
			// holding the token and the order id.
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.MY_ORDER_DETAIL, params);
			task.execute("");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unregister before notifying so this page's own listener is not invoked by the change it
		// reports. The order moves from the accepted category to the failed one.
		if ((REQUEST_CODE_CANCEL_ORDER == requestCode) && (resultCode == RESULT_OK)) {
			OrderCategoryChangeControler.unregisterListener(categoryChangeListener);
			OrderCategoryChangeControler.notifyChange(mOrder.orderId, OrderItem.CATEGORY_UNFINISHED, OrderItem.CATEGORY_CANCELED);
			finish();
		}
	}
	
	/**
	 * Ignores the order id and the categories and closes the page on any change the controller
	 * reports.
	 */
	private OrderCategoryChangeListener categoryChangeListener = new OrderCategoryChangeListener() {
		@Override
		public void onStatusChange(String orderId, int oldCategory, int newCategory) {
			finish();
		}		
	};
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCall:	
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent dialIntent = new Intent( Intent.ACTION_DIAL);									
			dialIntent.setData(Uri.parse("tel:" + mOrder.buyerPhoneNumber));
			startActivity(dialIntent) ;
			break;
		case R.id.ivPlay:
			// The red dot is hidden on the first tap even if the player could not be created.
			ivRedDot.setVisibility(View.GONE);
			if (mMediaPlayer == null) {
				break;
			}
			// A tap while playing stops the clip and prepares it again from the file, so the next
			// tap starts from the beginning instead of resuming.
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
		// Only reachable for an unfinished order, since onOrderInfoDownloaded attaches this
		// listener only then.
		case R.id.btnTitleBarRight:
			CommonDialog dialog = new CommonDialog(this, 
					"订单信息", 
					"未卖之前确认，可能会给您带来爽约风险~", 
					"已卖", 
					new View.OnClickListener() {							
						public void onClick(View v) {
							// Confirming "已卖" opens CompleteOrderDialog for this order id; its own
							// confirm listener reports the change.
							CompleteOrderDialog dlg = new CompleteOrderDialog(CompletedOrderDetailActivity.this, mOrder.orderId, new View.OnClickListener() {
								
								public void onClick(View v) {
									OrderCategoryChangeControler.unregisterListener(categoryChangeListener);
									// Same order as the cancel path: unregister, report accepted
									// to completed, then finish and open the share page.
									OrderCategoryChangeControler.notifyChange(mOrder.orderId, OrderItem.CATEGORY_UNFINISHED, OrderItem.CATEGORY_FINISHED);
									finish();
									startActivity(new Intent(CompletedOrderDetailActivity.this, ShareActivity.class));
								}
							});
							dlg.show();
						}
					}, 
					"未卖", 
					new View.OnClickListener() {							
						public void onClick(View v) {
							// Choosing "未卖" opens CancelReasonActivity; an OK result arrives in
							// onActivityResult and reports the cancellation.
							Intent intent = new Intent(CompletedOrderDetailActivity.this, CancelReasonActivity.class);
							intent.putExtra("orderId", mOrder.orderId);
							startActivityForResult(intent, REQUEST_CODE_CANCEL_ORDER);				
						}
					});
			// Lets the back key dismiss the dialog without choosing either button.
			dialog.setCancelable(true);
			dialog.show();
			break;
		case R.id.btnTitleBarLeft:
			finish();
			break;
		default:
			break;
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {	
		// Window size is set after show() and spans the full width. Height is the screen minus 200
		// dp.
		ViewImageDialog dialog = new ViewImageDialog(this, photoList.get(position).photoPath);
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();				
		params.width = dm.widthPixels;
		// Example: a 1920 px screen at density 3 gives 1920 - 600 = 1320 px.
		params.height = (int) (dm.heightPixels - 200 * dm.density);
		params.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(params);
	}
	
	/**
	 * Safe to call when no player exists. stop() is wrapped because MediaPlayer throws
	 * IllegalStateException when stopped from some states.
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
			// Cleared so later calls, including a second release, see no player.
			mMediaPlayer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener may already have been unregistered by the complete or cancel paths before
		// this runs.
		OrderCategoryChangeControler.unregisterListener(categoryChangeListener);
		releasePlayer();
	}

}
