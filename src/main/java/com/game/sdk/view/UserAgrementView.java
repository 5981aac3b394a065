/*
 * Shows the user-agreement screen. Its only control, tv_back, gets its listener from the caller
 * through setBackOnclik.
 */
package com.game.sdk.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.game.sdk.util.MResource;

/**
 * 用户协议: the agreement text, and tv_back to return.
 */
public class UserAgrementView extends BaseView {

	private final View tv_back;

	public UserAgrementView(Activity activity) {
		inflater = LayoutInflater.from(activity);
		content_view = inflater.inflate(MResource.getIdByName(activity, "layout", "ttw_user_agreement"), null);
		tv_back = content_view.findViewById(MResource.getIdByName(activity, "id", "tv_back"));
	}

	public void setBackOnclik(View.OnClickListener onclick) {
		tv_back.setOnClickListener(onclick);
	}

	/**
	 * Left empty because tv_back never has this object as its listener.
	 */
	@Override
	public void onClick(View v) {
	}
}
