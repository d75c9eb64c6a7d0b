/*
 * Runs one form POST off the UI thread and turns the reply into a JSON callback. Callers set the
 * URL and parameters with setRequestParams, and may turn off the progress dialog, before calling
 * execute. onPreExecute opens the dialog, doInBackground posts, and onPostExecute closes the
 * dialog and calls onSuccess or onFail.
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

public class PostTask extends AsyncTask<String, Integer, String> {

	private String url;
	private List<NameValuePair> reqParams;
	private HttpCallback callback;
	private Context context;
	private boolean showProgress = true;

	public PostTask(Context context, HttpCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void setRequestParams(String url, List<NameValuePair> reqParams) {
		this.url = url;
		this.reqParams = reqParams;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	@Override
	protected String doInBackground(String... params) {
		// The execute arguments are ignored; the request comes only from the fields set by
		// setRequestParams.
		return HttpUtil.doPost(url, reqParams);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// The dialog is closed before either callback runs, so the same showProgress value must
		// hold from onPreExecute to here.
		if (showProgress) {
			CommonProgress.closeProgress();
		}

		// A null or empty body becomes an IOException failure, and a body that is not a JSON
		// object reaches onFail with its JSONException.
		if (TextUtils.isEmpty(result)) {
			callback.onFail(new IOException("network interact error"));
		} else {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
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
