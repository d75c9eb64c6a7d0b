/*
 * Shows a non-cancelable dialog with an optional title, message and up to two buttons. All of
 * these are supplied to the constructor and applied to the layout when the dialog is first
 * created. Each button click runs its caller-supplied listener, if there is one, and then closes
 * the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvilio.seller.R;

/**
 * 描述：通用对话框
 */
public class CommonDialog extends Dialog implements View.OnClickListener {

	/**
	 * Labels for the title, message and buttons; an empty or null value hides the matching view in
	 * onCreate.
	 */
	private String title, msg, left, right;
	private View.OnClickListener leftListener, rightListener;

	public CommonDialog(Context context, String title, String msg,
			String left, View.OnClickListener leftClickListener, String right,
			View.OnClickListener rightClickListener) {
		super(context, R.style.viewImageDialog);
		// The back key and touches outside do not close the dialog; only a button click dismisses
		// it.
		setCancelable(false);
		this.title = title;
		this.msg = msg;
		this.left = left;
		this.right = right;
		leftListener = leftClickListener;
		rightListener = rightClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_common);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		TextView tvMsg = (TextView) findViewById(R.id.tvMsg);
		if (TextUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
		}
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		if (TextUtils.isEmpty(left)) {
			btnLeft.setVisibility(View.GONE);
		} else {
			btnLeft.setText(left);
			// The click handler is attached only when the button is shown, so a hidden button's
			// listener is never reached.
			btnLeft.setOnClickListener(this);
		}
		Button btnRight = (Button) findViewById(R.id.btnRight);
		if (TextUtils.isEmpty(right)) {
			btnRight.setVisibility(View.GONE);
		} else {
			btnRight.setText(right);
			btnRight.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			// The listener runs before dismiss, so it still sees the dialog open; a null listener
			// just closes it.
			if (leftListener != null) {
				leftListener.onClick(v);
			}
			dismiss();
			break;
		case R.id.btnRight:
			if (rightListener != null) {
				rightListener.onClick(v);
			}
			dismiss();
			break;
		default:
			break;
		}
	}

}
