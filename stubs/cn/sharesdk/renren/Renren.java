// Stand-in for ShareSDK cn.sharesdk.renren.Renren: the Renren platform, shared through Android's share intent.
package cn.sharesdk.renren;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Renren extends Platform {
	public static final String NAME = "Renren";

	public static class ShareParams extends Platform.ShareParams {
	}

	public Renren(Context context) {
		super(context);
	}
}
