/*
 * Runs phone-number login with an SMS verification code, and skips straight to MainActivity when
 * an access token is already stored. Each edit to either field refreshes the cached number and
 * code and enables the buttons. Requesting a code posts the number and starts a 60-second
 * countdown driven by a self-reposting Handler message. Login posts the number, code and optional
 * push and city data, then stores the returned tokens in BaseApplication before opening
 * MainActivity.
 */
package activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvilio.seller.R;

import config.BaseApplication;
import config.CommonConstants;
import config.Urls;

import dialog.CommonDialog;

import httptask.HttpCallback;
import httptask.PostTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import preference.CommonPref;

import service.CommonService;

import utils.CommonUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher{
	/**
	 * Handler message code for one countdown tick; each tick reposts the same code until the
	 * countdown ends.
	 */
	private static final int MSG_UPDATE_UI = 10001;
	private Button btnGetCode, btnLogin;
	private EditText etNumber, etCode;
	/**
	 * Wall-clock milliseconds when the server accepted the last code request; every countdown tick
	 * measures from this value.
	 */
	private long verifyTime;
	/**
	 * Cached copies of the two input fields, refreshed by onTextChanged; both requests read these
	 * fields rather than the views.
	 */
	private String number, code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!TextUtils.isEmpty(BaseApplication.getApplication().getAccessToken())){
			//已经登录
			startActivity(new Intent(this, MainActivity.class));
			// Finishing keeps this screen out of the back stack once MainActivity is open.
			finish();
		}else{
			setContentView(R.layout.activity_login);
			initView();
		}
	}

	private void initView(){
		etNumber = (EditText) findViewById(R.id.etNumber);
		etCode = (EditText) findViewById(R.id.etCode);
		btnGetCode = (Button) findViewById(R.id.btnGetCode);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnGetCode.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		etNumber.addTextChangedListener(this);
		etCode.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGetCode:
			getVerifyCode();
			break;
		case R.id.btnLogin:
			login();
			break;
		}
	}

	private void login(){
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		}else{
			// On a true "result" the phone number and both tokens are stored before navigating;
			// otherwise the server's errMsg is shown and the user stays here.
			final PostTask task = new PostTask(this, new HttpCallback() {
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result){
						BaseApplication.getApplication().setPhoneNumber(number);
						String accessToken = obj.optString("accessToken");
						String refreshToken = obj.optString("refreshToken");
						BaseApplication.getApplication().setAccessToken(accessToken);
						BaseApplication.getApplication().setRefreshToken(refreshToken);
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						finish();
					}else{
						toast(obj.optString("errMsg"));
					}
				}

				@Override
				public void onFail(Throwable ex) {
					toast(R.string.network_error);
				}
			});
			// The server receives one form field, "value", whose text is the whole JSON object.
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = new JSONObject();
			try {
				json.put("phoneNumber", number);
				json.put("verifyCode", code);
				// pushId and cityCode are added only when non-empty, so a missing value leaves the
				// key out instead of sending an empty string.
				String pushId = CommonPref.getString(CommonConstants.PUSH_ID, "");
				if(!TextUtils.isEmpty(pushId)){
					json.put("pushId", pushId);
				}
				String cityCode = CommonService.getCityCode();
				if(!TextUtils.isEmpty(cityCode)){
					json.put("cityCode", cityCode);
				}
				json.put("platform", "android");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.LOGIN, params);
			task.execute("");
		}
	}

	private void getVerifyCode(){
		if(!CommonUtils.isNetAvaliable(this)){
			toast(R.string.no_network);
		}else{
			final PostTask task = new PostTask(this, new HttpCallback() {
				@Override
				public void onSuccess(JSONObject obj) {
					boolean result = obj.optBoolean("result");
					if(result){
						toast("请耐心等待接收验证码");
						// The countdown starts only after the server accepts the request, so a
						// rejected or failed request leaves the button usable.
						verifyTime = System.currentTimeMillis();
						handler.sendEmptyMessage(MSG_UPDATE_UI);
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
				json.put("phoneNumber", number);
				json.put("type", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("value", json.toString()));
			task.setRequestParams(Urls.GET_VERIFY_CODE, params);
			task.execute("");
		}
	}

	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MSG_UPDATE_UI){
				//60秒倒计时结束前不能重新获取验证码
				long time = System.currentTimeMillis()-verifyTime;
				if(time>60*1000){
					btnGetCode.setClickable(true);
					btnGetCode.setText(R.string.verify);
				}else{
					btnGetCode.setText(String.format("%s秒", (60-time/1000)));
					btnGetCode.setClickable(false);
					// Reschedules the next tick one second later; this chain is the only thing
					// that updates the label.
					handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 1000);
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the handler does not update views after the activity is gone.
		handler.removeMessages(MSG_UPDATE_UI);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A change in either field re-reads both, so number and code always match the current
		// screen.
		number = etNumber.getText().toString();
		code = etCode.getText().toString();
		// Getting a code needs only a valid number; logging in needs both a valid number and a
		// valid code, and an invalid number disables both buttons.
		if(CommonUtils.validMobile(number)){
			btnGetCode.setEnabled(true);
			if(CommonUtils.validVerifyCode(code)){
				btnLogin.setEnabled(true);
			}else{
				btnLogin.setEnabled(false);
			}
		}else{
			btnGetCode.setEnabled(false);
			btnLogin.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation first; only the confirm button finishes the activity, and
		// cancel has no listener, so it just closes the dialog.
		CommonDialog dlg = new CommonDialog(this, getString(R.string.exit_app), "确定退出程序吗？", getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, getString(R.string.cancel), null);
		dlg.setCancelable(true);
		dlg.show();
	}
}
