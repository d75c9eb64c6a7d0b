/*
 * Downloads one file over HTTP GET on a background thread, writes it to the path given at
 * construction and reports the outcome on the UI thread. Call setRequestParams before execute.
 * doInBackground returns null for success or a Throwable for failure, and onPostExecute turns that
 * into a single onSuccess or onFail call.
 */
package httptask;

import android.content.Context;
import android.os.AsyncTask;

import dialog.CommonProgress;
import utils.FileMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class GetFileTask extends AsyncTask<String, Integer, Throwable> {
	
	private Context context;
	private Callback callback;
	private boolean showProgress = true;
	private String url;
	private ArrayList<NameValuePair> reqParams;
	private String filePath;
	
	/**
	 * Called on the UI thread; onSuccess receives the same path that was passed to the
	 * constructor.
	 */
	public interface Callback {
		public void onSuccess(String filePath);
		public void onFail(Throwable t);
	}
	
	public GetFileTask(Context context, Callback callback, String filePath) {
		this.context = context;
		this.callback = callback;
		this.filePath = filePath;
	}
	
	public void setRequestParams(String url, ArrayList<NameValuePair> reqParams) {
		this.url = url;
		this.reqParams = reqParams;
	}
	
	public void setShowProgress(boolean isShow) {
		showProgress = isShow;
	}
	
	@Override
	protected Throwable doInBackground(String... params) {
		// Null covers both a thrown exception and a non-200 reply, because HttpUtil.doGetFile
		// returns null in either case.
		InputStream result;
		try {
			result = HttpUtil.doGetFile(url, reqParams);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		if (result == null) {
			// interact with network error
			return new IOException("network interact error");
		}
		try {
			// Write failures become a RuntimeException, so the callback can tell them apart from
			// the IOException used for network failures.
			FileMgr.save(result, new File(filePath));
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			// store file failed
			return new RuntimeException("store file failed");
		}
	}
	
	@Override
	protected void onPostExecute(Throwable result) {
		super.onPostExecute(result);
		// The dialog closes before the callback runs, whichever way the task ended.
		if (showProgress) {
			CommonProgress.closeProgress();
		}
		
		if (result == null) {
			callback.onSuccess(filePath);
		} else {
			callback.onFail(result);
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
