/*
 * Adapter for the photo thumbnails on the order screen. Each NewOrderPhotosItem becomes one image,
 * and an item with no thumbFile is drawn as the fixed add-photo picture instead of a file. Rows
 * reuse recycled views through a ViewHolder kept in the view tag, and thumbnails are decoded from
 * disk each time a row is bound.
 */
package adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import bean.NewOrderPhotosItem;

import com.zenvilio.seller.R;

import java.util.List;

/**
 * 下单界面的照片缩略图，没有照片时的空占位项显示添加照片的图片
 */
public class NewOrderPhotosAdapter extends BaseAdapter {

	private Context context;
	private List<NewOrderPhotosItem> datas;

	public NewOrderPhotosAdapter(Context context, List<NewOrderPhotosItem> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.new_order_photos_item, parent, false);
			holder = new ViewHolder();
			holder.ivThumb = (ImageView) convertView.findViewById(R.id.ivThumb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NewOrderPhotosItem item = datas.get(position);
		// A null thumbFile marks the placeholder slot, and any other item is loaded from its
		// absolute path. Placeholder and photo items can therefore share the same list.
		if (item.thumbFile == null) {
			holder.ivThumb.setImageResource(R.drawable.first_photo);
		} else {
			holder.ivThumb.setImageBitmap(BitmapFactory.decodeFile(item.thumbFile.getAbsolutePath()));
		}
		return convertView;
	}

	private static class ViewHolder {
		private ImageView ivThumb;
	}
}
