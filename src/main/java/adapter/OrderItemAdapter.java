/*
 * Binds a list of OrderItem records to order rows for MyOrderListActivity and lets the user delete
 * an order through the server. getView fills each recycled row from its item and, in edit mode,
 * swaps the play icon for a delete button whose tap calls deleteOrder. deleteOrder posts the
 * access token and order id, and on a positive result hands the order back to the activity's
 * onOrderDeleted.
 */
package adapter;

import activity.MyOrderListActivity;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import bean.OrderItem;

import com.zenvilio.seller.R;

import config.BaseApplication;
import config.Urls;

import httptask.HttpCallback;
import httptask.PostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils;

public class OrderItemAdapter extends BaseAdapter {

	/**
	 * Typed as the activity rather than a plain Context because a successful delete calls its
	 * onOrderDeleted.
	 */
	private MyOrderListActivity context;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("M月d日　HH:mm");
	/**
	 * May be null; getCount then reports zero rows.
	 */
	private List<OrderItem> datas;
	private boolean editMode;

	public OrderItemAdapter(MyOrderListActivity context, List<OrderItem> datas) {
		this.context = context;
		this.datas = datas;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must trigger a refresh
	 * for rows to change.
	 */
	public void setData(List<OrderItem> datas) {
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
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
		ViewHolder holder;
		// Inflates and caches child views only when no recycled row is given; reused rows get
		// their holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.order_list_item, null);
			holder = new ViewHolder();
			holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
			holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvNoAppraise = (TextView) convertView.findViewById(R.id.tvNoAppraise);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			holder.rbAppraise = (RatingBar) convertView.findViewById(R.id.rbAppraise);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches set both views because a recycled row may still carry the other mode's
		// visibility.
		if (editMode) {
			holder.btnDelete.setVisibility(View.VISIBLE);
			holder.ivPlay.setVisibility(View.GONE);
		} else {
			holder.btnDelete.setVisibility(View.GONE);
			holder.ivPlay.setVisibility(View.VISIBLE);
		}
		final OrderItem order = datas.get(position);
		// Date reads time as epoch milliseconds; the format prints month, day and 24-hour time.
		holder.tvTime.setText(sdf.format(new Date(order.time)));
		holder.tvAddress.setText(order.sellerAddress);
		if (order.category == OrderItem.CATEGORY_UNFINISHED) {
			holder.tvNoAppraise.setVisibility(View.VISIBLE);
			holder.rbAppraise.setVisibility(View.GONE);
		} else if (order.category == OrderItem.CATEGORY_FINISHED) {
			holder.tvNoAppraise.setVisibility(View.GONE);
			holder.rbAppraise.setVisibility(View.VISIBLE);
			// Scores are divided by 20 to get stars, so 80 shows 4 stars and 100 shows 5.
			holder.rbAppraise.setRating(order.appraiseScore / 20f);
		} else {
			// Any other category shows neither the no-appraisal text nor the rating.
			holder.tvNoAppraise.setVisibility(View.GONE);
			holder.rbAppraise.setVisibility(View.GONE);
		}
		
		// A new listener is attached on every bind so a recycled button deletes the order it now
		// shows, not the one it was first inflated for.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteOrder(order);
			}
		});
		return convertView;
	}
	
	private void deleteOrder(final OrderItem order){
		// With no network nothing is sent and the user only gets a toast.
		if(!CommonUtils.isNetAvaliable(context)){
			CommonUtils.toast(context, R.string.no_network);
			return;
		}
		
		PostTask task = new PostTask(context, new HttpCallback(){

			@Override
			public void onSuccess(JSONObject obj) {
				// optBoolean yields false when result is missing, so such a response is treated as
				// a failure and errMsg is shown.
				boolean result = obj.optBoolean("result");
				if(result){
					context.onOrderDeleted(order);
				}
				else{
					CommonUtils.toast(context, obj.optString("errMsg"));
				}
			}

			@Override
			public void onFail(Throwable ex) {
				CommonUtils.toast(context, R.string.network_error);
			}
		});
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The server takes one form field named value whose content is this JSON object holding
		// the token and order id.
		JSONObject json = new JSONObject();
		try {
			json.put("accessToken", BaseApplication.getApplication().getAccessToken());
			json.put("orderId", order.orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("value", json.toString()));
		task.setRequestParams(Urls.DELETE_ORDER, params);
		task.execute("");
	}

	private static class ViewHolder {
		private TextView tvTime;
		private TextView tvNoAppraise;
		private RatingBar rbAppraise;
		private TextView tvAddress;
		private ImageView ivPlay;
		private Button btnDelete;
	}

	/**
	 * 删除模式
	 */
	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Redraws the visible rows so each switches between the delete button and the play icon.
		notifyDataSetChanged();
	}
}
