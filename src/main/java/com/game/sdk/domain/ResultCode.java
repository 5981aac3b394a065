/*
 * Generic server answer, filled by GetDataImpl.result.
 */
package com.game.sdk.domain;

import org.json.JSONObject;

/**
 * The server's answer to a request: {"a": code, "b": msg, "c": data, "d": orderid}.
 */
public class ResultCode {
	public int code;
	public String msg;
	public String data;
	public String orderid;

	public void parseOrderidJson(JSONObject json) {
		// optInt gives 0 when "a" is missing. isNull is also true for an absent key, so absent or
		// null text fields stay null, and numeric values come back as strings.
		code = json.optInt("a");
		msg = json.isNull("b") ? null : json.optString("b");
		data = json.isNull("c") ? null : json.optString("c");
		orderid = json.isNull("d") ? null : json.optString("d");
	}
}
