// Stand-in for ShareSDK cn.sharesdk.sina.weibo.SinaWeibo: the Sina Weibo platform, shared through Android's share intent.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}

	public SinaWeibo(Context context) {
		super(context);
	}
}
