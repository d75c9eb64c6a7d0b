// Stand-in for ShareSDK cn.sharesdk.system.email.Email: the text goes to a mail app (ACTION_SENDTO mailto:).
package cn.sharesdk.system.email;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;

public class Email extends Platform {
	public static final String NAME = "Email";

	public static class ShareParams extends Platform.ShareParams {
	}

	public Email(Context context) {
		super(context);
	}

	@Override
	protected Intent shareIntent(Platform.ShareParams params) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_TEXT, params.getText());
		if (params.getTitle() != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
		}
		return intent;
	}
}
