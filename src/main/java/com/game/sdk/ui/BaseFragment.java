/*
 * Fields shared by pay pages; subclasses set ctx, the inflated view, the money box and the pay
 * button.
 */
package com.game.sdk.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A pay channel's page in the charge screen.
 */
public class BaseFragment extends Fragment {
	protected Context ctx;
	protected View contentView;
	protected EditText et_money;
	protected TextView tv_pay;
}
