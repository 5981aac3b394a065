/*
 * Stand-in for the two servers the SDK talks to, which are sign-in and billing services and cannot
 * be had here: the account server (cn.mibetia.supersdk.core.RegisterApi) and the game-SDK server
 * (com.game.sdk.util.GetDataImpl). A small HTTP server on this machine that keeps its state in
 * memory and computes every answer from the request and its own settings. Nothing paid through it
 * is ever paid unless a test's own call (markPaid) says so.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test
 * Settings (system properties): stub.port (18680, as the app's server-address settings say),
 * stub.launchPackage (the package the account server tells the SDK to launch; empty by default).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

	public static final int DEFAULT_PORT = 18680;

	/** Setting: the package the account server tells the SDK to launch after a registration. */
	public volatile String launchPackage = System.getProperty("stub.launchPackage", "");
	/** Setting: the coins a new player gets, and how many coins one yuan buys. */
	public volatile int welcomeCoins = 500;
	public volatile int coinRate = 10;
	public volatile String notice = "新服火爆开启，充值即送好礼！";
	public volatile String serviceTel = "400-000-0000";
	public volatile String serviceQq = "800000000";
	private final String signKey = "stub-sign-key";

	/** Accounts of the account server: converted name to password. */
	final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
	final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
	/** The games by id, and the gifts by infoid; tests may add their own. */
	public final Map<String, Game> games = new LinkedHashMap<String, Game>();
	public final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
	/** Claimed codes: "player|infoid" to code. */
	final Map<String, String> claimed = new ConcurrentHashMap<String, String>();

	private final SecureRandom random = new SecureRandom();
	private final int port;
	private HttpServer http;
	private int orderSeq = 1000;

	static class Player {
		String password;
		String agent;
		int coins;
	}

	static class Order {
		final String id;
		final int money;
		boolean paid;
		int queries;

		Order(String id, int money) {
			this.id = id;
			this.money = money;
		}
	}

	public static class Game {
		public String id, name, size, versions, description;
		/** Whether the server has a download for it. */
		public boolean downloadable;

		public Game(String id, String name, String size, String versions, String description,
				boolean downloadable) {
			this.id = id;
			this.name = name;
			this.size = size;
			this.versions = versions;
			this.description = description;
			this.downloadable = downloadable;
		}
	}

	public static class Gift {
		public final int infoid;
		public final String title, content, gameid;
		/** Codes not yet claimed. */
		final java.util.Deque<String> pool = new java.util.ArrayDeque<String>();

		public Gift(int infoid, String title, String content, String gameid, int codes) {
			this.infoid = infoid;
			this.title = title;
			this.content = content;
			this.gameid = gameid;
			for (int i = 1; i <= codes; i++) {
				pool.add(String.format(Locale.US, "G%03d-%04d", infoid, i * 7919 % 10000));
			}
		}
	}

	public StubServer(int port) {
		this.port = port;
		games.put("101", new Game("101", "仙侠奇缘", "12.5M", "1.2.0", "一款东方仙侠角色扮演游戏。", true));
		games.put("102", new Game("102", "三国战记", "30.1M", "2.0.3", "经典三国策略游戏。", false));
		gifts.put(1, new Gift(1, "仙侠奇缘新手礼包", "金币x1000，经验丹x5", "101", 20));
		gifts.put(2, new Gift(2, "三国战记豪华礼包", "元宝x200，武将卡x1", "102", 20));
		gifts.put(3, new Gift(3, "维护中游戏礼包", "礼包将在维护后发放", "0", 20));
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(System.getProperty("stub.port", String.valueOf(DEFAULT_PORT)));
		new StubServer(port).start();
		System.out.println("stub server on http://127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	public synchronized void start() throws java.io.IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	/** Test call: the order is paid. */
	public void markPaid(String orderid) {
		orders.get(orderid).paid = true;
	}

	public int coins(String username) {
		Player p = players.get(username);
		return p == null ? 0 : p.coins;
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			if (path.startsWith("/img/")) {
				body = icon(path.substring(5));
				type = "image/png";
			} else if (path.startsWith("/file/")) {
				body = download(path.substring(6));
				type = "application/octet-stream";
			} else {
				JSONObject req = new JSONObject(read(ex.getRequestBody()));
				Object answer = path.equals("/account/register") ? registerAccount(req)
						: path.startsWith("/sdk/") ? sdk(path.substring(5), req, base) : null;
				if (answer == null) {
					status = 404;
					answer = new JSONObject().put("a", -404).put("b", "no such call " + path);
				}
				body = answer.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			status = 400;
			body = ("{\"a\":-400,\"b\":\"bad request\"}").getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static JSONObject answer(int code, String msg) throws Exception {
		return new JSONObject().put("a", code).put("b", msg);
	}

	/**
	 * The account server: {"a": account, "b": password, "c": openId}. A name with upper-case
	 * letters is converted to lower case, and the converted name is returned in "c"; "d" is the
	 * launchPackage setting.
	 */
	private synchronized JSONObject registerAccount(JSONObject req) throws Exception {
		String account = req.optString("a");
		String password = req.optString("b");
		if (account.length() < 6 || password.length() < 6) {
			return answer(-1, "账号和密码至少为6位！");
		}
		String name = account.toLowerCase(Locale.US);
		if (accounts.containsKey(name)) {
			return answer(-2, "该账号已被注册！");
		}
		accounts.put(name, password);
		return answer(1, "注册成功").put("c", name.equals(account) ? "" : name)
				.put("d", launchPackage);
	}

	private synchronized Object sdk(String call, JSONObject req, String base) throws Exception {
		switch (call) {
		case "login": {
			Player p = players.get(req.optString("a"));
			if (p == null || !p.password.equals(req.optString("b"))) {
				return answer(-1, "用户名或密码错误！");
			}
			return answer(1, "登录成功").put("c", p.agent);
		}
		case "regname": {
			String name;
			do {
				name = "tt" + (100000 + random.nextInt(900000));
			} while (players.containsKey(name));
			String pwd = String.valueOf(100000 + random.nextInt(900000));
			return answer(1, "").put("c", new JSONObject().put("a", name).put("b", pwd).toString());
		}
		case "register": {
			String name = req.optString("a");
			String pwd = req.optString("b");
			if (name.length() < 6 || pwd.length() < 6) {
				return answer(-1, "用户名和密码至少为6位！");
			}
			if (players.containsKey(name)) {
				return answer(-1, "用户名已存在！");
			}
			Player p = new Player();
			p.password = pwd;
			p.agent = req.isNull("d") ? "" : req.optString("d");
			p.coins = welcomeCoins;
			players.put(name, p);
			return answer(1, "注册成功");
		}
		case "paysetup": {
			JSONArray channels = new JSONArray();
			String[] names = { "支付宝", "奇币", "微信", "银联", "点卡", "充值卡" };
			for (int i = 0; i < names.length; i++) {
				channels.put(new JSONObject().put("a", i + 1).put("b", names[i]));
			}
			return new JSONObject().put("a", coins(req.optString("b"))).put("b", coinRate)
					.put("c", notice).put("d", serviceTel).put("e", serviceQq).put("f", channels);
		}
		case "changettb": {
			// money is in yuan; the price in coins is money * coinRate.
			int money = req.optInt("b");
			Player p = players.get(req.optString("f"));
			if (p == null || money <= 0) {
				return answer(-1, "充值信息有误！");
			}
			if (p.coins < money * coinRate) {
				return answer(-1, "奇币余额不足！");
			}
			p.coins -= money * coinRate;
			return answer(1, "奇币支付成功").put("c", String.valueOf(p.coins));
		}
		case "ttb": {
			int coins = coins(req.optString("b"));
			return coins > 0 ? answer(1, "").put("c", String.valueOf(coins)) : answer(-2, "暂无奇币");
		}
		case "nowpay": {
			int money = req.optInt("b");
			String preSign = req.optString("o");
			if (money <= 0 || preSign.isEmpty() || req.isNull("g")) {
				return answer(-1, "订单信息有误，请重新下单！");
			}
			orders.put(req.getString("g"), new Order(req.getString("g"), money));
			return answer(1, md5(preSign + "&" + md5(signKey)));
		}
		case "ecocharge": {
			int money = req.optInt("e");
			if (money <= 0) {
				return answer(-1, "充值金额有误！");
			}
			Order o = newOrder("E", money);
			String order = new JSONObject().put("MerchOrderId", o.id)
					.put("Amount", String.format(Locale.US, "%d.00", money))
					.put("OrderDesc", req.optString("f")).toString();
			return answer(1, "").put("c", order);
		}
		case "econotify": {
			JSONObject rsp = req.getJSONObject("a");
			Order o = orders.get(rsp.optString("MerchOrderId"));
			if (o != null && "0000".equals(rsp.optString("respCode")) && o.paid) {
				return new JSONObject().put("a", "02").put("b", "支付成功");
			}
			return new JSONObject().put("a", "01").put("b", "支付未成功："
					+ rsp.optString("respDesc", "订单不存在"));
		}
		case "cardcharge": {
			int money = req.optInt("f");
			if (money <= 0) {
				return answer(-1, "充值金额有误！");
			}
			return answer(1, "订单已提交").put("d", newOrder("M", money).id);
		}
		case "searchorder": {
			Order o = orders.get(req.optString("a"));
			if (o == null) {
				return answer(-2, "订单不存在！");
			}
			o.queries++;
			if (o.paid) {
				return answer(1, "充值成功").put("d", o.id);
			}
			// The card is checked after the first query; the stand-in never takes one as paid.
			return o.queries == 1 ? answer(-1, "订单处理中").put("d", o.id)
					: answer(-2, "充值卡验证失败，订单处理失败！").put("d", o.id);
		}
		case "gifts": {
			JSONArray list = new JSONArray();
			for (Gift g : gifts.values()) {
				list.put(new JSONObject().put("a", g.title).put("b", g.content).put("c", g.gameid)
						.put("d", base + "/img/" + g.gameid + ".png").put("e", g.infoid));
			}
			return list;
		}
		case "giftcode": {
			Gift g = gifts.get(Integer.valueOf(req.optString("b")));
			if (g == null) {
				return new JSONObject();
			}
			String key = req.optString("c") + "|" + g.infoid;
			String code = claimed.get(key);
			if (code == null) {
				code = g.pool.isEmpty() ? "" : g.pool.poll();
				claimed.put(key, code);
			}
			Game game = games.get(g.gameid);
			return new JSONObject().put("a", game != null && game.downloadable
					? base + "/file/" + game.id + ".apk" : "").put("b", code);
		}
		case "gamedetail": {
			Game game = games.get(req.optString("b"));
			if (game == null) {
				return new JSONObject();
			}
			return new JSONObject().put("a", game.name).put("b", game.size).put("c", game.versions)
					.put("d", game.description).put("e", base + "/img/" + game.id + ".png")
					.put("f", game.downloadable ? base + "/file/" + game.id + ".apk" : "");
		}
		default:
			return null;
		}
	}

	private Order newOrder(String prefix, int money) {
		Order o = new Order(prefix + (++orderSeq), money);
		orders.put(o.id, o);
		return o;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** A 48-pixel square icon in a colour taken from the game id. */
	private static byte[] icon(String name) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The game's download: 64 KiB made from its name. */
	private byte[] download(String name) throws Exception {
		Game game = games.get(name.replace(".apk", ""));
		if (game == null || !game.downloadable) {
			throw new IllegalArgumentException(name);
		}
		byte[] seed = md5(game.id + game.name).getBytes("UTF-8");
		byte[] file = new byte[64 * 1024];
		for (int i = 0; i < file.length; i++) {
			file[i] = seed[i % seed.length];
		}
		return file;
	}
}
