/*
 * Shows the user's orders in four tabs (all, finished, unfinished, canceled) over one XListView
 * with pull-to-refresh and load-more. The first page comes from a PostTask. Refresh and load-more
 * run a RefreshThread that posts on a background thread and hands the result back through
 * mHandler. onDataFromServer sorts each returned item into allList plus one category list.
 * showOrderList points the adapter at the selected tab's list and shows the edit button only where
 * editing is allowed. Any order category change reported through OrderCategoryChangeControler
 * closes the screen.
 */
package activity;

import adapter.OrderItemAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import bean.OrderItem;

import com.zenvilio.seller.R;

import config.BaseApplication;
import config.Urls;

import data.OrderCategoryChangeControler;
import data.OrderCategoryChangeListener;

import httptask.HttpCallback;
import httptask.HttpUtil;
import httptask.PostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils;

import view.xlist.XListView;

public class MyOrderListActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener{
	private RadioButton rbAll, rbCompleted, rbUncompleted, rbCanceled;
	private RadioGroup radioGroup;
	private XListView mListView;
	private OrderItemAdapter mAdapter;
	/**
	 * allList holds every item that also landed in one of the three category lists, so its size
	 * equals the sum of theirs.
	 */
	private List<OrderItem> allList = new ArrayList<OrderItem>();
	private List<OrderItem> finishedList = new ArrayList<OrderItem>();
	private List<OrderItem> unfinishedList = new ArrayList<OrderItem>();
	private List<OrderItem> canceledList = new ArrayList<OrderItem>();
	private Handler mHandler = new Handler();
	/**
	 * maxPage and currPage mirror the server's totalPage and currPage and decide whether load-more
	 * is offered.
	 */
	private int maxPage = 1;
	private int currPage = 1;
	private int currCategory = OrderItem.CATEGORY_ALL;
	/**
	 * Any category change for any order simply closes this screen instead of patching the lists;
	 * it is registered in onCreate and unregistered in onDestroy.
	 */
	private OrderCategoryChangeListener categoryChangeListener = new OrderCategoryChangeListener() {
		@Override
		public void onStatusChange(String orderId, int oldCategory, int newCategory) {
			MyOrderListActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_list);
		initView();
		OrderCategoryChangeControler.registerListener(categoryChangeListener);
	}

	private void initView(){
		btnTitleBarLeft.setOnClickListener(this);
		btnTitleBarRight.setOnClickListener(this);
		btnTitleBarRight.setText(R.string.edit);
		// The edit button starts hidden because the default tab, CATEGORY_ALL, never allows
		// editing.
		btnTitleBarRight.setVisibility(View.GONE);
		tvTitleBarTitle.setText(R.string.my_order);

		rbAll = (RadioButton) findViewById(R.id.rbAll);
		rbCompleted = (RadioButton) findViewById(R.id.rbCompleted);
		rbUncompleted = (RadioButton) findViewById(R.id.rbUncompleted);
		rbCanceled = (RadioButton) findViewById(R.id.rbCanceled);

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);

		mListView = (XListView) findViewById(R.id.mListView);
		mAdapter = new OrderItemAdapter(this, allList);
		mListView.setAdapter(mAdapter);
		// Load-more stays off until a response shows more pages exist.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		downloadOrderList();
	}

	@SuppressLint("SimpleDateFormat")
	private String getTimeStr(long time){
		SimpleDateFormat sdf = new SimpleDateFormat("M月d日 HH:mm");
		return sdf.format(new Date(time));
	}
	
	private void onDataFromServer(JSONObject obj){
		try {
			// The server's page numbers replace the local ones. Example: totalPage 3 with currPage
			// 1 enables load-more; currPage 3 disables it.
			maxPage = obj.getInt("totalPage");
			currPage = obj.getInt("currPage");
			if(currPage<maxPage){
				mListView.setPullLoadEnable(true);
			}else{
				mListView.setPullLoadEnable(false);
			}
			mListView.setRefreshTime(getTimeStr(System.currentTimeMillis()));

			JSONArray jArray = obj.getJSONArray("data");
			if(jArray.length()!=0){
				for(int i=0;i<jArray.length();i++){
					// Items are appended, not replaced; a refresh clears the lists before this
					// runs, while load-more adds to them.
					OrderItem item = OrderItem.partialDataFromJson(jArray.getJSONObject(i));
					// An item whose category matches none of the three constants is dropped and
					// appears in no list, not even allList.
					if(item.category==OrderItem.CATEGORY_FINISHED){
						finishedList.add(item);
						allList.add(item);
					}else if(item.category==OrderItem.CATEGORY_UNFINISHED){
						unfinishedList.add(item);
						allList.add(item);
					}else if(item.category==OrderItem.CATEGORY_CANCELED){
						canceledList.add(item);
						allList.add(item);
					}
				}
				setTabCountText();
				showOrderList(currCategory);
			}else{
				setTabCountText();
				showOrderList(currCategory);
				toast("暂时没有任何订单");
			}
		} catch (Exception e) {
			e.printStackTrace();
			toast("数据解析错误");
		}
	}

	private void downloadOrderList(){
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		}else{
			final PostTask task = new PostTask(this, new HttpCallback() {
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result){
						onDataFromServer(obj);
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
				// Sends category "1" whatever tab is selected; splitting into tabs happens locally
				// in onDataFromServer.
				json.put("category", "1");
				// The first load uses currPage, which is still 1 at this point.
				json.put("page", currPage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.MY_ORDER_LIST, params);
			task.execute("");
		}
	}

	private void setTabCountText(){
		String allMsg = getString(R.string.total_order) + "(" + allList.size() + ")";
		// Each tab label is the string resource followed by the list size in parentheses, passed
		// through Html.fromHtml.
		rbAll.setText(Html.fromHtml(allMsg));
		String finishedMsg = getString(R.string.completed_order) + "(" + finishedList.size() + ")";
		rbCompleted.setText(Html.fromHtml(finishedMsg));
		String unfinishedMsg = getString(R.string.uncompleted_order) + "(" + unfinishedList.size() + ")";
		rbUncompleted.setText(Html.fromHtml(unfinishedMsg));
		String canceledMsg = getString(R.string.broken_order) + "(" + canceledList.size() + ")";
		rbCanceled.setText(Html.fromHtml(canceledMsg));
	}

	private void showOrderList(int category){
		// Remembering the tab lets later reloads and deletions redraw the same tab.
		currCategory = category;
		switch (category) {
		case OrderItem.CATEGORY_ALL:
			mAdapter.setData(allList);
			mAdapter.setEditMode(false);
			btnTitleBarRight.setVisibility(View.GONE);
			break;
		case OrderItem.CATEGORY_FINISHED:
			// Finished and canceled tabs keep the adapter's current edit mode and show the button
			// only when the list has items; the all and unfinished tabs force edit mode off.
			mAdapter.setData(finishedList);
			if(finishedList.size()>0){
				btnTitleBarRight.setVisibility(View.VISIBLE);
				if(mAdapter.isEditMode()){
					btnTitleBarRight.setText(R.string.complete);
				}else{
					btnTitleBarRight.setText(R.string.edit);
				}
			}else{
				btnTitleBarRight.setVisibility(View.GONE);
			}
			break;
		case OrderItem.CATEGORY_UNFINISHED:
			mAdapter.setData(unfinishedList);
			mAdapter.setEditMode(false);
			btnTitleBarRight.setVisibility(View.GONE);
			break;
		case OrderItem.CATEGORY_CANCELED:
			mAdapter.setData(canceledList);
			if(canceledList.size()>0){
				btnTitleBarRight.setVisibility(View.VISIBLE);
				if(mAdapter.isEditMode()){
					btnTitleBarRight.setText(R.string.complete);
				}else{
					btnTitleBarRight.setText(R.string.edit);
				}
			}else{
				btnTitleBarRight.setVisibility(View.GONE);
			}
			break;
		}
		// Needed because setData only swaps the list reference; the view redraws after this
		// notification.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Stops both pull indicators; it runs after every refresh or load-more attempt, even a failed
	 * one, so the spinner never stays on.
	 */
	private void onLoad(){
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
			onLoad();
		}else{
			new RefreshThread(true).start();
		}
	}

	@Override
	public void onLoadMore() {
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
			onLoad();
		}else{
			new RefreshThread(false).start();
		}
	}

	/**
	 * Runs a blocking HttpUtil.doPost off the main thread; every UI change, including toasts, goes
	 * through mHandler.post back to the main thread.
	 */
	class RefreshThread extends Thread {
		private JSONObject returnJsonobj;
		private boolean isRefresh;

		public RefreshThread(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public void run() {
			try {
				JSONObject json = new JSONObject();
				try {
					json.put("accessToken", BaseApplication.getApplication().getAccessToken());
					json.put("category", "1");
					if(isRefresh){
						// A refresh resets currPage to 1; load-more leaves currPage alone and asks
						// for the next page, and the response's currPage then updates it.
						currPage = 1;
						json.put("page", currPage);
					}else{
						json.put("page", currPage+1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("value", json.toString()));
				returnJsonobj = new JSONObject(HttpUtil.doPost(Urls.MY_ORDER_LIST, params));
				boolean result = returnJsonobj.optBoolean("result");
				if(!result){
					//returnJsonobj会在下面被清空，先取出错误信息
					final String errMsg = returnJsonobj.optString("errMsg");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							toast(errMsg);
						}
					});
					// Clearing the response marks failure, so the final runnable skips merging but
					// still stops the indicators.
					returnJsonobj = null;
				}
			} catch (Exception e) {
				// If doPost or JSON parsing throws, returnJsonobj never gets a value, so the merge
				// below is skipped.
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						toast(R.string.network_error);
					}
				});
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(returnJsonobj!=null){
						if(isRefresh){
							// Lists are cleared on the main thread only when a good refresh
							// response has arrived, just before the new first page is merged.
							allList.clear();
							finishedList.clear();
							unfinishedList.clear();
							canceledList.clear();
						}
						onDataFromServer(returnJsonobj);
					}
					onLoad();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CompletedOrderDetailActivity.class);
		// The clicked position is reduced by one before lookup, so list position 1 maps to adapter
		// item 0.
		intent.putExtra("data", (OrderItem)mAdapter.getItem(position-1));
		startActivity(intent);
	}
	
	/**当一个订单被删除之后*/
	public void onOrderDeleted(OrderItem order){
		// Removes the order from its category list and from allList, then redraws counts and the
		// current tab; removal goes through the lists' remove(Object).
		if(order.category==OrderItem.CATEGORY_FINISHED){
			finishedList.remove(order);
		}else if(order.category==OrderItem.CATEGORY_UNFINISHED){
			unfinishedList.remove(order);
		}else if(order.category==OrderItem.CATEGORY_CANCELED){
			canceledList.remove(order);
		}
		allList.remove(order);
		setTabCountText();
		showOrderList(currCategory);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		OrderCategoryChangeControler.unregisterListener(categoryChangeListener);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio button maps to one category constant; ids not listed leave the view
		// unchanged.
		switch (checkedId) {
		case R.id.rbAll:
			showOrderList(OrderItem.CATEGORY_ALL);
			break;
		case R.id.rbCompleted:
			showOrderList(OrderItem.CATEGORY_FINISHED);
			break;
		case R.id.rbUncompleted:
			showOrderList(OrderItem.CATEGORY_UNFINISHED);
			break;
		case R.id.rbCanceled:
			showOrderList(OrderItem.CATEGORY_CANCELED);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleBarRight:
			// Toggles the adapter's edit mode and relabels the button to match; the button is only
			// visible on the finished and canceled tabs.
			mAdapter.setEditMode(!mAdapter.isEditMode());
			if(mAdapter.isEditMode()){
				btnTitleBarRight.setText(R.string.complete);
			}else{
				btnTitleBarRight.setText(R.string.edit);
			}
			break;
		case R.id.btnTitleBarLeft:
			finish();
			break;
		}
	}
}
