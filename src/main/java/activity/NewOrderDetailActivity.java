/*
 * Collects a seller's new order, which is either a text title or an audio clip passed in by the
 * launching intent, together with up to eight photos, kinds, city, address, appointment time,
 * phone number and remark, and uploads it as a multipart request. Photos come back from the
 * gallery or camera through onActivityResult, are downsampled into a large JPEG and a thumbnail,
 * and are appended to photosList, which starts with one empty placeholder item. Each edit of the
 * address field runs an asynchronous POI search whose results fill poiList, followed by a trailing
 * null row that closes the list. checkForm copies the views into mOrderData and must pass before
 * createOrder sends it. On success the data is backed up as JSON and the activity finishes with
 * RESULT_OK.
 */
package activity;

import adapter.NewOrderPhotosAdapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bean.NewOrderPhotosItem;
import bean.OrderItem;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.gson.Gson;
import com.zenvilio.seller.R;

import config.BaseApplication;
import config.CommonConstants;
import config.Urls;

import data.SendingOrder;
import data.SendingOrderData;

import dialog.CitySelectDialog;
import dialog.DateTimeDialog;
import dialog.ViewImageDialog;

import httptask.HttpCallback;
import httptask.PostFileAndValueTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPref;

import service.CommonService;

import utils.CommonUtils;
import utils.FileMgr;

import view.HorizontalListView;

public class NewOrderDetailActivity extends BaseActivity implements View.OnClickListener, CitySelectDialog.OnCitySelectedListener{
	/**
	 * Request code for the gallery pick; onActivityResult compares against it to choose how to
	 * resolve the image path.
	 */
	private static final int REQUEST_CODE_GALLARY = 10001;
	/**
	 * Request code for the camera capture; its result is read from tmpCameraFile rather than from
	 * the returned intent.
	 */
	private static final int REQUEST_CODE_CAMERA = 10002;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use
	 * the same key for each value.
	 */
	private static final String BUNDLE_KIND_STR = "kind_str";
	private static final String BUNDLE_CITY_STR = "city_str";
	private static final String BUNDLE_KIND_LIST = "kind_list";
	private static final String BUNDLE_PHOTO_LIST = "photo_list";
	private EditText etTitle;
	private TextView tvAudioLength;
	private ImageView ivRedDot;
	private TextView tvKind;
	private View layoutAudioType;
	private View layoutTextType;
	private HorizontalListView hlvPhotos;
	private ImageView ivGallary;
	private ImageView ivCamera;
	private ImageView ivPlay;
	private TextView tvCity;
	private ListView lvPoi;
	private EditText etSellerAddress;
	private TextView tvAppoint;
	private TextView tvTime;
	private EditText etNumber;
	private EditText etRemark;
	private Button btnCommitOrder;
	private PopupWindow popKind;
	private File audioFile;
	private MediaPlayer mMediaPlayer;

	/**
	 * Height of the box that picked photos are downsampled to fit; initView sets it to 600.
	 */
	private int screenHeight;

	/**
	 * Width of the downsampling box; initView sets it to 360, so the box ratio is 0.6.
	 */
	private int screenWidth;

	private PoiResult poiResult;
	/**
	 * Kind options for the popup, built lazily by initKindPop or replaced on restore; the last
	 * entry is the close row and is never toggled.
	 */
	private ArrayList<KindItem> kindList;
	
	/**
	 * Backs hlvPhotos. Before any real photo exists it holds one item with no files, which
	 * onActivityResult detects by thumbFile == null and checkForm by photoFile == null.
	 */
	private ArrayList<NewOrderPhotosItem> photosList = new ArrayList<NewOrderPhotosItem>();
	/**
	 * 相机拍照时的临时文件
	 */
	private File tmpCameraFile;
	private NewOrderPhotosAdapter photosAdapter;
	/**
	 * Order fields are filled in stages: getTimeStr sets appointTime, initView sets audio, and
	 * checkForm sets the rest. createOrder then reads them, and they are serialized on success.
	 */
	private SendingOrderData mOrderData = new SendingOrderData();
	/**
	 * From the "typeText" extra; true shows the title input, false shows the audio player and
	 * requires the "file" extra.
	 */
	private boolean typeText;
	/**
	 * Shared by reference with PoiAdapter. While the list is shown, its last element is null and
	 * is drawn as the close row.
	 */
	private List<PoiItem> poiList = new ArrayList<PoiItem>();
	/**
	 * Index in poiList of the picked suggestion, or -1 once the address is edited by hand.
	 */
	private int currPoiIndex = -1;
	private PoiAdapter poisAdapter;
	/**
	 * Raised just before a picked suggestion is written into the address field, so the TextWatcher
	 * skips the search for that one programmatic change.
	 */
	private boolean selectOnePoi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_order_detail);
		initView();
	}
	
	private void initView(){
		// The camera writes to this fixed path through EXTRA_OUTPUT, so every capture reuses the
		// same temporary file.
		tmpCameraFile = FileMgr.newFile(CommonConstants.DIR_COMMIT_ORDER_PHOTO, "tmp.jpg");
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=360;
		screenHeight=600;
		
		btnTitleBarLeft.setOnClickListener(this);
		
        btnTitleBarRight.setVisibility(View.GONE);
        
        tvTitleBarTitle.setText(R.string.sell_goods);
        
        etTitle = (EditText) findViewById(R.id.etTitle);
        tvAudioLength = (TextView) findViewById(R.id.tvAudioLength);
        ivRedDot = (ImageView) findViewById(R.id.ivRedDot);
        tvKind = (TextView) findViewById(R.id.tvKind);
        tvKind.setOnClickListener(this);
        layoutAudioType = findViewById(R.id.layoutAudioType);
        layoutTextType = findViewById(R.id.layoutTextType);
        hlvPhotos = (HorizontalListView) findViewById(R.id.hlvPhotos);
        
        // Placeholder item so the photo strip shows one cell before any photo is picked.
        photosList.add(new NewOrderPhotosItem());
		photosAdapter = new NewOrderPhotosAdapter(this, photosList);
        hlvPhotos.setAdapter(photosAdapter);
        // Only cells holding a real photo open the full-size viewer; tapping the placeholder does
        // nothing.
        hlvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(photosList.get(position).photoFile != null){
					ViewImageDialog dialog = new ViewImageDialog(NewOrderDetailActivity.this, 
							photosList.get(position).photoFile.getAbsolutePath());
					dialog.show();
				}
			}
		});
        ivGallary = (ImageView) findViewById(R.id.ivGallary);
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        ivPlay = (ImageView) findViewById(R.id.ivPlay);
        ivGallary.setOnClickListener(this);
        ivCamera.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvCity.setOnClickListener(this);
        
        lvPoi = (ListView) findViewById(R.id.lvPoi);
        etSellerAddress = (EditText) findViewById(R.id.etSellerAddress);
        tvAppoint = (TextView) findViewById(R.id.tvAppoint);
        tvAppoint.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.tvTime);
        etNumber = (EditText) findViewById(R.id.etNumber);
        etRemark = (EditText) findViewById(R.id.etRemark);
        btnCommitOrder = (Button) findViewById(R.id.btnCommitOrder);
        btnCommitOrder.setOnClickListener(this);
        
        Intent intent = getIntent();
        typeText = intent.getBooleanExtra("typeText", false);
        if(typeText){
        	layoutTextType.setVisibility(View.VISIBLE);
        	layoutAudioType.setVisibility(View.GONE);
        	etTitle.setText(intent.getStringExtra("title"));
        }else{
        	layoutTextType.setVisibility(View.GONE);
        	layoutAudioType.setVisibility(View.VISIBLE);
        	// Audio mode needs this extra to be present, because getAbsolutePath is called on it
        	// directly.
        	audioFile = (File) intent.getSerializableExtra("file");
        	// MediaPlayer.create returns null when the file cannot be prepared. The duration label
        	// then shows 0 and play clicks are ignored.
        	mMediaPlayer = MediaPlayer.create(NewOrderDetailActivity.this, Uri.parse(audioFile.getAbsolutePath()));
        	// Duration is in milliseconds and is truncated to whole seconds.
        	tvAudioLength.setText((mMediaPlayer == null ? 0 : mMediaPlayer.getDuration()/1000) + "\"");
        	// A non-null audio file marks this as an audio order. checkForm then skips the title
        	// check, and createOrder adds the audio part and omits the title.
        	mOrderData.audio = audioFile;
        }
        String currCity = CommonService.getCurrCity();
		if(!TextUtils.isEmpty(currCity)){
			tvCity.setText(currCity);
		}
		etSellerAddress.setText(CommonService.getCurrAddress());
        // getTimeStr also stores the time into mOrderData.appointTime, so the default is "now".
        // checkForm later turns that into an immediate order.
        tvTime.setText(getTimeStr(System.currentTimeMillis()));
        etNumber.setText(BaseApplication.getApplication().getPhoneNumber());
        etSellerAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Consumes the single change caused by setText in the suggestion click handler,
				// then clears the flag so later typing searches again.
				if(selectOnePoi){
					selectOnePoi = false;
					return;
				}
				// Any manual edit drops the previously picked suggestion.
				currPoiIndex = -1;
				final String addr = etSellerAddress.getText().toString();
				if(!TextUtils.isEmpty(addr)){
					// The search is scoped to the city currently shown in tvCity and asks for the
					// first page of five results.
					final PoiSearch.Query query = new PoiSearch.Query(addr, "", tvCity.getText().toString());
					query.setPageSize(5);
					query.setPageNum(0);
					PoiSearch poiSearch = new PoiSearch(NewOrderDetailActivity.this, query);
					poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
					
						@Override
						public void onPoiSearched(PoiResult result, int rCode) {
							if(rCode == 0 && result != null){
								// A result is applied only if its query equals the one issued by
								// this keystroke's listener. An empty result hides the list and
								// leaves poiList unchanged.
								if(result.getQuery()!=null&&result.getQuery().equals(query)){
									poiResult = result;
									List<PoiItem> poiItems = poiResult.getPois();
									if(poiItems != null && poiItems.size() != 0){
										poiList.clear();
										poiList.addAll(poiItems);
										// The trailing null is the close row. PoiAdapter labels
										// the last position instead of reading a title, and the
										// click handler only hides the list for a null item.
										poiList.add(null);
										showPoiPop();
									}else{
										lvPoi.setVisibility(View.GONE);
									}
								}
							}
						}
						
						@Override
						public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {}
					});
					poiSearch.searchPOIAsyn();			
				}else{
					lvPoi.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	@SuppressLint("SimpleDateFormat") 
	private String getTimeStr(long time){
		mOrderData.appointTime = time;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年M月d日  HH:mm");
		return sf.format(new Date(time));
	}
	
	/**
	 * stop can throw when the player is in a state that does not allow it. The exception is caught
	 * so reset and release still run. The field is nulled so later play clicks are ignored.
	 */
	private void releasePlayer(){
		if(mMediaPlayer != null){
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks or captures produce no change.
		if(resultCode == RESULT_OK){
			if(REQUEST_CODE_GALLARY == requestCode || REQUEST_CODE_CAMERA == requestCode){
				String imgPath;
				if(REQUEST_CODE_GALLARY == requestCode){
					// 访问图片的路径，包含文档路径       
					String[] proj={MediaStore.Images.Media.DATA};    
					// The gallery returns a content URI. Its DATA column is queried to get a file
					// path that BitmapFactory can read, and the cursor is assumed to have a first
					// row.
					Cursor cursor=managedQuery(data.getData(), proj, null, null, null);    
					// 获取图片路径所在列的索引    
					int index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
					cursor.moveToFirst(); 
					imgPath = cursor.getString(index);      
				}else{
					// The camera result carries no data; the image is the file passed as
					// EXTRA_OUTPUT.
					imgPath = tmpCameraFile.getAbsolutePath();
				}
				 try {
					 //进行图片的压缩处理
					 BitmapFactory.Options options = new BitmapFactory.Options();
					 options.inPreferredConfig = Bitmap.Config.RGB_565;
					 // A bounds-only decode fills outWidth and outHeight without allocating
					 // pixels.
					 options.inJustDecodeBounds = true;
					 BitmapFactory.decodeFile(imgPath, options);
					 
					 // An image wider than the 360x600 bounds' ratio is bound by its width, a
					 // narrower one by its height. Each branch tests its own bound.
					 double scaleArea = 1.0*screenWidth/screenHeight;
					
					 // Example: a 3000x2000 photo has ratio 1.5, above 0.6, so it is bound by
					 // width: (int)(3000/360 + 0.5) = (int)8.83 = 8. A 1080x2400 photo has ratio
					 // 0.45 and is bound by height: (int)(2400/600 + 0.5) = 4. Images inside the
					 // box keep the default sample size.
					 double imgScaleArea = 1.0*options.outWidth/options.outHeight;
					 if(scaleArea < imgScaleArea){
						 if(options.outWidth > screenWidth){
							 options.inSampleSize = (int) (1.0*options.outWidth/screenWidth + 0.5);
						 }
					 }else{
						 if(options.outHeight > screenHeight){
							 options.inSampleSize = (int)(1.0*options.outHeight/screenHeight + 0.5);
						 }

					 }
					
					NewOrderPhotosItem item = new NewOrderPhotosItem();
					// The file index is the number of real photos so far: 0 when only the
					// placeholder is present, and 2 when two photos exist, giving big2.jpg and
					// thumb2.jpg.
					int size = photosList.size();
					if(photosList.size() == 1 && photosList.get(0).thumbFile == null){
						size = 0;
					}
					item.photoFile = FileMgr.newFile(CommonConstants.DIR_COMMIT_ORDER_PHOTO, "big" + size + ".jpg");
					item.thumbFile = FileMgr.newFile(CommonConstants.DIR_COMMIT_ORDER_PHOTO, "thumb" + size + ".jpg");
					options.inJustDecodeBounds = false;
					// A full decode using the computed sample size; a null bitmap here makes
					// compress throw, which the outer catch handles.
					Bitmap bigBmp = BitmapFactory.decodeFile(imgPath, options);
					FileOutputStream bigFos = new FileOutputStream(item.photoFile);
					try {
						// Written as JPEG at quality 100. The finally block closes the stream even
						// if compress throws.
						bigBmp.compress(Bitmap.CompressFormat.JPEG, 100, bigFos);
					} finally {
						bigFos.close();
					}
					bigBmp.recycle();
					// The thumbnail decodes from the source again at five times the sampling.
					options.inSampleSize = options.inSampleSize * 5;
					Bitmap thumbBmp =  BitmapFactory.decodeFile(imgPath, options);
					FileOutputStream thumbFos = new FileOutputStream(item.thumbFile);
					try {
						thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, thumbFos);
					} finally {
						thumbFos.close();
					}
					thumbBmp.recycle();
					// The placeholder is removed only after both files are written, so a failure
					// leaves photosList unchanged.
					if(photosList.size() == 1 && photosList.get(0).thumbFile == null){
						photosList.clear();
					}
					photosList.add(item);
					photosAdapter.notifyDataSetChanged();
				 } catch (Exception e) {
					 e.printStackTrace();
					 toast("无法保存图片");
				 }
			}
		}
		
	}
	
	
	private void pickImageFromGallary(){
		// ACTION_GET_CONTENT with an image MIME type. When no app handles it, the exception is
		// turned into a toast.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
        intent.setType("image/*");  
        try {
        	startActivityForResult(intent, REQUEST_CODE_GALLARY);
		} catch (ActivityNotFoundException e) {
			toast("请确认手机是否有相册功能");
		}
	}
	
	private void pickImageFromCamera(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		// The capture is written to tmpCameraFile, which onActivityResult reads for
		// REQUEST_CODE_CAMERA.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpCameraFile)); 
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}
	
	@Override
	public void onClick(View v) {
		// Any click handled here first hides the address suggestion list.
		if(lvPoi.getVisibility() == View.VISIBLE){
			lvPoi.setVisibility(View.GONE);
		}
		switch (v.getId()) {
		case R.id.ivPlay:
			ivRedDot.setVisibility(View.GONE);
			if(mMediaPlayer == null){
				break;
			}
			// While playing, a click stops playback. The player is then reset and prepared again
			// from audioFile, because a stopped MediaPlayer must be prepared before the next
			// start. The next click therefore plays from the beginning.
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
				try {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(audioFile.getAbsolutePath());
					mMediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				mMediaPlayer.start();
			}
			break;
		case R.id.tvCity:
			CitySelectDialog cityDialog = new CitySelectDialog(this, this);
			cityDialog.show();
			break;
		case R.id.tvKind:
			initKindPop();
			popKind.showAsDropDown(v, 0, 0);
			break;
		case R.id.ivGallary:
			// The limit counts list entries, so a lone placeholder counts as 1 and still allows
			// adding. Eight real photos block further picks.
			if(photosList.size() >= 8){
				toast("最多只能上传8张所卖物品的图片");
				return;
			}
			pickImageFromGallary();
			break;
		case R.id.ivCamera:
			if(photosList.size() >= 8){
				toast("最多只能上传8张所卖物品的图片");
				return;
			}
			pickImageFromCamera();
			break;
		case R.id.tvAppoint:
			final DateTimeDialog dateTimeDialog = new DateTimeDialog(NewOrderDetailActivity.this);
			dateTimeDialog.setLeftButton(getResources().getString(R.string.confirm), new DateTimeDialog.OnDateSetListener() {
				@Override
				public void onDateSet(long timeMillis) {
					// 15*60*1000 = 900000 ms. A time 10 minutes ahead shows a toast and keeps the
					// dialog open; only an accepted time is stored through getTimeStr.
					if(timeMillis - System.currentTimeMillis() >= 15*60*1000){
						tvTime.setText(getTimeStr(timeMillis));
						dateTimeDialog.dismiss();
					}else{
						toast("预约时间必须至少在15分钟之后");
					}
				}
			});
			dateTimeDialog.setRightButton(getResources().getString(R.string.cancel), null);
			dateTimeDialog.show();
			break;
		case R.id.btnCommitOrder:
			// checkForm fills mOrderData while validating, so createOrder relies on it having
			// returned true just before.
			if(checkForm()){
				createOrder();
			}
			
			break;
		case R.id.btnTitleBarLeft:
			finish();
			break;
		}
	}
	
	private boolean checkForm(){
		// Only text orders, which have no audio, need a title.
		if(mOrderData.audio == null){
			mOrderData.title = etTitle.getText().toString();
			if(TextUtils.isEmpty(mOrderData.title)){
				toast(R.string.hint_order_title);
				return false;
			}
		}
		int photoCount = photosList.size();
		// A placeholder in slot 0 means there are no real photos. Otherwise every item has a
		// photoFile, and the array mirrors the list in order.
		if(photosList.get(0).photoFile != null){
			mOrderData.photo = new File[photoCount];
			for(int i=0; i<photoCount; i++){
				NewOrderPhotosItem item = photosList.get(i);
				mOrderData.photo[i] = item.photoFile;
			}
		}else{
			toast("请至少上传一张物品图片");
			return false;
		}
		// The kind text is the comma-joined selection built when the kind popup is dismissed, so
		// an empty selection fails here.
		mOrderData.kind = tvKind.getText().toString();
		if(TextUtils.isEmpty(mOrderData.kind)){
			toast(R.string.hint_order_kind);
			return false;
		}
		// The city is taken as shown and is not validated.
		mOrderData.city = tvCity.getText().toString();
		mOrderData.address = etSellerAddress.getText().toString();
		if(TextUtils.isEmpty(mOrderData.address)){
			toast(R.string.hint_order_address);
			return false;
		}
		//这里将用户手机中的坐标信息取出
		mOrderData.geoPoint = CommonService.getCurrPoint();
		// The threshold is 15 minutes, the same one the date dialog checks. A time picked
		// just over 15 minutes ahead can fall under it by the time the form is sent. It then
		// becomes an immediate order stamped with the current time. Otherwise it is an
		// appointment.
		if(mOrderData.appointTime - System.currentTimeMillis() >= 15*60*1000){
			mOrderData.type = OrderItem.TYPE_APPOINT;
		}else{
			mOrderData.appointTime = System.currentTimeMillis();
			mOrderData.type = OrderItem.TYPE_REAL;
		}
		// Validated with CommonUtils.validMobile; the field is prefilled from the application's
		// phone number.
		mOrderData.phoneNumber = etNumber.getText().toString();
		if(!CommonUtils.validMobile(mOrderData.phoneNumber)){
			toast(R.string.hint_order_mobile);
			return false;
		}
		
		mOrderData.remark = etRemark.getText().toString();
		return true;
	}
	
	private void createOrder(){
		// Without a network the request is never built, and the form stays as entered.
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
			return;
		}
		PostFileAndValueTask task = new PostFileAndValueTask(this, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				// Success is signalled by a true "result" field; otherwise the server's "errMsg"
				// is shown and the activity stays open.
				boolean result = obj.optBoolean("result");
				if(result){
					// The SendingOrder instance receives the order data, creation time and server
					// orderId. If "orderId" is missing, the exception is printed and the activity
					// still finishes.
					SendingOrder order = SendingOrder.newInstance();
					//更新orderData为最新的
					order.orderData = mOrderData;
					
					//将订单备份存入偏好设置中
					Gson gson = new Gson();
					// The submitted order data is kept as JSON under SENDING_ORDER_BACKUP.
					// Photos and audio are stored as File fields.
					CommonPref.setString(CommonConstants.SENDING_ORDER_BACKUP, gson.toJson(mOrderData));
					order.createTime = System.currentTimeMillis();
					try {
						order.orderId = obj.getString("orderId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// RESULT_OK tells the caller that the order was created.
					setResult(RESULT_OK);
					finish();
				}else{
					toast(obj.optString("errMsg"));
				}
			}
			
			@Override
			public void onFail(Throwable ex) {
				// Transport failures only show a toast; mOrderData keeps the validated values for
				// another attempt.
				toast(R.string.network_error);
			}
		});
		// The "photo" part carries every large file from checkForm, and an "audio" part is added
		// only for audio orders. Thumbnails are not uploaded.
		HashMap<String, File[]> fileParams = new HashMap<String, File[]>();
		fileParams.put("photo", mOrderData.photo);
		if(mOrderData.audio != null){
			fileParams.put("audio", new File[]{mOrderData.audio});
		}
		HashMap<String, String> valueParams = new HashMap<String, String>();
		valueParams.put("accessToken", BaseApplication.getApplication().getAccessToken());
		// The title is sent only for text orders, matching the check in checkForm.
		if(mOrderData.audio == null){
			valueParams.put("title", mOrderData.title);
		}
		valueParams.put("address", mOrderData.address);
		//卖家地点信息
		valueParams.put("sellerLatitude", String.valueOf(mOrderData.geoPoint.latitude));
		valueParams.put("sellerLongitude", String.valueOf(mOrderData.geoPoint.longitude));
		valueParams.put("kind", mOrderData.kind);
		valueParams.put("phoneNumber", mOrderData.phoneNumber);
		valueParams.put("remark", mOrderData.remark);
		// appointTime is epoch milliseconds, and type is the appoint-or-immediate value that
		// checkForm chose.
		valueParams.put("appointTime", String.valueOf(mOrderData.appointTime));
		valueParams.put("type", String.valueOf(mOrderData.type));
		valueParams.put("city", mOrderData.city);
		
		task.setRequestParams(Urls.CREATE_ORDER, fileParams, valueParams);
		task.execute("");
	}
	
	@Override
	public void onCitySelected(String city) {
		tvCity.setText(city);
	}
	
	/**
	 * The popup is built once, with its width matched to tvKind. A background drawable and focus
	 * are set so outside touches dismiss it, which triggers the text rebuild below.
	 */
	private void initKindPop(){
		if(popKind == null){
			View customView = getLayoutInflater().inflate(R.layout.kind_pop, null, false);
			popKind = new PopupWindow(customView, tvKind.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			popKind.setBackgroundDrawable(new BitmapDrawable());
			popKind.setOutsideTouchable(true);
			popKind.setFocusable(true);
			
			ListView lvKinds = (ListView) customView.findViewById(R.id.lvKinds);
			
			// kindList may already exist from a restored state; reusing it keeps earlier
			// selections.
			if(kindList == null){
				kindList = new ArrayList<NewOrderDetailActivity.KindItem>();
				kindList.add(new KindItem("生活家电", false));
				kindList.add(new KindItem("电子产品", false));
				kindList.add(new KindItem("家居日用", false));
				kindList.add(new KindItem("文体户外", false));
				kindList.add(new KindItem("艺术收藏", false));
				kindList.add(new KindItem("办公设备", false));
				kindList.add(new KindItem("图书音像", false));
				kindList.add(new KindItem("收起", false));
			}
			final KindAdapter adapter = new KindAdapter(this, kindList);
			lvKinds.setAdapter(adapter);
			lvKinds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The last row closes the popup; any other row toggles its selection and
					// redraws the checkmarks.
					if(position == kindList.size() - 1){
						popKind.dismiss();
					}else{
						kindList.get(position).selected = !kindList.get(position).selected;
						adapter.notifyDataSetChanged();
					}
				}
			});
			popKind.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Rebuilds tvKind from the selected items in list order, joined by a
					// full-width comma. Selecting the first and third entries gives "first，third".
					String str = "";
					for(int i=0; i<kindList.size(); i++){
						KindItem item = kindList.get(i);
						if(item.selected){
							str = str + item.content + "，";
						}
					}
					
					// Drops the trailing separator. With nothing selected, tvKind becomes empty,
					// which checkForm rejects.
					if(str.length() > 0){
						str = str.substring(0, str.length()-1);
					}
					tvKind.setText(str);
				}
			});
		}
	}
	
	private void showPoiPop(){
		// The adapter is created once over the shared poiList, so later searches only need to
		// notify it.
		if(poisAdapter == null){
			poisAdapter = new PoiAdapter(this, poiList);
			lvPoi.setAdapter(poisAdapter);
			lvPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PoiItem pi  = poiList.get(position);
					// Null is the close row: it only hides the list.
					if(pi != null){
						// Set before setText so the TextWatcher skips the search for this change;
						// currPoiIndex is set afterwards because the watcher would otherwise reset
						// it.
						selectOnePoi = true;
						etSellerAddress.setText(pi.getTitle());
						currPoiIndex = position;
					}
					lvPoi.setVisibility(View.GONE);
				}
			});
		}else{
			poisAdapter.notifyDataSetChanged();
		}
		lvPoi.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Draws kindList rows: the close row in green, the others in the normal text colour, with a
	 * checkmark shown for selected items.
	 */
	private static class KindAdapter extends BaseAdapter{
		private Context context;
		private List<KindItem> datas = new ArrayList<NewOrderDetailActivity.KindItem>();
		
		public KindAdapter(Context context, List<KindItem> datas) {
			super();
			this.context = context;
			this.datas = datas;
		}
		
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Standard view-holder reuse: new rows are inflated and tagged, and recycled rows
			// reuse their tagged holder.
			if(convertView == null){
				convertView = View.inflate(context, R.layout.kind_pop_item, null);
				holder = new ViewHolder();
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.ivSelected = (ImageView) convertView.findViewById(R.id.ivSelected);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvContent.setText(datas.get(position).content);
			if(position == datas.size()-1){
				holder.tvContent.setTextColor(context.getResources().getColor(R.color.text_green));
			}else{
				holder.tvContent.setTextColor(context.getResources().getColor(R.color.text33));
			}
			
			if(datas.get(position).selected){
				holder.ivSelected.setVisibility(View.VISIBLE);
			}else{
				holder.ivSelected.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private static class ViewHolder{
			private TextView tvContent;
			private ImageView ivSelected;
		}
		
	}
	
	/**
	 * Serializable so that kindList can be stored in the instance-state Bundle.
	 */
	private static class KindItem implements Serializable{
		private static final long serialVersionUID = 1L;
		private String content;
		private boolean selected;
		public KindItem(String content, boolean selected) {
			super();
			this.content = content;
			this.selected = selected;
		}
	}

	/**
	 * Draws poiList rows. The last row is the close entry and is labelled directly, because its
	 * element is null.
	 */
	private static class PoiAdapter extends BaseAdapter{
		private Context context;
		private List<PoiItem> datas = new ArrayList<PoiItem>();
		
		public PoiAdapter(Context context, List<PoiItem> datas) {
			super();
			this.context = context;
			this.datas = datas;
		}
		
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_poi_pop, null);
				holder = new ViewHolder();
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The last position is labelled rather than calling getTitle, because that element is
			// the null close row.
			if(position == datas.size()-1){
				holder.tvContent.setText("收起");
				holder.tvContent.setTextColor(context.getResources().getColor(R.color.text_green));
			}else{
				holder.tvContent.setText(datas.get(position).getTitle());
				holder.tvContent.setTextColor(context.getResources().getColor(R.color.text33));
			}
			return convertView;
		}
		
		private static class ViewHolder{
			private TextView tvContent;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open suggestion list and only leaves the activity when the list is
		// already hidden.
		if(lvPoi.getVisibility() == View.VISIBLE){
			lvPoi.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kind text, city text, kind selections and photo items are saved. The photo items must be
		// serializable when the Bundle is written.
		outState.putString(BUNDLE_KIND_STR, tvKind.getText().toString());
		outState.putString(BUNDLE_CITY_STR, tvCity.getText().toString());
		outState.putSerializable(BUNDLE_KIND_LIST, kindList);
		outState.putSerializable(BUNDLE_PHOTO_LIST, photosList);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the views and photosAdapter already exist. popKind is null after
		// recreation, so the next initKindPop reuses the restored kindList. A null kindList, saved
		// when the popup was never opened, is simply rebuilt later.
		super.onRestoreInstanceState(savedInstanceState);
		tvKind.setText(savedInstanceState.getString(BUNDLE_KIND_STR));
		
		tvCity.setText(savedInstanceState.getString(BUNDLE_CITY_STR));
		
		@SuppressWarnings("unchecked")
		ArrayList<KindItem> tmpList = (ArrayList<KindItem>) savedInstanceState.getSerializable(BUNDLE_KIND_LIST);
		kindList = tmpList;
		
		@SuppressWarnings("unchecked")
		ArrayList<NewOrderPhotosItem> tmpPhotosList = (ArrayList<NewOrderPhotosItem>) savedInstanceState.getSerializable(BUNDLE_PHOTO_LIST);
		// Replaced in place rather than reassigned, because photosAdapter holds a reference to
		// this same list.
		photosList.clear();
		photosList.addAll(tmpPhotosList);
		photosAdapter.notifyDataSetChanged();
		
		
	}
}
