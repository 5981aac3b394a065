/*
 * Stand-in for the ipaynow pay plug-in's PreSignMessageUtil (the plug-in is not served by any
 * registry): the order fields a merchant fills in, and the pre-sign string built from them.
 */
package com.ipaynow.plugin.utils;

public class PreSignMessageUtil {
	public String appId;
	public String mhtCharset;
	public String mhtCurrencyType;
	public String mhtOrderAmt;
	public String mhtOrderDetail;
	public String mhtOrderName;
	public String mhtOrderNo;
	public String mhtOrderStartTime;
	public String mhtOrderTimeOut;
	public String mhtOrderType;
	public String mhtReserved;
	public String notifyUrl;
	public String payChannelType;

	/** key=value of each non-empty field, in the order above, joined by '&'. */
	public String generatePreSignMessage() {
		String[][] fields = { { "appId", appId }, { "mhtCharset", mhtCharset },
				{ "mhtCurrencyType", mhtCurrencyType }, { "mhtOrderAmt", mhtOrderAmt },
				{ "mhtOrderDetail", mhtOrderDetail }, { "mhtOrderName", mhtOrderName },
				{ "mhtOrderNo", mhtOrderNo }, { "mhtOrderStartTime", mhtOrderStartTime },
				{ "mhtOrderTimeOut", mhtOrderTimeOut }, { "mhtOrderType", mhtOrderType },
				{ "mhtReserved", mhtReserved }, { "notifyUrl", notifyUrl },
				{ "payChannelType", payChannelType } };
		StringBuilder sb = new StringBuilder();
		for (String[] field : fields) {
			if (field[1] != null && field[1].length() > 0) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(field[0]).append('=').append(field[1]);
			}
		}
		return sb.toString();
	}
}
