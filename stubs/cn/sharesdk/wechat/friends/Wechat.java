// Stand-in for ShareSDK cn.sharesdk.wechat.friends.Wechat: the WeChat friends platform, shared through Android's share intent.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}

	public Wechat(Context context) {
		super(context);
	}
}
