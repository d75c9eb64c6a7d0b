// Stand-in for ShareSDK cn.sharesdk.framework.Platform: share(params) hands the text to Android's share
// intent (ACTION_SEND, text/plain); the listener hears onComplete once the intent was started, onError
// with the exception when no activity takes it.
package cn.sharesdk.framework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
		private String title;
		private String text;
		private String imageUrl; // 纯文本分享不带图片

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		/**
		 * The image URL is kept but never put in the intent, unlike ShareSDK, which shares the
		 * image with the text.
		 */
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}

	protected final Context context;
	private PlatformActionListener listener;

	protected Platform(Context context) {
		this.context = context;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike ShareSDK, which can also report a cancelled share, this stub never calls onCancel; a
	 * started intent counts as complete even if the user backs out of the chooser.
	 */
	public void share(ShareParams params) {
		Intent intent = shareIntent(params);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, e);
			}
			return;
		}
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	protected Intent shareIntent(ShareParams params) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, params.getText());
		if (params.getTitle() != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
		}
		return intent;
	}
}
