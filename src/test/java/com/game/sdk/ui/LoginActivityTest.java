/*
 * Drives LoginActivity under Robolectric against a StubServer: registering, viewing the agreement,
 * switching back, entering the game, logging in with saved credentials, and the service run that
 * loads the player's pay setup. The @Before method sets TTWAppService's app, game and agent ids
 * and installs a static login listener that collects each UserInfo, and only then builds the
 * activity. LoginActivity swaps whole content views, so shown reads the current one from the
 * shadow and tests compare views by identity to see a switch. view and text look ids up by
 * resource name in the view shown at the time of the call.
 */
package com.game.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.Wait;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.MResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Filled by the login listener; its size tells how many logins have completed.
	 */
	private final List<UserInfo> logins = new ArrayList<UserInfo>();
	private LoginActivity activity;
	private StubServer server;

	@Before
	public void open() throws Exception {
		server = Wait.server();
		TTWAppService.appid = "1001";
		TTWAppService.gameid = "101";
		TTWAppService.agentid = "agent7";
		// The listener is static, so it is set again before each test's activity is built to point
		// at this test's list.
		LoginActivity.loginlistener = new OnLoginListener() {
			public void loginSuccess(UserInfo userinfo) {
				logins.add(userinfo);
			}
		};
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private View shown() {
		return shadowOf(activity).getContentView();
	}

	private View view(String id) {
		return shown().findViewById(MResource.getIdByName(activity, "id", id));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void login(String username, String password) {
		((EditText) view("et_username")).setText(username);
		((EditText) view("et_pwd")).setText(password);
		view("btn_login").performClick();
	}

	private void toastAfter(String expected) throws Exception {
		Wait.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registerThenLogInLoadsThePlayersPaySetup() throws Exception {
		View login = shown();
		view("tv_register").performClick();
		// Register replaces the content view asynchronously; identity comparison with the login
		// view shows the switch.
		Wait.until(() -> shown() != login);
		// The generated username is "tt" followed by six digits.
		assertTrue(text("et_username").matches("tt\\d{6}"));

		view("tv_user_aggrement").performClick();
		assertEquals(activity.getString(MResource.getIdByName(activity, "string", "text_user_agreement")),
				text("tv_content"));
		view("tv_back").performClick();
		String username = text("et_username");
		String password = text("et_pwd");
		// tv_cut must bring back the very same login view object.
		view("tv_cut").performClick();
		assertTrue(shown() == login);

		// A second register gives fresh credentials, and btn_game_in logs in with them directly
		// and finishes the activity.
		view("tv_register").performClick();
		Wait.until(() -> shown() != login);
		username = text("et_username");
		password = text("et_pwd");
		view("btn_game_in").performClick();
		Wait.until(() -> logins.size() == 1);
		assertEquals(username, logins.get(0).username);
		assertTrue(activity.isFinishing());

		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Cleared so the wait below can only pass once the service has loaded the channels again.
		TTWAppService.channels = null;
		login(username, password);
		Wait.until(() -> logins.size() == 2);
		assertTrue(activity.isFinishing());
		assertEquals(username, TTWAppService.userinfo.username);
		assertEquals("agent7", TTWAppService.userinfo.agent);
		// The login leaves a started service intent with "login_success"; Robolectric does not run
		// started services, so the test builds the service itself with that intent and calls
		// startCommand.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(started.hasExtra("login_success"));
		Robolectric.buildService(TTWAppService.class, started).create().startCommand(0, 1);
		Wait.until(() -> TTWAppService.channels != null);
		assertEquals(server.welcomeCoins, TTWAppService.ttb);
		assertEquals(server.coinRate, TTWAppService.ttbrate);
		// Six channels in the same order ChargeActivityTest expects, with WeChat third.
		assertEquals(6, TTWAppService.channels.size());
		assertEquals("微信", TTWAppService.channels.get(2).channelDes);
		assertEquals(server.notice, TTWAppService.notice);
		assertEquals(server.serviceTel, TTWAppService.service_tel);
		assertEquals(server.serviceQq, TTWAppService.service_qq);
	}

	@Test
	public void refusalsShowAMessageAndLeaveTheScreen() throws Exception {
		login("nobody99", "wrongpw");
		toastAfter("用户名或密码错误！");
		// Reset so the next assertion cannot see the earlier wrong-password toast; the empty-field
		// check toasts without waiting.
		ShadowToast.reset();
		login("nobody99", "");
		assertEquals("用户名或密码不能为空！", ShadowToast.getTextOfLatestToast());

		View login = shown();
		// The finally restarts the server even if the wait fails, so later tests still have it.
		server.stop();
		try {
			view("tv_register").performClick();
			toastAfter("服务器繁忙！请稍后再试！");
		} finally {
			server.start();
		}
		// After the failed register the login view stays, the activity keeps running, and no login
		// is recorded.
		assertTrue(shown() == login);
		assertFalse(activity.isFinishing());
		assertTrue(logins.isEmpty());
	}
}
