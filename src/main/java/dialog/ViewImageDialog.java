/*
 * Dialog that shows the image file at the given path and closes when the image is tapped. The path
 * is stored in the constructor and decoded only in onCreate, which runs when the dialog is first
 * shown.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenvilio.seller.R;

/**
 * 查看大图，点击关闭
 */
public class ViewImageDialog extends Dialog implements View.OnClickListener {

	private String path;

	public ViewImageDialog(Context context, String path) {
		super(context, R.style.viewImageDialog);
		this.path = path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image_dialog);
		ImageView ivPicture = (ImageView) findViewById(R.id.ivPicture);
		ivPicture.setImageBitmap(BitmapFactory.decodeFile(path));
		ivPicture.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
