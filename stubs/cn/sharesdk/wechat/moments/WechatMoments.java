// Stand-in for ShareSDK cn.sharesdk.wechat.moments.WechatMoments: the WeChat moments platform, shared through Android's share intent.
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
	}

	public WechatMoments(Context context) {
		super(context);
	}
}
