/*
 * Shows a list of game gift packs, lets the user claim a code for each one, and offers a dialog to
 * copy that code or download the game's APK. The constructor inflates the layout and calls initUI,
 * which starts findGift; findGift loads the gift list on a background thread, and when the first
 * load finishes it attaches the adapter and the scroll listener. Claimed codes and their download
 * addresses are kept in SharedPreferences, keyed by gift title. The url field is shared by the
 * claim task, the stored-code path and the download button in showdialog, so it always holds the
 * address of the gift tapped most recently.
 */
package com.game.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameGiftItem;
import com.game.sdk.util.DialogUtil;
import com.game.sdk.util.DimensionUtil;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.ImageCache;
import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;
import com.game.sdk.util.NetworkImpl;
import com.game.sdk.xutils.download.DownloadManager;
import com.game.sdk.xutils.download.DownloadService;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftBagView extends BaseView{

	private static final int ORDER_COUNT = 8;
	/** Suffix of the key, beside a claimed code's, that keeps that gift's download address. */
	private static final String URL_KEY = "#url";
	/**
	 * This field is static, so every instance shares it, and each constructor call overwrites it
	 * with the newest Activity.
	 */
	private static Activity context;
	private TextView tv_back;
	private TextView head_view;
	private ListView lv_gift;
	private gameItemAdapter gameAdapter;
	private List<GameGiftItem> gifts;
	
	private RelativeLayout ll_gift;
	/**
	 * This is a preferences file named by the "gift_name" string resource. It maps a gift title to
	 * its claimed code, and the title plus URL_KEY to that gift's download address.
	 */
	private SharedPreferences sp_appname;
	
	/**
	 * findGift shows its loading dialog only while page is 1. The scroll listener loads more only
	 * while isLast and isloadding are both false.
	 */
	private int page = 1;
	private boolean isLast = false;
	private boolean isloadding = false;
	//可见的最后一项的索引值，从0开始
    private int visibleLastIndex = 0;
    //可见选项总数
    private int visibleItemCount;
    /**
     * Set by the claim task from the response, or read from preferences when a row that already
     * has a code is tapped. The download button in showdialog reads it.
     */
    private String url;
	private DownloadManager downloadManager;
	public  static String apkdownload_path="";
	/**
	 * context must be set before anything else, because every MResource lookup and initUI depend
	 * on it. content_view must be inflated before initUI looks up views in it.
	 */
	public GiftBagView(Activity ctx) {
		super();
		context = ctx;
		sp_appname = ctx.getSharedPreferences(ctx.getString(MResource.getIdByName(context, "string", "gift_name")),
				Context.MODE_PRIVATE);
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content_view = inflater
				.inflate(MResource.getIdByName(ctx, "layout", "ttw_gift"), null);
		initUI();
	}

	private void initUI() {
		  ll_gift = (RelativeLayout) content_view.findViewById(MResource.getIdByName(context, "id", "ll_gift"));
		  tv_back = (TextView) content_view.findViewById(MResource.getIdByName(context, "id", "tv_back"));
		lv_gift = (ListView) content_view.findViewById(MResource.getIdByName(context, "id", "lv_gift"));
		findGift();
		downloadManager = DownloadService.getDownloadManager(context);
	}
	@Override
	public void onClick(View view) {
	}
	public void setBackOnclik(View.OnClickListener onclick) {
		tv_back.setOnClickListener(onclick);
	}
	public void setItemOnclik(AdapterView.OnItemClickListener onclick) {
		lv_gift.setOnItemClickListener(onclick);
	}
	@Override
	public View getContentView() {
		return content_view;
	}

	/**
	 * Replaces gifts with the result of getGameGiftItems on a worker thread. Then, on the UI
	 * thread, it dismisses the dialog and either builds the adapter or refreshes it. The dialog
	 * appears only when none is already showing and page is 1.
	 */
	public void findGift() {
		if(!DialogUtil.isShowing()&&page==1){
			DialogUtil.showDialog(context, "正在努力获取礼包信息...");
		}
		new AsyncTask<Void, Void, Void>() {
			 
			@Override
			protected Void doInBackground(Void... params) {
				// The list is replaced as a whole, and the adapter reads gifts directly, so
				// notifyDataSetChanged picks up the new list.
				gifts = GetDataImpl.getInstance(context).getGameGiftItems();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Any failure while dismissing is caught, so adapter setup still runs.
				try {
					DialogUtil.dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
				// Only the first completed load creates the adapter, so the scroll listener is
				// attached once. Later loads only notify the existing adapter.
				if(gameAdapter == null){
					gameAdapter = new gameItemAdapter();
					lv_gift.setAdapter(gameAdapter);
					lv_gift.setOnScrollListener(new listOnScrollListener(gameAdapter));	
				}else{
					Logger.msg("dddddsssssssss");
					gameAdapter.notifyDataSetChanged();
				}
                
			}

		}.execute();
	}
	/**
	 * Caches one row's views. It is stored as the tag of the row and of tv_receive, so the shared
	 * click listener can reach that row's code and title views.
	 */
	public class ViewHolder{
		 TextView tv_gamegift_code;
		 public LinearLayout ll_code_show;
		 TextView tv_gift_code;
		 TextView tv_content;
		 TextView tv_game_name;
		 ImageView iv_game_icon;
		 TextView tv_receive;
		 TextView tv_gameid;
		}
	private class gameItemAdapter extends BaseAdapter {
		
		public gameItemAdapter() {
			super();
		}
		@Override
		public int getCount() {
			return gifts.size();
		}

		@Override
		public Object getItem(int position) {
			return gifts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GameGiftItem gift = gifts.get(position);
			final ViewHolder vh ;
			// A recycled convertView already carries its ViewHolder, so the findViewById lookups
			// run only for newly inflated rows.
			if(convertView==null){
				convertView = inflater.inflate(MResource.getIdByName(context, "layout", "ttw_gift_item"), null);
				vh = new ViewHolder();
				vh.tv_game_name  =(TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_game_name"));
				vh.tv_content    =(TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_content"));
				vh.iv_game_icon  =(ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "iv_game_icon"));
				vh.tv_receive    =(TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_receive"));
				vh.ll_code_show  =(LinearLayout) convertView.findViewById(MResource.getIdByName(context, "id", "ll_code_show"));
				vh.tv_gamegift_code  =(TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_gamegift_code"));
				vh.tv_gift_code   =(TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_gift_code"));
				vh.tv_gameid    =(TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_gameid"));
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			// Prefixing with an empty string turns a null field into the text "null".
			vh.tv_game_name.setText(""+gift.title);
			vh.tv_content.setText(""+gift.content);
			vh.tv_gameid.setText(""+gift.gameid);
			// A non-null bitmap returned here is set at once. The callback sets the icon whenever
			// it receives a non-null bitmap.
			Bitmap bitmap = ImageCache.getBitmap(gift.game_image, context,
					new ImageCache.ImageCallBack() {
						@Override
						public void LoadImageFromIntenet(Bitmap bm) {
							if (bm != null) {
								vh.iv_game_icon.setImageBitmap(bm);
							}
						}
					});
			if (bitmap != null)
				vh.iv_game_icon.setImageBitmap(bitmap);
			// The plain tag holds infoid, which the click handler reads back as an Integer. The
			// keyed tag, which uses a resource id as its key, holds the title.
			vh.ll_code_show.setTag(gift.infoid);
			vh.ll_code_show.setTag(MResource.getIdByName(context, "string", "app_name"),gift.title);
			// A stored code fills tv_gift_code. An empty tv_gift_code is the signal onClick uses
			// to fetch a new code instead of opening the dialog. ll_code_show is hidden in both
			// branches.
			final String code=sp_appname.getString(gift.title, null);
			if(code!=null){
				vh.tv_gift_code.setText(code);
				vh.tv_gamegift_code.setText("复制序列号");
				vh.ll_code_show.setVisibility(View.GONE); 
			}else{
				vh.tv_gift_code.setText("");
				vh.tv_gamegift_code.setText("领取");
				vh.ll_code_show.setVisibility(View.GONE); 
			}
			// Rows are recycled, so the tag is reset on every bind to point at the current row's
			// holder.
			vh.tv_receive.setTag(vh);
			vh.tv_receive.setOnClickListener(gamegiftOnclickListener);
			
			return convertView;
		}
	}
	private AdapterView.OnItemClickListener onitemclickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
		}
	};
    /**
     * A single listener serves every row. Its gift_dialog is created lazily once and reused for
     * every gift, and showdialog replaces the dialog's content on each call.
     */
    private View.OnClickListener gamegiftOnclickListener = new View.OnClickListener() {
    	private Dialog gift_dialog;
		
		@Override
		public void onClick(View view) {
			int receiveid=MResource.getIdByName(context, "id", "tv_receive");
			
			if(view.getId()==receiveid){
				final TextView tv_gift_code;
				final TextView tv_game_name;
				final ViewHolder vh =(ViewHolder) view.getTag();
				   tv_gift_code=vh.tv_gift_code;
				  tv_game_name=vh.tv_game_name;
				  Logger.msg("game=="+tv_game_name.getText());
				// Non-empty code text means the gift was already claimed. The kept address is read
				// under title plus URL_KEY, defaulting to "", which makes the download button show
				// its busy toast.
				if(!"".equals(tv_gift_code.getText())){
					
					 if (gift_dialog == null) {
							gift_dialog = new Dialog(
									context,
									MResource.getIdByName(context, "style", "customDialog"));
							
						}
					 url = sp_appname.getString(tv_game_name.getText() + URL_KEY, "");
					 showdialog(gift_dialog, tv_gift_code.getText().toString(), tv_game_name.getText().toString());
				}else{
					if(!NetworkImpl.isNetWorkConneted(context)){
						Toast.makeText(context, "网络链接错误！请检查当前网络状态！", Toast.LENGTH_SHORT).show();
						return;
					}
					// infoid is passed to the task as a string. A null parameter makes the task
					// return null, which onPostExecute treats like a failure.
					int infoid=(Integer) vh.ll_code_show.getTag();

					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							String infoid=params[0];
							if(infoid==null){
								return null;
							}
							 // The response is JSON: "a" holds the download address and "b" the
							 // code, and a missing or null key gives "". A parse failure leaves
							 // code as "", and url keeps its earlier value.
							 String data_str=GetDataImpl.getInstance(context).getCodeByinfoid(TTWAppService.appid, infoid);
							 String code="";
							try {
								JSONObject jo = new JSONObject(data_str);
								// url is written here on the worker thread, before onPostExecute
								// stores it beside the code.
								url=jo.isNull("a")?"":jo.getString("a");
								 code=jo.isNull("b")?"":jo.getString("b");
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return code;
						}
						@Override
						protected void onPostExecute(String result) {
							// Null (no infoid string) or an empty code (an error body or a parse
							// failure) shows the busy toast.
							if(!TextUtils.isEmpty(result)){
								tv_gift_code.setText(result);
								// Both keys use the row's title, so gifts that share a title share
								// one stored code and address.
								putString(tv_game_name.getText().toString(), result);
								putString(tv_game_name.getText() + URL_KEY, url);
								if (gift_dialog == null) {
									gift_dialog = new Dialog(
											context,
											MResource.getIdByName(context, "style", "customDialog"));
									
								}
								showdialog(gift_dialog, result, tv_game_name.getText().toString());
							}else{
								Toast.makeText(context, "服务器繁忙！请稍候再试！", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(infoid+"");
				}

			}
			
		}
	};
	
	private class listOnScrollListener implements AbsListView.OnScrollListener {
		private gameItemAdapter adapter;

		public listOnScrollListener(gameItemAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// The load fires when scrolling stops with visibleLastIndex equal to the item count
			// plus one. For example, with 10 items lastIndex is 11.
			int itemsLastIndex = adapter.getCount() ;
			int lastIndex = itemsLastIndex + 1;

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& visibleLastIndex == lastIndex&&!isLast&&!isloadding) {
				findGift();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			GiftBagView.this.visibleItemCount = visibleItemCount;
            // For example, if the first visible item is 3 and 5 items are visible, the last
            // visible index is 3 + 5 − 1 = 7.
            visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		}

	}
    /**
     * Both paths are canonicalised, so ".." and links are resolved before comparing. A separator
     * is added to the base so that "/sdcard" does not match "/sdcard2/x.apk". An IOException
     * returns false.
     */
    private static boolean isInsideFolder(String baseDir, String path) {
    	try {
    		String base = new File(baseDir).getCanonicalPath();
    		String target = new File(path).getCanonicalPath();
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.startsWith(prefix);
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    /**
     * commit writes synchronously, so the value is on disk before the dialog opens.
     */
    public  void putString(String gift_name,String gift_code){
    	SharedPreferences.Editor editor = sp_appname.edit();
		editor.putString(gift_name,gift_code);
		editor.commit();
    }
    /**
     * Inflates a fresh view on each call, fills in the code, wires the copy and download buttons,
     * then sets the view as the dialog content at 265dp wide. gift_dialog must not be null.
     */
    public void  showdialog(final Dialog gift_dialog,String code,final String gamename){
    	View gift_view = context.getLayoutInflater()
				.inflate(MResource.getIdByName(context, "layout", "ttw_gamegift_dialog"), null);
		final TextView tv_code = (TextView)gift_view.findViewById(MResource.getIdByName(context, "id", "tv_gamegift_code"));
		tv_code.setText(code);
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DimensionUtil.dip2px(context, 265),ViewGroup.LayoutParams.WRAP_CONTENT);
		 final TextView tv = (TextView) gift_view.findViewById(MResource.getIdByName(context, "id", "tv_copy_code"));
         tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies the text currently shown in the dialog, then closes the dialog if
						// it is showing.
						ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(tv_code.getText().toString());
						Toast.makeText(context, "复制成功！请粘贴到指定地方", Toast.LENGTH_SHORT).show();
						if (gift_dialog != null && gift_dialog.isShowing()) {
							gift_dialog.dismiss();
						}
					}
				});
         TextView download = (TextView) gift_view.findViewById(MResource.getIdByName(context, "id", "tv_download"));
         download.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// url is the shown gift's: written by the code-fetch task and kept with
						// its code, or read back with a kept code. It is empty when the response
						// had no "a" or failed to parse, or no address was kept.
						if(TextUtils.isEmpty(url)){
							Toast.makeText(context, "服务器繁忙！请稍后再试！", Toast.LENGTH_SHORT).show();
							return;
						}else{
							// The service is started before its manager is fetched. The
							// notification fields are filled in before addNewDownload so the
							// download starts with them already set.
							Intent intent = new Intent(context, DownloadService.class);
							context.startService(intent);
							downloadManager= DownloadService.getDownloadManager(context);
							downloadManager.nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							 downloadManager.notification = new Notification();
							 RemoteViews contentView = new RemoteViews(context.getPackageName(), MResource.getIdByName(context, "layout", "ttw_notification"));  
					         contentView.setTextViewText(MResource.getIdByName(context, "id", "down_tv"), "正在下载中");
					         contentView.setTextViewText(MResource.getIdByName(context, "id", "tv_percent"), "0%");
					         contentView.setProgressBar(MResource.getIdByName(context, "id", "pb"), 100, 0, false);
					         downloadManager.notification.contentView = contentView;
					         downloadManager.gamename=gamename;
					         downloadManager.notification.tickerText = gamename + "正在下载";
					         downloadManager.notification.icon =MResource.getIdByName(context, "drawable", "ttw_mygame_icon_uninstall");
							 downloadManager.notification.flags = Notification.FLAG_ONGOING_EVENT; // 将此通知放到通知栏的"Ongoing"即"正在运行"组中
							 Intent notificationIntent = new Intent();
					         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					         downloadManager.notification.contentIntent = contentIntent;
					         // The target file is named after the gift title. For example, the
					         // title "../x" yields "<root>/../x.apk", which canonicalises outside
					         // the root, so the check fails and the failure toast appears.
					         apkdownload_path=Environment.getExternalStorageDirectory().getPath();
					         String apkPath = apkdownload_path+"/"+gamename+".apk";
					         if (!isInsideFolder(apkdownload_path, apkPath)) {
								Toast.makeText(context, "下载失败！", Toast.LENGTH_SHORT).show();
							} else {
					         try {
								// A DbException shows the failure toast. In both outcomes the
								// dialog is then dismissed below.
								downloadManager.addNewDownload(url, gamename, apkPath, true, true, "http://images.example/upfiles/image/1403855620.png", gamename+".apk", null);
								Toast.makeText(context, "应用已在后台下载", Toast.LENGTH_SHORT).show();
							} catch (DbException e) {
								Toast.makeText(context, "下载失败！", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							}
						}
						if (gift_dialog != null && gift_dialog.isShowing()) {
							gift_dialog.dismiss();
						}
					}
				});
		// The dialog is reused, so setting the content here replaces any view shown for an earlier
		// gift.
		gift_dialog.setContentView(gift_view, lp);
		gift_dialog.show();
    	
    }
}
