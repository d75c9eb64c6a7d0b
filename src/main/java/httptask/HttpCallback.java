/*
 * Result contract for the JSON tasks: the parsed reply object on success, or the cause of the
 * failure.
 */
package httptask;

import org.json.JSONObject;

public interface HttpCallback {
	public void onSuccess(JSONObject obj);
	public void onFail(Throwable t);
}
