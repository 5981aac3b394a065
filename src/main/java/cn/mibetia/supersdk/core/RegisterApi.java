/*
 * Registers an account with the account server. register builds a JSON body, hands it to post on a
 * worker thread, turns the answer into an AccountResponse or an error code, and posts the outcome
 * back to the main looper. post is a plain blocking HTTP POST that GetDataImpl also uses for all
 * its requests.
 */
package cn.mibetia.supersdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.mibetia.supersdk.model.AccountResponse;
import cn.mibetia.supersdk.openinternal.Callback;
import cn.mibetia.supersdk.openinternal.LogUtil;

/**
 * Client of the account server, whose address is the account_server_url setting.
 */
public class RegisterApi {

    /** errorCode of a request that did not reach the server or got no readable answer. */
    public static final int NETWORK_ERROR = -100;

    /**
     * Sends the account on a background thread; the callback runs on the UI thread.
     */
    public static void register(final Activity activity, final String account,
            final String password, final String openId, final Callback callback) {
        // The activity is used only here, before the thread starts; the worker gets just the URL
        // string and a handler bound to the main looper.
        final String url = activity.getString(R.string.account_server_url) + "/account/register";
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                int code;
                String msg;
                AccountResponse response = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("a", account);
                    request.put("b", password);
                    // A missing openId is sent as JSON null rather than dropped, so key "c" is
                    // always present in the request.
                    request.put("c", openId == null ? JSONObject.NULL : openId);
                    JSONObject answer = new JSONObject(post(url, request.toString()));
                    // A missing or non-integer "a" throws and is reported as NETWORK_ERROR, the
                    // same as a failed connection.
                    code = answer.getInt("a");
                    msg = answer.optString("b");
                    // Only code 1 is success. Any other code goes to onFail with the server's own
                    // code and its "b" text, e.g. an answer {"a":3,"b":"taken"} gives onFail(3,
                    // "taken").
                    if (code == 1) {
                        response = new AccountResponse(answer.optString("c"), answer.optString("d"));
                    }
                } catch (Exception e) {
                    LogUtil.i("RegisterApi", "register failed: " + e);
                    code = NETWORK_ERROR;
                    msg = "网络连接失败，请稍后再试！";
                }
                final int errorCode = code;
                final String message = msg;
                final AccountResponse success = response;
                // Exactly one of onSuccess and onFail runs per call, chosen by whether an
                // AccountResponse was built.
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success != null) {
                            callback.onSuccess(success);
                        } else {
                            callback.onFail(errorCode, message);
                        }
                    }
                });
            }
        }.start();
    }

    /** POSTs a UTF-8 JSON body and returns the answer's body. */
    public static String post(String url, String body) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits at most 10 s to connect and 15 s between reads; a timeout throws out of post
            // to the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an HTTP status of 400 or above, so only a successful
            // answer's body is returned.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // disconnect runs on both success and failure, releasing the connection.
            conn.disconnect();
        }
    }
}
