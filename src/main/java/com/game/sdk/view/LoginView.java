/*
 * Builds the login screen from resources looked up by name, and runs the login request that both
 * this screen and RegisterView use. The button click trims the two fields and passes them to the
 * static login. login shows a progress dialog and asks GetDataImpl on a background thread. It then
 * handles the ResultCode on the UI thread: it records the user, starts TTWAppService, calls the
 * game's listener and finishes the activity.
 */
package com.game.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.ResultCode;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.DialogUtil;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.MResource;

/**
 * 登录界面: account and password fields, the login button, and the register and gift entries.
 */
public class LoginView extends BaseView {

	private final Activity activity;
	private final OnLoginListener loginListener;
	private EditText et_username;
	private EditText et_pwd;
	private View btn_login;

	public LoginView(Activity activity, OnLoginListener loginListener) {
		this.activity = activity;
		this.loginListener = loginListener;
		inflater = LayoutInflater.from(activity);
		// Inflated with a null parent, so the activity that pushes the screen decides its layout
		// parameters.
		content_view = inflater.inflate(MResource.getIdByName(activity, "layout", "ttw_login"), null);
		et_username = (EditText) content_view.findViewById(MResource.getIdByName(activity, "id", "et_username"));
		et_pwd = (EditText) content_view.findViewById(MResource.getIdByName(activity, "id", "et_pwd"));
		btn_login = content_view.findViewById(MResource.getIdByName(activity, "id", "btn_login"));
		btn_login.setOnClickListener(this);
	}

	public void setRegisterOnClick(View.OnClickListener onclick) {
		// tv_register and ll_gift share one listener, so that listener has to tell them apart by
		// view id.
		content_view.findViewById(MResource.getIdByName(activity, "id", "tv_register")).setOnClickListener(onclick);
		content_view.findViewById(MResource.getIdByName(activity, "id", "ll_gift")).setOnClickListener(onclick);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btn_login.getId()) {
			login(activity, loginListener, et_username.getText().toString().trim(),
					et_pwd.getText().toString().trim());
		}
	}

	/**
	 * Logs in on a background thread. Success stores TTWAppService.userinfo, starts TTWAppService
	 * with "login_success", tells the game and closes the screen; a refusal shows its message.
	 */
	static void login(final Activity activity, final OnLoginListener listener,
			final String username, final String password) {
		// The check runs after trimming, so a field of spaces only counts as empty and no request
		// is sent.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(activity, "用户名或密码不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		DialogUtil.showDialog(activity, "正在登录...");
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				return GetDataImpl.getInstance(activity).login(username, password);
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				// The dialog is dismissed before the result is checked, so it closes on success,
				// on refusal and when no result came back.
				DialogUtil.dismissDialog();
				// A null result means the request got no usable answer. Only code 1 counts as
				// success, and any other code shows the server's own msg.
				if (result == null || result.code != 1) {
					Toast.makeText(activity, result == null ? "服务器繁忙！请稍后再试！" : result.msg,
							Toast.LENGTH_SHORT).show();
					return;
				}
				UserInfo userinfo = new UserInfo();
				userinfo.username = username;
				// result.data becomes the user's agent. imeil is copied from TTWAppService.dm,
				// which has to be set before a login succeeds.
				userinfo.agent = result.data;
				userinfo.imeil = TTWAppService.dm.imeil;
				TTWAppService.userinfo = userinfo;
				Intent service = new Intent(activity, TTWAppService.class);
				// The service is started only after TTWAppService.userinfo is set, so the service
				// can rely on the user it reads.
				service.putExtra("login_success", "login_success");
				activity.startService(service);
				if (listener != null) {
					listener.loginSuccess(userinfo);
				}
				// Finishing happens last, after the listener call, so the game learns of the login
				// before the screen closes.
				activity.finish();
			}
		}.execute();
	}
}
