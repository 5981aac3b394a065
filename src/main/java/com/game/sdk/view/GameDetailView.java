/*
 * Shows one game's detail page and lets the user download its APK. The constructor inflates the
 * layout, binds the views and starts a background fetch of the game detail, which fills the text
 * fields and the icon when it returns. The download button starts the download service, sets up an
 * ongoing progress notification on its manager, checks the target path and queues the APK. The
 * activity is held in a static field, so every instance uses the one most recently constructed.
 */
package com.game.sdk.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameDetail;
import com.game.sdk.ui.LoginActivity;
import com.game.sdk.util.DialogUtil;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.ImageCache;
import com.game.sdk.util.MResource;
import com.game.sdk.xutils.download.DownloadManager;
import com.game.sdk.xutils.download.DownloadService;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.IOException;

public class GameDetailView extends BaseView{

	protected static final String TAG = "GameDetailActivity";
	/**
	 * Static, so constructing a second GameDetailView replaces the activity that every instance
	 * uses.
	 */
	private static Activity activity;
	private ImageView iv_game_icon;// 游戏图标
	private TextView tv_game_name;// 游戏名称
	private RelativeLayout rl_game_introduce;// 游戏简介
	private TextView tv_game_introduce;// 游戏简介
	private TextView tv_act_introduce;// 活动说明
	private RelativeLayout rl_download;
	private TextView tv_download;
	private GridView gv_pic;
	private GameDetail gd;// 游戏的详细信息
	private TextView tv_size, tv_versions, tv_language,tv_game_detial_nav;
	private static final int UI_DOWNLOAD_PROGRASS = 12;
	private static final int UI_EFFECT = 10;
	private static final int UI_EFFECT_lAST = 11;
	/**
	 * Flipped by each UI_EFFECT_lAST message.
	 */
	private boolean isUp = false;
	private int height;
	private int setheight;
	private DownloadManager downloadManager;
	private String gameid;
	private ImageView iv_down;
	private HorizontalScrollView hsv;
	private ImageView iv_back;

	/**
	 * 显示游戏信息的handler
	 */
	private Handler handler = new Handler() {
		// Layout params are kept between messages and fetched again on each UI_EFFECT.
		private RelativeLayout.LayoutParams lp;
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Sets the introduction text view's height to setheight.
			case UI_EFFECT:
				lp = (RelativeLayout.LayoutParams) tv_game_introduce
						.getLayoutParams();
				
					lp.height = setheight;
				tv_game_introduce.setLayoutParams(lp);
				break;
			// Last case, so the missing break has no effect.
			case UI_EFFECT_lAST:
				isUp=!isUp;
			}
		};
	};
	
	
	
	public GameDetailView(Activity ctx,String id) {
		activity = ctx;
		gameid = id;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content_view = inflater.inflate(MResource.getIdByName(ctx, "layout", "ttw_game_detail"), null);
				
		// Binding the views also starts the data load, so the page begins fetching as soon as it
		// is constructed.
		initUI(gameid);
	}
	
	
	private void initUI(String gameid) {

		iv_game_icon = (ImageView) content_view.findViewById(MResource.getIdByName(activity, "id", "iv_game_icon"));
		tv_game_name = (TextView) content_view.findViewById(MResource.getIdByName(activity, "id", "tv_game_name"));
		tv_size = (TextView) content_view.findViewById(MResource.getIdByName(activity, "id", "tv_size"));
		tv_versions = (TextView) content_view.findViewById(MResource.getIdByName(activity, "id", "tv_versions"));
		tv_game_detial_nav = (TextView) content_view.findViewById(MResource.getIdByName(activity, "id", "tv_game_detial_nav"));
		tv_game_introduce = (TextView) content_view.findViewById(MResource.getIdByName(activity, "id", "tv_game_introduce"));
		iv_back = (ImageView) content_view.findViewById(MResource.getIdByName(activity, "id", "iv_back"));
		tv_download = (TextView) content_view.findViewById(MResource.getIdByName(activity, "id", "tv_download"));
		// Download taps go to this view's own onClick; back taps use the listener passed to
		// setOnclick.
		tv_download.setOnClickListener(this);
		showdata();
	}

	/**
	 * 加载并显示游戏信息
	 */
	public void showdata() {
		// Avoids opening a second progress dialog if one is already showing.
		if (!DialogUtil.isShowing()) {
			DialogUtil.showDialog(activity, "正在努力获取游戏信息...");
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread. gd is written here and read in onPostExecute on the UI
				// thread, after this returns.
				gd = GetDataImpl.getInstance(activity).getGameDetail(TTWAppService.appid, gameid);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				super.onPostExecute(result);
				// An exception from dismissing the dialog is printed, and the fields are still
				// filled.
				try {
					DialogUtil.dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the fetch returned null, the views keep their layout defaults, and later
				// download taps show the busy toast.
				if (gd != null) {
					tv_game_name.setText(gd.name);

					tv_size.setText("大小："+gd.size);
					tv_versions.setText("版本："+gd.versions);
					tv_game_introduce.setText(gd.description);

					// A bitmap returned directly is set right away; otherwise the callback sets
					// the icon when a non-null bitmap arrives.
					Bitmap bm_header = ImageCache.getBitmap(gd.image, activity, new ImageCache.ImageCallBack() {
						@Override
						public void LoadImageFromIntenet(Bitmap bm) {
							if (bm != null) {
								iv_game_icon.setImageBitmap(bm);
							}
						}
					});
					if (bm_header != null) {
						iv_game_icon.setImageBitmap(bm_header);
					}
				}

			}

		}.execute();
	}

	public void setOnclick(View.OnClickListener onclick){
		iv_back.setOnClickListener(onclick);
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==tv_download.getId()){
			// Without detail data or a download address, no service is started and a short toast
			// is shown.
			if(gd == null || TextUtils.isEmpty(gd.androidurl)){
				Toast.makeText(activity, "服务器繁忙！请稍后再试！", Toast.LENGTH_SHORT).show();
				return ;
			}
			
			// The manager is taken right after the service start is requested, and the
			// notification is built on it before the download is added.
			Intent intent = new Intent(activity, DownloadService.class);
			activity.startService(intent);
			downloadManager=DownloadService.getDownloadManager(activity);
			downloadManager.nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			downloadManager.notification = new Notification();  
			//使用自定义视图
			  RemoteViews contentView = new RemoteViews(activity.getPackageName(), MResource.getIdByName(activity, "layout", "ttw_notification"));  
			   contentView.setTextViewText(MResource.getIdByName(activity, "id", "down_tv"), "正在下载中");  
			   contentView.setTextViewText(MResource.getIdByName(activity, "id", "tv_percent"), "0%");  
			   // Progress runs from 0 to 100 and starts at 0, matching the "0%" label.
			   contentView.setProgressBar(MResource.getIdByName(activity, "id", "pb"), 100, 0, false);
			   downloadManager.notification.contentView = contentView;
			
			   downloadManager.gamename=gd.name;
			   downloadManager.notification.tickerText =  gd.name+"正在下载";
			   downloadManager.notification.icon = MResource.getIdByName(activity, "drawable", "ttw_mygame_icon_uninstall");
			   // FLAG_ONGOING_EVENT keeps the notification from being cleared by the user while
			   // the download runs.
			   downloadManager.notification.flags = Notification.FLAG_ONGOING_EVENT;
					
			Intent notificationIntent = new Intent(activity, LoginActivity.class);
			// Tapping the notification opens LoginActivity (request code 0, no flags).
			PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
			downloadManager.notification.contentIntent = contentIntent;
			String apkdownload_path=Environment.getExternalStorageDirectory().getPath();
			// Returns null when the game name would place the file outside external storage; no
			// download is queued in that case.
			String apkTarget = resolveApkPath(apkdownload_path, gd.name);
			if (apkTarget == null) {
				Toast.makeText(activity, "下载失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// A DbException from queuing shows the failure toast.
				downloadManager.addNewDownload(gd.androidurl, gd.name, apkTarget, true, true, gd.image, gd.name + ".apk", null);
			} catch (DbException e) {
				Toast.makeText(activity, "下载失败！", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		}
		
	}

	/**
	 * Returns baseDir/name.apk only when its canonical path lies inside baseDir. For example, with
	 * base "/sdcard" and name "../x", the canonical path is "/x.apk", so the method returns null.
	 * It also returns null if canonicalizing throws IOException.
	 */
	private static String resolveApkPath(String baseDir, String name) {
		String path = baseDir + "/" + name + ".apk";
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			// The trailing separator stops a sibling directory such as "/sdcard2" from passing the
			// prefix check for "/sdcard".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (new File(path).getCanonicalPath().startsWith(prefix)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public View getContentView() {
		return content_view;
	}

}
