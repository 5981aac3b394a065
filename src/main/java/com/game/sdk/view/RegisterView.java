/*
 * Builds the register screen, fills it with a server-suggested account on request, and registers
 * the account typed in. OneKeyRegister fetches a JSON account, writes its a and b fields into the
 * two boxes, then calls back.toRegister(). The register button sends the trimmed fields to
 * GetDataImpl on a background thread. On success it hands the same name and password to
 * LoginView.login, so a new player is logged in without retyping.
 */
package com.game.sdk.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.ResultCode;
import com.game.sdk.ui.LoginActivity;
import com.game.sdk.util.DialogUtil;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.MResource;

import org.json.JSONObject;

/**
 * 注册界面: filled with an account the server suggests; registers, then logs in.
 */
public class RegisterView extends BaseView {

	private final Activity activity;
	private final OnLoginListener loginListener;
	private EditText et_username;
	private EditText et_pwd;
	private View btn_register;

	public RegisterView(Activity activity, OnLoginListener loginListener) {
		this.activity = activity;
		this.loginListener = loginListener;
		inflater = LayoutInflater.from(activity);
		content_view = inflater.inflate(MResource.getIdByName(activity, "layout", "ttw_register"), null);
		et_username = (EditText) content_view.findViewById(MResource.getIdByName(activity, "id", "et_username"));
		et_pwd = (EditText) content_view.findViewById(MResource.getIdByName(activity, "id", "et_pwd"));
		// The register button carries the id btn_game_in, not a register-named id.
		btn_register = content_view.findViewById(MResource.getIdByName(activity, "id", "btn_game_in"));
		btn_register.setOnClickListener(this);
	}

	/** Asks the server for an account to suggest; with it filled in, calls back.toRegister(). */
	public void OneKeyRegister(final LoginActivity.onRegisterBack back) {
		DialogUtil.showDialog(activity, "正在获取账号...");
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				return GetDataImpl.getInstance(activity).getRegisterName();
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				DialogUtil.dismissDialog();
				try {
					// The fields are filled, and toRegister is called, only when the code is 1 and
					// data parses as JSON holding both a and b. A parse failure falls through to
					// the toast below.
					if (result != null && result.code == 1) {
						JSONObject account = new JSONObject(result.data);
						et_username.setText(account.getString("a"));
						et_pwd.setText(account.getString("b"));
						back.toRegister();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Code 1 can only reach this line when the account data failed to parse. It
				// therefore gets the busy message, because the server's msg would not explain the
				// failure.
				Toast.makeText(activity, result == null || result.code == 1 ? "服务器繁忙！请稍后再试！"
						: result.msg, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	public void setOnClick(View.OnClickListener onclick) {
		content_view.findViewById(MResource.getIdByName(activity, "id", "tv_cut")).setOnClickListener(onclick);
		content_view.findViewById(MResource.getIdByName(activity, "id", "tv_user_aggrement")).setOnClickListener(onclick);
	}

	@Override
	public void onClick(View v) {
		// Only btn_register is wired to this listener. tv_cut and tv_user_aggrement use the
		// listener passed to setOnClick.
		if (v.getId() != btn_register.getId()) {
			return;
		}
		final String username = et_username.getText().toString().trim();
		final String password = et_pwd.getText().toString().trim();
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(activity, "用户名或密码不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		DialogUtil.showDialog(activity, "正在注册...");
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				return GetDataImpl.getInstance(activity).register(username, password);
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				DialogUtil.dismissDialog();
				if (result != null && result.code == 1) {
					// Login reuses the values that were just registered, and login shows its own
					// progress dialog and errors.
					LoginView.login(activity, loginListener, username, password);
				} else {
					Toast.makeText(activity, result == null ? "服务器繁忙！请稍后再试！" : result.msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
