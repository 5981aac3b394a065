/*
 * Every request goes through call, which builds the body, sends it with RegisterApi.post and
 * returns the answer's text, or null on any failure. result parses that text into a ResultCode;
 * the other methods parse their own answer shapes. getInstance must come first, since it fills
 * TTWAppService.dm, which several requests read.
 */
package com.game.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.game.sdk.R;
import com.game.sdk.TTWAppService;
import com.game.sdk.domain.ChannelMessage;
import com.game.sdk.domain.DeviceMsg;
import com.game.sdk.domain.GameDetail;
import com.game.sdk.domain.GameGiftItem;
import com.game.sdk.domain.ResultCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.mibetia.supersdk.core.RegisterApi;

/**
 * The SDK's client for its server, at the sdk_server_url setting. Each call POSTs a JSON object
 * whose keys "a", "b", "c", … hold its arguments in order, to /sdk/ and the call's name, and blocks
 * until the answer: call it off the UI thread.
 */
public class GetDataImpl {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static GetDataImpl instance;
	private final String baseUrl;

	private GetDataImpl(Context ctx) {
		// Read once, so the server address is fixed for the instance's life.
		baseUrl = ctx.getString(R.string.sdk_server_url) + "/sdk/";
	}

	public static synchronized GetDataImpl getInstance(Context ctx) {
		// Device data is filled only once, even when the instance already exists, and it is in
		// place before any request can read dm.imeil.
		if (TTWAppService.dm == null) {
			DeviceMsg dm = new DeviceMsg();
			dm.imeil = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A model "X" on release "13" gives "X/Android 13".
			dm.userua = Build.MODEL + "/Android " + Build.VERSION.RELEASE;
			TTWAppService.dm = dm;
		}
		if (instance == null) {
			// The application context keeps the singleton from holding an activity.
			instance = new GetDataImpl(ctx.getApplicationContext());
		}
		return instance;
	}

	/** The answer's body, or null when the server could not be reached. */
	private String call(String name, Object... args) {
		try {
			JSONObject request = new JSONObject();
			for (int i = 0; i < args.length; i++) {
				// Argument i goes under the letter 'a' + i, so login("u", "p") sends
				// {"a":"u","b":"p","c":appid,"d":agentid,"e":device id}. Null arguments are sent
				// as JSON null, so their keys stay present.
				request.put(String.valueOf((char) ('a' + i)), args[i] == null ? JSONObject.NULL : args[i]);
			}
			return RegisterApi.post(baseUrl + name, request.toString());
		} catch (Exception e) {
			// Any failure, from building the JSON to the HTTP call, is logged and becomes null, so
			// callers never get an exception from here.
			Logger.msg(name + " failed: " + e);
			return null;
		}
	}

	private ResultCode result(String name, Object... args) {
		String body = call(name, args);
		// Both an unreachable server and an unparsable body return null; a readable body without
		// "a" gives code 0.
		if (body == null) {
			return null;
		}
		try {
			ResultCode rc = new ResultCode();
			rc.parseOrderidJson(new JSONObject(body));
			return rc;
		} catch (Exception e) {
			Logger.msg(name + " answer unreadable: " + e);
			return null;
		}
	}

	/** data: the player's agent. */
	public ResultCode login(String username, String password) {
		// Reads TTWAppService.dm, which getInstance fills before this instance can exist.
		return result("login", username, password, TTWAppService.appid, TTWAppService.agentid,
				TTWAppService.dm.imeil);
	}

	/** data: {"a": suggested account, "b": suggested password}. */
	public ResultCode getRegisterName() {
		return result("regname", TTWAppService.appid);
	}

	public ResultCode register(String username, String password) {
		return result("register", username, password, TTWAppService.appid,
				TTWAppService.agentid, TTWAppService.dm.imeil);
	}

	/**
	 * Loads the player's coin balance and rate, the pay channels, the notice and the service
	 * contacts into TTWAppService; false when they could not be loaded.
	 */
	public boolean loadPaySetup(String appid, String username) {
		// A null body from call also ends in the catch, because parsing it throws.
		String body = call("paysetup", appid, username);
		try {
			JSONObject json = new JSONObject(body);
			// The channel list is fully built before any field is written, so a bad channel entry
			// leaves all of TTWAppService as it was.
			JSONArray list = json.getJSONArray("f");
			List<ChannelMessage> channels = new ArrayList<ChannelMessage>();
			for (int i = 0; i < list.length(); i++) {
				ChannelMessage channel = new ChannelMessage();
				channel.channelId = list.getJSONObject(i).getInt("a");
				channel.channelDes = list.getJSONObject(i).getString("b");
				channels.add(channel);
			}
			// The scalar fields are then written one by one; channels is assigned last, after all
			// five keys have been read.
			TTWAppService.ttb = json.getInt("a");
			TTWAppService.ttbrate = json.getInt("b");
			TTWAppService.notice = json.getString("c");
			TTWAppService.service_tel = json.getString("d");
			TTWAppService.service_qq = json.getString("e");
			TTWAppService.channels = channels;
			return true;
		} catch (Exception e) {
			Logger.msg("paysetup failed: " + e);
			return false;
		}
	}

	/** data: the payeco order for the plug-in's "upPay.Req". */
	public ResultCode onEcoCharge(String username, String appid, String gameid, String agent,
			int money, String productname, String imeil, String serverid, String fcallbackurl,
			String attach, String roleid, String userua, String productdesc) {
		return result("ecocharge", username, appid, gameid, agent, money, productname, imeil,
				serverid, fcallbackurl, attach, roleid, userua, productdesc);
	}

	/** {"a": "02" when paid, "b": message}. */
	public String onEcoNotify(JSONObject payecoAnswer) {
		// The payeco answer is sent whole, nested as the single argument "a".
		return call("econotify", payecoAnswer);
	}

	/** msg: the signature of preSignStr. */
	public ResultCode nowpayserver(String type, int money, String username, String roleid,
			String serverid, String gameid, String orderid, String imeil, String appid,
			String agentid, String productname, String productdesc, String fcallbackurl,
			String attach, String preSignStr) {
		return result("nowpay", type, money, username, roleid, serverid, gameid, orderid, imeil,
				appid, agentid, productname, productdesc, fcallbackurl, attach, preSignStr);
	}

	/** The order's state, for ResultCode.parseOrderidJson. */
	public String searchOrderid(String orderid, String appid) {
		// Returns the raw body, or null when the server is unreachable, for the caller to parse.
		return call("searchorder", orderid, appid);
	}

	public ResultCode changeTTB(String type, int money, String imeil, String appid,
			String agentid, String username, String roleid, String serverid, String gameid,
			String productname, String productdesc, String attach, String fcallbackurl) {
		return result("changettb", type, money, imeil, appid, agentid, username, roleid,
				serverid, gameid, productname, productdesc, attach, fcallbackurl);
	}

	/** json: {"a": appid, "b": username}; data: the coin balance, code -2: no coins. */
	public ResultCode getTTBTwo(String json) {
		try {
			JSONObject request = new JSONObject(json);
			// Unwraps the caller's JSON and resends its "a" and "b" as the two arguments. A
			// missing key is sent as JSON null, and unparsable input returns null without any
			// request.
			return result("ttb", request.opt("a"), request.opt("b"));
		} catch (Exception e) {
			return null;
		}
	}

	/** orderid: the card order, to follow with searchOrderid. */
	public ResultCode mobileCardCharge(String appid, String gameid, String agentid,
			String frpId, String imeil, int money, String productname, String productname2,
			String productdesc, String cardNo, String cardAmt, String cardPwd, String serverid,
			String fcallbackurl, String attach, String roleid, String username) {
		// The 17 arguments map to keys "a" through "q".
		return result("cardcharge", appid, gameid, agentid, frpId, imeil, money, productname,
				productname2, productdesc, cardNo, cardAmt, cardPwd, serverid, fcallbackurl,
				attach, roleid, username);
	}

	public GameDetail getGameDetail(String appid, String gameid) {
		try {
			// A null body, bad JSON or a missing key among "a" to "e" all return null; only "f"
			// may be absent, and it then reads as "".
			JSONObject json = new JSONObject(call("gamedetail", appid, gameid));
			GameDetail gd = new GameDetail();
			gd.name = json.getString("a");
			gd.size = json.getString("b");
			gd.versions = json.getString("c");
			gd.description = json.getString("d");
			gd.image = json.getString("e");
			gd.androidurl = json.optString("f");
			return gd;
		} catch (Exception e) {
			Logger.msg("gamedetail failed: " + e);
			return null;
		}
	}

	/** The app's gifts; empty when they could not be loaded. */
	public List<GameGiftItem> getGameGiftItems() {
		List<GameGiftItem> gifts = new ArrayList<GameGiftItem>();
		try {
			// One bad entry stops the loop, but entries parsed before it stay in the returned
			// list.
			JSONArray list = new JSONArray(call("gifts", TTWAppService.appid));
			for (int i = 0; i < list.length(); i++) {
				JSONObject json = list.getJSONObject(i);
				GameGiftItem gift = new GameGiftItem();
				gift.title = json.getString("a");
				gift.content = json.getString("b");
				gift.gameid = json.getString("c");
				gift.game_image = json.getString("d");
				gift.infoid = json.getInt("e");
				gifts.add(gift);
			}
		} catch (Exception e) {
			Logger.msg("gifts failed: " + e);
		}
		return gifts;
	}

	/** {"a": the game's download address, "b": the player's code}; "{}" when unreachable. */
	public String getCodeByinfoid(String appid, String infoid) {
		String body = call("giftcode", appid, infoid, TTWAppService.userinfo.username);
		// "{}" lets callers parse the result without a null check; its keys are then simply
		// absent.
		return body == null ? "{}" : body;
	}
}
