/*
 * Lets the seller pick one of three cancellation reasons and cancels the order by id on the
 * server. The three reason layouts act as a single-choice group through their selected state, with
 * the first preselected. Confirming posts the order id and the code for the selected layout, and
 * success finishes the screen with RESULT_OK.
 */
package activity;

import android.os.Bundle;
import android.view.View;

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

public class CancelReasonActivity extends BaseActivity implements
		View.OnClickListener {

	private String orderId;
	private View layoutFirstReason, layoutSecondReason, layoutThirdReason,
			currSelectedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_reason);
		initView();
		// Read after initView; it is only needed when confirm is tapped.
		orderId = getIntent().getStringExtra("orderId");
	}

	void initView() {
		btnTitleBarLeft.setOnClickListener(this);
		btnTitleBarRight.setVisibility(View.GONE);
		layoutFirstReason = findViewById(R.id.layoutFirstReason);
		layoutSecondReason = findViewById(R.id.layoutSecondReason);
		layoutThirdReason = findViewById(R.id.layoutThirdReason);
		layoutFirstReason.setOnClickListener(this);
		layoutSecondReason.setOnClickListener(this);
		layoutThirdReason.setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		// Preselecting means a reason is always chosen before confirm can be tapped.
		selectView(layoutFirstReason);
	}

	/**
	 * Clears the previous selection so only one layout is selected; tapping the current one does
	 * nothing.
	 */
	private void selectView(View selectedView) {
		if (currSelectedView != selectedView) {
			if (currSelectedView != null)
				currSelectedView.setSelected(false);
			selectedView.setSelected(true);
			currSelectedView = selectedView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutFirstReason:
			selectView(layoutFirstReason);
			break;
		case R.id.layoutSecondReason:
			selectView(layoutSecondReason);
			break;
		case R.id.layoutThirdReason:
			selectView(layoutThirdReason);
			break;
		case R.id.btnConfirm:
			cancelOrder(orderId);
			break;
		case R.id.btnTitleBarLeft:
			finish();
			break;
		}
	}

	private void cancelOrder(String orderId) {
		if (!CommonUtils.isNetAvaliable(this)) {
			toast(R.string.no_network);
			return;
		}
		PostTask task = new PostTask(this, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject obj) {
				boolean result = obj.optBoolean("result");
				if (result) {
					toast("取消成功");
					setResult(RESULT_OK);
					finish();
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
			json.put("orderId", orderId);
			// Each layout maps to its own fixed code; null would be sent only if nothing were
			// selected, which the preselection in initView prevents.
			String reason = null;
			if (currSelectedView == layoutFirstReason)
				reason = "11";
			else if (currSelectedView == layoutSecondReason)
				reason = "12";
			else if (currSelectedView == layoutThirdReason)
				reason = "13";
			json.put("cancelReason", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON is sent as the single form field value, like the app's other requests.
		params.add(new BasicNameValuePair("value", json.toString()));
		task.setRequestParams(Urls.CANCEL_ORDER, params);
		task.execute("");
	}

}
