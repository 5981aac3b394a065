/*
 * Keeps a stack of content views so one activity can move forward and back between screens; the
 * top of mStackView is the view shown.
 */
package com.game.sdk.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.Stack;

public class BaseActivity extends FragmentActivity {
	protected Stack<View> mStackView = new Stack<View>();

	protected void pushView2Stack(View v) {
		if (mStackView.size() > 0) {
			View view_old = mStackView.peek();
			view_old.clearFocus();
		}
		mStackView.push(v);
		setContentView(v);
		v.requestFocus();
	}

	protected void popViewFromStack() {
		// When one view or none is left, going back closes the activity instead of showing
		// nothing.
		if (mStackView.size() > 1) {
			View view_old = mStackView.pop();
			view_old.clearFocus();
			View view = mStackView.peek();
			setContentView(view);
			view.requestFocus();
		} else {
			finish();
		}
	}
}
