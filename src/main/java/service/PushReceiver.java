/*
 * Broadcast receiver for the push SDK's events, dispatched on the CMD_ACTION code in the extras. A
 * message-data event with a payload starts CommonService with the "push" flag set and the payload,
 * decoded as UTF-8 text, under "data". A client-id event stores the id in CommonPref under
 * PUSH_ID. Other actions, and intents without extras, are ignored.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushConsts;

import config.CommonConstants;

import java.nio.charset.StandardCharsets;

import preference.CommonPref;

/** 推送消息接收：保存推送 client id；透传消息交给 CommonService 处理 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		switch (bundle.getInt(PushConsts.CMD_ACTION)) {
		case PushConsts.GET_MSG_DATA:
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				Intent serviceIntent = new Intent(context, CommonService.class);
				serviceIntent.putExtra("push", true);
				serviceIntent.putExtra("data", new String(payload, StandardCharsets.UTF_8));
				context.startService(serviceIntent);
			}
			break;
		case PushConsts.GET_CLIENTID:
			CommonPref.setString(CommonConstants.PUSH_ID, bundle.getString("clientid"));
			break;
		}
	}
}
