/*
 * Adapter that shows each HorizontalPhotosItem as one image and decodes the bitmap from the item's
 * photoPath every time a row is bound. It keeps the caller's list reference rather than a copy, so
 * the caller must call notifyDataSetChanged after changing that list.
 */
package adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import bean.HorizontalPhotosItem;

import com.zenvilio.seller.R;

import java.util.List;

/**
 * 订单详情中横向排列的物品照片
 */
public class HorizontalPhotosAdapter extends BaseAdapter {

	private Context context;
	private List<HorizontalPhotosItem> datas;

	public HorizontalPhotosAdapter(Context context, List<HorizontalPhotosItem> datas) {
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
		// Only a new row is inflated and has its ImageView cached in a ViewHolder tag. A recycled
		// row reuses its holder, so the view lookup happens once per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.horizontal_photos_item, parent, false);
			holder = new ViewHolder();
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// decodeFile yields null when the file can't be decoded, and setting a null bitmap leaves
		// the image empty.
		holder.ivPhoto.setImageBitmap(BitmapFactory.decodeFile(datas.get(position).photoPath));
		return convertView;
	}

	private static class ViewHolder {
		private ImageView ivPhoto;
	}
}
