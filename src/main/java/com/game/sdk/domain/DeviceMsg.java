/*
 * Filled once by GetDataImpl.getInstance: ANDROID_ID, plus model and release.
 */
package com.game.sdk.domain;

/**
 * The device the SDK runs on.
 */
public class DeviceMsg {
	public String imeil;
	public String userua;
}
