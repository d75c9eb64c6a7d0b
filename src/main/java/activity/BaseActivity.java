/*
 * Base class for the app's activities. Each instance registers with ActivityManager in onCreate
 * and unregisters in onDestroy, so finishAllActivities can reach every live screen. Every
 * setContentView overload looks up the shared title-bar controls right after the layout is set, so
 * subclasses can use the protected fields once their own setContentView call returns.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvilio.seller.R;

import utils.ActivityManager;
import utils.CommonUtils;

/**
 * 所有界面的基类：取得标题栏控件，提供toast，并登记到ActivityManager
 */
public class BaseActivity extends Activity {
	/** 标题栏控件，布局中没有标题栏时为null */
	protected Button btnTitleBarLeft;
	protected Button btnTitleBarRight;
	protected TextView tvTitleBarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.removeActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initTitleBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initTitleBar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initTitleBar();
	}

	/**
	 * findViewById returns null for any id the layout lacks, so a field stays null on screens
	 * without a title bar. Calling setContentView again re-reads all three fields.
	 */
	private void initTitleBar() {
		btnTitleBarLeft = (Button) findViewById(R.id.btnTitleBarLeft);
		btnTitleBarRight = (Button) findViewById(R.id.btnTitleBarRight);
		tvTitleBarTitle = (TextView) findViewById(R.id.tvTitleBarTitle);
	}

	protected void toast(int resId) {
		CommonUtils.toast(this, resId);
	}

	protected void toast(String msg) {
		CommonUtils.toast(this, msg);
	}
}
