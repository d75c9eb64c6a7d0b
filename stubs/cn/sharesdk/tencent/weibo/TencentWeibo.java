// Stand-in for ShareSDK cn.sharesdk.tencent.weibo.TencentWeibo: the Tencent Weibo platform, shared through Android's share intent.
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
	public static final String NAME = "TencentWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}

	public TencentWeibo(Context context) {
		super(context);
	}
}
