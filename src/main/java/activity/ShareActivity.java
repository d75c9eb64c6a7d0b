/*
 * Shows a share dialog sized to part of the screen, where each tapped row posts a fixed
 * promotional text through ShareSDK to one social, mail or SMS target. onCreate loads the layout,
 * wires the rows and the title-bar button to onClick, then starts the SDK, which onDestroy stops.
 * onClick picks the platform by view id, fills that platform's own ShareParams and calls share.
 * Five targets keep a per-activity flag so a second tap only toasts. Results from platforms given
 * callbackListener come back as toasts through the handler.
 */
package activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenvilio.seller.R;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created with the activity on the main thread, so runnables posted from SDK callbacks run
	 * there and can show toasts.
	 */
	private Handler handler = new Handler();
	/**
	 * Set to true as soon as a share is started, before any result, and never reset, so each of
	 * these five targets can be shared at most once per activity instance whether or not the share
	 * succeeds.
	 */
	private boolean sinaShared;
	private boolean qqzoneShared;
	private boolean tencentBlogShared;
	private boolean momentsShared;
	private boolean renrenShared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		btnTitleBarRight.setOnClickListener(this);

		initView();
		// Must run before any getPlatform call in onClick; stopSDK in onDestroy is its matching
		// release.
		ShareSDK.initSDK(this);
		Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高

		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		// The cast truncates, so on a 1080x1920 display the window becomes 972 wide (1080*0.9) and
		// 864 high (1920*0.45).
		p.height = (int) (d.getHeight() * 0.45); // 高度设置为屏幕的0.45

		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9

		getWindow().setAttributes(p);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what initSDK set up in onCreate.
		ShareSDK.stopSDK(this);
	}

	void initView() {
		findViewById(R.id.layoutSinaBlog).setOnClickListener(this);
		findViewById(R.id.layoutQzone).setOnClickListener(this);
		findViewById(R.id.layoutTencentBlog).setOnClickListener(this);
		findViewById(R.id.layoutWeChat).setOnClickListener(this);
		findViewById(R.id.layoutFriendsCircle).setOnClickListener(this);
		findViewById(R.id.layoutRenRen).setOnClickListener(this);
		findViewById(R.id.layoutEmail).setOnClickListener(this);
		findViewById(R.id.layoutMsg).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case builds its own params type because every platform class defines its own
		// ShareParams; layoutWeChat, layoutEmail and layoutMsg have no flag and share again on
		// every tap.
		switch (v.getId()) {
		case R.id.btnTitleBarRight:
			finish();
			break;
		case R.id.layoutSinaBlog:
			// A repeat tap only shows a toast that the share was already done.
			if(sinaShared){
				toast("已分享");
				return;
			}
			sinaShared = true;
			SinaWeibo.ShareParams sinaParams = new SinaWeibo.ShareParams();
			sinaParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform sina = ShareSDK.getPlatform(this, SinaWeibo.NAME);
			sina.setPlatformActionListener(callbackListener); // 设置分享事件回调
			// 执行图文分享
			sina.share(sinaParams);
			break;
		case R.id.layoutQzone:
			if(qqzoneShared){
				toast("已分享");
				return;
			}
			qqzoneShared = true;
			QZone.ShareParams qzoneParams = new QZone.ShareParams();
			// Qzone gets a separate title and text, while the other targets carry the whole
			// message in the text.
			qzoneParams.setTitle("我已经开始使用破烂王来实现废品买卖了，你有没有使用？");
			qzoneParams.setText("资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform qzone = ShareSDK.getPlatform(this, QZone.NAME);
			qzone.setPlatformActionListener(callbackListener); // 设置分享事件回调
			// 执行图文分享
			qzone.share(qzoneParams);
			break;
		case R.id.layoutTencentBlog:
			if(tencentBlogShared){
				toast("已分享");
				return;
			}
			tencentBlogShared = true;
			TencentWeibo.ShareParams tblogParams = new TencentWeibo.ShareParams();
			tblogParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform tblog = ShareSDK.getPlatform(this, TencentWeibo.NAME);
			tblog.setPlatformActionListener(callbackListener); // 设置分享事件回调
			// 执行图文分享
			tblog.share(tblogParams);
			break;
		case R.id.layoutWeChat: {
			Wechat.ShareParams wechatParams = new Wechat.ShareParams();
			wechatParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
			wechat.setPlatformActionListener(callbackListener); // 设置分享事件回调
			// 执行图文分享
			wechat.share(wechatParams);
		}
			break;
		case R.id.layoutFriendsCircle: {
			if(momentsShared){
				toast("已分享");
				return;
			}
			momentsShared = true;
			WechatMoments.ShareParams momentsParams = new WechatMoments.ShareParams();
			momentsParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			// Only the Moments share adds an image, given by URL.
			momentsParams.setImageUrl("http://www.gov.cn/2014xinban/static/images/index_ico4.jpg");
			Platform moments = ShareSDK.getPlatform(this, WechatMoments.NAME);
			// With no listener, neither success nor failure of this share shows a toast; the email
			// and SMS shares below behave the same way.
			moments.setPlatformActionListener(null);
			// 执行图文分享
			moments.share(momentsParams);
		}
			break;
		case R.id.layoutRenRen:
			if(renrenShared){
				toast("已分享");
				return;
			}
			renrenShared = true;
			Renren.ShareParams renrenParams = new Renren.ShareParams();
			renrenParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform renren = ShareSDK.getPlatform(this, Renren.NAME);
			renren.setPlatformActionListener(callbackListener); // 设置分享事件回调
			// 执行图文分享
			renren.share(renrenParams);
			break;
		case R.id.layoutEmail: {
			Email.ShareParams emailParams = new Email.ShareParams();
			emailParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform email = ShareSDK.getPlatform(this, Email.NAME);
			email.setPlatformActionListener(null);
			// 执行图文分享
			email.share(emailParams);
		}
			break;
		case R.id.layoutMsg: {
			ShortMessage.ShareParams msgParams = new ShortMessage.ShareParams();
			msgParams.setText("我已经开始使用破烂王来实现废品买卖了，你有没有使用？资源回收更快、更省时间，一起来使用吧~ 下载地址：http://download.example");
			Platform msg = ShareSDK.getPlatform(this, ShortMessage.NAME);
			msg.setPlatformActionListener(null);
			// 执行图文分享
			msg.share(msgParams);
		}
			break;
		}
	}

	/**
	 * Used by the Sina, Qzone, Tencent, WeChat and Renren shares; each result is posted through
	 * handler so the toast runs on the main thread rather than on the thread the SDK calls back
	 * on.
	 */
	private PlatformActionListener callbackListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int action, final Throwable t) {
			handler.post(new Runnable() {
				public void run() {
					// Shows the failure's own message as the toast text.
					toast(t.getMessage());
				}
			});
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			handler.post(new Runnable() {
				public void run() {
					toast("分享成功");
				}
			});
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}
	};
}
