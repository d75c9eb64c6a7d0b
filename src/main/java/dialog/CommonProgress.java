/*
 * Static holder for a single non-cancelable progress dialog. showProgress first closes any dialog
 * still held, then builds and shows a new one, hiding the message line when msg is null or empty.
 * closeProgress dismisses the dialog if it is showing and drops the reference; it does nothing
 * when none is held.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenvilio.seller.R;

/**
 * 网络请求时的进度对话框，同一时间只显示一个
 */
public class CommonProgress {

	private static Dialog progressDialog;

	public static void showProgress(Context context, String msg) {
		closeProgress();
		progressDialog = new Dialog(context, R.style.httpRequestDialog);
		progressDialog.setContentView(R.layout.http_request_dialog);
		progressDialog.setCancelable(false);
		TextView tvMsg = (TextView) progressDialog.findViewById(R.id.tvMsg);
		if (TextUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
		}
		progressDialog.show();
	}

	public static void closeProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}
