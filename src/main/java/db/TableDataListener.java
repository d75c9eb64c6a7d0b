/*
 * The base for table-change callbacks, which moves each notification onto the supplied Android
 * Handler's thread, tagged with a TYPE_ constant.
 */
package db;

import android.os.Handler;

public abstract class TableDataListener<T>{
	private Handler handler;
	public static final int TYPE_RAW_DELETE = 4;
	public static final int TYPE_RAW_UPDATE = 5;
	public static final int TYPE_UPDATE = 3;
	public static final int TYPE_DELETE = 2;
	public static final int TYPE_ADD = 1;
	public TableDataListener(Handler handler) {
		this.handler = handler;
	}
	
	public void notifyDataChange(final int type,final T info){
		// onDataChanged runs later on the handler's looper thread, not the caller's, so info must
		// stay valid until then.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				onDataChanged(type,info);
			}
		});
	}
	public abstract void onDataChanged(int type, T info);
}
