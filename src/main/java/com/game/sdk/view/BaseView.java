/*
 * Base for the SDK screens: each subclass inflates content_view through inflater in its
 * constructor and handles its own clicks.
 */
package com.game.sdk.view;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A screen's view that an activity pushes: content_view, inflated by the subclass.
 */
public abstract class BaseView implements View.OnClickListener {
	protected LayoutInflater inflater;
	protected View content_view;

	public View getContentView() {
		return content_view;
	}
}
