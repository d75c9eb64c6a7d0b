/*
 * Runs a GET request with query parameters on a background thread and parses the reply body as a
 * JSON object on the UI thread. Call setRequestParams before execute; the progress dialog shows
 * unless it is disabled. An empty or null body reaches onFail as an IOException, and a body that
 * is not a JSON object reaches it as the JSONException.
 */
package httptask;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import dialog.CommonProgress;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTask extends AsyncTask<String, Integer, String> {
	
	private Context context;
	private HttpCallback callback;
	private boolean showProgress = true;
	private String url;
	private List<NameValuePair> reqParams;
	
	public GetTask(Context context, HttpCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public void setRequestParams(String url, List<NameValuePair> reqParams) {
		this.url = url;
		this.reqParams = reqParams;
	}
	
	public void setShowProgress(boolean isShow) {
		showProgress = isShow;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// HttpUtil.doGet returns null on a non-200 status, on an exception, and on some
		// token-refresh failures; onPostExecute sees all of these as empty.
		return HttpUtil.doGet(url, reqParams);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (showProgress) {
			CommonProgress.closeProgress();
		}
		
		if (TextUtils.isEmpty(result)) {
			// interact with network error
			callback.onFail(new IOException("network interact error"));
		} else {
			// interact with server succeed
			try {
				JSONObject obj = new JSONObject(result);
				callback.onSuccess(obj);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onFail(e);
			}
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
