// Stand-in for ShareSDK cn.sharesdk.system.text.ShortMessage: the text goes to an SMS app (ACTION_SENDTO smsto:).
package cn.sharesdk.system.text;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {
	public static final String NAME = "ShortMessage";

	public static class ShareParams extends Platform.ShareParams {
	}

	public ShortMessage(Context context) {
		super(context);
	}

	@Override
	protected Intent shareIntent(Platform.ShareParams params) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", params.getText());
		return intent;
	}
}
