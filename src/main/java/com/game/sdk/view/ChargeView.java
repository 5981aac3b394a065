/*
 * Builds the recharge screen: a list of payment channels from TTWAppService.channels beside a
 * vertical pager with one payment fragment per supported channel, plus a scrolling notice line.
 * Tapping a list row sets the window's soft-input mode for that position and moves the pager
 * there. The pager listener then moves the slider indicator and hides the keyboard. A background
 * thread ticks every 250 ms, and the handler rotates the notice text by one character on each
 * tick. The list and the pager both read the shared static channel list, and the orientation is
 * sampled once in the constructor.
 */
package com.game.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.ChannelMessage;
import com.game.sdk.domain.OnChargerListener;
import com.game.sdk.pager.VerticalPagerAdapter;
import com.game.sdk.pager.VerticalViewPager;
import com.game.sdk.ui.AlipayFragment;
import com.game.sdk.ui.BankEcopayFragment;
import com.game.sdk.ui.CardPayFragment;
import com.game.sdk.ui.MoblieCardpayFragment;
import com.game.sdk.ui.NowPayFragment;
import com.game.sdk.ui.RechargePayFragment;
import com.game.sdk.ui.TTBFragment;
import com.game.sdk.ui.UnionPayFragment;
import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

public class ChargeView extends BaseView {

	/**
	 * Application context, used for the inflater and for every MResource id lookup in this view.
	 */
	private Context ctx;

	private VerticalViewPager dv_chargeContent;// 垂直的viewpage

	private View v_slider;
	private ListView lv_pay;
	private ChannelAdapter payAdapter;

	private Activity activity;
	private ImageView iv_ingame;
	private View tv_back;

	public static boolean ischarge = false;
	private List<Fragment> oneListFragments;
	private InputMethodManager im;
	private TextView tv_add;
	/**
	 * 是否是竖屏
	 */
	private boolean isPortrait;
	/**
	 * Starts as a single space and is replaced in the constructor only when TTWAppService.notice
	 * is non-null, so it is never null when the handler reads it.
	 */
	private String notice = " ";
	/**
	 * Rotation offset into the displayed string, kept between 0 and its length by the handler.
	 */
	private int i = 0;

	/**
	 * Each message 0 redraws tv_add with the notice rotated one more character to the left.
	 */
	private Handler handler_str = new Handler() {
		public void handleMessage(Message msg) {

			/**
			 * 如果是横屏并且宣传内容又不到600字符  拼接 空格
			 */
			String nt = notice + " ";
			// In portrait, or when the notice is 600 characters or longer, the text only gets the
			// single trailing space, so it scrolls without leading or trailing gaps.
			if (isPortrait == false && !"".equals(notice) && notice.length()<600) {
				nt ="                                             "+nt+"                                 ";
			}
			
			switch (msg.what) {
			case 0:
				// For nt = "abc " (length 4): i=1 shows "bc a", i=2 shows "c ab", and i=4 shows ""
				// + "abc ", the same as i=0. The next tick then resets i to 0.
				i = i == nt.length() ? 0 : i + 1;
				tv_add.setText(nt.substring(i, nt.length())
						+ nt.substring(0, i));
				break;

			default:
				break;
			}

		};
	};

	public ChargeView(FragmentActivity activity, OnChargerListener oncharger) {

		im = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		this.activity = activity;
		ctx = activity.getApplicationContext();
		// Sampled once here; the click and page listeners use this value even if the device
		// rotates later.
		isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Layouts and view ids are resolved by type and name through MResource, not through R
		// constants.
		int layoutid = MResource.getIdByName(ctx, "layout", "ttw_charge");

		content_view = inflater.inflate(layoutid, null);

		lv_pay = (ListView) content_view.findViewById(MResource.getIdByName(
				ctx, "id", "lv_pay"));

		payAdapter = new ChannelAdapter();
		lv_pay.setAdapter(payAdapter);

		lv_pay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// ListView reports a negative id for header and footer rows; those clicks are
				// ignored. Other ids equal the row position, because getItemId returns the
				// position.
				if (id < 0) {
					return;
				}
				int index = (int) id;

				// In landscape, only positions 0 and 5 change the mode (to ADJUST_NOTHING), and
				// other positions keep the current mode. In portrait, position 5 gets
				// ADJUST_NOTHING and every other position gets ADJUST_RESIZE.
				if (isPortrait == false) {
					// 横屏
					if (index == 5 || index == 0) {

						activity.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
					}
				} else {
					// 竖屏

					activity.getWindow().setSoftInputMode(
							index == 5 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
									: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
				// Changing the page fires onPageSelected, which applies the same soft-input rules
				// again.
				dv_chargeContent.setCurrentItem(index);

			}

		});

		dv_chargeContent = (VerticalViewPager) content_view
				.findViewById(MResource.getIdByName(ctx, "id",
						"dv_chargeContent"));

		v_slider = content_view.findViewById(MResource.getIdByName(ctx, "id",
				"v_slider"));

		tv_back = content_view.findViewById(MResource.getIdByName(ctx, "id",
				"tv_back"));
		iv_ingame = (ImageView) content_view.findViewById(MResource.getIdByName(
				ctx, "id", "iv_ingame"));
		tv_add = (TextView) content_view.findViewById(MResource.getIdByName(
				ctx, "id", "tv_add"));
		 // Placeholder text; the first marquee tick, about 250 ms later, overwrites it with the
		 // notice.
		 tv_add.setText("欢迎您的充值，谢谢您的支持！");
		Logger.msg("TTWAppService.notice"+TTWAppService.notice);
		if (TTWAppService.notice != null) {
			notice = TTWAppService.notice;
		}
		// Starts the ticker thread; the handler reads notice on every tick, so the assignment
		// above is what gets shown.
		showAdd();

		// Pages follow the channel order, but channels whose id is not handled add no page.
		oneListFragments = getFragmentList();

		VerticalPagerAdapter fragmentAdapter = new VerticalPagerAdapter(
				activity.getSupportFragmentManager(), oneListFragments);
		dv_chargeContent.setAdapter(fragmentAdapter);
		dv_chargeContent.setOnPageChangeListener(new ChargeOnPageChangeListenner());

	}

	/**
	 * Maps each channelId from 1 to 6 to a new payment fragment and skips other ids. Returns an
	 * empty list when channels is null.
	 */
	public List<Fragment> getFragmentList() {
		List<Fragment> listFragments = new ArrayList<Fragment>();

		if (TTWAppService.channels != null) {
			int count = TTWAppService.channels.size();

			for (int i = 0; i < count; i++) {
				int id = TTWAppService.channels.get(i).channelId;

				if (1 == id) {
					listFragments.add(new AlipayFragment());
				} else if (2 == id) {
					listFragments.add(new TTBFragment());
				} else if (3 == id) {
					listFragments.add(new NowPayFragment());
				} else if (4 == id) {
					// 银联
					listFragments.add(new UnionPayFragment());
				} else if (5 == id) {
					listFragments.add(new CardPayFragment());
				} else if (6 == id) {
					listFragments.add(new RechargePayFragment());
				}

			}

			return listFragments;
		}

		return listFragments;
	}

	/**
	 * One listener serves both the back text and the in-game icon.
	 */
	public void setBackOnlist(View.OnClickListener onclick) {
		tv_back.setOnClickListener(onclick);
		iv_ingame.setOnClickListener(onclick);
	}

	/**
	 * 支付方式列表
	 */
	private class ChannelAdapter extends BaseAdapter {

		/**
		 * Returns zero rows while the shared channel list is null.
		 */
		@Override
		public int getCount() {
			if (TTWAppService.channels != null) {
				return TTWAppService.channels.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {

			// Unlike getCount, this reads channels without a null check.
			return TTWAppService.channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChannelMessage channel = TTWAppService.channels.get(position);

			// A new row view is inflated only when the ListView has none to recycle. Its TextView
			// is cached in a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(MResource.getIdByName(ctx,
						"layout", "ttw_charge_list"), null);

				ViewHolder vh = new ViewHolder();

				vh.tv_paymethod = (TextView) convertView
						.findViewById(MResource.getIdByName(ctx, "id",
								"tv_paymethod"));
				convertView.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) convertView.getTag();
			// String concatenation shows a null channelDes as the text "null".
			vh.tv_paymethod.setText("" + channel.channelDes);

			return convertView;
		}

	}

	/**
	 * Holds the row's text view so a recycled row can be reused.
	 */
	static class ViewHolder {
		TextView tv_paymethod;
	}

	/**
	 * Keeps the slider, the soft-input mode and the keyboard in step with the pager.
	 */
	private class ChargeOnPageChangeListenner implements VerticalViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			initTextColor();
			if (isPortrait == false) {
				// 横屏
				if (position == 5 || position == 0) {

					activity.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				}
			} else {
				// 竖屏

				activity.getWindow().setSoftInputMode(
						position == 5 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
								: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}

		}

		@Override
		public void onPageScrolled(int position, float positonoffset,
				int positionoffsetPixels) {

			Logger.msg("position:" + position + "  positionoffset:"
					+ positonoffset + "  positionoffsetPixels:"
					+ positionoffsetPixels);

			// 动态改变指示标的位置
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v_slider.getLayoutParams();
			// With a slider 100 px high, position 2 and offset 0.5, the top margin is 200 + 50 =
			// 250 px, assuming params.height matches the measured height.
			params.topMargin = (int) (v_slider.getHeight() * position + params.height
					* positonoffset);
			v_slider.setLayoutParams(params);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any change in scroll state hides the keyboard for this window; HIDE_NOT_ALWAYS
			// leaves it open if it was shown with SHOW_FORCED.
			im.hideSoftInputFromWindow(content_view.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * A pager adapter that maps channelId 1 to 6 to its own set of fragments and returns null for
	 * any other id.
	 */
	private class ChargeFragmentAdapter extends FragmentPagerAdapter {

		public ChargeFragmentAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public int getCount() {

			return TTWAppService.channels.size();
		}

		@Override
		public Fragment getItem(int position) {

			ChannelMessage channel = TTWAppService.channels.get(position);
			if (1 == channel.channelId) {
				return new BankEcopayFragment();
			} else if (2 == channel.channelId) {
				return new AlipayFragment();
			} else if (3 == channel.channelId) {
				return new TTBFragment();
			} else if (4 == channel.channelId) {
				return new UnionPayFragment();
			} else if (5 == channel.channelId) {
				return new MoblieCardpayFragment();
			} else if (6 == channel.channelId) {
				return new RechargePayFragment();
			}

			return null;
		}

	}

	@Override
	public View getContentView() {

		return content_view;
	}

	@Override
	public void onClick(View v) {
		// Clicking the view named tv_moblieCard selects ADJUST_NOTHING; a click on any other view
		// selects ADJUST_RESIZE.
		activity
				.getWindow()
				.setSoftInputMode(
						v.getId() == (MResource.getIdByName(ctx, "id",
								"tv_moblieCard")) ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
								: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void initTextColor() {
	}
	public void showAdd(){
		// Posts message 0 every 250 ms to handler_str, which runs on the thread that built this
		// view, until the activity finishes. An interrupt only cuts one wait short.
		new Thread(){
			public void run() {
				while (!activity.isFinishing()) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler_str.sendEmptyMessage(0);
				}
			};
		}.start();
	}
}
