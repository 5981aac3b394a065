/*
 * Drives the gift list reached from LoginActivity's gift entry against a StubServer: listing
 * gifts, claiming and copying a code, keeping claimed codes across a new activity and with the
 * server down, opening a game's detail, downloading its apk with a progress notification, and the
 * error toasts. The @Before method sets the app id and the user name before building the activity,
 * and the @After method removes the game and gift that errorPathsShowTheirToasts adds, so
 * server.games and server.gifts hold their usual entries for the next test. gifts opens the list
 * and waits for its adapter, receive claims a row and waits for the code dialog, and downloaded
 * waits for both the file and the finished notification.
 */
package com.game.sdk.view;

import static com.game.sdk.Wait.find;
import static com.game.sdk.Wait.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.game.sdk.TTWAppService;
import com.game.sdk.Wait;
import com.game.sdk.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GiftBagViewTest {

	private LoginActivity activity;
	private StubServer server;

	@Before
	public void openGifts() throws Exception {
		server = Wait.server();
		TTWAppService.appid = "1001";
		// Sets the name on the existing TTWAppService.userinfo object, which must already exist.
		TTWAppService.userinfo.username = "giftfan1";
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void removeAddedGame() {
		// Undoes the entries added by errorPathsShowTheirToasts.
		server.games.remove("103");
		server.gifts.remove(4);
	}

	private View shown() {
		return shadowOf(activity).getContentView();
	}

	/** Opens the gift view from the login view's gift entry and waits for its rows. */
	private ListView gifts() throws Exception {
		find(shown(), "ll_gift").performClick();
		final ListView list = (ListView) find(shown(), "lv_gift");
		// The adapter is set only after the gift list loads, and populateItems then lays out rows
		// so getChildAt works.
		Wait.until(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}

	private Dialog receive(ListView list, int row) throws Exception {
		// Reset first, so an older dialog cannot satisfy the wait; the new dialog must be showing
		// and contain tv_copy_code.
		ShadowDialog.reset();
		find(list.getChildAt(row), "tv_receive").performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_copy_code") != null);
		return ShadowDialog.getLatestDialog();
	}

	private static View in(Dialog d, String id) {
		return find(d.getWindow().getDecorView(), id);
	}

	private Notification lastNotification() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The last notification posted, or null when none has been posted yet.
		return shadowOf(nm).getAllNotifications().isEmpty() ? null
				: shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size() - 1);
	}

	private void downloaded(String name) throws Exception {
		// The apk is saved in external storage under the given name plus ".apk"; the wait needs it
		// to reach 64 * 1024 = 65536 bytes and the notification's RemoteViews, inflated with
		// apply, to read "100%".
		final File file = new File(Environment.getExternalStorageDirectory(), name + ".apk");
		Wait.until(() -> file.length() == 64 * 1024 && lastNotification() != null
				&& "100%".equals(text(lastNotification().contentView.apply(activity, null), "tv_percent")));
	}

	@Test
	public void claimedCodeIsShownCopiedKeptAndItsGameDownloaded() throws Exception {
		ListView list = gifts();
		assertEquals(server.gifts.size(), list.getAdapter().getCount());
		assertEquals("仙侠奇缘新手礼包", text(list.getChildAt(0), "tv_game_name"));
		assertEquals("领取", text(list.getChildAt(0), "tv_gamegift_code"));

		Dialog dialog = receive(list, 0);
		String code = text(dialog.getWindow().getDecorView(), "tv_gamegift_code");
		// Claimed codes are expected to start with "G001-".
		assertTrue(code, code.startsWith("G001-"));
		in(dialog, "tv_copy_code").performClick();
		android.text.ClipboardManager clip = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button must put exactly the shown code on the clipboard.
		assertEquals(code, clip.getText().toString());
		// Row 1 is built reusing row 0's claimed view as convertView; its tv_gift_code must come
		// out empty, so a recycled row keeps no code from the row it was made for.
		View claimedRow = list.getAdapter().getView(0, null, list);
		assertEquals("", text(list.getAdapter().getView(1, claimedRow, list), "tv_gift_code"));

		// Row 1 is claimed too, then row 0 is opened again and its game downloaded from the
		// dialog.
		receive(list, 1);
		dialog = receive(list, 0);
		in(dialog, "tv_download").performClick();
		downloaded("仙侠奇缘新手礼包");

		// In a new activity row 0 must still show the claimed state and the same code.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		list = gifts();
		assertEquals("复制序列号", text(list.getChildAt(0), "tv_gamegift_code"));
		assertEquals(code, text(list.getChildAt(0), "tv_gift_code"));
		// With the server stopped the dialog must still show the kept code; the finally restarts
		// the server even if the wait fails.
		server.stop();
		try {
			dialog = receive(list, 0);
		} finally {
			server.start();
		}
		assertEquals(code, text(dialog.getWindow().getDecorView(), "tv_gamegift_code"));
	}

	@Test
	public void rowOpensTheGameDetailAndDownloadsTheGame() throws Exception {
		ListView list = gifts();
		list.performItemClick(list.getChildAt(0), 0, 0);
		final View detail = shown();
		// The detail view replaces the content; the wait covers both the name text and the icon,
		// which load later.
		Wait.until(() -> text(detail, "tv_game_name").length() > 0
				&& ((ImageView) find(detail, "iv_game_icon")).getDrawable() != null);
		assertEquals("仙侠奇缘", text(detail, "tv_game_name"));
		assertEquals("大小：12.5M", text(detail, "tv_size"));
		assertEquals("版本：1.2.0", text(detail, "tv_versions"));
		assertEquals("一款东方仙侠角色扮演游戏。", text(detail, "tv_game_introduce"));
		assertNotNull(((BitmapDrawable) ((ImageView) find(detail, "iv_game_icon")).getDrawable()).getBitmap());

		find(detail, "tv_download").performClick();
		downloaded("仙侠奇缘");
		// Once the download ends the notification must no longer be ongoing.
		assertTrue((lastNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
		find(detail, "iv_back").performClick();
		// Back must return to a view holding the same list object.
		assertTrue(shown() == list.getRootView() || find(shown(), "lv_gift") == list);
	}

	@Test
	public void errorPathsShowTheirToasts() throws Exception {
		// Game 103's name contains "../" segments; gift 4 points at it, and its download must end
		// in a failure toast.
		server.games.put("103", new StubServer.Game("103", "../../outside", "1M", "1.0", "x", true));
		server.gifts.put(4, new StubServer.Gift(4, "越界礼包", "x", "103", 1));
		ListView list = gifts();

		// Row 2 only toasts and opens no detail.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("抱歉！该游戏正在维护", ShadowToast.getTextOfLatestToast());

		// Row 1 opens a detail, but its download button answers with the busy toast.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final View nodownload = shown();
		Wait.until(() -> text(nodownload, "tv_game_name").length() > 0);
		find(nodownload, "tv_download").performClick();
		assertEquals("服务器繁忙！请稍后再试！", ShadowToast.getTextOfLatestToast());
		find(nodownload, "iv_back").performClick();

		list.performItemClick(list.getChildAt(3), 3, 3);
		final View outside = shown();
		Wait.until(() -> text(outside, "tv_game_name").length() > 0);
		find(outside, "tv_download").performClick();
		assertEquals("下载失败！", ShadowToast.getTextOfLatestToast());
		find(outside, "iv_back").performClick();

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network both a row click and a claim toast the network error; the reset
		// between them proves the second toast is new.
		shadowOf(cm).setActiveNetworkInfo(null);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("网络链接错误！请检查当前网络状态！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		find(list.getChildAt(1), "tv_receive").performClick();
		assertEquals("网络链接错误！请检查当前网络状态！", ShadowToast.getTextOfLatestToast());
	}
}
