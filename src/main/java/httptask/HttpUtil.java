/*
 * Static helpers that send GET and POST requests through Apache HttpClient and return either the
 * body as a string or the content stream. Each request builds a new client with a 15 second
 * connect timeout, a read timeout that defaults to the same, redirects enabled and a fixed
 * User-Agent. doGet and the form doPost check JSON replies for a token error, refresh the tokens
 * through doRefreshToken and repeat the request, using the static retryCount to stop after one
 * retry. When the refresh cannot succeed, notifyRefreshTokenError clears the tokens and starts
 * CommonService.
 */
package httptask;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import config.BaseApplication;
import config.CommonConstants;
import config.Urls;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import service.CommonService;

import utils.CommonUtils;

public class HttpUtil {
	
	/**
	 * 15 * 1000 = 15000 ms, used for the connect timeout and also as the default read timeout.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 15 * 1000;
	private static final int HTTP_BUFFER_SIZE = 8 * 1024;
	
	/**
	 * A static field, so it is shared by every call. It counts refreshes within one chain of
	 * retried calls and is set back to 0 whenever a request returns normally or the limit is hit.
	 */
	private static int retryCount = 0;
	
	/**
	 * Built once, when the class loads, from the app version name and code and the device model
	 * and OS release.
	 */
	private static String userAgent = String.format(
			"junkmart seller/%s/%s (%s; Android %s)",
			CommonUtils.getCurrentVersionName(BaseApplication.getApplication()),
			CommonUtils.getCurrentVersion(BaseApplication.getApplication()),
			Build.MODEL,
			Build.VERSION.RELEASE);

	
	/**
	 * The field name decides how each value is sent. For "car_photos[]" and "photo" the value is a
	 * file path sent as image/png. For "signature_voice" and "file" it is a file path sent with
	 * FileBody's default type. Any other name becomes a UTF-8 text part. The request goes through
	 * the multipart doPost, so no token retry happens.
	 */
	public static String postMutiPicFile(String url, List<NameValuePair> params) {
		MultipartEntity entity = new MultipartEntity();
		File file;
		for (NameValuePair param : params) {
			if (param.getName().equals("car_photos[]") || param.getName().equals("photo")) {
				file = new File(param.getValue());
				FileBody fb = new FileBody(file, "image/png", "UTF-8");
				FormBodyPart fbpa = new FormBodyPart(param.getName(), fb);
				entity.addPart(fbpa);
			} else if (param.getName().equals("signature_voice") || param.getName().equals("file")) {
				file = new File(param.getValue());
				entity.addPart(param.getName(), new FileBody(file));
			} else {
				try {
					StringBody stringBody = new StringBody(param.getValue(), Charset.forName("UTF-8"));
					FormBodyPart fbp = new FormBodyPart(param.getName(), stringBody);
					
					entity.addPart(fbp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return doPost(url, entity);
	}
	
	public static String doPost(String url, List<NameValuePair> params) {
		HttpPost httpRequest = new HttpPost(url);
		String strResult = null;
		try {
			HttpClient httpClient = getHttpClient();
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// A non-200 status leaves strResult null, so the JSON check below fails and null is
			// returned.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			
			try {
				JSONObject resultObj = new JSONObject(strResult);
				// If "result" or "errCode" is missing, the check fails and the body is returned
				// unchanged.
				boolean flag = resultObj.getBoolean("result");
				if (!flag) {
					int errCode = resultObj.getInt("errCode");
					// token expired or invalid: refresh it and retry once
					if (errCode == 100 || errCode == 101) {
						if (doRefreshToken()) {
							// Example: the first refresh raises retryCount from 0 to 1 and the
							// request is retried. If the same token error comes back, the count
							// reaches 2, which is over the limit, so the tokens are cleared and
							// null is returned.
							retryCount++;
							if (retryCount > 1) {
								retryCount = 0;
								notifyRefreshTokenError();
								return null;
							}
							try {
								// The first pair must hold a JSON string. It is replaced by a
								// "value" pair carrying the new access token, added at the end of
								// the caller's list, so that list is changed in place.
								JSONObject jobj = new JSONObject(params.get(0).getValue());
								jobj.put("accessToken", 
										BaseApplication.getApplication().getAccessToken());
								params.remove(0);
								params.add(new BasicNameValuePair("value", jobj.toString()));
							} catch (Exception e) {
								e.printStackTrace();
								retryCount = 0;
								notifyRefreshTokenError();
								return null;
							}
							
							// If doRefreshToken returned false, control falls through instead and
							// the error body is returned.
							return doPost(url, params);
						}
					}
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		retryCount = 0;
		return strResult;
	}
	
	/**
	 * Returns the open content stream of a 200 reply, or null otherwise, without the JSON check or
	 * token retry.
	 */
	public static InputStream doPostFile(String url, List<NameValuePair> params) {
		HttpPost httpRequest = new HttpPost(url);
		try {
			HttpClient httpClient = getHttpClient();
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return httpResponse.getEntity().getContent();
			}
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		
		return null;
	}
	
	public static InputStream doGetFile(String url, List<NameValuePair> params) {
		if (params != null) {
			StringBuffer paramStr = new StringBuffer();
			for (int i = 0; i < params.size(); i++) {
				NameValuePair nv = params.get(i);
				paramStr.append("&").append(nv.getName()).append("=").append(Uri.encode(nv.getValue()));
			}

			if (paramStr.length() > 0) {
				// Each pair adds "&name=value" with the value URI-encoded. Replacing only the
				// first "&" turns "&a=1&b=2" into "?a=1&b=2", so url must not already carry a
				// query.
				url += paramStr.toString().replaceFirst("&", "?");
			}
		}

		HttpGet httpRequest = new HttpGet(url);
				
		try {
			HttpClient httpClient = getHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return httpResponse.getEntity().getContent();
			}
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		
		return null;
	}
	
	public static InputStream doGetFile(String url) {
		return doGetFile(url, null);
	}
	
	public static String doPost(String url, MultipartEntity entity) {
		return doPost(url, entity, 0);
	}
	
	/**
	 * readTimeOut is in milliseconds, and 0 selects the 15000 ms default. A token error body is
	 * returned as is.
	 */
	public static String doPost(String url, MultipartEntity entity, int readTimeOut) {
		HttpPost httpRequest = new HttpPost(url);
		String strResult = null;
		HttpClient httpClient = getHttpClient(readTimeOut);
		httpRequest.setEntity(entity);
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		return strResult;
	}
	
	public static String doGet(String url, List<NameValuePair> params) {
		// The retry rebuilds the query from the updated params, so it needs the URL without the
		// query string added below.
		String baseUrl = url;
		if (params != null) {
			StringBuffer paramStr = new StringBuffer();
			for (int i = 0; i < params.size(); i++) {
				NameValuePair nv = params.get(i);
				paramStr.append("&").append(nv.getName()).append("=").append(Uri.encode(nv.getValue()));
			}

			if (paramStr.length() > 0) {
				url += paramStr.toString().replaceFirst("&", "?");
			}
		}

		HttpGet httpRequest = new HttpGet(url);
		String strResult = null;
		
		try {
			HttpClient httpClient = getHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			
			try {
				JSONObject resultObj = new JSONObject(strResult);
				boolean flag = resultObj.getBoolean("result");
				if (!flag) {
					int errCode = resultObj.getInt("errCode");
					// token expired or invalid: refresh it and retry once
					if (errCode == 100 || errCode == 101) {
						if (doRefreshToken()) {
							retryCount++;
							if (retryCount > 1) {
								retryCount = 0;
								notifyRefreshTokenError();
								return null;
							}
							try {
								JSONObject jobj = new JSONObject(params.get(0).getValue());
								jobj.put("accessToken", 
										BaseApplication.getApplication().getAccessToken());
								params.remove(0);
								params.add(new BasicNameValuePair("value", jobj.toString()));
							} catch (Exception e) {
								e.printStackTrace();
								retryCount = 0;
								notifyRefreshTokenError();
								return null;
							}
							
							return doGet(baseUrl, params);
						}
					}
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		
		retryCount = 0;
		return strResult;
	}

	/**
	 * Posts {"refreshToken": ...} as the "value" form field. When the reply's "result" is true, it
	 * stores both new tokens and returns true. Every other outcome, including an empty stored
	 * refresh token, ends in notifyRefreshTokenError and returns false.
	 */
	private static boolean doRefreshToken() {
		if (TextUtils.isEmpty(BaseApplication.getApplication().getRefreshToken())) {
			notifyRefreshTokenError();
		} else {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("refreshToken", BaseApplication.getApplication().getRefreshToken());
				params.add(new BasicNameValuePair("value", json.toString()));
				
				HttpPost httpRequest = new HttpPost(Urls.REFRESH_TOKEN);
				String strResult = null;
				
				// This request skips the token check, so a failing refresh cannot start another
				// refresh.
				HttpClient httpClient = getHttpClient();
				httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}
				
				JSONObject resultObj = new JSONObject(strResult);
				boolean flag = resultObj.getBoolean("result");
				if (flag) {
					String accessToken = resultObj.getString("accessToken");
					String refreshToken = resultObj.getString("refreshToken");

					BaseApplication.getApplication().setAccessToken(accessToken);
					BaseApplication.getApplication().setRefreshToken(refreshToken);
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			notifyRefreshTokenError();
		}
		
		return false;
	}
	
	/**
	 * Empties both stored tokens and starts CommonService with the REFRESH_TOKEN_ERROR extra set
	 * to true.
	 */
	private static void notifyRefreshTokenError() {
		BaseApplication.getApplication().setAccessToken("");
		BaseApplication.getApplication().setRefreshToken("");
		
		Intent serviceIntent = new Intent(BaseApplication.getApplication(), CommonService.class);
		serviceIntent.putExtra(CommonConstants.REFRESH_TOKEN_ERROR, true);
		BaseApplication.getApplication().startService(serviceIntent);
	}
	
	/**
	 * Get HttpClient
	 * 
	 * @return Instance object of DefaultHttpClient
	 */
	private static HttpClient getHttpClient() {
		return getHttpClient(0);
	}
	
	private static HttpClient getHttpClient(int readTimeOut) {
		HttpParams httpParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

		HttpConnectionParams.setConnectionTimeout(httpParams,
				HTTP_CONNECTION_TIMEOUT);
		// 0 means no value was given: getHttpClient(0) reads with a 15000 ms timeout, while
		// getHttpClient(60000) uses 60000 ms.
		if (readTimeOut == 0) {
			HttpConnectionParams.setSoTimeout(httpParams,
					HTTP_CONNECTION_TIMEOUT);
		} else {
			HttpConnectionParams.setSoTimeout(httpParams,
					readTimeOut);
		}
		
		HttpConnectionParams.setSocketBufferSize(httpParams,
				HTTP_BUFFER_SIZE);

		HttpClientParams.setRedirecting(httpParams, true);
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		
		return new DefaultHttpClient(threadSafeClientConnManager, httpParams);
	}
}
