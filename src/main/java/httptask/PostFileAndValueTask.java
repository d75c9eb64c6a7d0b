/*
 * Uploads files one at a time to the shared upload URL and collects the ids the server returns. It
 * then posts those ids, together with the plain values, as one JSON form field to the target URL.
 * For each key in the file map, its ids are joined with commas and stored under the same key in
 * the value map. The whole value map becomes a JSON object sent as the "value" pair through
 * HttpUtil.doPost. The reply is parsed on the UI thread, with empty replies and invalid JSON going
 * to onFail.
 */
package httptask;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import config.Urls;

import dialog.CommonProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFileAndValueTask extends AsyncTask<String, Integer, String> {
	
	private Context context;
	private HttpCallback callback;
	private boolean showProgress = true;
	private String url;
	private Map<String, File[]> fileParams;
	private Map<String, String> valueParams;
	
	public PostFileAndValueTask(Context context, HttpCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public void setRequestParams(String url, Map<String, File[]> fileParams, Map<String, String> valueParams) {
		this.url = url;
		this.fileParams = fileParams;
		this.valueParams = valueParams;
	}
	
	public void setShowProgress(boolean isShow) {
		showProgress = isShow;
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {
			Set<String> keys = fileParams.keySet();
			for (String key : keys) {
				// Each file goes in its own multipart request under "myFile[]". The first element
				// of the reply's "data" array supplies its id, so ids 12 and 15 produce "12,15".
				String id = "";
				for (File f : fileParams.get(key)) {
					// do upload file
					// post file by multitask
					MultipartEntity entity = new MultipartEntity();
					FileBody fb = new FileBody(f);
					FormBodyPart fbpa = new FormBodyPart("myFile[]", fb);
					
					entity.addPart(fbpa);
					// A null or unexpected reply throws here. The outer catch then returns null
					// and the caller gets an IOException; files that were already uploaded stay
					// uploaded.
					String fileResult = HttpUtil.doPost(Urls.FILE_UPLOAD, entity);
					JSONObject fileResultObj = new JSONObject(fileResult);
					JSONArray array = fileResultObj.getJSONArray("data");
					JSONObject dataObj = array.getJSONObject(0); 
					id += dataObj.getString("id") + ",";
				}
				
				// Removes the trailing comma; a key with an empty file array gets "".
				if (id.endsWith(",")) {
					id = id.substring(0, id.length() - 1);
				}
				
				// The caller's value map is modified here. A null map in either parameter ends in
				// onFail through the outer catch.
				valueParams.put(key, id);
			}
			
			JSONObject json = new JSONObject();
			Set<String> valueKeys = valueParams.keySet();
			for (String key : valueKeys) {
				try {
					json.put(key, valueParams.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
			reqParams.add(new BasicNameValuePair("value", json.toString()));
			// This goes through the form doPost, so a token error here can trigger a refresh and
			// one retry.
			return HttpUtil.doPost(url, reqParams);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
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
