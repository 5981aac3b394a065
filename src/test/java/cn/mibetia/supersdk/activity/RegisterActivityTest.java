/*
 * Robolectric tests of RegisterActivity against the stub server. The setup routes SDK success
 * callbacks into the successes list, opens the activity with an openid extra, and takes its
 * register layout. submit fills the form, ticks the agreement and presses the middle button. It
 * then waits until the screen finishes, shows an error, or replaces the progress dialog, and
 * returns the error text. The tests cover the generated account, validation, refusals, name
 * conversion, launching an installed game and the back key.
 */
package cn.mibetia.supersdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.game.sdk.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.mibetia.supersdk.common.RegisterPage;
import cn.mibetia.supersdk.core.SdkManager;
import cn.mibetia.supersdk.model.AccountResponse;
import cn.mibetia.supersdk.openinternal.Callback;
import cn.mibetia.supersdk.openinternal.Response;
import cn.mibetia.supersdk.util.AccountFileService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private final List<Response> successes = new ArrayList<Response>();
	private RegisterActivity activity;
	private RegisterPage.RegisterLayout page;
	private StubServer server;

	@Before
	public void open() throws Exception {
		server = Wait.server();
		// The stub server is shared across tests, so launchPackage is reset before each test. Only
		// the launch test sets it to a real package.
		server.launchPackage = "";
		SdkManager.getInstance().setCallback(new Callback() {
			public void onSuccess(Response response) {
				successes.add(response);
			}

			public void onFail(int errorCode, String msg) {
			}
		});
		activity = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra(RegisterActivity.OPENID_TAG, "open-1")).setup().get();
		// The activity's content view is a RegisterPage, and every field and button is reached
		// through its RegisterLayout.
		page = ((RegisterPage) shadowOf(activity).getContentView()).getRegisterLayout();
	}

	private String submit(String account, String password) throws Exception {
		page.getAccountEt().setText(account);
		page.getPwdEt().setText(password);
		page.getAccountCb().setChecked(true);
		// Clears earlier dialogs, so the latest dialog seen afterwards comes from this click.
		ShadowDialog.reset();
		page.getMiddleBtn().performClick();
		// getVisibility() == 0 is View.VISIBLE. The third test is true as soon as the latest
		// dialog is not a ProgressDialog, so the wait relies on the click showing that dialog
		// synchronously.
		Wait.until(() -> activity.isFinishing() || page.getErrorInfoTv().getVisibility() == 0
				|| !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return page.getErrorInfoTv().getText().toString();
	}

	private String latestDialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void registersTheGeneratedAccountAndClosesTheScreen() throws Exception {
		String account = page.getAccountEt().getText().toString();
		String password = page.getPwdEt().getText().toString();
		// The screen opens already filled, for example account ewab1234cd and password ew12345678.
		assertTrue(account, account.matches("ew[a-z]{2}\\d{4}[a-z]{2}"));
		assertTrue(password, password.matches("ew\\d{8}"));

		page.getAccountCb().setChecked(true);
		page.getMiddleBtn().performClick();
		Wait.until(() -> activity.isFinishing());

		boolean loadingShown = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Passes only if some ProgressDialog was shown and is no longer showing: the loading
			// dialog appeared and was dismissed.
			loadingShown |= d instanceof ProgressDialog && !d.isShowing();
		}
		assertTrue("the loading dialog showed and went", loadingShown);
		assertEquals(1, successes.size());
		assertEquals("", ((AccountResponse) successes.get(0)).getUsername());
		SharedPreferences saved = activity.getSharedPreferences(AccountFileService.FILE, Context.MODE_PRIVATE);
		assertEquals(account, saved.getString(AccountFileService.KEY_USERNAME, null));
		assertEquals(password, saved.getString(AccountFileService.KEY_PASSWORD, null));
	}

	@Test
	public void agreementLinkShowsTheAgreement() {
		page.getEwanAgreementTv().performClick();
		assertEquals(activity.getString(com.game.sdk.R.string.ewan_supersdk_cw_user_agreement_content),
				latestDialogMessage());
	}

	@Test
	public void validatesBeforeSending() throws Exception {
		page.getMiddleBtn().performClick();
		// Without the agreement ticked, the dialog appears and no field is checked.
		assertEquals("   请先阅读并同意用户协议！", latestDialogMessage());

		page.getAccountCb().setChecked(true);
		// Each row holds account, password and the expected inline error. The rows show the order
		// of checks: an empty account first, then an account under 6 characters, then a password
		// under 6, with an empty password reported as empty.
		String[][] cases = { { "", "secret12", "用户名为空！" }, { "abc", "secret12", "用户名至少为6位！" },
				{ "player01", "abc", "密码至少为6位！" }, { "player01", "", "密码为空！" } };
		for (String[] c : cases) {
			page.getAccountEt().setText(c[0]);
			page.getPwdEt().setText(c[1]);
			page.getMiddleBtn().performClick();
			assertEquals(c[2], page.getErrorInfoTv().getText().toString());
		}
		assertTrue(successes.isEmpty());
	}

	@Test
	public void sameAccountAgainShowsTheRefusal() throws Exception {
		assertEquals("", submit("twice001", "secret12"));
		// The second screen opens without the openid extra. The same account is then refused with
		// the server's message, and the screen stays open.
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		page = ((RegisterPage) shadowOf(activity).getContentView()).getRegisterLayout();
		assertEquals("该账号已被注册！", submit("twice001", "secret12"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void convertedNameIsConfirmedInADialog() throws Exception {
		submit("MixedCase1", "secret12");
		// A mixed-case name comes back lowercased, and no success is reported until the player
		// confirms the dialog.
		assertEquals("您的账号已经经过转换了！\n用户名：mixedcase1", latestDialogMessage());
		assertTrue(successes.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("mixedcase1", ((AccountResponse) successes.get(0)).getUsername());
		assertTrue(activity.isFinishing());
		SharedPreferences saved = activity.getSharedPreferences(AccountFileService.FILE, Context.MODE_PRIVATE);
		assertEquals("mixedcase1", saved.getString(AccountFileService.KEY_USERNAME, null));
		// After a converted name only the username is stored, and no password is saved.
		assertNull(saved.getString(AccountFileService.KEY_PASSWORD, null));
	}

	@Test
	public void installedPackageIsLaunchedAndTheExitDialogShows() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "com.example.game";
		ri.activityInfo.name = "com.example.game.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, ri);
		// The stub server is told to name this package, which the shadow package manager can
		// resolve to a launcher activity.
		server.launchPackage = "com.example.game";

		submit("launch01", "secret12");
		assertEquals("退出游戏！", latestDialogMessage());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.game", started.getComponent().getPackageName());
		// In this case the game is started and the exit dialog shown instead of reporting a login
		// success.
		assertTrue(successes.isEmpty());
	}

	@Test
	public void backKeyIsConsumed() {
		// onKeyDown returns true for back, meaning the activity consumed it, and the screen stays
		// open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}
}
