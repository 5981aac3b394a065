/*
 * Shared test helpers. server starts one stub server per test JVM and reuses it. until drives the
 * main looper while background AsyncTasks finish. find and text reach views by resource name.
 * logIn goes through the real register-then-login flow and then runs the TTWAppService start that
 * login requested, so a test begins with a user and loaded channels. recordPayments installs a
 * payment listener that collects every report.
 */
package com.game.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.content.Intent;
import android.widget.EditText;

import com.game.sdk.domain.OnChargerListener;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.ui.ChargeActivity;
import com.game.sdk.ui.LoginActivity;
import com.game.sdk.util.MResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Test helpers: the stand-in server, started once, and waiting on the main looper. */
public final class Wait {

	/**
	 * Static, so every test class in the JVM talks to the same running server.
	 */
	private static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer(StubServer.DEFAULT_PORT);
			server.start();
		}
		return server;
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			// idle runs whatever the main looper has queued, such as onPostExecute and ui.post
			// callbacks. The short sleep gives background threads time to produce more. Failure
			// comes after roughly 10 seconds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The view with this id name under root. */
	public static View find(View root, String id) {
		return root.findViewById(MResource.getIdByName(root.getContext(), "id", id));
	}

	public static String text(View root, String id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	/**
	 * Registers a new player on the stand-in and logs in as the player would, through the login
	 * screen, then runs the service that the login starts; returns the player's name.
	 */
	public static String logIn() throws Exception {
		server();
		TTWAppService.appid = "1001";
		TTWAppService.gameid = "101";
		TTWAppService.agentid = "agent7";
		// A varying suffix gives each call a new account on the shared server: a remainder of
		// 234567 gives pl334567.
		String name = "pl" + (100000 + (int) (System.nanoTime() % 900000));
		// Cleared so that a game listener left by an earlier test is not called during this login.
		LoginActivity.loginlistener = null;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		find(login.findViewById(android.R.id.content), "tv_register").performClick();
		// Clicking tv_register swaps in the register screen, recognised by its btn_game_in button.
		until(() -> find(login.findViewById(android.R.id.content), "btn_game_in") != null);
		View register = login.findViewById(android.R.id.content);
		((EditText) find(register, "et_username")).setText(name);
		find(register, "btn_game_in").performClick();
		// The activity finishes only after register and the login that follows it both succeed.
		until(() -> login.isFinishing());
		// Nulled first, so the wait below can only pass once the started service has loaded the
		// channels again.
		TTWAppService.channels = null;
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs the service with the intent that LoginView.login started, which carries the
		// login_success extra.
		Robolectric.buildService(TTWAppService.class, started).create().startCommand(0, 1);
		until(() -> TTWAppService.channels != null);
		return name;
	}

	/** Sets the game's payment listener to one that records each report, in order. */
	public static List<Object> recordPayments() {
		final List<Object> reports = new ArrayList<Object>();
		// Replaces the static listener, so only reports from the current test land in the returned
		// list.
		ChargeActivity.paymentListener = new OnChargerListener() {
			public void paymentSuccess(PaymentCallbackInfo info) {
				reports.add(info);
			}

			public void paymentError(PaymentErrorMsg msg) {
				reports.add(msg);
			}
		};
		return reports;
	}
}
