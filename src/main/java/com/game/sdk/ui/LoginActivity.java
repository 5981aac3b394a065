/*
 * Hosts the SDK's login flow as one activity whose screens are views pushed onto and popped off a
 * stack kept by BaseActivity. onCreate shows the login view first, and one shared click listener
 * lets every pushed screen open the register, user agreement and gift bag screens or go back. Gift
 * bag rows lead to a game detail screen through a second listener, once a network check passes and
 * the row holds a real game id. The back key pops one screen instead of finishing.
 */
package com.game.sdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.util.MResource;
import com.game.sdk.util.NetworkImpl;
import com.game.sdk.view.GameDetailView;
import com.game.sdk.view.GiftBagView;
import com.game.sdk.view.LoginView;
import com.game.sdk.view.RegisterView;
import com.game.sdk.view.UserAgrementView;

public class LoginActivity extends BaseActivity {
	/**
	 * Static, so the caller sets it before this activity starts; onCreate hands the same listener
	 * to the login view and the click handler hands it to the register view.
	 */
	public static OnLoginListener loginlistener;

	/**
	 * RegisterView calls this back through OneKeyRegister to ask that its screen be shown.
	 */
	public interface onRegisterBack {
		void toRegister();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final LoginView login = new LoginView(this, loginlistener);
		// The login view only gets this shared listener, and every view opened from it is given
		// the same listener, so its branches handle clicks from all screens.
		login.setRegisterOnClick(onclick);
		pushView2Stack(login.getContentView());
	}

	private View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids are looked up by resource name on each click because the SDK resolves its
			// resources at run time; ids that match no branch are ignored.
			if (v.getId() == MResource.getIdByName(LoginActivity.this, "id",
					"tv_register")) {
				final RegisterView register = new RegisterView(
						LoginActivity.this, loginlistener);
				// The register view is not pushed here; it goes on the stack only when
				// RegisterView calls toRegister.
				register.OneKeyRegister(new onRegisterBack() {
					@Override
					public void toRegister() {
						pushView2Stack(register.getContentView());
					}
				});
				register.setOnClick(onclick);
			} else if (v.getId() == MResource.getIdByName(LoginActivity.this,
					"id", "tv_cut")) {
				// Cut, tv_back and iv_back all close only the top screen, so leaving the agreement
				// or gift bag returns to whatever was under it.
				popViewFromStack();
			} else if (v.getId() == MResource.getIdByName(LoginActivity.this,
					"id", "tv_user_aggrement")) {
				UserAgrementView agrement = new UserAgrementView(
						LoginActivity.this);
				pushView2Stack(agrement.getContentView());
				agrement.setBackOnclik(onclick);
			} else if (v.getId() == MResource.getIdByName(LoginActivity.this,
					"id", "tv_back")) {
				popViewFromStack();
			} else if (v.getId() == MResource.getIdByName(LoginActivity.this,
					"id", "iv_back")) {
				popViewFromStack();
			} else if (v.getId() == MResource.getIdByName(LoginActivity.this,
					"id", "ll_gift")) {
				GiftBagView gift = new GiftBagView(LoginActivity.this);
				pushView2Stack(gift.getContentView());
				gift.setBackOnclik(onclick);
				// Item clicks go to onitemclick, which opens game details from a chosen row.
				gift.setItemOnclik(onitemclick);
			}

		}
	};

	private AdapterView.OnItemClickListener onitemclick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With no connection the click only shows a toast and pushes nothing.
			if (!NetworkImpl.isNetWorkConneted(LoginActivity.this)) {
				Toast.makeText(LoginActivity.this, "网络链接错误！请检查当前网络状态！",
						Toast.LENGTH_SHORT).show();
			} else {
				TextView tv_gameid = (TextView) view
						.findViewById(MResource.getIdByName(LoginActivity.this,
								"id", "tv_gameid"));
				// A row without a tv_gameid view keeps "0", which is treated the same as a game id
				// of "0": a maintenance toast instead of a detail screen.
				String gameid = "0";
				if (tv_gameid != null) {
					gameid = tv_gameid.getText().toString();
				}
				if ("0".equals(gameid)) {
					Toast.makeText(LoginActivity.this, "抱歉！该游戏正在维护",
							Toast.LENGTH_SHORT).show();
				} else {
					GameDetailView detail = new GameDetailView(
							LoginActivity.this, gameid);
					pushView2Stack(detail.getContentView());
					// Back clicks on the detail screen reach the shared listener and pop it.
					detail.setOnclick(onclick);
				}
			}

		}
	};

	@Override
	public void onBackPressed() {
		// Pops one screen instead of the default finish.
		popViewFromStack();
	}
}
