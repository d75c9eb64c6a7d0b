// Stand-in for Getui SDK com.igexin.sdk.PushConsts: the extras of the push broadcast. The bundle's int
// CMD_ACTION says what it carries: GET_CLIENTID with String "clientid", GET_MSG_DATA with byte[] "payload".
package com.igexin.sdk;

public class PushConsts {
	public static final String CMD_ACTION = "action";
	public static final int GET_MSG_DATA = 10001;
	public static final int GET_CLIENTID = 10002;
}
