/*
 * One pay channel: the id and description from a paysetup "f" entry.
 */
package com.game.sdk.domain;

public class ChannelMessage {
	public int channelId;
	public String channelDes;
}
