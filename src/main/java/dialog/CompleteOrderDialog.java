/*
 * Collects a transaction amount and a star rating for one order, checks them when confirm is
 * pressed, and posts them to the complete-order endpoint. checkForm stores the parsed rating and
 * amount in fields that completeOrder then reads, so validation must run first. On a successful
 * response the dialog closes and the caller's listener is notified. A server-side failure or a
 * network error only shows a toast and leaves the dialog open for another try.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zenvilio.seller.R;

import config.BaseApplication;
import config.Urls;

import httptask.HttpCallback;
import httptask.PostTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils;

/**
 * 描述：评分对话框
 */
public class CompleteOrderDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private String orderId;
	private View.OnClickListener confirmListener;
	private EditText etAmount;
	private RatingBar rbAppraise;
	/**
	 * Set by checkForm: score is the rating scaled by 20, and price is the parsed amount.
	 */
	private int score;
	private double price;

	public CompleteOrderDialog(Context context, String orderId,
			View.OnClickListener confirmListener) {
		super(context, R.style.viewImageDialog);
		setCancelable(true);
		this.context = context;
		this.orderId = orderId;
		this.confirmListener = confirmListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_complete_order);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		etAmount = (EditText) findViewById(R.id.etAmount);
		rbAppraise = (RatingBar) findViewById(R.id.rbAppraise);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			if (checkForm()) {
				completeOrder(orderId);
			}
			break;
		default:
			break;
		}
	}

	private void completeOrder(String orderId) {
		// Without connectivity no request is sent and the dialog stays open.
		if (!CommonUtils.isNetAvaliable(context)) {
			CommonUtils.toast(context, R.string.no_network);
			return;
		}
		PostTask task = new PostTask(context, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				boolean result = obj.optBoolean("result");
				if (result) {
					dismiss();
					CommonUtils.toast(context, "提交成功");
					// The caller is notified with a null view, so its listener must not read the
					// view.
					confirmListener.onClick(null);
				} else {
					CommonUtils.toast(context, obj.optString("errMsg"));
				}
			}

			@Override
			public void onFail(Throwable ex) {
				CommonUtils.toast(context, R.string.network_error);
			}
		});
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject json = new JSONObject();
		try {
			json.put("accessToken",
					BaseApplication.getApplication().getAccessToken());
			json.put("orderId", orderId);
			json.put("score", score);
			json.put("price", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole payload travels as one JSON string in a form field named value.
		params.add(new BasicNameValuePair("value", json.toString()));
		task.setRequestParams(Urls.COMPLETE_ORDER, params);
		task.execute("");
	}

	private boolean checkForm() {
		// Each star counts 20 points: a rating of 3.5 becomes 70, and an untouched bar gives 0,
		// which is rejected below.
		score = (int) (rbAppraise.getRating() * 20);
		try {
			// Blank or non-numeric input throws here and fails the form, while "12.5" parses to
			// 12.5.
			price = Double.parseDouble(etAmount.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.toast(context, "请输入有效的交易金额");
			return false;
		}
		if (price <= 0) {
			CommonUtils.toast(context, "请输入有效的交易金额");
			return false;
		} else if (score <= 0) {
			CommonUtils.toast(context, "请提交评分");
			return false;
		}
		return true;
	}

}
