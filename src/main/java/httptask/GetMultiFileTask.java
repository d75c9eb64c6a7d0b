/*
 * Downloads a batch of files in the background, where each map key is the URL and its value is the
 * local File to write. Files that already exist are skipped, and the first failed download stops
 * the whole batch. On success the callback gets the map back; otherwise it gets an IOException.
 * Unlike the other tasks, the progress dialog is off by default.
 */
package httptask;

import android.content.Context;
import android.os.AsyncTask;

import dialog.CommonProgress;
import utils.FileMgr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class GetMultiFileTask extends AsyncTask<String, Integer, Boolean> {
	
	private Context context;
	private Callback callback;
	private boolean showProgress = false;
	private HashMap<String, File> reqParams;

	
	public interface Callback {
		public void onSuccess(HashMap<String, File> files);
		public void onFail(Throwable t);
	}
	
	public GetMultiFileTask(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public void setRequestParams(HashMap<String, File> reqParams) {
		this.reqParams = reqParams;
	}
	
	public void setShowProgress(boolean isShow) {
		showProgress = isShow;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// A map that was never set, or is empty, counts as a failure, so the caller gets onFail
		// rather than an empty success.
		if (reqParams == null || reqParams.size() <= 0) {
			return false;
		}

		try {
			Set<String> keys = reqParams.keySet();
			for (String key : keys) {
				// files already on disk are not downloaded again
				if (reqParams.get(key).exists()) {
					continue;
				}
				
				try {
					// Each key is used directly as the request URL, with no query parameters
					// added.
					FileMgr.save(HttpUtil.doGetFile(key), reqParams.get(key));
				} catch (Exception e) {
					// store file failed
					e.printStackTrace();
					// a partial file would pass for a complete one next time
					reqParams.get(key).delete();

					// Files saved earlier in this run stay on disk, so a later run skips them.
					return false;
				}
				
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (showProgress) {
			CommonProgress.closeProgress();
		}
		
		if (result) {
			// The same map is returned, including entries that were skipped because their file
			// already existed.
			callback.onSuccess(reqParams);
		} else {
			callback.onFail(new IOException("network interact error"));
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showProgress) {
			CommonProgress.showProgress(context, null);
		}
	}

}
