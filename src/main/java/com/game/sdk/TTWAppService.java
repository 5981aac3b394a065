/*
 * Static fields hold login, device and pay state for every SDK screen; GetDataImpl writes dm and
 * the pay fields, and the charge pages read them. The service itself only runs the pay-setup load
 * when started after login, and it cannot be bound.
 */
package com.game.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.game.sdk.domain.ChannelMessage;
import com.game.sdk.domain.DeviceMsg;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.GetDataImpl;

import java.util.List;

/**
 * The SDK's shared state. The game sets appid, gameid and agentid before it opens a screen.
 * Started with the extra "login_success", the service loads the player's pay setup from the
 * server on a background thread.
 */
public class TTWAppService extends Service {

	public static UserInfo userinfo = new UserInfo();
	/** Filled from the device by GetDataImpl.getInstance, before the first server call. */
	public static DeviceMsg dm;
	public static String appid;
	public static String gameid;
	public static String agentid;
	public static int ttb;
	public static int ttbrate;
	public static String service_tel;
	public static String service_qq;
	public static String notice;
	public static List<ChannelMessage> channels;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start with a null intent or without the extra does nothing but return.
		if (intent != null && intent.hasExtra("login_success")) {
			final GetDataImpl data = GetDataImpl.getInstance(this);
			new Thread() {
				@Override
				public void run() {
					// appid and username are read when the worker runs, not when the start command
					// arrives.
					data.loadPaySetup(appid, userinfo.username);
				}
			}.start();
		}
		// NOT_STICKY: if the process is killed, the system does not restart the service to redo
		// the load.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
