// Stand-in for ShareSDK cn.sharesdk.tencent.qzone.QZone: the QQ Zone platform, shared through Android's share intent.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public static class ShareParams extends Platform.ShareParams {
	}

	public QZone(Context context) {
		super(context);
	}
}
